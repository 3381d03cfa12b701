/*
 * Callbacks that BeaconGroupManager invokes after each scan with its smoothed results.
 */
package com.quarotor.events.soniclights;

public interface BeaconGroupManagerEvent {
  void didDetermineWinningBeacon(int winningBeaconID);
  void didDetermineGroupNumber(int groupNumber);
}
