/*
 * Tests the device-identifier helpers against objects from LibraryExample: the OAID lookup through
 * a content provider, the binder Stub and Proxy of IdsSupplier and IDeviceIdService, the queue
 * that OaidServiceConnection fills on connect, and the header map of ProtectRequest's builder.
 */
package com.netease.htprotect.deviceid;

import android.os.IBinder;

import com.netease.htprotect.config.model.ProtectRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import example.LibraryExample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdTest {

    @Test
    public void oaidHelperReturnsTheProviderIdOnlyForCodeZero() {
        // With no provider registered under the authority, the lookup yields null instead of
        // failing.
        assertNull(OaidHelper.getOaid(RuntimeEnvironment.getApplication()));
        // The provider is registered under cn.nubia.identity, and its static code field decides
        // whether the helper accepts the id it returns.
        Robolectric.setupContentProvider(LibraryExample.IdentityProvider.class, "cn.nubia.identity");
        LibraryExample.IdentityProvider.code = 0;
        assertEquals("oaid-getOAID", OaidHelper.getOaid(RuntimeEnvironment.getApplication()));
        LibraryExample.IdentityProvider.code = 1;
        assertNull(OaidHelper.getOaid(RuntimeEnvironment.getApplication()));
        // code is static and outlives this test, so it is put back to 0.
        LibraryExample.IdentityProvider.code = 0;
    }

    @Test
    public void stubAndProxyRoundTripOverABinder() throws Exception {
        // The binder comes from outside this process's Stub, so asInterface wraps it in a Proxy.
        // Every call below then goes through transact to the service and back.
        IdsSupplier ids = IdsSupplier.Stub.asInterface(LibraryExample.idsService());
        assertTrue(ids instanceof IdsSupplier.Stub.Proxy);
        assertEquals("oaid-123", ids.getOaid());
        assertEquals("aaid-a", ids.getAaid("a"));
        assertEquals("vaid", ids.getVaid());
        assertEquals("vaid-b", ids.getVaid("b"));
        assertTrue(ids.isSupported());
        assertEquals("samsung-device-id", IDeviceIdService.Stub.asInterface(LibraryExample.deviceIdService()).getDeviceId());
    }

    @Test
    public void connectedBinderIsQueued() throws Exception {
        OaidServiceConnection connection = new OaidServiceConnection();
        IBinder binder = LibraryExample.idsService();
        // The component name is not used here, so null is passed; the binder should end up in the
        // connection's queue.
        connection.onServiceConnected(null, binder);
        // poll waits up to 2 seconds, so the test fails instead of hanging if nothing was queued.
        assertSame(binder, OaidServiceConnection.getBinderQueue(connection).poll(2, TimeUnit.SECONDS));
    }

    @Test
    public void protectRequestSkipsANullHeaderKeyAndARepeatedKeyOverrides() {
        // The null key is skipped rather than stored, and the second X-App value replaces the
        // first, leaving a single entry.
        ProtectRequest request = ProtectRequest.newBuilder()
                .putHeader(null, "dropped").putHeader("X-App", "a").putHeader("X-App", "b").build();
        assertEquals(Map.of("X-App", "b"), request.headers);
    }
}
