package com.quarotor.events.soniclights;

import java.util.ArrayList;
import java.util.Date;

/**
 * Codes from the light-show control server, delivered on the main thread. A sync code carries the
 * time, in server time, at which it is to take effect.
 */
public interface SocketSignalDetectorEvent {
    public void didReceiveSocketSignal(ArrayList<String> code);
    public void didReceiveSyncSocketSignal(ArrayList<String> code, Date date);
}
