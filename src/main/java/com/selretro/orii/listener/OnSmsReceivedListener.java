/*
 * Callback for a received SMS, given its sender name and text.
 */
package com.selretro.orii.listener;

public interface OnSmsReceivedListener {
    public void onSmsReceived(String name, String message);
}
