/*
 * Ranges beacons in one region and turns noisy scans into steady group and winning-beacon
 * readings. Each ranging callback appends the first usable beacon whose major is not 9, and
 * separately the first beacon whose major is 9, to rolling windows of at most ten entries. An
 * empty scan, or a scan with no major-9 beacon, drops the oldest entry, so readings fade out
 * instead of sticking. After each update determineGroup and determineWinningBeacons take the most
 * frequent IDs and proximity plus a recency-weighted distance, store them in public fields and
 * notify the listener. Ranging starts only after startRangingBeacons is called and the manager's
 * service connects.
 */
package com.quarotor.events.soniclights;

import android.app.Application;
import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;
import com.estimote.sdk.Utils;
import com.estimote.sdk.Utils.Proximity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BeaconGroupManager extends Application {

  
  private static final String ESTIMOTE_PROXIMITY_UUID = "45044C76-07B3-46B2-8EB6-7D1A48028B3E";  
  /**
   * Null major and minor match every beacon broadcasting this UUID.
   */
  private static final Region ALL_ESTIMOTE_BEACONS = new Region("regionId", ESTIMOTE_PROXIMITY_UUID, null, null);

  /**
   * Beacons with this major are tracked apart from the group beacons and are never chosen as the
   * group.
   */
  private static final int WINNING_MAJOR_ID = 9;

  /**
   * The public result fields are overwritten on every ranging callback and read by callers
   * directly.
   */
  public BeaconGroupManagerEvent beaconGroupManagerEvent;
  public int groupNumber = 0;
  public int beaconID = 0;
  public int winningBeaconID = 0;
  public Proximity proximity;
  public Double distance;
  public Proximity winningProximity;
  public Double winningDistance;
  public boolean stopped = true;
 

  private Context context;
  private BeaconManager beaconManager;
  private static BeaconGroupManager beaconGroupManager;
  /**
   * Rolling windows with the oldest entry at index 0. Proximity and distance entries are added
   * only when known, so these lists can be shorter than the ID lists and need not line up index by
   * index.
   */
  private ArrayList<Integer> recentCloseMajorIDsArray = new ArrayList<Integer>();
  private ArrayList<Integer> recentCloseMinorIDsArray = new ArrayList<Integer>();
  private ArrayList<Proximity> recentCloseProximityArray = new ArrayList<Proximity>();
  private ArrayList<Double> recentCloseDistanceArray = new ArrayList<Double>();
  private ArrayList<Integer> recentCloseWinningMinorIDsArray = new ArrayList<Integer>();
  private ArrayList<Proximity> recentCloseWinningProximityArray = new ArrayList<Proximity>();
  private ArrayList<Double> recentCloseWinningDistanceArray = new ArrayList<Double>();
  
  /**
   * Creates the shared instance lazily on first call, bound to the application context.
   */
  public static BeaconGroupManager getInstance(Context context) {
    if (beaconGroupManager == null) {
      beaconGroupManager = new BeaconGroupManager(context.getApplicationContext());
    }
    return beaconGroupManager;
  }
  
  public BeaconGroupManager(Context context) {
    this.context = context.getApplicationContext();
    if (beaconManager == null) {
      beaconManager = new BeaconManager(context.getApplicationContext());
    }
    beaconManager.setRangingListener(new BeaconManager.RangingListener() {
      @Override
      public void onBeaconsDiscovered(Region region, List<Beacon> list) {
        Log.d("Main", "Ranged beacons: " + list);
        // Set on every callback, including empty scans, so the flag reflects that ranging results
        // are arriving.
        stopped = false;
        if (!list.isEmpty()) {
          Beacon nearestBeacon = list.get(0);
          // When the first beacon has major 9 and another exists, the second is used; if that one
          // also has major 9, the check below adds nothing to the group windows.
          if (list.size() > 1 && nearestBeacon.getMajor() == WINNING_MAJOR_ID) {
            nearestBeacon = list.get(1);
          }
          // Trimming happens before the append, so a full window of ten drops to nine and returns
          // to ten, never more.
          if (recentCloseMajorIDsArray.size() > 9) {
            recentCloseMajorIDsArray.remove(0);
          }
          if (recentCloseMinorIDsArray.size() > 9) {
            recentCloseMinorIDsArray.remove(0);
          }
          if (recentCloseProximityArray.size() > 9) {
            recentCloseProximityArray.remove(0);
          }
          if (recentCloseDistanceArray.size() > 9) {
            recentCloseDistanceArray.remove(0);
          }
          if (recentCloseWinningMinorIDsArray.size() > 9) {
            recentCloseWinningMinorIDsArray.remove(0);
          }
          if (recentCloseWinningProximityArray.size() > 9) {
            recentCloseWinningProximityArray.remove(0);
          }
          if (recentCloseWinningDistanceArray.size() > 9) {
            recentCloseWinningDistanceArray.remove(0);
          }
          if (nearestBeacon != null && nearestBeacon.getMajor() != WINNING_MAJOR_ID) {
            recentCloseMajorIDsArray.add(nearestBeacon.getMajor());
            recentCloseMinorIDsArray.add(nearestBeacon.getMinor());
            if (Utils.computeProximity(nearestBeacon) != Proximity.UNKNOWN) {
              recentCloseProximityArray.add(Utils.computeProximity(nearestBeacon));
            }
            // A value of -1.0 is skipped, so unknown distances do not pull the weighted average.
            if (Utils.computeAccuracy(nearestBeacon) != -1.0) {
              recentCloseDistanceArray.add(Utils.computeAccuracy(nearestBeacon));
            }
          }
          int winningCount = 0;
          for (int i = 0; i < list.size(); i++) {
            Beacon winningBeacon = list.get(i);
            if (winningBeacon.getMajor() == WINNING_MAJOR_ID) {
              winningCount++;
              recentCloseWinningMinorIDsArray.add(winningBeacon.getMinor());
              if (Utils.computeProximity(winningBeacon) != Proximity.UNKNOWN) {
                recentCloseWinningProximityArray.add(Utils.computeProximity(winningBeacon));
              }
              if (Utils.computeAccuracy(winningBeacon) != -1.0) {
                recentCloseWinningDistanceArray.add(Utils.computeAccuracy(winningBeacon));
              }
              // Only the first major-9 beacon per scan is recorded, so winningCount is either 0 or
              // 1.
              break;
            }
          }
          if (winningCount == 0) {
            // With no major-9 beacon in view, each scan removes one old winning reading, so a full
            // window empties after ten such scans.
            if (recentCloseWinningMinorIDsArray.size() > 0) {
              recentCloseWinningMinorIDsArray.remove(0);
            }
            if (recentCloseWinningProximityArray.size() > 0) {
              recentCloseWinningProximityArray.remove(0);
            }
            if (recentCloseWinningDistanceArray.size() > 0) {
              recentCloseWinningDistanceArray.remove(0);
            }
          }
        } else {
          // An empty scan ages every window by one entry without adding anything.
          if (recentCloseMajorIDsArray.size() > 0) {
            recentCloseMajorIDsArray.remove(0);
          }
          if (recentCloseMinorIDsArray.size() > 0) {
            recentCloseMinorIDsArray.remove(0);
          }
          if (recentCloseProximityArray.size() > 0) {
            recentCloseProximityArray.remove(0);
          }
          if (recentCloseDistanceArray.size() > 0) {
            recentCloseDistanceArray.remove(0);
          }
          if (recentCloseWinningMinorIDsArray.size() > 0) {
            recentCloseWinningMinorIDsArray.remove(0);
          }
          if (recentCloseWinningProximityArray.size() > 0) {
            recentCloseWinningProximityArray.remove(0);
          }
          if (recentCloseWinningDistanceArray.size() > 0) {
            recentCloseWinningDistanceArray.remove(0);
          }
        }
        Log.i("Main", "SONIC LIGHTS RECENT NORMAL MAJOR IDS" + String.valueOf(recentCloseMajorIDsArray));
        determineGroup();
        determineWinningBeacons();
      }
    });
  }

  public void setBeaconGroupManagerEvent(BeaconGroupManagerEvent beaconGroupManagerEvent) {
    this.beaconGroupManagerEvent = beaconGroupManagerEvent;
  }

  private void determineGroup() {
    // The group is taken from the major ID window alone; the minor ID, proximity and distance
    // windows are read in the same pass.
    if (recentCloseMajorIDsArray.size() > 0) {
      groupNumber = getMostOccuringElement(recentCloseMajorIDsArray);
      beaconID = getMostOccuringElement((recentCloseMinorIDsArray));
      // Returns null when the proximity window is empty, which happens while every proximity
      // reading so far was UNKNOWN.
      proximity = getMostOccuringElement(recentCloseProximityArray);
      // Weighted average where newer readings count more
      double floatingAverage = 0;
      int tempAlpha = 0;
      int totalDistanceSteps = 0;
      for (int i = 0; i < recentCloseDistanceArray.size(); i++) {
        tempAlpha++;
        totalDistanceSteps += tempAlpha;
        // Weights run 1..n from oldest to newest. Example: distances [2.0, 4.0, 6.0] give
        // (2+8+18)/(1+2+3) = 28/6 ≈ 4.6666667.
        floatingAverage += (tempAlpha * recentCloseDistanceArray.get(i));
      }
      // Truncates to six decimals, so 4.6666667 becomes 4.666666. With an empty distance window
      // this is 0.0/0 and yields NaN.
      distance = Math.floor((floatingAverage / totalDistanceSteps) * 1000000) / 1000000;
    } else {
      groupNumber = 0;
      beaconID = 0;
      proximity = Proximity.UNKNOWN;
      distance = 0.0;
    }
    // The listener is called after every scan, even when the group number has not changed.
    if (beaconGroupManagerEvent != null) {
      beaconGroupManagerEvent.didDetermineGroupNumber(groupNumber);
    }
  }

  private void determineWinningBeacons() {
    if (recentCloseWinningMinorIDsArray.size() > 0) {
      winningBeaconID = getMostOccuringElement(recentCloseWinningMinorIDsArray);
      winningProximity = getMostOccuringElement(recentCloseWinningProximityArray);
      double floatingAverage = 0;
      int tempAlpha = 0;
      int totalDistanceSteps = 0;
      for (int i = 0; i < recentCloseWinningDistanceArray.size(); i++) {
        tempAlpha++;
        totalDistanceSteps += tempAlpha;
        floatingAverage += (tempAlpha * recentCloseWinningDistanceArray.get(i));
      }
      // Uses the same weighting and six-decimal truncation as the group distance, with the same
      // NaN result when no distance was recorded.
      winningDistance = Math.floor((floatingAverage / totalDistanceSteps) * 1000000) / 1000000;
    } else {
      winningBeaconID = 0;
      winningProximity = Proximity.UNKNOWN;
      winningDistance = 0.0;
    }
    if (beaconGroupManagerEvent != null) {
      beaconGroupManagerEvent.didDetermineWinningBeacon(winningBeaconID);
    }

  }
  
  public void startRangingBeacons() {
    // Stops and disconnects any earlier session first, so a repeated start begins from a fresh
    // connection.
    stopRangingBeacons();
    beaconManager.connect(new BeaconManager.ServiceReadyCallback() {
      @Override
      public void onServiceReady() {
          try {
            stopped = false;
            // Callbacks start arriving after this call, which runs only once the service is ready.
            beaconManager.startRanging(ALL_ESTIMOTE_BEACONS);
          } catch (RemoteException e) {
            Log.e("Main", "Cannot start ranging", e);
          }
      }
    });
  }

  public void stopRangingBeacons() {
    try {
      if (beaconManager != null) {
        beaconManager.stopRanging(ALL_ESTIMOTE_BEACONS);
        beaconManager.disconnect();
      }
      // Not reached if stopRanging or disconnect throws, in which case stopped keeps its previous
      // value.
      stopped = true;
    } catch (RemoteException e) {
      e.printStackTrace();
    }
  }

  // Returns the element that occurs most often
  private <T> T getMostOccuringElement(List<T> theList) {
    // Ties go to the element seen first. Example: [3,4,3,4,3,5,5] returns 3. An empty list gives
    // null. The list itself is left in its order.
    final int size = theList.size();
    if(size==0) return null;
    int hwm = 0;
    T highest = theList.get(0);

    for(int i=0;i<size;++i) {
        // Counts every occurrence of the element at i, which costs n squared comparisons; with
        // windows of at most ten entries that is at most 100.
        int count = Collections.frequency(theList, theList.get(i));
        // The strict comparison keeps the earlier element on a tie.
        if (count > hwm) {
            hwm = count;
            highest = theList.get(i);
        }
    }
    return highest;
  }

}
