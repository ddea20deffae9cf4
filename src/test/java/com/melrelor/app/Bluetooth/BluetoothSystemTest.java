package com.melrelor.app.Bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.melrelor.app.Domain;
import com.melrelor.app.MelrelorAndroidActivity;
import com.melrelor.app.ShadowNativeLibrary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothSystemTest {
    private static final UUID SERVICE = UUID.fromString("FF7AE33F-2898-4383-A71C-A2AF3115DB12");
    private static final String COMMAND = "49F4D17D-85A0-4C56-88FA-13AC8121E91B";
    private static final String NO_RESPONSE = "D280BED2-E3FF-4C57-A2FC-7E3844A6138A";
    private static final String STATUS = "283CF516-EFFF-472B-B877-BC8DB3F576B4";

    private ActivityController<MelrelorAndroidActivity> controller;
    private MelrelorAndroidActivity activity;
    private BluetoothAdapter adapter;
    private BluetoothDevice device;

    @Before
    public void startApp() {
        // A new process: the app keeps this state in statics, which outlive a test.
        ReflectionHelpers.setStaticField(BluetoothChannel.class, "channels", new ArrayList<BluetoothChannel>());
        ReflectionHelpers.setStaticField(BluetoothSystem.class, "isScanning", false);
        controller = Robolectric.buildActivity(MelrelorAndroidActivity.class).setup();
        activity = controller.get();
        adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("MelreLor");
        BluetoothSystem.__initialize();
    }

    /** One advertising structure: its length, its type, its data. */
    private static byte[] field(int type, byte[] data) {
        byte[] field = Arrays.copyOf(new byte[]{(byte) (data.length + 1), (byte) type}, data.length + 2);
        System.arraycopy(data, 0, field, 2, data.length);
        return field;
    }

    /** A 128-bit UUID as it is sent on air, least significant byte first. */
    private static byte[] onAir(UUID uuid) {
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits()).array();
    }

    private static byte[] packet(byte[]... fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] field : fields) {
            out.write(field, 0, field.length);
        }
        return out.toByteArray();
    }

    private static final byte[] FLAGS = field(0x01, new byte[]{0x06});
    private static final byte[] NAME = field(0x09, "MelreLor".getBytes());
    private static final byte[] PADDING = new byte[8];

    private static byte[] advertisement(String id) {
        return packet(FLAGS, field(0x07, onAir(SERVICE)), NAME, field(0xFF, ("\u0059\u0000" + id).getBytes()), PADDING);
    }

    private BluetoothLeScanner scanner() {
        return adapter.getBluetoothLeScanner();
    }

    private void advertise(byte[] bytes) {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(bytes), -60, 0);
        for (ScanCallback callback : shadowOf(scanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private static BluetoothGattCharacteristic characteristic(String uuid, int properties, BluetoothGattService service) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, 0);
        service.addCharacteristic(c);
        return c;
    }

    /** Scans, finds the device, connects and discovers the given service; returns the device's GATT. */
    private BluetoothGatt connect(BluetoothGattService service) {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(BluetoothSystem.scan());
        advertise(advertisement("DESK-1"));
        assertTrue(BluetoothSystem.connect("DESK-1"));
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        shadowOf(gatt).addDiscoverableService(service);
        connectionChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return gatt;
    }

    private static void connectionChange(BluetoothGatt gatt, int status, int state) {
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, status, state);
    }

    private static BluetoothGattService melrelorService() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE, service);
        characteristic(NO_RESPONSE, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, service);
        characteristic(STATUS, BluetoothGattCharacteristic.PROPERTY_READ, service).setValue(new byte[]{7});
        return service;
    }

    /** The radio answers later, as a real one does, not from inside the call that asked. */
    private static final class LaterRadio extends BluetoothGattCallback {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic c, final int status) {
            final byte[] value = c.getValue();
            handler.post(() -> {
                c.setValue(value);
                BluetoothSystem.gattCallback.onCharacteristicWrite(gatt, c, status);
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value, int status) {
            handler.post(() -> BluetoothSystem.gattCallback.onCharacteristicRead(gatt, c, value, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            handler.post(() -> BluetoothSystem.gattCallback.onReadRemoteRssi(gatt, rssi, status));
        }
    }

    @Test
    public void findsConnectsWritesReadsAndDisconnects() {
        BluetoothGatt gatt = connect(melrelorService());
        advertise(advertisement("DESK-1"));
        assertTrue(shadowOf(scanner()).getScanCallbacks().isEmpty());

        ShadowBluetoothGatt radio = shadowOf(gatt);
        radio.setGattCallback(new LaterRadio());
        radio.setRssi(-42);
        BluetoothSystem.enqueueWrite(BluetoothSystem.Channels.NO_RESPONSE, new byte[]{1});
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, gatt.getService(SERVICE)
                .getCharacteristic(UUID.fromString(NO_RESPONSE)).getWriteType());
        radio.setWriteCharacteristicResult(1);
        BluetoothSystem.enqueueWrite(BluetoothSystem.Channels.COMMAND, new byte[]{2});
        BluetoothSystem.enqueueWrite(BluetoothSystem.Channels.COMMAND, new byte[]{3});
        radio.setWriteCharacteristicResult(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BluetoothSystem.enqueueRead(BluetoothSystem.Channels.STATUS));
        shadowOf(Looper.getMainLooper()).idle();
        // This device lacks the optional identifier channel
        assertFalse(BluetoothSystem.enqueueRead(BluetoothSystem.Channels.IDENTIFIER_INFO));
        assertTrue(BluetoothSystem.disconnect(true));

        assertEquals(Arrays.asList(
                "resume()",
                "onBluetoothDeviceFound(DESK-1, MelreLor)",
                "onBluetoothDeviceConnected(DESK-1, MelreLor)",
                "onCharacteristicWritten(2, [1])",
                "onCharacteristicWritten(1, [2])",
                "onCharacteristicWritten(1, [3])",
                "onCharacteristicRead(3, [7])",
                "onBluetoothDeviceDidReadRSSI(-42)",
                "onBluetoothDeviceDisconnected(true, DESK-1, 3)"), ShadowNativeLibrary.calls());
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void advertisingPacketRules() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothSystem.scan();
        UUID other = UUID.fromString("FF7AE33F-2898-4383-A71C-A2AF3115DB13");
        byte[] uuid = field(0x07, onAir(SERVICE));
        byte[] id = field(0xFF, "\u0059\u0000X".getBytes());
        List<byte[]> packets = Arrays.asList(
                packet(FLAGS, field(0x07, onAir(other)), NAME, id),
                packet(FLAGS, field(0x07, ByteBuffer.allocate(16).putLong(SERVICE.getMostSignificantBits()).putLong(SERVICE.getLeastSignificantBits()).array()), NAME, id),
                packet(FLAGS, uuid, id),
                packet(FLAGS, uuid, PADDING, NAME, id),
                packet(FLAGS, uuid, id, Arrays.copyOf(NAME, 6)),
                packet(FLAGS, uuid, NAME, field(0xFF, new byte[]{0x59})),
                packet(FLAGS, uuid, NAME, field(0xFF, new byte[]{0x59, 0x00})));
        List<ScanResult> results = new ArrayList<>();
        for (byte[] bytes : packets) {
            results.add(new ScanResult(device, ScanRecord.parseFromBytes(bytes), -60, 0));
        }
        shadowOf(scanner()).getScanCallbacks().iterator().next().onBatchScanResults(results);

        // Only the last two carry the service UUID, reversed as on air, and a whole name: a
        // manufacturer field under two bytes leaves the name as id, one of two gives an empty id.
        assertEquals(Arrays.asList("resume()", "onBluetoothDeviceFound(MelreLor, MelreLor)",
                "onBluetoothDeviceFound(, MelreLor)"), ShadowNativeLibrary.calls());
    }

    @Test
    public void scanAsksForWhatItLacks() {
        shadowOf(adapter).setEnabled(false);
        assertTrue(BluetoothSystem.scan());
        ShadowActivity.IntentForResult enable = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        assertEquals(Domain.REQ_ENABLE_BT, enable.requestCode);

        shadowOf(adapter).setEnabled(true);
        assertTrue(BluetoothSystem.scan());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This app needs location access", shadowOf(dialog).getTitle().toString());
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BluetoothSystem.PERMISSION_REQUEST_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(shadowOf(scanner()).getScanCallbacks().isEmpty());

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BluetoothSystem.__initialize();
        assertFalse(BluetoothSystem.scan());
        assertEquals("Bluetooth is not available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void connectionFailuresDisconnectWithTheirReason() {
        assertFalse(BluetoothSystem.connect("DESK-9"));

        // A device lacking the channels is refused, also after one that had them
        connectionChange(connect(melrelorService()), BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        BluetoothGattService lacking = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE, lacking);
        connect(lacking);
        assertEquals("Can't connect to this MelreLor", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        connectionChange(connect(melrelorService()), 133, BluetoothProfile.STATE_DISCONNECTED);
        // A drop with a status that has no case of its own, such as a supervision timeout
        BluetoothGatt timedOut = connect(melrelorService());
        connectionChange(timedOut, 8, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(shadowOf(timedOut).isClosed());

        List<String> reasons = new ArrayList<>();
        for (String call : ShadowNativeLibrary.calls()) {
            if (call.startsWith("onBluetoothDeviceDisconnected")) {
                reasons.add(call.substring(call.lastIndexOf(' ') + 1));
            }
        }
        assertEquals(Arrays.asList("2)", "1)", "1)", "4)"), reasons);
    }

    @Test
    public void pauseStopsTheScanAndResumeRestartsItFilteredForTheService() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothSystem.scan();
        controller.pause();
        assertTrue(shadowOf(scanner()).getActiveScans().isEmpty());
        assertFalse(BluetoothSystem.enqueueRead(BluetoothSystem.Channels.STATUS));
        controller.resume();
        List<ShadowBluetoothLeScanner.ScanParams> scans = shadowOf(scanner()).getActiveScans();
        assertEquals(new ParcelUuid(SERVICE), scans.get(0).scanFilters().get(0).getServiceUuid());
    }
}
