// Stand-in for the Estimote SDK's Utils (the beacon SDK isn't served): distance and proximity of a beacon from its signal.
package com.estimote.sdk;

public class Utils {

    public enum Proximity { UNKNOWN, IMMEDIATE, NEAR, FAR }

    // Free-space path loss; indoors the signal falls off faster, but the scale is what matters here.
    private static final double PATH_LOSS_EXPONENT = 2.0;

    /**
     * Metres from the log-distance model: the measured power is the RSSI at one metre, and every
     * 10 * n dB below it multiplies the distance by ten. An RSSI of 0 (unknown) gives -1.
     * Example: measured power -59, RSSI -65 gives 10^(6/20) = 1.995 m.
     */
    public static double computeAccuracy(Beacon beacon) {
        if (beacon.getRssi() == 0) {
            return -1.0;
        }
        return Math.pow(10.0, (beacon.getMeasuredPower() - beacon.getRssi()) / (10.0 * PATH_LOSS_EXPONENT));
    }

    /**
     * Under half a metre is IMMEDIATE, up to three metres NEAR, beyond that FAR.
     */
    public static Proximity computeProximity(Beacon beacon) {
        double accuracy = computeAccuracy(beacon);
        if (accuracy < 0) {
            return Proximity.UNKNOWN;
        }
        if (accuracy < 0.5) {
            return Proximity.IMMEDIATE;
        }
        if (accuracy <= 3.0) {
            return Proximity.NEAR;
        }
        return Proximity.FAR;
    }
}
