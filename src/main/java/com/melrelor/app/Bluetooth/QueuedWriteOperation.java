/*
 * Holds one pending write: the target channel, the payload bytes and an int write type, in public
 * fields.
 */
package com.melrelor.app.Bluetooth;

public class QueuedWriteOperation {
    public byte[] payload;
    public int writeType;
    public BluetoothChannel channel;

    public QueuedWriteOperation(BluetoothChannel _channel, byte[] _payload, int _writeType){
        channel = _channel;
        writeType = _writeType;
        payload = _payload;
    }
}
