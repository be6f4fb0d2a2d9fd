/*
 * Callback for the outcome of a permissions request: granted or denied.
 */
package com.selretro.orii.listener;

public interface OnRequestPermissionsResultListener {
    public void onRequestPermissionsGranted();
    public void onRequestPermissionsDenied();
}
