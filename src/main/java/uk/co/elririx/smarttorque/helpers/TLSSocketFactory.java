/*
 * Builds SSL sockets through the default SSL context's factory and, before returning each one,
 * adds TLS 1.2 to its enabled protocols when it is not already there. Every createSocket overload
 * passes its arguments unchanged to that factory and sends the result through enableTLSOnSocket.
 * The cipher-suite queries delegate without change.
 */
package uk.co.elririx.smarttorque.helpers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps the default SSL socket factory and turns on TLS 1.2 on every socket it makes, alongside
 * the protocols already enabled.
 */
public class TLSSocketFactory extends SSLSocketFactory {

    private static final String TLS_V12 = "TLSv1.2";

    private final SSLSocketFactory internalSSLSocketFactory;

    /**
     * SSLContext.getDefault throws NoSuchAlgorithmException when no default context can be built,
     * so construction fails instead of leaving the factory without a delegate.
     */
    public TLSSocketFactory() throws NoSuchAlgorithmException {
        internalSSLSocketFactory = SSLContext.getDefault().getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return internalSSLSocketFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return internalSSLSocketFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Sockets that are not SSLSockets come back untouched. The enabled list is copied into an
     * ArrayList because the list from Arrays.asList has a fixed size and add would throw. The
     * protocols are reset only when TLS 1.2 was missing, with the existing entries kept in order.
     * For example, [TLSv1, TLSv1.1] becomes [TLSv1, TLSv1.1, TLSv1.2]. A socket that does not
     * support TLS 1.2 makes setEnabledProtocols throw IllegalArgumentException.
     */
    private Socket enableTLSOnSocket(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            List<String> protocols = new ArrayList<>(Arrays.asList(sslSocket.getEnabledProtocols()));
            if (!protocols.contains(TLS_V12)) {
                protocols.add(TLS_V12);
                sslSocket.setEnabledProtocols(protocols.toArray(new String[protocols.size()]));
            }
        }
        return socket;
    }
}
