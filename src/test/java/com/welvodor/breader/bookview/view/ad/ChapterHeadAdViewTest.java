package com.welvodor.breader.bookview.view.ad;

import static com.welvodor.breader.bookview.view.BKBookViewActivityTest.idle;
import static com.welvodor.breader.bookview.view.BKBookViewActivityTest.open;
import static com.welvodor.breader.bookview.view.BKBookViewActivityTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.TextView;

import com.welvodor.breader.bookview.R;
import com.welvodor.breader.bookview.view.BKBookViewActivity;
import com.welvodor.breader.bookview.view.BKBookViewActivityTest;
import com.welvodor.breader.commonlib.TestServer;
import com.welvodor.breader.commonlib.advertisement.AdTestSupport;
import com.welvodor.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChapterHeadAdViewTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        AdTestSupport.reset();
        assertNotNull(AdTestSupport.requestConfig());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void readingIntoANewChapterShowsItsHeadAdUntilTheButtonIsTapped() throws Exception {
        BKBookViewActivity activity = open(1, 0);
        View pageView = activity.findViewById(R.id.book_view_page_view);
        float x = pageView.getWidth() * 0.95f, y = pageView.getHeight() - 2;
        for (int i = 0; i < 10 && activity.getCurrentPage().getChapterInfo().getChapterNum() == 1; i++) {
            touch(pageView, x, y, x, y);
        }
        assertEquals(2, activity.getCurrentPage().getChapterInfo().getChapterNum());

        TextView chapterName = activity.findViewById(R.id.chapter_name);
        View headView = (View) chapterName.getParent();
        assertEquals(View.VISIBLE, headView.getVisibility());
        assertEquals(BKBookViewActivityTest.chapters().get(1)[0], chapterName.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.native_template_ad_container).getVisibility());

        idle(1200);
        activity.findViewById(R.id.btn_chapter_head).performClick();
        idle(500);
        assertEquals(View.GONE, headView.getVisibility());
    }
}
