package com.selretro.orii;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;
import android.support.design.widget.NavigationView;

import com.google.gson.JsonObject;
import com.selretro.orii.api.API;
import com.selretro.orii.main.MainActivity;
import com.selretro.orii.manager.AppManager;
import com.selretro.orii.manager.BleManager;
import com.selretro.orii.manager.ConnectionManager;
import com.selretro.orii.manager.ScanManager;
import com.selretro.orii.manager.UpgradeManager;
import com.selretro.orii.model.User;
import com.selretro.orii.receiver.PhonecallReceiver;
import com.selretro.orii.service.OriiService;
import com.selretro.orii.volley.VolleyManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedLooper;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import stubserver.StubServer;

/**
 * Starts the app as Android would under Robolectric: the REST stand-in server on 127.0.0.1 (the
 * end-point setting points at it), fresh singletons, and OriiService bound by MainApplication.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static StubServer server;
    protected static File firmwareDir;
    private static int accounts;

    protected MainApplication app;
    protected OriiService service;

    @Before
    public void startApp() throws Exception {
        if (server == null) {
            firmwareDir = Files.createTempDirectory("firmware").toFile();
            Files.write(new File(firmwareDir, "orii_fw_12.bin").toPath(), new byte[4096]);
            server = StubServer.start(0, firmwareDir);
        }
        System.setProperty("orii.endpoint", "http://127.0.0.1:" + server.getPort() + "/api/v0.4");
        resetSingletons();
        app = (MainApplication) RuntimeEnvironment.getApplication();
        // The application's bind of OriiService (a real bind: robolectric.bindRealServices) runs
        // here, so the service initialises the managers.
        shadowOf(Looper.getMainLooper()).idle();
        service = MainApplication.getOriiService();
    }

    /** The singletons outlive a test in the sandbox, so each test starts with new ones. */
    private static void resetSingletons() throws Exception {
        for (Class<?> c : new Class<?>[] {ScanManager.class, ConnectionManager.class, BleManager.class, UpgradeManager.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    Constructor<?> constructor = c.getDeclaredConstructor();
                    constructor.setAccessible(true);
                    f.setAccessible(true);
                    f.set(null, constructor.newInstance());
                }
            }
        }
        set(UpgradeManager.class, null, "mListeners", new ArrayList<>());
        set(AppManager.class, AppManager.getInstance(), "mAvailableApps", new ArrayList<>());
        set(VolleyManager.class, VolleyManager.getInstance(), "mRequestQueue", null);
        set(PhonecallReceiver.class, null, "lastState", 0);
    }

    protected static void set(Class<?> c, Object target, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** Runs the main looper until the condition holds, letting server answers and threads arrive. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        looper.idle();
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            looper.poll(20);
            looper.idle();
        }
    }

    /** A new account on the stand-in server, logged in through the app's own API and stored. */
    protected User signedInUser() throws Exception {
        final String email = "user" + (++accounts) + "_" + System.nanoTime() + "@example.com";
        call(listener -> API.register(email, "secret123", listener));
        call(listener -> API.login(email, "secret123", listener));
        return AppManager.getInstance().getCurrentUser();
    }

    /** Makes a server call through the app's API and waits for its answer, which must succeed. */
    protected static JsonObject call(Consumer<API.ResponseListener> request) throws Exception {
        final JsonObject[] answer = new JsonObject[1];
        request.accept(new API.ResponseListener() {
            @Override
            public void onSuccess(JsonObject data) {
                answer[0] = data;
            }

            @Override
            public void onError(String message) {
                throw new AssertionError(message);
            }
        });
        waitFor(() -> answer[0] != null);
        return answer[0];
    }

    /** The drawer item, as the user picks it on the main screen. */
    protected static void select(MainActivity main, int item) {
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The ring's GATT service as the ring offers it. */
    protected static BluetoothGattService ringService() {
        BluetoothGattService gattService = new BluetoothGattService(Constants.RING_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(Constants.RING_NOTIFY_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(Constants.CLIENT_CHARACTERISTIC_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        gattService.addCharacteristic(notify);
        gattService.addCharacteristic(new BluetoothGattCharacteristic(Constants.RING_WRITE_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        return gattService;
    }

    protected static BluetoothDevice ringDevice() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
    }

    /** The ring answers the GATT connection that the app opened: link up, service found. */
    protected static BluetoothGatt ringAnswers() throws Exception {
        BluetoothGatt gatt = ConnectionManager.getInstance().getGatt();
        shadowOf(gatt).addDiscoverableService(ringService());
        shadowOf(gatt).notifyConnection(gatt.getDevice().getAddress());
        waitFor(() -> ConnectionManager.getInstance().isOriiConnected());
        return gatt;
    }

    /** Connects the app to the ring directly, as a pairing would. */
    protected static BluetoothGatt connectRing() throws Exception {
        ConnectionManager.getInstance().connect(ringDevice());
        return ringAnswers();
    }

    /** A notification from the ring: [opcode, value...]. */
    protected static void ringSends(BluetoothGatt gatt, byte... bytes) {
        BluetoothGattCharacteristic notify = gatt.getService(Constants.RING_SERVICE_UUID)
                .getCharacteristic(Constants.RING_NOTIFY_CHARACTERISTIC_UUID);
        notify.setValue(bytes);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
