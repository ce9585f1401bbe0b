/*
 * Checks for and downloads speech-synthesis resource files into a folder under the storage path. A
 * lazily created singleton holds a downloading flag and a single callback. startDownload runs a
 * background task that fetches each file listed by AppConfigManager, verifies each one by MD5, and
 * reports one overall result, after which the flag clears. areResourcesReady only tests that four
 * fixed file names exist, not what they contain.
 */
package com.welvodor.breader.commonlib.utils;

import android.os.AsyncTask;

import com.colossus.common.net.HttpTask;
import com.colossus.common.utils.CommonUtils;
import com.welvodor.breader.commonlib.external.AppConfigManager;
import com.welvodor.breader.commonlib.model.AppConfigInfo;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * 类功能描述: 语音合成资源文件的检查与下载
 */

public class TtsResourceManager {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile TtsResourceManager instance = null;
    /**
     * Stops a second task from starting while one is running; it is cleared only in the task's
     * result callback.
     */
    private boolean downloading = false;
    private String resDir = CommonUtils.getStoragePath() + "/breader/baiduTTS/";
    private TtsResultCallback callback;

    private TtsResourceManager() {
    }

    public static TtsResourceManager getInstance() {
        if (instance == null) {
            synchronized (TtsResourceManager.class) {
                if (instance == null) {
                    instance = new TtsResourceManager();
                }
            }
        }
        return instance;
    }

    /**
     * Only one callback is kept, and a later call replaces the earlier one. Because the wrapper
     * reads this field when the task finishes, the replacement also receives the result of a
     * download that is already running.
     */
    public void setCallback(TtsResultCallback cb) {
        this.callback = cb;
    }

    public boolean areResourcesReady() {
        try {
            // Any one missing file makes this false. These four names are fixed here and are
            // separate from the configured list that the download uses.
            return new File(resDir + "bd_etts_speech_male.dat").exists()
                    && new File(resDir + "bd_etts_speech_male_en.dat").exists()
                    && new File(resDir + "bd_etts_text.dat").exists()
                    && new File(resDir + "bd_etts_text_en.dat").exists();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void startDownload() {
        if (downloading) {
            return;
        }
        downloading = true;
        ResDownloadTask task = new ResDownloadTask(resDir, new TtsResultCallback() {
            @Override
            public void onResult(boolean isSuccess) {
                if (callback != null) {
                    callback.onResult(isSuccess);
                }
                downloading = false;
            }
        });
        // Uses the parallel pool instead of the default serial executor, so the download is not
        // queued behind other AsyncTasks.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public String getResDir() {
        return resDir;
    }

    public interface TtsResultCallback {
        void onResult(boolean isSuccess);
    }

    /**
     * Static, so it holds no reference to the manager and reports only through its listener.
     */
    private static class ResDownloadTask extends AsyncTask<Void, Void, Boolean> {

        private TtsResultCallback listener;
        private String dirPath;

        public ResDownloadTask(String dirPath, TtsResultCallback listener) {
            this.listener = listener;
            this.dirPath = dirPath;
        }

        protected Boolean doInBackground(Void... params) {
            File resDir = new File(dirPath);
            if (!resDir.exists()) {
                resDir.mkdirs();
            }

            List<AppConfigInfo.TTSResInfo> resources = AppConfigManager.getInstance().getTtsResources();
            // A missing or empty resource list counts as failure, so the listener gets false.
            if (resources == null || resources.isEmpty()) {
                return false;
            }

            for (AppConfigInfo.TTSResInfo res : resources) {
                String path = dirPath + res.fileName;
                // The path is plain concatenation of dirPath and a configured name, so a name such
                // as "../x" would resolve outside the folder; that case fails the run instead of
                // writing there. One bad entry or one failed download stops the loop, and files
                // finished earlier stay on disk.
                if (!isInsideDir(resDir, new File(path))) {
                    return false;
                }
                if (!downloadFile(path, res.url, res.md5)) {
                    return false;
                }
            }
            return true;
        }

        private static boolean isInsideDir(File dir, File file) {
            try {
                // The trailing separator keeps a sibling folder from passing the prefix test. For
                // example, a dir of /s/breader/baiduTTS gives the base /s/breader/baiduTTS/, so
                // /s/breader/baiduTTS2/a is rejected.
                String base = dir.getCanonicalPath() + File.separator;
                return file.getCanonicalPath().startsWith(base);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        // 本地文件MD5一致时直接使用，否则重新下载并校验
        private boolean downloadFile(String path, String url, String fileMD5) {
            HttpTask downloader = new HttpTask();
            try {
                File res = new File(path);
                if (res.exists() && CommonUtils.getFileMd5(res).equals(fileMD5)) {
                    return true;
                }
                // A stale or mismatched file is deleted first. After the download the MD5 is
                // computed again, so a file that arrives complete but with different content still
                // fails.
                res.delete();
                return downloader.onStartSyncTaskGetFile(url, path, null) && CommonUtils.getFileMd5(res).equals(fileMD5);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * onPostExecute runs on the main thread, so both the listener and the manager's callback
         * are called there.
         */
        protected void onPostExecute(Boolean aBoolean) {
            notifyListener(aBoolean);
        }

        protected void notifyListener(Boolean aBoolean) {
            if (listener != null) {
                listener.onResult(aBoolean);
            }
        }
    }
}
