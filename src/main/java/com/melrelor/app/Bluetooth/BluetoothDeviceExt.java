/*
 * Pairs a platform BluetoothDevice with a string device id; the package-private fields are visible
 * only within this package.
 */
package com.melrelor.app.Bluetooth;

import android.bluetooth.BluetoothDevice;

public class BluetoothDeviceExt {
    String deviceId;
    BluetoothDevice bluetoothDevice; // Object ("handle") returned by Bluetooth Stack

    public BluetoothDeviceExt(BluetoothDevice _bluetoothDevice, String _deviceId) {
        bluetoothDevice = _bluetoothDevice;
        deviceId = _deviceId;
    }
}
