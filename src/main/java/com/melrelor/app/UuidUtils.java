package com.melrelor.app;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * UUID helpers used by the Bluetooth scan filters.
 */
public final class UuidUtils {
    /**
     * Builds a UUID from 16 bytes, most significant byte first.
     */
    public static UUID asUuid(byte[] bytes) {
        // ByteBuffer reads big-endian by default. Fewer than 16 bytes throws
        // BufferUnderflowException.
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        return new UUID(buffer.getLong(), buffer.getLong());
    }
}
