/*
 * Backs each LocalServerSocket with a loopback TCP listener and records its port under the
 * socket's name in PORTS, where ShadowLocalSocket.connect looks it up. accept wraps each accepted
 * connection in a new LocalSocket by setting that socket's shadow field.
 */
package com.torberex.gma.host;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host's abstract-namespace local sockets, which do not open under Robolectric: a local server
 * socket listens on a loopback TCP port, found again by its name.
 */
@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {

    static final Map<String, Integer> PORTS = new ConcurrentHashMap<>();

    private ServerSocket server;
    private String name;

    @Implementation
    protected void __constructor__(String name) throws IOException {
        this.name = name;
        // Port 0 lets the system pick a free port, and at most 50 connections can wait in the
        // backlog.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        PORTS.put(name, server.getLocalPort());
    }

    @Implementation
    protected LocalSocketAddress getLocalSocketAddress() {
        return new LocalSocketAddress(name);
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        LocalSocket socket = new LocalSocket();
        ((ShadowLocalSocket) Shadow.extract(socket)).socket = server.accept();
        return socket;
    }

    @Implementation
    protected void close() throws IOException {
        // A later server with the same name overwrites the entry, so closing either server removes
        // the name for both.
        PORTS.remove(name);
        server.close();
    }
}
