package com.quarotor.events.model;

/**
 * Package-private no-argument callback, so only classes in com.quarotor.events.model can implement it.
 */
interface OnBeaconAlertDownloadCompleteListener {
    public void onBeaconAlertDownloadComplete();
}
