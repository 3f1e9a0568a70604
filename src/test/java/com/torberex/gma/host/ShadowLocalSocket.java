/*
 * Backs LocalSocket with a plain TCP Socket. connect resolves the name through
 * ShadowLocalServerSocket.PORTS and dials loopback, while sockets returned by accept get their
 * socket field set directly. The streams come straight from that TCP socket.
 */
package com.torberex.gma.host;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/** Stand-in for the host's local socket: the client side of {@link ShadowLocalServerSocket}. */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {

    Socket socket;

    /**
     * Skips the real LocalSocket setup, so socket stays null until connect or accept sets it.
     */
    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        Integer port = ShadowLocalServerSocket.PORTS.get(endpoint.getName());
        // A name with no open server fails as a refused connection.
        if (port == null) throw new IOException("Connection refused: " + endpoint.getName());
        socket = new Socket(InetAddress.getLoopbackAddress(), port);
    }

    @Implementation
    protected boolean isConnected() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    @Implementation
    protected void close() throws IOException {
        if (socket != null) socket.close();
    }
}
