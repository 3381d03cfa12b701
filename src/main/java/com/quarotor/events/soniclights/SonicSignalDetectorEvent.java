/*
 * Callbacks through which the detector reports raw buffers, single tones and complete character
 * sequences.
 */
package com.quarotor.events.soniclights;

import java.util.ArrayList;

public interface SonicSignalDetectorEvent {
    public void didReceiveSignal(ArrayList<String> sounds);
    public void didReceiveAudio(short[] audio);
    public void didReceiveTone(String tone);
}
