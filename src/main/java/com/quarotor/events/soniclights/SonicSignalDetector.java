/*
 * Decodes messages carried by near-ultrasonic tones in microphone audio. Each buffer reaching
 * setBuffer is checked with the Goertzel algorithm at twelve character frequencies, 86 Hz apart
 * from 18863 Hz. The strongest frequency counts as a tone only if it is loud enough and stands
 * well above the average. A "$" tone opens a message, digits are collected, and ">" closes it;
 * results go to the SonicSignalDetectorEvent delegate. One shared instance holds the mic, the
 * message state and the last context used for error dialogs, and audio focus changes stop or
 * rebuild the mic.
 */
package com.quarotor.events.soniclights;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quarotor.events.R;

import java.util.ArrayList;
import java.util.Arrays;

public class SonicSignalDetector {

    private static SonicSignalDetector sonicSignalDetector = null;
    /**
     * Array order sets each character's frequency, FREQ_MIN + 86 * index, so ">" is 18863 Hz, "0"
     * is 18949 Hz and "$" is 19809 Hz.
     */
    private static final String[] charactersArray = new String[] { ">", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "$" };
    private static final int FREQ_MIN = 18863;
    /**
     * Equals the frequency of the last character: 18863 + 86 * 11 = 19809.
     */
    private static final int FREQ_MAX = 19809;
    private static final float RAPID_FIRE_MODE_CODE_DURATION = 0.151f;
    /**
     * In rapid fire mode a code is reported as soon as this many characters are collected, without
     * waiting for an end tone.
     */
    private static final int RAPID_FIRE_MODE_CODE_SIZE = 2;
    private static final String startChar = "$";
    private static final String endChar = ">";
    /**
     * In normal mode, the minimum time per already-collected character before another is accepted.
     * In rapid fire mode, the age after which a partial code is discarded.
     */
    private static final float PULSE_DURATION = 0.151f;
    private static final float RAPID_FIRE_PULSE_DURATION = 0.065f;
    private static final float MAG_THRESHOLD = (0.0009f);
    /**
     * The peak magnitude must exceed 4.5 times the mean magnitude over all twelve frequencies.
     */
    private static final float MAG_SPIKE_THRESHOLD = (4.5f);

    /**
     * Set on every getInstance call, so dialogs use the screen that last asked for the detector.
     */
    private static Context activityContext;
    /**
     * The list object itself is passed to didReceiveSignal, and it is cleared again here on the
     * next reset.
     */
    private ArrayList<String> soundsArray = new ArrayList<>();
    private float timeLapse;
    /**
     * A System.nanoTime value, reset when the message is cleared and again when its first
     * character arrives.
     */
    private long soundPatternStart;
    public int sampleRate = 44100;
    private int rateDividedByN;
    /**
     * True from the start tone until the end tone or a complete rapid-fire code. While false,
     * every buffer clears soundsArray.
     */
    private boolean startedTransmission;
    public boolean rapidFireMode;
    public SonicSignalDetectorEvent sonicSignalDetectorEvent;
    public Mic mic;
    private AudioFocus mAudioFocus;
    private AudioManager mAudioManager;
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener;
    /**
     * Set by setMicError. restartMicrophoneIfError rebuilds the mic while it is set.
     */
    private boolean micError;


    /**
     * Of these, the shown code assigns only INITIALIZATION and FOCUS.
     */
    private enum AudioFocus {
        INITIALIZATION,
        UNSUPPORTED,
        FOCUS_LOST,
        MUTE,
        LOW_VOLUME,
        FOCUS
    }

    /**
     * A failure to start the mic is printed and swallowed. Focus is not requested here because
     * mAudioManager is set only in getInstance.
     */
    private SonicSignalDetector() {

        try {
            if (mic == null) {
                mic = new Mic(this);
            }
            if (mic != null) {
                mic.startRecording();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Initialise audio focus
        mAudioFocus = AudioFocus.INITIALIZATION;
        // The listener must exist before tryToGetAudioFocus hands it to requestAudioFocus.
        initAudioFocusListener();
    }

    /**
     * Every call stores the context, refreshes the audio manager and retries the microphone; only
     * the first call creates the instance.
     */
    public static SonicSignalDetector getInstance(Context context) {
        if (sonicSignalDetector == null) {
            sonicSignalDetector = new SonicSignalDetector();
        }
        activityContext = context;
        // Must be set before restartMicrophoneIfError, because tryToGetAudioFocus calls
        // requestAudioFocus on it.
        sonicSignalDetector.mAudioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        sonicSignalDetector.restartMicrophoneIfError();

        return sonicSignalDetector;
    }

    /**
     * setBuffer calls the delegate for every non-empty buffer, so it needs to be set before the
     * mic delivers audio.
     */
    public void setSonicSignalDetectorEvent(SonicSignalDetectorEvent sonicSignalDetectorEvent) {
        this.sonicSignalDetectorEvent = sonicSignalDetectorEvent;
    }

    //If something goes terribly wrong, this will restart the microphone.
    public void restartMicrophoneIfError() {
        tryToGetAudioFocus();
        if (micError) {
            try {
                if (mic == null) {
                    mic = new Mic(this);
                }
                if (mic != null) {
                    mic.startRecording();
                }
                micError = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (mic.mStop) {
            mic.startRecording();
        }
    }

    /**
     * The dialog is posted to the main looper so it is built on the UI thread. It is shown only
     * while the mic is not stopped.
     */
    public void setMicError() {
        micError = true;
        if (activityContext != null && !mic.mStop) {
            Handler mHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                public void run() {
                    new AlertDialog.Builder(activityContext).setMessage(activityContext.getResources().getString(R.string.mic_error_message)).setTitle(activityContext.getResources().getString(R.string.mic_error_title)).setCancelable(true)
                            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).show();
                }
            };
            mHandler.post(myRunnable);
        }
    }

    /**
     * Unlike setMicError, this sets no error flag, so it does not cause a rebuild.
     */
    public void setRecordError() {
        if (activityContext != null) {
            Handler mHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                public void run() {
                    new AlertDialog.Builder(activityContext).setMessage(activityContext.getResources().getString(R.string.rec_error_message)).setTitle(activityContext.getResources().getString(R.string.rec_error_title)).setCancelable(true)
                            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).show();
                }
            };
            mHandler.post(myRunnable);
        }
    }

    //Method that receives raw audio data as a short array from the microphone class
    public void setBuffer(short[] buffer) {

        //Pass the raw audio on to the event delegate
        if (buffer != null && buffer.length > 0) {
            sonicSignalDetectorEvent.didReceiveAudio(buffer);
        }

        float maxMag = 0.0f;
        float totalMag = 0.0f;
        // The character spacing used by getFrequencyForCharacter is fixed here on every call.
        rateDividedByN = 86;
        int indexOfCharacter = 0;


        timeLapse = (System.nanoTime() - soundPatternStart);
        timeLapse /= 1000000000.0;

        //If we currently have a message that is being constructed, and we start a new
        //one (as determined by time lapse), clear out the previous message
        if (timeLapse >= 1.1 || startedTransmission == false ||
                (rapidFireMode == true && timeLapse >= PULSE_DURATION)) {
            // Reset when 1.1 s have passed, when no start tone is active, or in rapid fire mode
            // after 0.151 s. Collection therefore only survives across buffers after a start tone.
            timeLapse = 0;
            soundsArray.clear();
            soundPatternStart = System.nanoTime();
            startedTransmission = false;
        }


        for (int i = 0; i < charactersArray.length; i++) {
            String character = charactersArray[i];

            int frequencyToDetect = getFrequencyForCharacter(character);

            float magnitude = goertzel_mag(buffer.length, frequencyToDetect, sampleRate, buffer);
            totalMag += magnitude;

            // The index is updated before maxMag, so a tie keeps the earlier character. If every
            // magnitude is zero, the index stays at 0 (">").
            if (maxMag < magnitude) {
                indexOfCharacter = i;
            }

            if (magnitude > maxMag) {
                maxMag = magnitude;
            }
        }

        float averageMag = totalMag / charactersArray.length;
        // Example: max 0.01 and average 0.002 give a spike of 5, which passes. If all magnitudes
        // are 0, this is 0/0, NaN, and fails the comparison.
        float magSpike = maxMag / averageMag;


        if (maxMag > MAG_THRESHOLD && magSpike > MAG_SPIKE_THRESHOLD) {

            timeLapse = (System.nanoTime() - soundPatternStart);
            timeLapse /= 1000000000.0;


            boolean passedAlongThrough = false;

            // Accepting a tone needs time proportional to the list size. In normal mode, with 2
            // characters collected, 0.302 s must have passed since the first one. An empty list
            // always passes.
            if ((rapidFireMode == false && timeLapse >= (PULSE_DURATION*soundsArray.size())) || soundsArray.size() == 0
                    || (rapidFireMode == true && timeLapse >= RAPID_FIRE_PULSE_DURATION*soundsArray.size())) {
                passedAlongThrough = true;
                String character = charactersArray[indexOfCharacter];

                if (character.length() > 0) {
                    // A repeated "$" keeps the transmission open but reports START only once.
                    if (character.equals(startChar)) {
                        if (startedTransmission == false) {
                            Log.i("Main", "START TONE RECEIVED");
                            sonicSignalDetectorEvent.didReceiveTone("START");
                        }
                        startedTransmission = true;
                    }

                    // The whole list is delivered before END is reported, and rapid fire mode is
                    // switched off.
                    if (startedTransmission == true && character.equals(endChar)) {
                        Log.i("Main", "END TONE RECEIVED");

                        // Received all of the tones of a message. Send the values up now.
                        startedTransmission = false;
                        rapidFireMode = false;
                        sonicSignalDetectorEvent.didReceiveSignal(soundsArray);
                        sonicSignalDetectorEvent.didReceiveTone("END");

                    } else if (startedTransmission && !character.equals(startChar)) {
                        soundsArray.add(character);
                        sonicSignalDetectorEvent.didReceiveTone(character);
                        Log.i("Main", "RECEIVED TONE FOR CHARACTER: "+character);

                        // In rapid fire mode a code is complete once it reaches its fixed size
                        if (rapidFireMode && soundsArray.size() == RAPID_FIRE_MODE_CODE_SIZE) {
                            startedTransmission = false;
                            sonicSignalDetectorEvent.didReceiveSignal(soundsArray);
                        }

                    }
                }

            }

            // After the first character, the timer restarts so the spacing of later characters is
            // measured from it.
            if (passedAlongThrough == true && soundsArray.size() == 1) {
                soundPatternStart = System.nanoTime();
            }

        }

    }

    private int getFrequencyForCharacter(String character) {

        int indexOfCharacter = Arrays.asList(charactersArray).indexOf(character);

        // Example: "5" has index 6, giving 18863 + 86 * 6 = 19379 Hz.
        int frequencyToDetect = FREQ_MIN + rateDividedByN*(indexOfCharacter);

        return frequencyToDetect;
    }

    private float goertzel_mag(int numSamples,int TARGET_FREQUENCY,int SAMPLING_RATE, short[] data) {

        float scalingFactor = (float)(numSamples / 2.0);
        float floatnumSamples = numSamples;
        // The target is rounded to the nearest DFT bin k = round(N * f / fs). Example: N = 1024 at
        // 18863 Hz and 44100 Hz gives 437.998, so k = 438 and omega = 2π * 438 / 1024.
        float omega = (float)(2.0 * Math.PI * (int)(0.5 + floatnumSamples * TARGET_FREQUENCY / SAMPLING_RATE) / floatnumSamples);

        float sine = (float)Math.sin(omega);
        float cosine  = (float)Math.cos(omega);
        float coeff   = (float)(2.0 * cosine);

        float q0=0;
        float q1=0;
        float q2=0;

        // Goertzel recurrence: a second-order filter tuned to omega, run over every sample.
        for (int i=0; i<numSamples; i++) {
            q0 = coeff * q1 - q2 + data[i];
            q2 = q1;
            q1 = q0;
        }

        // Dividing by N/2 keeps magnitudes comparable across buffer lengths, so one MAG_THRESHOLD
        // works for any size.
        float real = (q1 - q2 * cosine)/scalingFactor;
        float imag = (q2 * sine)/scalingFactor;

        float magnitude = (float)(Math.sqrt(real*real + imag*imag)); //i.e., amplitude

        return magnitude;
    }

    //Init method for the audio focus listener.
    private void initAudioFocusListener() {

        mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

            @Override
            public void onAudioFocusChange(int focusChange) {
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        Log.i("MAIN", "SONIC LIGHTS: AUDIOFOCUS_GAIN");

                        //Recreate the microphone after a short delay
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    // The old mic stops first, so only the new one records.
                                    if (mic != null) {
                                        // The old mic stops first, so only the new one records.
                                        mic.stopRecording();
                                    }
                                    mic = null;
                                    mic = new Mic(sonicSignalDetector);
                                    if (mic != null) {
                                        mic.startRecording();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }, 3000);

                        break;
                    // Transient and permanent loss are treated alike: recording stops. A later
                    // gain rebuilds the mic.
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    case AudioManager.AUDIOFOCUS_LOSS:
                        Log.i("MAIN", "SONIC LIGHTS: AUDIOFOCUS_LOSS");
                        if (mic != null) {
                            mic.stopRecording();
                        }
                        break;
                }
            }
        };

    }

    /**
     * Try to get the system audio focus.
     */
    protected void tryToGetAudioFocus() {
        // A request is made only while focus is not held. A refused request leaves the state
        // unchanged, so each later restartMicrophoneIfError asks again.
        if (mAudioFocus != AudioFocus.FOCUS && mAudioFocus != AudioFocus.UNSUPPORTED && mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            mAudioFocus = AudioFocus.FOCUS;
    }
}
