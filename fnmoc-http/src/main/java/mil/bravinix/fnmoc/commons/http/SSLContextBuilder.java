package mil.bravinix.fnmoc.commons.http;

import javax.net.ssl.SSLContext;

/**
 * SSLContextBuilder purpose is to separate the SSLContext creation from its configuration which can possibly depend on
 * the machine and/or the network environments.
 */
public interface SSLContextBuilder {

    /**
     * Create an initialized SSL context
     *
     * @return initialized SSL context
     */
    SSLContext createSSLContext();
}
