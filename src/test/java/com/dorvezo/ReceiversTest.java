/*
 * Checks that TIntentReceiver, on the stop action, ends the process held in
 * Transcoder.ffmpegProcess. A "sleep 30" process takes that place, so the host must provide a
 * sleep command.
 */
package com.dorvezo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void tIntentReceiverEndsTranscoding() throws Exception {
        // Thirty seconds is far above the five-second wait, so the process only ends in time if
        // the receiver ends it.
        Process ffmpeg = new ProcessBuilder("sleep", "30").start();
        Transcoder.ffmpegProcess = ffmpeg;
        try {
            new TIntentReceiver().onReceive(app, new Intent("com.dorvezo.action.stop"));
            assertTrue(ffmpeg.waitFor(5, TimeUnit.SECONDS));
            assertFalse(ffmpeg.isAlive());
        } finally {
            ffmpeg.destroyForcibly();
            Transcoder.ffmpegProcess = null;
        }
    }
}
