// Stand-in for the Estimote SDK's BeaconManager (the beacon SDK isn't served): ranges and monitors iBeacon regions from Android's Bluetooth LE scan.
package com.estimote.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Scans in cycles of SCAN_PERIOD_MILLIS while any region is ranged or monitored. At the end of
 * each cycle, on the main thread, every ranged region gets the beacons seen in that cycle that it
 * matches (nearest first, possibly none), and a monitored region is entered when its beacons
 * appear and exited when none has been seen for EXIT_EXPIRATION_MILLIS.
 */
public class BeaconManager {

    public interface ServiceReadyCallback {

        void onServiceReady();
    }

    public interface RangingListener {

        void onBeaconsDiscovered(Region region, List<Beacon> beacons);
    }

    public interface MonitoringListener {

        void onEnteredRegion(Region region, List<Beacon> beacons);

        void onExitedRegion(Region region);
    }

    private static final long SCAN_PERIOD_MILLIS = 1000;
    private static final long EXIT_EXPIRATION_MILLIS = 20000;

    // iBeacon advertisement: Apple's company id, then 0x02 0x15, 16-byte UUID, major, minor and
    // the measured power.
    private static final int APPLE_COMPANY_ID = 0x004C;
    private static final byte[] IBEACON_PREFIX = {0x02, 0x15};

    private final Handler handler = new Handler(Looper.getMainLooper());
    private RangingListener rangingListener;
    private MonitoringListener monitoringListener;
    private ServiceReadyCallback serviceReadyCallback;
    private boolean connected = false;

    private final List<Region> rangedRegions = new ArrayList<Region>();
    private final List<Region> monitoredRegions = new ArrayList<Region>();
    // Monitored regions the device is inside, with the time a beacon of each was last seen.
    private final Map<Region, Long> insideRegions = new HashMap<Region, Long>();
    // Beacons seen in the running cycle, by UUID, major and minor.
    private final Map<String, Beacon> cycleBeacons = new LinkedHashMap<String, Beacon>();
    private boolean cycleRunning = false;
    private BluetoothLeScanner scanner;

    /**
     * The context is ignored in this stub, and connect() only posts the callback, unlike the
     * Estimote SDK, whose manager uses the context to bind its beacon service before reporting it
     * ready.
     */
    public BeaconManager(Context context) {
    }

    public void setRangingListener(RangingListener listener) {
        rangingListener = listener;
    }

    public void setMonitoringListener(MonitoringListener listener) {
        monitoringListener = listener;
    }

    /**
     * The callback follows on the main looper.
     */
    public void connect(ServiceReadyCallback callback) {
        connected = true;
        serviceReadyCallback = callback;
        handler.removeCallbacks(serviceReadyRunnable);
        handler.post(serviceReadyRunnable);
    }

    /**
     * Ends all ranging and monitoring.
     */
    public void disconnect() {
        connected = false;
        handler.removeCallbacks(serviceReadyRunnable);
        rangedRegions.clear();
        monitoredRegions.clear();
        insideRegions.clear();
        updateScanning();
    }

    public void startRanging(Region region) throws RemoteException {
        rangedRegions.remove(region);
        rangedRegions.add(region);
        updateScanning();
    }

    public void stopRanging(Region region) throws RemoteException {
        rangedRegions.remove(region);
        updateScanning();
    }

    public void startMonitoring(Region region) throws RemoteException {
        monitoredRegions.remove(region);
        monitoredRegions.add(region);
        updateScanning();
    }

    public void stopMonitoring(Region region) throws RemoteException {
        monitoredRegions.remove(region);
        insideRegions.remove(region);
        updateScanning();
    }

    private final Runnable serviceReadyRunnable = new Runnable() {
        @Override
        public void run() {
            if (connected && serviceReadyCallback != null) {
                serviceReadyCallback.onServiceReady();
            }
        }
    };

    private void updateScanning() {
        boolean wanted = connected && (!rangedRegions.isEmpty() || !monitoredRegions.isEmpty());
        if (wanted && !cycleRunning) {
            cycleRunning = true;
            cycleBeacons.clear();
            startScan();
            handler.postDelayed(cycleRunnable, SCAN_PERIOD_MILLIS);
        } else if (!wanted && cycleRunning) {
            cycleRunning = false;
            handler.removeCallbacks(cycleRunnable);
            stopScan();
            cycleBeacons.clear();
        }
    }

    private final Runnable cycleRunnable = new Runnable() {
        @Override
        public void run() {
            cycleRunning = false;
            stopScan();
            List<Beacon> seen = new ArrayList<Beacon>(cycleBeacons.values());
            cycleBeacons.clear();
            Collections.sort(seen, NEAREST_FIRST);

            // The listeners may start or stop regions, so copies are walked and a region stopped
            // meanwhile is skipped.
            for (Region region : new ArrayList<Region>(rangedRegions)) {
                if (rangingListener != null && rangedRegions.contains(region)) {
                    rangingListener.onBeaconsDiscovered(region, matching(seen, region));
                }
            }

            long now = SystemClock.elapsedRealtime();
            for (Region region : new ArrayList<Region>(monitoredRegions)) {
                if (!monitoredRegions.contains(region)) {
                    continue;
                }
                List<Beacon> beacons = matching(seen, region);
                if (!beacons.isEmpty()) {
                    boolean entered = !insideRegions.containsKey(region);
                    insideRegions.put(region, now);
                    if (entered && monitoringListener != null) {
                        monitoringListener.onEnteredRegion(region, beacons);
                    }
                } else if (insideRegions.containsKey(region) && now - insideRegions.get(region) > EXIT_EXPIRATION_MILLIS) {
                    insideRegions.remove(region);
                    if (monitoringListener != null) {
                        monitoringListener.onExitedRegion(region);
                    }
                }
            }

            updateScanning();
        }
    };

    private static List<Beacon> matching(List<Beacon> beacons, Region region) {
        List<Beacon> result = new ArrayList<Beacon>();
        for (Beacon beacon : beacons) {
            if (region.matches(beacon)) {
                result.add(beacon);
            }
        }
        return result;
    }

    // Beacons whose distance is unknown (-1) go last.
    private static final Comparator<Beacon> NEAREST_FIRST = new Comparator<Beacon>() {
        @Override
        public int compare(Beacon a, Beacon b) {
            double da = Utils.computeAccuracy(a);
            double db = Utils.computeAccuracy(b);
            return Double.compare(da < 0 ? Double.MAX_VALUE : da, db < 0 ? Double.MAX_VALUE : db);
        }
    };

    /**
     * With Bluetooth off there is no scanner; the cycle still runs and sees no beacons.
     */
    private void startScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        scanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
        if (scanner != null) {
            List<ScanFilter> filters = new ArrayList<ScanFilter>();
            filters.add(new ScanFilter.Builder()
                    .setManufacturerData(APPLE_COMPANY_ID, IBEACON_PREFIX, new byte[]{(byte) 0xFF, (byte) 0xFF})
                    .build());
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            scanner.startScan(filters, settings, scanCallback);
        }
    }

    private void stopScan() {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            addScanResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                addScanResult(result);
            }
        }
    };

    private void addScanResult(ScanResult result) {
        Beacon beacon = parseIBeacon(result);
        if (beacon != null && cycleRunning) {
            cycleBeacons.put(beacon.getProximityUUID() + ":" + beacon.getMajor() + ":" + beacon.getMinor(), beacon);
        }
    }

    /**
     * Null unless the result carries an iBeacon advertisement.
     */
    private static Beacon parseIBeacon(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        byte[] data = record != null ? record.getManufacturerSpecificData(APPLE_COMPANY_ID) : null;
        if (data == null || data.length < 23 || data[0] != IBEACON_PREFIX[0] || data[1] != IBEACON_PREFIX[1]) {
            return null;
        }
        StringBuilder uuid = new StringBuilder();
        for (int i = 2; i < 18; i++) {
            if (i == 6 || i == 8 || i == 10 || i == 12) {
                uuid.append('-');
            }
            uuid.append(String.format("%02x", data[i] & 0xFF));
        }
        int major = ((data[18] & 0xFF) << 8) | (data[19] & 0xFF);
        int minor = ((data[20] & 0xFF) << 8) | (data[21] & 0xFF);
        int measuredPower = data[22];
        return new Beacon(uuid.toString(), major, minor, measuredPower, result.getRssi());
    }
}
