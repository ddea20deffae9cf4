/*
 * Checks Storage after start-up. load gives an empty string before any save and the saved text
 * after it. A written asset reads back with its length, while a missing one gives length 0 and an
 * empty array.
 */
package com.melrelor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    @Test
    public void keepsTheSettingsAndFiles() {
        Robolectric.buildActivity(MelrelorAndroidActivity.class).setup();

        assertEquals("", Storage.load());
        Storage.save("{\"height\":72}");
        assertEquals("{\"height\":72}", Storage.load());

        byte[] data = {1, 2, 3, 4, 5};
        // The read-back shows all 5 bytes were written.
        Storage.writeAsset("profile.bin", data, data.length);
        assertEquals(5, Storage.getAssetLength("profile.bin"));
        assertArrayEquals(data, Storage.getAsset("profile.bin"));
        assertEquals(0, Storage.getAssetLength("missing.bin"));
        assertArrayEquals(new byte[0], Storage.getAsset("missing.bin"));
    }
}
