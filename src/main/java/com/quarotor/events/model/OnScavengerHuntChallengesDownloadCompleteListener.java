/*
 * Public single-method callback that takes no arguments and returns nothing.
 */
package com.quarotor.events.model;

public interface OnScavengerHuntChallengesDownloadCompleteListener {
    public void onScavengerHuntChallengesDownloadComplete();
}
