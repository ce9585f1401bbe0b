package com.welvodor.breader.bookview.view.bookView.parser.source;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.colossus.common.net.HttpTask;
import com.welvodor.breader.bookview.view.bookView.parser.element.ChapterLayout;
import com.welvodor.breader.bookview.view.bookView.parser.element.LayoutBlock;
import com.welvodor.breader.bookview.view.bookView.parser.loader.BookParser;
import com.welvodor.breader.bookview.view.bookView.parser.loader.GzipBookParser;
import com.welvodor.breader.bookview.view.bookView.parser.loader.LwbyBookParser;
import com.welvodor.breader.commonlib.external.CommonConfig;
import com.welvodor.breader.commonlib.model.read.ChapterInfo;
import com.welvodor.breader.commonlib.tracking.EventTracker;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The chapters of one book from the app's server, as a cursor for the PageComposer. The chapter
 * list (names and count) comes from /api/book/chapterList. Each chapter file is downloaded once
 * into the app's files dir (reported with EventTracker.reportDownload) and read whole with
 * LwbyBookParser, or GzipBookParser for a plain gzip file: one block per character, offsets 0 to
 * size - 1. getChapter downloads a missing chapter on the calling thread; fetchChapter gets a
 * chapter and its neighbours ready in the background first.
 */
public class BookChapterSource implements ComposeListener {
    private static final int CACHED_CHAPTERS = 3;
    private static final ExecutorService FETCHER = Executors.newSingleThreadExecutor();

    /**
     * Told on the main thread whether the fetched chapter is ready.
     */
    public interface FetchCallback {
        void onChapterFetched(int chapterNum, boolean ready);
    }

    private final String bookId;
    private final File dir;
    private volatile Map<Integer, String> chapterNames;
    private volatile String bookName = "";
    /**
     * The blocks of the last chapters read.
     */
    private final Map<Integer, LayoutBlock[]> chapters = new LinkedHashMap<Integer, LayoutBlock[]>(4, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, LayoutBlock[]> eldest) {
            return size() > CACHED_CHAPTERS;
        }
    };
    private final Object downloadLock = new Object();
    private LayoutBlock[] blocks = new LayoutBlock[0];
    /**
     * Copies of the blocks handed out since the last seek. Each page composes its own copies, so
     * pages that overlap (a chapter's first page may) never move each other's blocks.
     */
    private LayoutBlock[] handedOut = new LayoutBlock[0];
    private int cursor;

    public BookChapterSource(Context context, String bookId) {
        this.bookId = bookId;
        this.dir = new File(new File(context.getFilesDir(), "book"), encode(bookId));
    }

    /**
     * The list that fetchChapter's worker loaded: 0 chapters and no name until then.
     */
    public int getChapterCount() {
        Map<Integer, String> names = chapterNames;
        return names == null ? 0 : names.size();
    }

    public String getBookName() {
        return bookName;
    }

    /**
     * Loads chapter chapterNum, and the chapters before and after it, on a background thread, then
     * tells callback on the main thread whether chapterNum is ready.
     */
    public void fetchChapter(final int chapterNum, final FetchCallback callback) {
        FETCHER.execute(new Runnable() {
            @Override
            public void run() {
                final boolean ready = getChapter(chapterNum) != null;
                getChapter(chapterNum + 1);
                getChapter(chapterNum - 1);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onChapterFetched(chapterNum, ready);
                    }
                });
            }
        });
    }

    @Override
    public ChapterLayout getChapter(int chapterNum) {
        LayoutBlock[] chapter = loadChapter(chapterNum);
        if (chapter == null) {
            return null;
        }
        return new ChapterLayout(bookId, chapterNum, chapterNames.get(chapterNum), chapter.length);
    }

    @Override
    public void seekTo(ChapterInfo info) {
        LayoutBlock[] chapter = loadChapter(info.getChapterNum());
        synchronized (this) {
            blocks = chapter == null ? new LayoutBlock[0] : chapter;
            handedOut = new LayoutBlock[blocks.length];
            cursor = info.getChapterOffset();
        }
    }

    @Override
    public synchronized LayoutBlock getCurrentBlock() {
        return blockAt(cursor);
    }

    @Override
    public synchronized LayoutBlock getPreviousBlock() {
        return blockAt(cursor - 1);
    }

    @Override
    public synchronized LayoutBlock getNextBlock() {
        return blockAt(cursor + 1);
    }

    /**
     * Stops one past the last block, where the current block is null.
     */
    @Override
    public synchronized void moveToNext() {
        if (cursor < blocks.length) {
            cursor++;
        }
    }

    /**
     * Stops one before the first block, where the current block is null.
     */
    @Override
    public synchronized void moveToPrevious() {
        if (cursor >= 0) {
            cursor--;
        }
    }

    @Override
    public synchronized int getCurrentOffset() {
        return cursor;
    }

    /**
     * Offsets are block offsets in the chapter, so a page ending at an offset ends on that block.
     */
    @Override
    public int findEndOffset(int chapterOffset, ChapterInfo info) {
        return chapterOffset;
    }

    private LayoutBlock blockAt(int offset) {
        if (offset < 0 || offset >= blocks.length) {
            return null;
        }
        if (handedOut[offset] == null) {
            handedOut[offset] = blocks[offset].copy();
        }
        return handedOut[offset];
    }

    /**
     * Fetched until a list arrives; an earlier download serves when the server can't be reached.
     */
    private Map<Integer, String> loadChapterList() {
        if (chapterNames != null) {
            return chapterNames;
        }
        Map<Integer, String> names = new TreeMap<>();
        File file = new File(dir, "chapters.json");
        new HttpTask().onStartSyncTaskGetFile(CommonConfig.getApiHost() + "/api/book/chapterList?bookId=" + encode(bookId), file.getPath(), null);
        try {
            JSONObject json = new JSONObject(new String(readFile(file), "UTF-8"));
            JSONObject data = json.optJSONObject("data");
            if (json.optInt("code") == 100 && data != null) {
                JSONArray list = data.getJSONArray("chapters");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject chapter = list.getJSONObject(i);
                    names.put(chapter.getInt("chapterNum"), chapter.optString("chapterName"));
                }
                bookName = data.optString("bookName");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (names.isEmpty()) {
            return names;
        }
        chapterNames = names;
        return names;
    }

    /**
     * Downloads and parses outside the cursor's lock, so reading a chapter at hand never waits for
     * another one's download.
     */
    private LayoutBlock[] loadChapter(int chapterNum) {
        LayoutBlock[] chapter;
        synchronized (this) {
            chapter = chapters.get(chapterNum);
            if (chapter != null || !loadChapterList().containsKey(chapterNum)) {
                return chapter;
            }
        }
        File file = new File(dir, String.valueOf(chapterNum));
        synchronized (downloadLock) {
            if (!file.exists()) {
                String url = CommonConfig.getApiHost() + "/api/book/chapter?bookId=" + encode(bookId) + "&chapterNum=" + chapterNum;
                boolean done = new HttpTask().onStartSyncTaskGetFile(url, file.getPath(), null);
                EventTracker.reportDownload(false, false, done ? null : "chapter download failed: " + url);
                if (!done) {
                    return null;
                }
            }
        }
        try {
            BookParser parser = isGzip(file) ? new GzipBookParser() : new LwbyBookParser();
            parser.open(file.getPath(), 0, 0, 0);
            parser.open(file.getPath(), parser.computeChapterSize(), 0, 0);
            chapter = parser.loadChapters();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (chapter == null) {
            // A file that doesn't read is fetched again next time.
            file.delete();
            return null;
        }
        synchronized (this) {
            chapters.put(chapterNum, chapter);
        }
        return chapter;
    }

    private static boolean isGzip(File file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            return in.read() == 0x1f && in.read() == 0x8b;
        }
    }

    private static byte[] readFile(File file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int c;
            while ((c = in.read(buf)) != -1) {
                out.write(buf, 0, c);
            }
            return out.toByteArray();
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }
}
