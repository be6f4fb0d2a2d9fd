/*
 * Stand-in for the ring's firmware-update link (a device, not available here): the error that the
 * update link reports to UpgradeManager in an UPGRADE_ERROR message.
 */
package com.orii.libraries.vmupgrade;

public class ORiiUpgradeError {
    private final int mError;
    private final int mReturnCode;

    public ORiiUpgradeError(int error, int returnCode) {
        mError = error;
        mReturnCode = returnCode;
    }

    public int getError() {
        return mError;
    }

    public int getReturnCode() {
        return mReturnCode;
    }
}
