/*
 * Callback for a notification's source package, sender and text.
 */
package com.selretro.orii.listener;

public interface OnNotificationReceivedListener {
    public void onNotificationReceived(String sourcePackage, String sender, String content);
}
