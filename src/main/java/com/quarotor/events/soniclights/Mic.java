package com.quarotor.events.soniclights;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * Records 16-bit mono audio at the detector's sample rate on a background thread and hands each
 * buffer of BUFFER_SIZE samples to SonicSignalDetector.setBuffer. 512 samples at 44100 Hz make the
 * detector's 86 Hz bins. A microphone that cannot be opened is reported through setMicError, a
 * recording that cannot start or read through setRecordError.
 */
public class Mic {

    private static final int BUFFER_SIZE = 512;

    /**
     * True while not recording; startRecording clears it and stopRecording sets it.
     */
    public boolean mStop = true;
    private SonicSignalDetector sonicSignalDetector;
    private Thread thread;

    public Mic(SonicSignalDetector sonicSignalDetector) {
        this.sonicSignalDetector = sonicSignalDetector;
    }

    public synchronized void startRecording() {
        if (thread != null) {
            return;
        }
        mStop = false;
        thread = new Thread(new Runnable() {
            public void run() {
                record(Thread.currentThread());
            }
        }, "SonicLightsMic");
        thread.start();
    }

    public synchronized void stopRecording() {
        mStop = true;
        thread = null;
    }

    private synchronized boolean isRecording(Thread me) {
        return thread == me;
    }

    private synchronized void finish(Thread me) {
        if (thread == me) {
            thread = null;
            mStop = true;
        }
    }

    private void record(Thread me) {
        int sampleRate = sonicSignalDetector.sampleRate;
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord audioRecord = null;

        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferSize, BUFFER_SIZE * 2 * 4));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (minBufferSize <= 0 || audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.i("Main", "SONIC LIGHTS MICROPHONE COULD NOT BE OPENED");
            // Reported while mStop is still false, so the detector shows its dialog.
            sonicSignalDetector.setMicError();
            if (audioRecord != null) {
                audioRecord.release();
            }
            finish(me);
            return;
        }

        audioRecord.startRecording();
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            Log.i("Main", "SONIC LIGHTS RECORDING COULD NOT START");
            sonicSignalDetector.setRecordError();
            audioRecord.release();
            finish(me);
            return;
        }

        while (isRecording(me)) {
            short[] buffer = new short[BUFFER_SIZE];
            int read = audioRecord.read(buffer, 0, BUFFER_SIZE);
            if (read < 0) {
                Log.i("Main", "SONIC LIGHTS RECORDING READ ERROR " + read);
                sonicSignalDetector.setRecordError();
                finish(me);
                break;
            }
            // The detector hands every buffer to its delegate, so nothing is passed before one
            // is set.
            if (read == BUFFER_SIZE && isRecording(me) && sonicSignalDetector.sonicSignalDetectorEvent != null) {
                sonicSignalDetector.setBuffer(buffer);
            }
        }

        audioRecord.stop();
        audioRecord.release();
    }
}
