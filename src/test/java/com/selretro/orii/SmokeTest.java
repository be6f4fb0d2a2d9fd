package com.selretro.orii;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;

import com.selretro.orii.auth.LoginActivity;
import com.selretro.orii.manager.BleManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SmokeTest extends AppTestCase {
    @Test
    public void smoke() throws Exception {
        assertNotNull(MainApplication.getOriiService());
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertNotNull(signedInUser());
        BluetoothGatt gatt = connectRing();
        ringSends(gatt, (byte) 2, (byte) 4);
        assertEquals(4, BleManager.getInstance().getBatteryLevel());
    }
}
