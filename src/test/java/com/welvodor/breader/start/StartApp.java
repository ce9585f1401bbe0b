package com.welvodor.breader.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.colossus.common.CommonLib;
import com.colossus.common.utils.PreferenceUtils;
import com.welvodor.breader.BReaderApplication;
import com.welvodor.breader.commonlib.TestServer;
import com.welvodor.breader.commonlib.external.AppConfigManager;
import com.welvodor.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start: the stub API server, then the launcher activity found through the manifest,
 * as a user opens the app. Writes target/screenshot.png and prints the screen's visible text.
 * Not a test (surefire's default names skip it):
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StartApp.App.class)
public class StartApp {

    /** The app's Application, pointed at the stub server before it starts. */
    public static class App extends BReaderApplication {
        static StubServer server;

        @Override
        public void onCreate() {
            try {
                server = StubServer.start(0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            CommonLib.appContext = this;
            PreferenceUtils.put("KEY_FORCE_API_HOST", server.baseUrl());
            super.onCreate();
        }
    }

    @Test
    public void start() throws Exception {
        Activity activity = TestServer.startLauncher();
        // Let the app config reply arrive and reach the main thread.
        TestServer.await(() -> String.valueOf(AppConfigManager.getInstance().getRechargeUrl())
                .startsWith(App.server.baseUrl()));
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screenshot.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + activity.getClass().getName() + "; screenshot: " + png.getPath());
        printScreen(decor);
        App.server.stop();
    }

    private static void printScreen(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println("[web page " + shadowOf((WebView) view).getLastLoadedUrl() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printScreen(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
