/*
 * Feeds synthesized tones to the app through Robolectric's AudioRecord shadow to check SonicLights
 * in sonic mode. The detector must decode the tone sequence for code 008 and start
 * SonicLightsActivity with it, keep only the new microphone running after an audio-focus loss and
 * regain, and let the light show hear codes and show a dialog on a recording error. A last test
 * checks the pitch tracker alone on a 440 Hz sine.
 */
package com.quarotor.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;

import com.quarotor.events.soniclights.DyWaPitchTrack;
import com.quarotor.events.soniclights.Mic;
import com.quarotor.events.soniclights.SonicLights;
import com.quarotor.events.soniclights.SonicLightsActivity;
import com.quarotor.events.soniclights.SonicSignalDetector;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * SonicLights in sound mode: the codes arrive as tones through the microphone.
 */
public class SoundModeTest extends SonicLightsScreens {

    /** "$", "0", "0", "8", ">": the detector's tones for the code 008, 0.151 s each. */
    private static final int[] CODE_008 = {19809, 18949, 18949, 19637, 18863};

    @After
    public void unplugMicrophone() {
        // The source is set on the shadow class, not on a test instance, so it is cleared after
        // each test; otherwise the next test's microphone would still hear these tones or errors.
        ShadowAudioRecord.clearSource();
    }

    /** The microphone, in real time: silence for 0.3 s, then the tones of the code 008, then silence. */
    private static ShadowAudioRecord.AudioRecordSource tones() {
        return new ShadowAudioRecord.AudioRecordSource() {
            // Set at the first read, not when the source is created, so the 0.3 s of silence
            // counts from when recording begins.
            private long first;
            // Runs on across reads so the sine stays continuous from one buffer to the next.
            private long sample;

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                if (first == 0) {
                    first = System.nanoTime();
                }
                try {
                    // Sleeps for the buffer's length at 44100 Hz (4410 samples take 100 ms), so
                    // samples arrive at about real-time rate.
                    Thread.sleep(size * 1000L / 44100);
                } catch (InterruptedException e) {
                    return 0;
                }
                // One tone index per buffer, from elapsed seconds. At 0.5 s, (0.5 - 0.3) / 0.151 =
                // 1.32, floored to 1, the first "0". Before 0.3 s the index is negative, and from
                // 0.3 + 5 × 0.151 = 1.055 s on it is 5 or more; both give silence.
                int tone = (int) Math.floor(((System.nanoTime() - first) / 1e9 - 0.3) / 0.151);
                for (int i = 0; i < size; i++, sample++) {
                    // Amplitude 8000 stays well inside the short range of ±32767.
                    buffer[offset + i] = tone >= 0 && tone < CODE_008.length
                            ? (short) (8000 * Math.sin(2 * Math.PI * CODE_008[tone] * sample / 44100.0)) : 0;
                }
                return size;
            }
        };
    }

    @Test
    public void tonesFromTheMicrophoneOpenTheLightShow() {
        ShadowAudioRecord.setSource(tones());
        SonicLights sonicLights = SonicLights.sharedSonicLights();
        sonicLights.mode = SonicLights.signalMode.sonicMode;
        // The window runs from one second ago to ten minutes ahead, so start() is called inside
        // it.
        sonicLights.start("festival", new Date(System.currentTimeMillis() - 1000), new Date(System.currentTimeMillis() + 600000),
                RuntimeEnvironment.getApplication());
        SonicSignalDetector detector = SonicSignalDetector.getInstance(RuntimeEnvironment.getApplication());
        // mStop is expected false while listening and true once stopListening has run.
        assertFalse(detector.mic.mStop);

        Intent[] started = new Intent[1];
        waitUntil("the light show", () -> (started[0] = nextStarted()) != null);
        assertEquals(SonicLightsActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals(Arrays.asList("0", "0", "8"), started[0].getSerializableExtra("code"));

        // Focus lost, the microphone restarted, then focus back: only the new microphone records.
        Mic first = detector.mic;
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        SonicSignalDetector.getInstance(RuntimeEnvironment.getApplication());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // Gives the focus regain three seconds to take effect before the old microphone is
        // checked.
        runFor(3000);
        assertTrue(first.mStop);

        sonicLights.stopListening();
        assertTrue(detector.mic.mStop);
    }

    @Test
    public void theLightShowHearsCodesInALoudMagnitudeModeAndShowsARecordingError() {
        SonicLights sonicLights = SonicLights.sharedSonicLights();
        sonicLights.mode = SonicLights.signalMode.sonicMode;
        sonicLights.start("festival", new Date(System.currentTimeMillis() - 1000), new Date(System.currentTimeMillis() + 600000),
                RuntimeEnvironment.getApplication());
        show = Robolectric.buildActivity(SonicLightsActivity.class).setup();
        // This code is handed to the screen directly, before any microphone source is set, so the
        // tones heard next come on top of an existing code.
        show.get().decodeSignal(new ArrayList<>(Arrays.asList("5", "1", "0")));   // group 0 has no colour yet
        ShadowAudioRecord.setSource(tones());
        waitUntil("the tones' code", () -> ShadowLog.getLogsForTag("Main").stream()
                .anyMatch(log -> log.msg.equals("CODE FOR TONES RECEIVED [0, 0, 8]")));

        // From here every read reports ERROR_INVALID_OPERATION instead of samples.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        waitUntil("the error's dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The dialog's context wraps the light show activity itself, so the error is shown on that
        // screen.
        assertSame(show.get(), ((ContextWrapper) ShadowAlertDialog.getLatestAlertDialog().getContext()).getBaseContext());
        sonicLights.stopListening();
    }

    @Test
    public void pitchOfAPureTone() {
        double[] samples = new double[1024];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = 8000 * Math.sin(2 * Math.PI * 440 * i / 44100.0);
        }
        // The tracker may be off by at most 4.4 Hz, 1% of 440. The 1024 samples at 44100 Hz last
        // about 23 ms, about ten periods of the tone.
        assertEquals(440, new DyWaPitchTrack(samples.length).computePitch(samples), 4.4);
    }
}
