/*
 * Connects the app's native layer to one Bluetooth Low Energy peripheral: it scans for
 * advertisements carrying a fixed service UUID, records the devices it finds, connects to one
 * chosen by id, and exchanges bytes over up to four characteristics. A connection goes through
 * these steps in order: connectGatt, an MTU request on STATE_CONNECTED, service discovery in
 * onMtuChanged, then matching characteristics to channels in onServicesDiscovered. Android accepts
 * one GATT operation at a time, so reads and writes are tried at once, queued when the stack
 * refuses them, and retried from the read and write callbacks. Every piece of state is static and
 * shared by the public entry points and both callback objects. __initialize must run first.
 * Results go back to native code through Domain.enqueueNativeCall.
 */
package com.melrelor.app.Bluetooth;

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
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import com.melrelor.app.ArrayHandle;
import com.melrelor.app.DependsOnNative;
import com.melrelor.app.DialogView;
import com.melrelor.app.Domain;
import com.melrelor.app.NativeLibrary;
import com.melrelor.app.UuidUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * A static-only holder: there is one shared scan, connection and set of queues for the whole
 * process, and nothing here can run before __initialize creates the collections and fetches the
 * adapter.
 */
public final class BluetoothSystem {

    /**
     * The int passed with every disconnection event to NativeLibrary.onBluetoothDeviceDisconnected
     * comes from getVal(), not from the ordinal, so reordering the constants does not change what
     * native receives.
     */
    public enum DisconnectionReason {
        INTERNAL_ERROR(1), RESET_BY_PEER(2), REQUESTED(3), UNKNOWN(4);

        private int val;

        DisconnectionReason(int val) {
            this.val = val;
        }

        int getVal() {
            return val;
        }
    }
    // Permission Request status
    public static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

    // Scanning parameters
    private static boolean isScanning = false;
    /**
     * disconnect() sets this from its parameter, and every later disconnection event, requested or
     * not, sends it to native; until disconnect() is first called it stays false.
     */
    private static boolean shouldScanAfter = false;

    // Connection status
    public static boolean isConnected = false;
    /**
     * Only __initialize sets this, and nothing in this class sets it back to false.
     */
    public static boolean isInitialized = false;

    // GATT Connection objects
    private static BluetoothAdapter adapter;
    private static String lastDeviceName;
    private static List<BluetoothGatt> gattInstances;
    /**
     * Devices found since the current scan started; startScanning clears it, connect() looks
     * devices up by scan id, and onServicesDiscovered looks them up by BluetoothDevice.
     */
    private static List<BluetoothDeviceExt> devices;
    /**
     * The device chosen by connect(). It stays non-null until handleDisconnection runs, and while
     * it is set addNewDevice ignores all scan results.
     */
    private static BluetoothDeviceExt designatedDevice;
    /**
     * Fetched from the adapter again each time a scan starts; stopScan() treats null as a sign
     * that no scan was ever started.
     */
    private static BluetoothLeScanner bluetoothLeScanner;
    /**
     * Assigned on the UI thread by connect(); every write, read, MTU request and RSSI read made by
     * this class goes through it.
     */
    private static BluetoothGatt activeGatt;

    // GATT Communication channels
    private static BluetoothChannel cCommandControl;
    private static BluetoothChannel cCommandNoResponse;
    private static BluetoothChannel cStatusControl;
    /**
     * This channel is optional: when no characteristic matches it, neither onServicesDiscovered
     * nor enqueueReadOperation ends the connection, unlike the other three channels.
     */
    private static BluetoothChannel cIdentifierInfo;

    // Queues for GATT calls (conditioned to only one active opertation with a GATT instance)
    private final static int CONGESTION_WITH_QUEUE_SIZE = 5;
    /**
     * Writes with response that writeCharacteristic refused. After each read or write callback the
     * head is retried, and it is removed only once the stack accepts it, so order is kept.
     */
    private static Queue<QueuedWriteOperation> characteristicWriteQueue;
    /**
     * Holds at most one entry, because a refused no-response write replaces whatever was waiting.
     */
    private static Queue<QueuedWriteOperation> characteristicWriteNoRespQueue;
    /**
     * Reads refused by readCharacteristic, retried in FIFO order the same way as the write queue.
     */
    private static Queue<BluetoothGattCharacteristic> characteristicReadQueue;

    // The service UUID which is being scanned for (MelreLor), and its byte-reversed form
    private static final byte[] SERVICE_UUID = {(byte) 0xFF, 0x7A, (byte) 0xE3, 0x3F, 0x28, (byte) 0x98, 0x43, (byte) 0x83, (byte) 0xA7, 0x1C, (byte) 0xA2, (byte) 0xAF, 0x31, 0x15, (byte) 0xDB, 0x12};
    /**
     * The same 16 bytes as SERVICE_UUID in reverse order. Advertisement fields carry 128-bit UUIDs
     * least significant byte first, so addNewDevice compares the raw field with this copy.
     */
    private static final byte[] SERVICE_UUID_REVERSE = {0x12, (byte) 0xDB, 0x15, 0x31, (byte) 0xAF, (byte) 0xA2, 0x1C, (byte) 0xA7, (byte) 0x83, 0x43, (byte) 0x98, 0x28, 0x3F, (byte) 0xE3, 0x7A, (byte) 0xFF};

    /**
     * The ids native code uses to name a channel; enqueueRead and enqueueWrite pass them to
     * BluetoothChannel.getChannelById, and read or write results are reported back under the id
     * found from the characteristic's UUID.
     */
    public final class Channels {
        public static final int COMMAND = 1;
        public static final int NO_RESPONSE = 2;
        public static final int STATUS = 3;
        public static final int IDENTIFIER_INFO = 4;
    }

    /**
     * Must run before scan, connect or any queue method, because they dereference the collections
     * and the adapter set up here. Each channel starts with no characteristic until discovery
     * fills one in. A second call replaces the channels and empties all collections.
     */
    @DependsOnNative
    public static void __initialize() {
        // Get references to used channels
        cCommandControl = new BluetoothChannel(null, "49F4D17D-85A0-4C56-88FA-13AC8121E91B", Channels.COMMAND);
        cCommandNoResponse = new BluetoothChannel(null, "D280BED2-E3FF-4C57-A2FC-7E3844A6138A", Channels.NO_RESPONSE);
        cStatusControl = new BluetoothChannel(null, "283CF516-EFFF-472B-B877-BC8DB3F576B4", Channels.STATUS);
        cIdentifierInfo = new BluetoothChannel(null, "C6F66815-CFD8-47B8-8387-81D956A72F24", Channels.IDENTIFIER_INFO);

        // Initiate instance collections and queues
        gattInstances = new ArrayList<>();
        devices = new ArrayList<>();
        characteristicWriteQueue = new LinkedList<>();
        characteristicWriteNoRespQueue = new LinkedList<>();
        characteristicReadQueue = new LinkedList<>();

        // Get the Bluetooth Adapter
        final BluetoothManager bluetoothManager = (BluetoothManager) Domain.activity.getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on hardware without Bluetooth; scan() checks for this and tells
        // the user.
        adapter = bluetoothManager.getAdapter();

        isInitialized = true;
    }

    /**
     * Returns true when it has started something that leads toward a scan: the request to enable
     * Bluetooth, the location permission prompt, or the scan itself. It returns false only when
     * the adapter is null. While Bluetooth is off, this method starts no scan at all.
     */
    @DependsOnNative
    public static boolean scan() {
        boolean didStartScan = false;

        // Turn on Bluetooth if necessary and possible
        if (adapter == null) {
            // Phone does not support Bluetooth so let the user know and exit.
            DialogView.showDialog(0, "Bluetooth is not available", "The app needs Bluetooth Low Energy connection to communicate with MelreLor. Unfortunately your phone doesn't support this.", "OK");
        } else if (!adapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            Domain.activity.startActivityForResult(enableBtIntent, Domain.REQ_ENABLE_BT);
            // Counts as started even though no scan runs until the user has turned Bluetooth on.
            didStartScan = true;
        } else {
            // Check if coarse location permission has been granted
            // If not, ask for permission from the user
            boolean locationGranted = true;

            // Runtime permission checks exist only from Android M onward; before that, permissions
            // are granted at install time, so locationGranted stays true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Domain.activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    locationGranted = false;
                    final AlertDialog.Builder builder = new AlertDialog.Builder(Domain.activity);
                    builder.setTitle("This app needs location access");
                    builder.setMessage("Please grant location access so this app can detect MelreLor devices.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    // The system permission request opens only after the explanation dialog is
                    // dismissed, so the user reads the reason first; the scan is not started from
                    // this path.
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                Domain.activity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
                            }
                        }
                    });
                    // Dialogs must be shown on the UI thread, and this method is an entry point
                    // for native code, which may call it from another thread.
                    Domain.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            builder.show();
                        }
                    });
                }
            }

            // Without the permission the scan is skipped, yet the method still returns true
            // because the prompt counts as progress.
            if (locationGranted) {
                // Start scanning
                Domain.activity.runOnUiThread(startScanning);
            }

            didStartScan = true;
        }

        return didStartScan;
    }

    /**
     * Works only for an id found in the current scan results. The connection is posted to the UI
     * thread, so true means the attempt was posted, and the outcome arrives later in
     * gattCallback.onConnectionStateChange. Passing false for autoConnect makes a direct
     * connection attempt.
     */
    @DependsOnNative
    public static boolean connect(String deviceId) {
        log("native - Connect to device with device id " + deviceId);

        // Set before the connect is posted; from now on addNewDevice stops recording new devices.
        designatedDevice = deviceForBluetoothDeviceId(deviceId);

        if (designatedDevice == null) {
            log("native - device not found in scan results! Did you perform a device scan before connecting?");
            return false;
        } else {
            Domain.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Connect to GATT server from UI thread
                    activeGatt = designatedDevice.bluetoothDevice.connectGatt(Domain.activity, false, gattCallback);
                }
            });

            return true;
        }
    }

    /**
     * Returns false when no scan was ever started, because the scanner is still null. Otherwise it
     * clears isScanning even when the adapter is off and the stop call is skipped.
     */
    @DependsOnNative
    public static boolean stopScan() {
        log("native - stop scan");

        if (bluetoothLeScanner != null) {
            // Stop scan only if Bluetooth is still available
            if (adapter.isEnabled()) {
                // Skipped while the adapter is off, since the LE scanner cannot be used then.
                bluetoothLeScanner.stopScan(scanCallback);
            }

            // No further scanning will occur
            isScanning = false;

            return true;
        } else {
            return false;
        }
    }

    /**
     * The parameter shadows the static field and is copied into it, so later disconnection events
     * carry the same value. Native hears REQUESTED right away rather than after the stack
     * confirms, because handleDisconnection closes the GATT client and no connection callback
     * follows.
     */
    @DependsOnNative
    public static boolean disconnect(final boolean shouldScanAfter) {
        log("native - disconnect");

        if (designatedDevice != null) {
            log("native - disconnect from device " + designatedDevice.deviceId);

            // Captured before handleDisconnection sets designatedDevice to null; the posted
            // runnable runs later and needs the id.
            final String deviceId = designatedDevice.deviceId;

            handleDisconnection();
            BluetoothSystem.shouldScanAfter = shouldScanAfter;

            // Native callbacks are posted through Domain.enqueueNativeCall instead of being called
            // here, so they run on the thread that processes that queue.
            Domain.enqueueNativeCall(new Runnable() {
                @Override
                public void run() {
                    NativeLibrary.onBluetoothDeviceDisconnected(shouldScanAfter, deviceId, DisconnectionReason.REQUESTED.getVal()); // Disconnection considered OK
                }
            });
            return true;
        } else {
            log("native - not connected!");
            return false;
        }
    }

    /**
     * Tears down the GATT connection, then releases it with close(). Pending reads and writes are
     * dropped. The matched channel characteristics are left as they are until the next connection.
     */
    private static void handleDisconnection() {
        // Clearing the designated device first lets addNewDevice accept scan results again.
        designatedDevice = null;

        if (activeGatt != null) {
            // disconnect ends the link and close releases the client; a closed BluetoothGatt must
            // not be used again, which is why the reference is set to null.
            activeGatt.disconnect();
            activeGatt.close();

            activeGatt = null;
        }

        // Clear all read/write queues
        characteristicWriteQueue.clear();
        characteristicWriteNoRespQueue.clear();
        characteristicReadQueue.clear();

        // Channels will be considered unassigned before next connection
        isConnected = false;
    }

    /**
     * Returns false while the app is paused or when enqueueReadOperation declines. A read that the
     * stack refused but that was queued still returns true.
     */
    @DependsOnNative
    public static boolean enqueueRead(int characteristicId) {
        // For Android, enqueue first, dequeue must happen
        // after onCharacteristicWrite() or onCharacteristicRead() respectively.
        if (isPaused) {
            // Reading is not allowed while the app is paused
            return false;
        } else {
            return enqueueReadOperation(BluetoothChannel.getChannelById(characteristicId));
        }
    }

    /**
     * Nothing is returned: a write made while disconnected, or to a channel the device lacks, is
     * dropped without telling the caller. Unlike reads, writes are not blocked while paused.
     */
    @DependsOnNative
    public static void enqueueWrite(int characteristicId, byte[] value) {
        // For Android, enqueue first, dequeue must happen
        // after onCharacteristicWrite() or onCharacteristicRead() respectively.

        BluetoothChannel channel = BluetoothChannel.getChannelById(characteristicId);

        // Every channel but NO_RESPONSE writes with response.
        int writeType = (characteristicId == Channels.NO_RESPONSE)
                ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;

        enqueueWriteOperation(channel, value, writeType);
    }

    /**
     * Tries the write straight away and queues it only when writeCharacteristic returns false,
     * which the stack does while another GATT operation is still outstanding. Nothing happens when
     * there is no connection.
     */
    private static void enqueueWriteOperation(BluetoothChannel c, byte[] command, int writeType) {
        if (isConnected) {
            // Reached for an optional channel the device does not have, or for a write made before
            // service discovery has matched the channels.
            if (c.characteristic == null) {
                Log.e("MELRELOR", "c.characteristic == null");
                return;
            }

            // Value and write type are set on the shared characteristic object just before each
            // write, because writeCharacteristic sends whatever that object holds at the moment of
            // the call.
            if (writeType == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) {
                c.characteristic.setValue(command);
                c.characteristic.setWriteType(writeType);

                if (!activeGatt.writeCharacteristic(c.characteristic)) {
                    log("writeCharacteristic [WRITE_TYPE_NO_RESPONSE] failed!");
                    // Only the latest failed no-response write is kept
                    characteristicWriteNoRespQueue.clear();
                    characteristicWriteNoRespQueue.add(new QueuedWriteOperation(c, command, writeType));

                } else {
                    log("writeCharacteristic [WRITE_TYPE_NO_RESPONSE] succeeded!");
                }
            } else {
                c.characteristic.setValue(command);
                c.characteristic.setWriteType(writeType);

                if (!activeGatt.writeCharacteristic(c.characteristic)) {
                    // The payload is kept with the queued entry so it can be set on the
                    // characteristic again at retry time, as other writes may change the
                    // characteristic in the meantime.
                    characteristicWriteQueue.add(new QueuedWriteOperation(c, command, writeType));

                    log("writeCharacteristic [WRITE_TYPE_DEFAULT] failed!");
                } else {
                    log("writeCharacteristic [WRITE_TYPE_DEFAULT] succeeded!");
                }

                log("Enqueued write op. Left in queue: " + characteristicWriteQueue.size());
            }
        }
    }

    /**
     * Retries only the head of the queue. If the stack refuses it, the entry stays at the head for
     * the next callback. The callbacks call all three dequeue methods in a row, so a later dequeue
     * may be refused because an earlier one has just started an operation; its entry then waits
     * for the next callback.
     */
    public static void dequeueWriteOperation() {
        if (!characteristicWriteQueue.isEmpty()) {
            QueuedWriteOperation op = characteristicWriteQueue.element();

            op.channel.characteristic.setValue(op.payload);
            op.channel.characteristic.setWriteType(op.writeType);

            if (activeGatt.writeCharacteristic(op.channel.characteristic)) {
                log("dequeueWriteOperation [WRITE_TYPE_DEFAULT] succeeded!");
                characteristicWriteQueue.remove();
            } else {
                log("dequeueWriteOperation [WRITE_TYPE_DEFAULT] failed!");
            }
        }
    }

    /**
     * The same retry scheme, applied to the single queued no-response write.
     */
    public static void dequeueWriteNoRespOperation() {
        if (!characteristicWriteNoRespQueue.isEmpty()) {
            QueuedWriteOperation op = characteristicWriteNoRespQueue.element();

            op.channel.characteristic.setValue(op.payload);
            op.channel.characteristic.setWriteType(op.writeType);

            if (activeGatt.writeCharacteristic(op.channel.characteristic)) {
                log("dequeueWriteOperation [WRITE_TYPE_NO_RESPONSE] succeeded!");
                characteristicWriteNoRespQueue.remove();
            } else {
                log("dequeueWriteOperation [WRITE_TYPE_NO_RESPONSE] failed!");
            }
        }
    }

    /**
     * Returns true when the read started or was queued. It returns false when there is no
     * connection, when the channel is unmatched, or when a required channel is missing; in that
     * last case disconnectWithFailure also ends the connection.
     */
    public static boolean enqueueReadOperation(BluetoothChannel c) {
        boolean success = false;

        if (isConnected) {
            // The three required channels are checked again on each read, and a missing one is
            // treated as an unsupported device.
            if (cCommandControl.characteristic == null ||
                    cCommandNoResponse.characteristic == null ||
                    cStatusControl.characteristic == null) {
                disconnectWithFailure();
            } else if (c.characteristic == null) {
                // A device without the optional channel has nothing to read on it
                log("enqueueReadOperation failed! The device lacks this channel");
            } else if (activeGatt.readCharacteristic(c.characteristic)) {
                log("enqueueReadOperation succeeded!");
                success = true;
            } else {
                log("enqueueReadOperation failed!");
                characteristicReadQueue.add(c.characteristic);
                success = true;
            }
        }

        return success;
    }

    /**
     * Same head-only retry as the write queues: a refused read stays first in line.
     */
    public static void dequeueReadOperation() {
        if (!characteristicReadQueue.isEmpty()) {
            if (activeGatt.readCharacteristic(characteristicReadQueue.element())) {
                log("dequeueReadOperation succeeded!");
                characteristicReadQueue.remove();
            } else {
                log("dequeueReadOperation failed!");
            }
        }
    }

    /**
     * isScanning is left true on purpose, so that delegatedOnResume knows a scan has to be
     * restarted.
     */
    public static void delegatedOnPause() {
        isPaused = true;

        // Save this state if changed
        if (isScanning) {
            bluetoothLeScanner.stopScan(scanCallback);
        }
    }

    /**
     * Restarts the scan with a filter on the service UUID, whereas startScanning scans without a
     * filter and leaves the UUID check to onScanResult. The device list is not cleared here.
     */
    public static void delegatedOnResume() {
        isPaused = false;

        // Start scanning again if now allowed
        if (isScanning) {
            List<ScanFilter> filters = new ArrayList<>();
            ScanFilter filter = new ScanFilter.Builder()
                    .setServiceUuid(new ParcelUuid(UuidUtils.asUuid(SERVICE_UUID)))
                    .build();
            filters.add(filter);

            ScanSettings settings = new ScanSettings.Builder().build();
            // Fetched again because the adapter can return a null scanner while Bluetooth is off;
            // in that case no scan starts and isScanning keeps its earlier value of true.
            bluetoothLeScanner = adapter.getBluetoothLeScanner();

            if (bluetoothLeScanner != null) {
                bluetoothLeScanner.startScan(filters, settings, scanCallback);
                isScanning = true;
            }
        }
    }

    /**
     * scan() runs this on the UI thread. It clears earlier results so only devices that advertise
     * during this scan can be connected. If the adapter gives no scanner, nothing starts and
     * nothing is reported.
     */
    public static Runnable startScanning = new Runnable() {
        @Override
        public void run() {
            log("native - starting LE scan");

            devices.clear();

            bluetoothLeScanner = adapter.getBluetoothLeScanner();

            if (bluetoothLeScanner != null) {
                bluetoothLeScanner.startScan(scanCallback);

                isScanning = true;
            }
        }
    };

    /**
     * Devices are checked twice: once against the parsed service UUID list in onScanResult, and
     * once against the raw advertisement bytes in addNewDevice.
     */
    static ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            // getServiceUuids returns null when the advertisement lists no service UUIDs, hence
            // the null check before contains.
            if (result.getScanRecord().getServiceUuids() != null &&
                    result.getScanRecord().getServiceUuids().contains(new ParcelUuid(UuidUtils.asUuid(SERVICE_UUID)))) {

                // Compare with reversed UUID on Android
                addNewDevice(result.getScanRecord().getBytes(), result.getDevice());
            }
        }

        // Batch results arrive only when ScanSettings sets a report delay. Here the parsed UUID
        // list is not checked, so only the raw check in addNewDevice applies.
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            log("onBatchScanResults");

            for (ScanResult result : results) {
                addNewDevice(result.getScanRecord().getBytes(), result.getDevice());
            }
        }

        // Failures are only logged; isScanning stays as it was and native code is not told.
        @Override
        public void onScanFailed(int errorCode) {
            switch (errorCode) {
                case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                    Log.i("MELRELOR", "SCAN_FAILED_ALREADY_STARTED");
                    break;
                case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                    Log.i("MELRELOR", "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED");
                    break;
                case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                    Log.i("MELRELOR", "SCAN_FAILED_INTERNAL_ERROR");
                    break;
                case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                    Log.i("MELRELOR", "SCAN_FAILED_FEATURE_UNSUPPORTED");
                    break;
            }
        }

        // Does nothing while a device is designated. A result counts only if it has a ServiceUUID
        // field equal to SERVICE_UUID_REVERSE and a complete local name. Devices already recorded
        // under the same id are skipped, so repeated advertisements reach native once per scan.
        public void addNewDevice(byte[] bytes, BluetoothDevice bluetoothDevice) {
            if (designatedDevice == null) {
                Map<String, byte[]> advRecords = resolveFieldsFromAdvertisementPacket(bytes);

                if (advRecords.containsKey("ServiceUUID") &&
                        advRecords.containsKey("CompleteLocalName") &&
                        Arrays.equals(SERVICE_UUID_REVERSE, advRecords.get("ServiceUUID"))) {

                    // new String(byte[]) decodes with the platform default charset.
                    final String deviceName = new String(advRecords.get("CompleteLocalName"));

                    final String deviceId;

                    // The device ID follows the first two bytes of the manufacturer data
                    if (advRecords.containsKey("ManufacturerSpecificData") &&
                            advRecords.get("ManufacturerSpecificData").length >= 2) {
                        // In the Bluetooth format the first two bytes of manufacturer data hold
                        // the company identifier. Example: with 6 bytes of data, bytes 2 to 5
                        // become a 4-character id.
                        deviceId = new String(Arrays.copyOfRange(advRecords.get("ManufacturerSpecificData"), 2, advRecords.get("ManufacturerSpecificData").length));
                    } else {
                        deviceId = deviceName; // Trust the device name instead
                    }

                    if (deviceForBluetoothDeviceId(deviceId) == null) {
                        log("New device found " + deviceName + " with id " + deviceId);

                        devices.add(new BluetoothDeviceExt(bluetoothDevice, deviceId));

                        Domain.enqueueNativeCall(new Runnable() {
                            @Override
                            public void run() {
                                NativeLibrary.onBluetoothDeviceFound(deviceId, deviceName);
                            }
                        });
                    }
                }
            }
        }
    };
    /**
     * The stack calls these methods on a Binder thread, not on the UI thread; everything meant for
     * native code is posted with Domain.enqueueNativeCall, except the RSSI result.
     */
    static BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Every path except a successful connect ends the link and reports a reason to native. A
        // clean disconnect, 132, 22 and 19 report RESET_BY_PEER; 133 reports INTERNAL_ERROR; any
        // other status reports UNKNOWN. Statuses 22 and 19 also show a dialog. Each path reads
        // designatedDevice before handleDisconnection sets it to null.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            log("onConnectionStateChange " + status + " newState " + newState);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                log("Successful GATT callback");

                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // GATT_SUCCESS with STATE_CONNECTED starts setup: first the MTU request, then
                    // service discovery from onMtuChanged.
                    handleNewGattConnection(gatt);
                } else {
                    log("Disconnected from GATT server");
                    final String deviceId = designatedDevice.deviceId;

                    handleDisconnection();

                    Domain.enqueueNativeCall(new Runnable() {
                        @Override
                        public void run() {
                            NativeLibrary.onBluetoothDeviceDisconnected(shouldScanAfter, deviceId, DisconnectionReason.RESET_BY_PEER.getVal());
                        }
                    });
                }
            } else if (status == 132) {
                final String deviceId = designatedDevice.deviceId;

                handleDisconnection();

                Domain.enqueueNativeCall(new Runnable() {
                    @Override
                    public void run() {
                        NativeLibrary.onBluetoothDeviceDisconnected(shouldScanAfter, deviceId, DisconnectionReason.RESET_BY_PEER.getVal());
                    }
                });
            } else if (status == 133) {
                // Generic GATT error
                final String deviceId = designatedDevice.deviceId;

                handleDisconnection();

                Domain.enqueueNativeCall(new Runnable() {
                    @Override
                    public void run() {
                        NativeLibrary.onBluetoothDeviceDisconnected(shouldScanAfter, deviceId, DisconnectionReason.INTERNAL_ERROR.getVal());
                    }
                });
            } else if (status == 22) {
                // GATT_CONN_TERMINATE_LOCAL_HOST
                DialogView.showDialog(-1, "Can't connect to this MelreLor", "Bluetooth connection could not be established [GATT_CONN_TERMINATE_LOCAL_HOST].", "OK");

                final String deviceId = designatedDevice.deviceId;

                handleDisconnection();

                Domain.enqueueNativeCall(new Runnable() {
                    @Override
                    public void run() {
                        NativeLibrary.onBluetoothDeviceDisconnected(shouldScanAfter, deviceId, DisconnectionReason.RESET_BY_PEER.getVal());
                    }
                });
            } else if (status == 19) {
                // GATT_CONN_TERMINATE_PEER_USER
                DialogView.showDialog(-1, "Can't connect to this MelreLor", "Bluetooth connection could not be established [GATT_CONN_TERMINATE_PEER_USER].", "OK");

                final String deviceId = designatedDevice.deviceId;

                handleDisconnection();

                Domain.enqueueNativeCall(new Runnable() {
                    @Override
                    public void run() {
                        NativeLibrary.onBluetoothDeviceDisconnected(shouldScanAfter, deviceId, DisconnectionReason.RESET_BY_PEER.getVal());
                    }
                });
            } else {
                // Any other status, such as a supervision timeout (8), ends the connection too
                final String deviceId = designatedDevice.deviceId;

                handleDisconnection();

                Domain.enqueueNativeCall(new Runnable() {
                    @Override
                    public void run() {
                        NativeLibrary.onBluetoothDeviceDisconnected(shouldScanAfter, deviceId, DisconnectionReason.UNKNOWN.getVal());
                    }
                });
            }

            // The superclass is called after every status.
            super.onConnectionStateChange(gatt, status, newState);
        }

        // isConnected becomes true here while the channels are still null. Reads should therefore
        // wait for the native connected event, because enqueueReadOperation treats missing
        // required channels as an unsupported device and ends the connection.
        private void handleNewGattConnection(final BluetoothGatt gatt) {
            log("native - handling new connection...");

            // Clear queues, and the channels matched on an earlier connection, before the service
            // discovery
            characteristicWriteNoRespQueue.clear();
            characteristicWriteQueue.clear();
            characteristicReadQueue.clear();
            // Channels are reset so that a characteristic from an earlier GATT connection is never
            // used with this one.
            cCommandControl.characteristic = null;
            cCommandNoResponse.characteristic = null;
            cStatusControl.characteristic = null;
            cIdentifierInfo.characteristic = null;

            isConnected = true;

            Domain.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activeGatt.requestMtu(185); // Service discovery starts once the MTU has changed
                }
            });
        }

        // Matches characteristics by UUID across all services, then stops the scan. After that it
        // either fails, because a required channel is missing or the device is not in the scan
        // list, or it reports the device as connected with its scan id and the GATT device name. A
        // failed discovery is only logged, and the link stays up.
        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            log("TA_BLUETOOTH onServicesDiscovered [" + gatt.getDevice() + "]");

            if (status == BluetoothGatt.GATT_SUCCESS) {
                List<BluetoothGattService> services = gatt.getServices();

                for (BluetoothGattService service : services) {
                    for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                        // compareTo returning 0 means the UUIDs are equal; if another service has
                        // the same UUID, the later match overwrites the earlier one.
                        if (c.getUuid().compareTo(BluetoothSystem.cCommandControl.uuid) == 0) {
                            BluetoothSystem.cCommandControl.characteristic = c;
                        } else if (c.getUuid().compareTo(BluetoothSystem.cCommandNoResponse.uuid) == 0) {
                            BluetoothSystem.cCommandNoResponse.characteristic = c;
                        } else if (c.getUuid().compareTo(BluetoothSystem.cStatusControl.uuid) == 0) {
                            BluetoothSystem.cStatusControl.characteristic = c;
                        } else if (c.getUuid().compareTo(BluetoothSystem.cIdentifierInfo.uuid) == 0) {
                            BluetoothSystem.cIdentifierInfo.characteristic = c;
                        }
                    }
                }

                assert (gattInstances.size() == 1);

                log("Stopping scan");

                // After a connect the scan stops only here, so results keep arriving until
                // discovery ends, and addNewDevice ignores them.
                bluetoothLeScanner.stopScan(scanCallback);
                isScanning = false;

                // Devices lacking the required characteristics are not supported
                if (cCommandControl.characteristic == null || cCommandNoResponse.characteristic == null || cStatusControl.characteristic == null) {
                    log("characteristics not found!");
                    disconnectWithFailure();
                    return;
                }

                // Looked up by the BluetoothDevice object, whose equals compares hardware
                // addresses.
                BluetoothDeviceExt deviceExt = deviceForBluetoothDevice(gatt.getDevice());

                if (deviceExt == null) {
                    log("no device with id found! [" + gatt.getDevice() + "] name [" + gatt.getDevice().getName() + "]");
                    log("connection status " + Boolean.toString(isConnected));
                    log("scanning status " + Boolean.toString(isScanning));

                    for (BluetoothDeviceExt device : devices) {
                        log("existing device: [" + device.bluetoothDevice + "] id [" + device.deviceId + "]");
                    }

                    final String deviceId = designatedDevice.deviceId;

                    handleDisconnection();

                    Domain.enqueueNativeCall(new Runnable() {
                        @Override
                        public void run() {
                            NativeLibrary.onBluetoothDeviceDisconnected(shouldScanAfter, deviceId, DisconnectionReason.INTERNAL_ERROR.getVal());
                        }
                    });
                } else {
                    log("onBluetoothDeviceConnected event will be called");

                    Domain.enqueueNativeCall(new Runnable() {
                        @Override
                        public void run() {
                            NativeLibrary.onBluetoothDeviceConnected(deviceExt.deviceId, gatt.getDevice().getName());
                        }
                    });
                }
            } else {
                log("! - Service discovery called with failure");
            }
        }

        // Status 133 ends the connection with INTERNAL_ERROR. Status 128 is only logged and leaves
        // the queues untouched. Any other status, success or not, sends the value to native, then
        // drains the queues in the order write, no-response write, read, and finally requests
        // RSSI.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         final BluetoothGattCharacteristic characteristic,
                                         int status) {

            if (status == 133) {
                log("TA_BLUETOOTH onCharacteristicRead status: GATT_FAILURE (133)");
                final String deviceId = designatedDevice.deviceId;

                handleDisconnection();

                Domain.enqueueNativeCall(new Runnable() {
                    @Override
                    public void run() {
                        NativeLibrary.onBluetoothDeviceDisconnected(shouldScanAfter, deviceId, DisconnectionReason.INTERNAL_ERROR.getVal());
                    }
                });
            } else if (status == 128) {
                log("TA_BLUETOOTH onCharacteristicRead status: GATT_NO_RESOURCES (128)");
            } else {
                log("TA_BLUETOOTH onCharacteristicRead status: " + status);

                // The value is taken now: the characteristic may be written again before the
                // render thread runs the call.
                final byte[] value = characteristic.getValue();
                Domain.enqueueNativeCall(new Runnable() {
                    @Override
                    public void run() {
                        NativeLibrary.onCharacteristicRead(BluetoothChannel.getChannelIdByUUID(characteristic.getUuid()), value);
                    }
                });

                // Allowed to call read/write operations again
                if (characteristicWriteQueue.size() > 0) {
                    dequeueWriteOperation();
                }

                if (characteristicWriteNoRespQueue.size() > 0) {
                    dequeueWriteNoRespOperation();
                }

                if (characteristicReadQueue.size() > 0) {
                    dequeueReadOperation();
                }

                // Keeps RSSI value in Native library updated
                activeGatt.readRemoteRssi();
            }
        }

        // Same status handling as onCharacteristicRead, without the RSSI request: 133 disconnects,
        // 128 is only logged, and everything else reports the written value and then drains the
        // queues.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          final BluetoothGattCharacteristic characteristic,
                                          int status) {

            if (status == 133) {
                log("TA_BLUETOOTH onCharacteristicWrite status: GATT_FAILURE (133)");
                final String deviceId = designatedDevice.deviceId;

                handleDisconnection();

                Domain.enqueueNativeCall(new Runnable() {
                    @Override
                    public void run() {
                        NativeLibrary.onBluetoothDeviceDisconnected(shouldScanAfter, deviceId, DisconnectionReason.INTERNAL_ERROR.getVal());
                    }
                });
            } else if (status == 128) {
                log("TA_BLUETOOTH onCharacteristicWrite status: GATT_NO_RESOURCES (128)");
            } else {
                log("TA_BLUETOOTH onCharacteristicWrite status: " + status);

                // The value is taken now: the characteristic may be written again before the
                // render thread runs the call.
                final byte[] value = characteristic.getValue();
                Domain.enqueueNativeCall(new Runnable() {
                    @Override
                    public void run() {
                        NativeLibrary.onCharacteristicWritten(BluetoothChannel.getChannelIdByUUID(characteristic.getUuid()), value);
                    }
                });

                // Allowed to call read/write operations again
                if (characteristicWriteQueue.size() > 0) {
                    dequeueWriteOperation();
                }

                if (characteristicWriteNoRespQueue.size() > 0) {
                    dequeueWriteNoRespOperation();
                }

                if (characteristicReadQueue.size() > 0) {
                    dequeueReadOperation();
                }
            }
        }

        // Only status 133 aborts the connection. Any other status, including a refused MTU
        // exchange, still goes on to service discovery with whatever MTU was agreed.
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            log("TA_BLUETOOTH onMtuChanged mtu " + mtu + " status " + status);

            if (133 == status) {
                DialogView.showDialog(-1, "Can't connect to this MelreLor", "Bluetooth connection could not be established.", "OK");

                final String deviceId = designatedDevice.deviceId;

                handleDisconnection();

                Domain.enqueueNativeCall(new Runnable() {
                    @Override
                    public void run() {
                        NativeLibrary.onBluetoothDeviceDisconnected(shouldScanAfter, deviceId, DisconnectionReason.INTERNAL_ERROR.getVal());
                    }
                });
                return;
            }

            // Discovery is started from here unless the exchange failed; this is the only place in
            // this class that calls discoverServices().
            boolean discoveryDidStart = gatt.discoverServices();
            // A false return is only logged: the link stays up with no discovery running, so
            // native code is never told the device connected.
            log("TA_BLUETOOTH " + (discoveryDidStart ? "Discovering services..." : "! - Service discovery failed"));
        }

        // Unlike the other callbacks, this one calls native code directly on the callback thread
        // instead of going through enqueueNativeCall.
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                NativeLibrary.onBluetoothDeviceDidReadRSSI(rssi);
            }
        }
    };

    /**
     * Set by delegatedOnPause and delegatedOnResume; only enqueueRead checks it.
     */
    private static boolean isPaused = false;

    private static void log(String msg) {
        Log.i("MELRELOR", msg);
    }

    /**
     * Linear search; the first entry whose BluetoothDevice equals d wins, and the method returns
     * null when none does.
     */
    private static BluetoothDeviceExt deviceForBluetoothDevice(BluetoothDevice d) {
        for (BluetoothDeviceExt device : devices) {
            if (device.bluetoothDevice != null && device.bluetoothDevice.equals(d)) {
                return device;
            }
        }

        return null;
    }

    /**
     * Linear search by scan id that skips entries without a BluetoothDevice; it returns null for
     * an empty list, for example when connect() is called before any scan.
     */
    private static BluetoothDeviceExt deviceForBluetoothDeviceId(String id) {
        for (BluetoothDeviceExt device : devices) {
            if (device.bluetoothDevice != null && device.deviceId.equals(id)) {
                return device;
            }
        }

        return null;
    }

    /**
     * True once pending reads plus pending writes with response exceed 5, for example 3 + 3 = 6;
     * the no-response queue is not counted.
     */
    private static boolean isCommunicationChannelCongested() {
        return (characteristicReadQueue.size() + characteristicWriteQueue.size() > CONGESTION_WITH_QUEUE_SIZE);
    }

    /**
     * Walks the advertisement as a run of structures, each made of a length byte, which counts the
     * type byte plus the data, then the type byte, then the data. The walk stops at a zero length
     * byte, at the end of the packet, or when a field would run past the end. If a type repeats,
     * the later field overwrites the earlier one. Example: bytes 02 01 06 store Flags = {06} and
     * advance i by 3.
     */
    private static Map<String, byte[]> resolveFieldsFromAdvertisementPacket(byte[] packet) {
        Map<String, byte[]> dictionary = new HashMap<>();

        int i = 0;

        while (i < packet.length && packet[i] != 0) {
            int fieldLen = packet[i] & 0xFF;

            // Example: at i = 28 in a 31-byte packet, a length of 3 would reach index 31, past the
            // last index 30, so parsing ends.
            if (i + fieldLen >= packet.length) {
                // Field would extend past the end of the packet
                break;
            }

            // The type is read as a signed byte, which is why the 0xFF case label carries a (byte)
            // cast.
            byte fieldId = packet[i + 1];

            switch (fieldId) {
                case (0x01):
                    // A length of 1 means a type byte with no data, so Flags is stored only when a
                    // data byte exists.
                    if (fieldLen >= 2) {
                        dictionary.put("Flags", new byte[]{packet[i + 2]});
                    }
                    break;
                case (0x07):
                    // The data runs from i + 2 to i + fieldLen inclusive, and copyOfRange's end
                    // argument i + 1 + fieldLen is exclusive; a length of 17 gives the 16 UUID
                    // bytes.
                    dictionary.put("ServiceUUID", Arrays.copyOfRange(packet, i + 2, i + 1 + fieldLen));
                    break;
                case (0x09):
                    dictionary.put("CompleteLocalName", Arrays.copyOfRange(packet, i + 2, i + 1 + fieldLen));
                    break;
                case ((byte) 0xFF):
                    dictionary.put("ManufacturerSpecificData", Arrays.copyOfRange(packet, i + 2, i + 1 + fieldLen));
                    break;
            }
            // Skips the length byte plus fieldLen bytes to reach the next structure.
            i += fieldLen + 1;
        }

        return dictionary;
    }

    /**
     * Returns the data of the first 0x07 field, reversed, or null when there is none. The search
     * stops at a zero-length 0x07 field, at a field that would run past the end, or at two zero
     * bytes in a row.
     */
    private static byte[] resolveUuidFromAdvertisement(byte[] packet) {
        byte[] unresolved = null;
        int i = 0;

        // Checking i + 1 < length keeps packet[i + 1] within bounds.
        while (unresolved == null && i + 1 < packet.length) {
            int fieldLen = packet[i] & 0xFF;

            if (packet[i + 1] == 0x07) {
                // Service UUID (normal order -> reversed)
                if (fieldLen == 0) {
                    // Reached padding and still haven't found UUID
                    break;
                } else if (i + fieldLen >= packet.length) {
                    // Field would extend past the end of the packet
                    break;
                } else {
                    unresolved = ArrayHandle.reverse(Arrays.copyOfRange(packet, i + 2, i + 1 + fieldLen));
                }
            } else if (packet[i] == 0 && packet[i + 1] == 0) {
                break;
            }

            i += fieldLen + 1;
        }

        return unresolved;
    }

    /**
     * Called when a required channel is missing. It shows a dialog and reports INTERNAL_ERROR to
     * native, and it needs designatedDevice to be non-null, since it reads the id before
     * handleDisconnection clears it.
     */
    private static void disconnectWithFailure()
    {
        DialogView.showDialog(-1, "Can't connect to this MelreLor", "It seems that you're trying to connect to an older MelreLor. Unfortunately the Android app does not support this.", "OK");
        final String deviceId = designatedDevice.deviceId;

        handleDisconnection();

        Domain.enqueueNativeCall(new Runnable() {
            @Override
            public void run() {
                NativeLibrary.onBluetoothDeviceDisconnected(shouldScanAfter, deviceId, DisconnectionReason.INTERNAL_ERROR.getVal());
            }
        });
    }
}
