/*
 * Wraps a GATT characteristic with a UUID and a local integer id, and both constructors register
 * the new instance in a static list. The static lookups scan that list in insertion order, turning
 * an id or a characteristic UUID back into a channel.
 */
package com.melrelor.app.Bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class BluetoothChannel {
    public BluetoothGattCharacteristic characteristic;
    public UUID uuid;
    public int localId;

    /**
     * Grows with each construction; nothing in this class removes entries.
     */
    private static List<BluetoothChannel> channels = new ArrayList<>();

    public BluetoothChannel(BluetoothGattCharacteristic _characteristic, String _uuid, int _localId) {
        this(_characteristic, UUID.fromString(_uuid), _localId);
    }

    public BluetoothChannel(BluetoothGattCharacteristic _characteristic, UUID _uuid, int _localId) {
        characteristic = _characteristic;
        uuid = _uuid;
        localId = _localId;

        channels.add(this);
    }

    /**
     * Returns the first channel registered with this id, or null when none has it.
     */
    public static BluetoothChannel getChannelById(int id) {
        for(BluetoothChannel channel : channels){
            if(channel.localId == id){
                return channel;
            }
        }

        return null;
    }

    /**
     * Compares the characteristic's own UUID, not the uuid field, and throws rather than returning
     * a sentinel when nothing matches.
     */
    public static int getChannelIdByUUID(UUID uuid){
        for(BluetoothChannel channel : channels){
            if(channel.characteristic.getUuid().equals(uuid)){
                return channel.localId;
            }
        }

        throw new RuntimeException("Characteristic does not exist!");
    }
}
