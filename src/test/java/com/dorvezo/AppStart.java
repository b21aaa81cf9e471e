/*
 * Runs the app inside Robolectric from a plain main: main runs the single start test through
 * JUnitCore and exits with 0 on success or 1 on failure. start launches Host and then loops,
 * running pending Host work and rendering the visible text of the activity and of the latest
 * showing dialog. It sleeps 200 ms per round until a daemon thread reading standard input sees
 * Enter or end of input.
 */
package com.dorvezo;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command: starts the app in its host (Robolectric) as Android starts it,
 * prints what its screen shows, and keeps the app and its servers running on 127.0.0.1 until
 * Enter is pressed or input ends.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        // Failure traces go to standard error, so standard output carries only the screen text.
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Activity activity = Host.launch();
        Thread input = new Thread(() -> {
            try {
                int c;
                // The thread returns on a newline or at end of input, and that ends the loop in
                // start.
                while ((c = System.in.read()) != -1 && c != '\n') { }
            } catch (Exception e) { }
        });
        // As a daemon, a read still blocked does not hold the JVM after the loop ends.
        input.setDaemon(true);
        input.start();
        String shown = "";
        do {
            Host.run();
            StringBuilder screen = new StringBuilder("== " + activity.getTitle() + " ==\n");
            print(activity.getWindow().getDecorView(), screen);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                screen.append("-- dialog --\n");
                print(dialog.getWindow().getDecorView(), screen);
            }
            // Printing only on change keeps an unchanged screen from repeating every 200 ms.
            if (!screen.toString().equals(shown)) {
                shown = screen.toString();
                System.out.print(shown + "(Enter ends the app)\n");
            }
            Thread.sleep(200);
        } while (input.isAlive());
        activity.finish();
        Host.reset();
    }

    /**
     * Walks the view tree depth first; a view that is not VISIBLE hides its whole subtree, and
     * empty texts are skipped.
     */
    private static void print(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), out);
            }
        }
    }
}
