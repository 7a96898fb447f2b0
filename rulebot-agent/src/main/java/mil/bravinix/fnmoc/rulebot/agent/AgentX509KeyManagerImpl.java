/*
 * Wraps another X509KeyManager and passes each call to it unchanged. Only chooseClientAlias adds
 * anything: it logs the alias the wrapped manager picked.
 */
package mil.bravinix.fnmoc.rulebot.agent;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Key manager that passes every call to the wrapped manager and logs which client alias is chosen.
 */
public class AgentX509KeyManagerImpl implements X509KeyManager {

    private X509KeyManager keyManager;

    private Log logger = LogFactory.getLog(getClass());

    /**
     * @param keyManager the key manager to wrap
     */
    public AgentX509KeyManagerImpl(X509KeyManager keyManager) {
        this.keyManager = keyManager;
    }

    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        // The wrapped manager returns null when no key fits the key types and issuers, so the log
        // line can read "null".
        String alias = keyManager.chooseClientAlias(keyType, issuers, socket);
        logger.info("Client certificate alias chosen: " + alias);
        return alias;
    }

    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        // Server-side alias choices are passed through without logging.
        return keyManager.chooseServerAlias(keyType, issuers, socket);
    }

    public X509Certificate[] getCertificateChain(String alias) {
        return keyManager.getCertificateChain(alias);
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return keyManager.getClientAliases(keyType, issuers);
    }

    public PrivateKey getPrivateKey(String alias) {
        return keyManager.getPrivateKey(alias);
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return keyManager.getServerAliases(keyType, issuers);
    }
}
