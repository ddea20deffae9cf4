/*
 * Part of the native engine's stand-in: Robolectric resets the state of its shadow providers after
 * each test; this one clears ShadowNativeLibrary's record of calls. Registered in
 * META-INF/services; the shadow itself is registered in robolectric.properties.
 */
package com.melrelor.app;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class NativeLibraryReset implements ShadowProvider {
    @Override
    public void reset(ClassTracker classTracker) {
        ShadowNativeLibrary.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
