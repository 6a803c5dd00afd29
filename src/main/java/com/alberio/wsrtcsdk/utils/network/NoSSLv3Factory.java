/*
 * Wraps a given SSLSocketFactory so that the sockets it creates do not offer SSLv3. Cipher suite
 * queries pass straight through to the delegate. Each createSocket variant calls the delegate and
 * hands the result to noSSLv3, which resets the enabled protocols to the same list minus SSLv3.
 * Sockets that are not SSLSockets come back untouched.
 */
package com.alberio.wsrtcsdk.utils.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Hands every call on to the factory given and takes SSLv3 out of each socket's enabled protocols.
 */
public class NoSSLv3Factory extends SSLSocketFactory {
    private final SSLSocketFactory delegate;

    public NoSSLv3Factory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * Keeps the remaining protocols in their original order; e.g. an enabled list of SSLv3,
     * TLSv1.2, TLSv1.3 becomes TLSv1.2, TLSv1.3.
     */
    private static Socket noSSLv3(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket ssl = (SSLSocket) socket;
            List<String> protocols = new ArrayList<>();
            for (String p : ssl.getEnabledProtocols()) {
                // Exact, case-sensitive match on the protocol name.
                if (!"SSLv3".equals(p)) {
                    protocols.add(p);
                }
            }
            // Changes the socket that was passed in, and that same socket is what the caller gets
            // back.
            ssl.setEnabledProtocols(protocols.toArray(new String[0]));
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return noSSLv3(delegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over the existing socket s; the result is filtered the same way as a freshly
        // created socket.
        return noSSLv3(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return noSSLv3(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return noSSLv3(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return noSSLv3(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return noSSLv3(delegate.createSocket(address, port, localAddress, localPort));
    }
}
