/*
 * Checks that SearchHistoryDao keeps at most ten keywords, newest first, and that saving a keyword
 * again moves it to the top instead of adding a duplicate.
 */
package com.welvodor.breader.commonlib.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchHistoryDaoTest {

    @Test
    public void keepsTheTenNewestWithARepeatOnTop() {
        SearchHistoryDao dao = new SearchHistoryDao();
        // the helper is a process-wide singleton, so rows of earlier tests may be there
        dao.clearHistory();
        for (int i = 1; i <= 12; i++) {
            dao.saveKeyword("k" + i);
        }
        dao.saveKeyword("k5");
        // Trace: k1 to k12 are saved, then k5 again; k5 moves to the top, k12 down to k6 follow,
        // then k4 and k3, while k2 and k1 drop out as the oldest beyond ten.
        assertArrayEquals(new String[]{"k5", "k12", "k11", "k10", "k9", "k8", "k7", "k6", "k4", "k3"},
                dao.loadRecentKeywords());
        dao.clearHistory();
        assertEquals(0, dao.loadRecentKeywords().length);
    }
}
