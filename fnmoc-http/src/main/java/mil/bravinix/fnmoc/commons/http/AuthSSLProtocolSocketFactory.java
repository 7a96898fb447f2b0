package mil.bravinix.fnmoc.commons.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Secure socket factory whose SSL context is created by an {@link SSLContextBuilder}. Without a builder, a TLS
 * context with the default key and trust managers is used.
 */
public class AuthSSLProtocolSocketFactory implements SecureProtocolSocketFactory {

    private static final Log LOG = LogFactory.getLog(AuthSSLProtocolSocketFactory.class);

    /**
     * Constructor for AuthSSLProtocolSocketFactory using the default TLS context builder.
     */
    public AuthSSLProtocolSocketFactory() {
        super();
        // Without a builder argument, every context is a plain TLS context with the default key
        // and trust managers.
        this.sslContextBuilder = new DefaultSSLContextBuilder();
    }

    /**
     * The builder is called again for every socket created, so it must not be null and should be
     * cheap to call.
     */
    public AuthSSLProtocolSocketFactory(final SSLContextBuilder builder) {
        super();
        this.sslContextBuilder = builder;
    }

    private SSLContextBuilder sslContextBuilder;
    private SSLContext sslcontext = null;

    /**
     * Builds a new context on every call and stores it in the field, so a context given to
     * setSSLContext is replaced the next time a socket is made. Synchronized so the stored field
     * and the returned context are the same object.
     */
    public synchronized SSLContext getSSLContext() {
        this.sslcontext = this.sslContextBuilder.createSSLContext();

        return this.sslcontext;
    }

    /**
     * Only stores the context. Every createSocket variant goes through getSSLContext, which
     * overwrites this value before it is used.
     */
    public void setSSLContext(SSLContext sslContext) {
        this.sslcontext = sslContext;
    }

    /**
     * Attempts to get a new socket connection to the given host within the given time limit.
     * 
     * @param host
     *            the host name/IP
     * @param port
     *            the port on the host
     * @param clientHost
     *            the local host name/IP to bind the socket to
     * @param clientPort
     *            the port on the local machine
     * @param params
     *            {@link org.apache.commons.httpclient.params.HttpConnectionParams Http connection parameters}
     * 
     * @return Socket a new socket
     * 
     * @throws IOException
     *             if an I/O error occurs while creating the socket
     * @throws org.apache.commons.httpclient.ConnectTimeoutException
     *             if the socket cannot be connected within the time limit
     * @throws IllegalArgumentException
     *             if params is null
     * 
     */
    public Socket createSocket(final String host, final int port, final InetAddress clientHost, final int clientPort, final HttpConnectionParams params)
            throws IOException, UnknownHostException, ConnectTimeoutException {

        if (params == null) {
            throw new IllegalArgumentException("Parameters may not be null");
        }

        int timeout = params.getConnectionTimeout();
        SocketFactory socketfactory = getSSLContext().getSocketFactory();
        // A timeout of zero means no limit, so the factory's one-step connecting call is enough.
        if (timeout == 0) {
            return socketfactory.createSocket(host, port, clientHost, clientPort);
        }
        else {
            // An unconnected socket is needed because only Socket.connect accepts a timeout. Bind
            // has to come before connect. A null clientHost binds the wildcard address, and a
            // clientPort of 0 lets the system choose a local port.
            Socket socket = socketfactory.createSocket();
            InetSocketAddress localaddr = new InetSocketAddress(clientHost, clientPort);
            InetSocketAddress remoteaddr = new InetSocketAddress(host, port);
            socket.bind(localaddr);
            socket.connect(remoteaddr, timeout);
            return socket;
        }
    }

    /**
     * Creates a SSL socket connected to a given host.
     * 
     * @param host
     *            the host name/IP
     * @param port
     *            the port on the host
     * @param clientHost
     *            the local host name/IP to bind the socket to
     * @param clientPort
     *            the port on the local machine
     * 
     * @throws IOException
     *             if an I/O error occurs while creating the socket
     * @throws java.net.UnknownHostException
     *             if the IP address of the host cannot be determined
     */
    public Socket createSocket(final String host, final int port, final InetAddress clientHost, final int clientPort) throws IOException,
            UnknownHostException {

        return getSSLContext().getSocketFactory().createSocket(host, port, clientHost, clientPort);
    }

    /**
     * Creates a SSL socket connected to given host.
     * 
     * @param host
     *            the host name/IP
     * @param port
     *            the port on the host
     * 
     * @throws IOException
     *             if an I/O error occurs while creating the socket
     * @throws java.net.UnknownHostException
     *             if the IP address of the host cannot be determined
     */
    public Socket createSocket(final String host, final int port) throws IOException, UnknownHostException {
        return getSSLContext().getSocketFactory().createSocket(host, port);
    }

    /**
     * Creates a SSL socket on top of an existing socket.
     * 
     * @param socket
     *            the underlying socket
     * @param host
     *            the host name/IP
     * @param port
     *            the port on the host
     * @param autoClose
     *            close underlying socket when this socket is closed
     * 
     * @throws IOException
     *             if an I/O error occurs while creating the socket
     * @throws java.net.UnknownHostException
     *             if the IP address of the host cannot be determined
     */
    public Socket createSocket(final Socket socket, final String host, final int port, final boolean autoClose) throws IOException,
            UnknownHostException {

        return getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    private class DefaultSSLContextBuilder implements SSLContextBuilder {

        public SSLContext createSSLContext() {
            try {
                // Null managers make SSLContext.init use the installed default key and trust
                // managers. The null third argument selects the default SecureRandom.
                KeyManager[] keyManagers = null;
                TrustManager[] trustManagers = null;

                SSLContext sslcontext = SSLContext.getInstance("TLS");
                sslcontext.init(keyManagers, trustManagers, null);
                return sslcontext;

            }
            catch (final NoSuchAlgorithmException e) {
                // The cause is not attached to the Error, so the stack trace is only kept in this
                // log entry.
                AuthSSLProtocolSocketFactory.LOG.error(e.getMessage(), e);
                throw new AuthSSLInitializationError("Unsupported algorithm exception: " + e.getMessage());
            }
            catch (final GeneralSecurityException e) {
                AuthSSLProtocolSocketFactory.LOG.error(e.getMessage(), e);
                throw new AuthSSLInitializationError("Key management exception: " + e.getMessage());
            }
        }
    }
}
