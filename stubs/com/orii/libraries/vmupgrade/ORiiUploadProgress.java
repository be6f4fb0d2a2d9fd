/*
 * Stand-in for the ring's firmware-update link (a device, not available here): the upload progress
 * that the update link reports to UpgradeManager in an UPGRADE_UPLOAD_PROGRESS message.
 */
package com.orii.libraries.vmupgrade;

public class ORiiUploadProgress {
    private final double mPercentage;
    private final long mRemainingTime;

    /**
     * @param percentage    share of the file sent so far, 0 to 100.
     * @param remainingTime estimated time left in milliseconds.
     */
    public ORiiUploadProgress(double percentage, long remainingTime) {
        mPercentage = percentage;
        mRemainingTime = remainingTime;
    }

    public double getPercentage() {
        return mPercentage;
    }

    public long getRemainingTime() {
        return mRemainingTime;
    }
}
