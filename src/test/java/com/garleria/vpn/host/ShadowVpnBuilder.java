/*
 * Replaces VpnService.Builder in tests. Address, route and DNS calls are recorded as text lines in
 * a shared list, and establish hands back a descriptor on a fresh temporary file.
 */
package com.garleria.vpn.host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's VpnService.Builder: records the interface it is asked for and gives a file as its
 * tun device (the JVM has neither Android's address parsing nor tun devices).
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {

    public static final List<String> calls = new ArrayList<>();

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        calls.add("address " + address + "/" + prefixLength);
        // Returning the real builder keeps chained builder calls working.
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAddress(InetAddress address, int prefixLength) {
        // The InetAddress overloads delegate, so both forms record the same text.
        return addAddress(address.getHostAddress(), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        calls.add("route " + address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(InetAddress address, int prefixLength) {
        return addRoute(address.getHostAddress(), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(InetAddress address) {
        calls.add("dns " + address.getHostAddress());
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // Each establish call creates a new empty file, removed when the JVM exits. Anything
        // written to the tun descriptor lands in that file.
        File tun = File.createTempFile("tun", ".dev");
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
