/*
 * Robolectric tests for WebViewSelecter's paging of tab titles and for ThreadExecutor.runTask. The
 * selecter helper builds a selecter over titles tab0 to tabN and records each select and close
 * callback, with its index, in events. The item, swipe and shown helpers pick a slot, send a
 * vertical swipe, and list the visible slot titles. The paging test uses eight tabs shown six
 * slots at a time and checks that slot clicks report whole-list indexes. The runTask test checks
 * the worker thread's name and priority against the caller's.
 */
package com.dorvezo.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvezo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParserTest {

    /**
     * Callbacks are appended in order, so the final list also checks their sequence.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * The listener records onItemSelect and onItemClose calls only; onaddTab does nothing.
     */
    private WebViewSelecter selecter(int count) {
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            titles.add("tab" + i);
        }
        WebViewSelecter s = new WebViewSelecter(RuntimeEnvironment.getApplication(), titles);
        s.setEventListener(new WebViewSelecter.EventListener() {
            public void onItemClose(int index) { events.add("close " + index); }
            public void onItemSelect(int index) { events.add("select " + index); }
            public void onaddTab() { }
        });
        return s;
    }

    /**
     * Slots are the direct children of the selecter's view; shown reads the first six.
     */
    private static ViewGroup item(WebViewSelecter s, int i) {
        return (ViewGroup) ((ViewGroup) s.getView()).getChildAt(i);
    }

    /**
     * Down and up share one time and x = 0. The up lands at y = 100 + dy, so a negative dy is an
     * upward swipe. Only the up event's onTouch result is returned.
     */
    private static boolean swipe(WebViewSelecter s, float dy) {
        long t = SystemClock.uptimeMillis();
        s.onTouch(s.getView(), MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 100, 0));
        return s.onTouch(s.getView(), MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 100 + dy, 0));
    }

    /**
     * Hidden slots are skipped: on the second page of eight tabs only slots 0 and 1 are visible,
     * giving "tab6 tab7".
     */
    private static String shown(WebViewSelecter s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            if (item(s, i).getVisibility() == View.VISIBLE) {
                b.append(((TextView) item(s, i).findViewById(R.id.selectwebviewitem_title)).getText()).append(' ');
            }
        }
        return b.toString().trim();
    }

    @Test
    public void selecterPagesSelectsAndCloses() {
        // Eight tabs at six per page make two pages: tab0 to tab5, then tab6 and tab7.
        WebViewSelecter s = selecter(8);
        assertEquals("tab0 tab1 tab2 tab3 tab4 tab5", shown(s));
        // Slot 1 on the first page reports "select 1".
        item(s, 1).findViewById(R.id.selectwebviewitem_title).performClick();

        // An upward swipe shows the next page, and a page past the last one stays on the last.
        assertTrue(swipe(s, -50));
        assertEquals("tab6 tab7", shown(s));
        assertTrue(swipe(s, -50));
        assertEquals("tab6 tab7", shown(s));
        // A swipe of 10 is too short to be handled and returns false, while 50 returns true.
        assertFalse(swipe(s, -10));

        // The second page's items stand for their tabs.
        item(s, 1).findViewById(R.id.selectwebviewitem_title).performClick();
        // Slot indexes are offset by the page start of 6: slot 1 reported "select 7" above, and
        // slot 0 here reports "close 6".
        item(s, 0).findViewById(R.id.close).performClick();
        // The closed slot is hidden at once.
        assertEquals(View.INVISIBLE, item(s, 0).getVisibility());
        assertEquals(List.of("select 1", "select 7", "close 6"), events);

        // A downward swipe goes back to the first page.
        assertTrue(swipe(s, 50));
        assertEquals("tab0 tab1 tab2 tab3 tab4 tab5", shown(s));
        // With one page there is nothing to swipe.
        assertFalse(swipe(selecter(6), -50));
    }

    @Test
    public void runTaskRunsOnPoolThread() throws Exception {
        CountDownLatch ran = new CountDownLatch(1);
        // One-element arrays carry values out of the lambda, which can only capture effectively
        // final locals.
        String[] name = new String[1];
        int[] priority = new int[1];
        ThreadExecutor.runTask(() -> {
            name[0] = Thread.currentThread().getName();
            priority[0] = Process.getThreadPriority(Process.myTid());
            ran.countDown();
        });
        // Waits up to five seconds for the task, so a task that never runs fails the test here.
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        // The pool names its threads with the prefix "YTMovies #".
        assertTrue(name[0].startsWith("YTMovies #"));
        // The worker runs in the background; the thread that handed the task on keeps its priority.
        assertEquals(Process.THREAD_PRIORITY_BACKGROUND, priority[0]);
        assertEquals(Process.THREAD_PRIORITY_DEFAULT, Process.getThreadPriority(Process.myTid()));
    }
}
