/*
 * Decides whether a TLS server certificate is trusted, first by asking the wrapped trust manager
 * and then, if that rejects it, by asking the user. checkServerTrusted runs the question on the
 * Swing event thread and reads the answer back through the result field. askIfServerTrusted uses a
 * dialog when any AWT frame exists, a console prompt when RulebotAgent.isUseStdio() is set, and
 * otherwise refuses. Both prompts show the server certificate's subject, issuer, validity, serial
 * and SHA-1/MD5 thumbprints, and let the user accept once, install the certificate under an alias
 * in the store that RulebotAgentPKI loads and saves, or decline. Client checks and accepted
 * issuers go straight to the wrapped manager.
 */
package mil.bravinix.fnmoc.rulebot.agent;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.StringTokenizer;

import javax.net.ssl.X509TrustManager;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wraps another X509TrustManager, and a chain that manager accepts passes unchanged; only a
 * rejected server chain opens the user prompt.
 */
public class AgentX509TrustManagerImpl implements X509TrustManager
{
    /**
     * The delegate whose verdict is asked first; its accepted issuers are reported as this
     * manager's own.
     */
    private X509TrustManager sunX509TrustManager;
    /**
     * Loads the trust store and saves it again after an "install" answer writes the certificate
     * into it.
     */
    private RulebotAgentPKI agentPKI;
    private Log logger = LogFactory.getLog(getClass());
    /**
     * Holds the answer of the last prompt. The Runnable writes it on the event thread, and the
     * caller reads it right after invokeAndWait returns, because a Runnable cannot return a value;
     * one field serves every call on this instance.
     */
    private boolean result;
    
    AgentX509TrustManagerImpl(X509TrustManager sunX509TrustManager, RulebotAgentPKI agentPKI)
    {
        this.sunX509TrustManager = sunX509TrustManager;
        this.agentPKI = agentPKI;
    }
    
    public void checkClientTrusted(X509Certificate[] chain, String authType)
        throws CertificateException
    {
        // There is no prompt on this side, so a client chain the delegate rejects fails at once.
        sunX509TrustManager.checkClientTrusted(chain, authType);
    }

    /**
     * Accepts the chain if the delegate does. On a CertificateException or RuntimeException from
     * the delegate, it blocks the calling thread until the user answers and rethrows the
     * delegate's original exception when the answer is no. It must not be called on the Swing
     * event thread, where invokeAndWait throws an Error.
     */
    public void checkServerTrusted(final X509Certificate[] chain, final String authType)
        throws CertificateException
    {
        try
        {
            sunX509TrustManager.checkServerTrusted(chain, authType);
        }
        catch (CertificateException e)
        {
            try
            {
                // The prompt runs on the event thread because it may open Swing dialogs, and
                // invokeAndWait keeps this thread waiting so that result is set before it is
                // tested.
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run()
                    {
                        result = askIfServerTrusted(chain, authType);
                    }
                });
                
                // A refusal rethrows the delegate's own exception, so the handshake fails with the
                // original cause.
                if (!result)
                    throw e;
            }
            catch (InterruptedException ie)
            {
                // An interrupted wait, or an exception thrown inside the prompt, becomes a
                // CertificateException, so callers see a trust failure rather than another type.
                throw new CertificateException(ie.getMessage(), ie);
            }
            catch (InvocationTargetException ite)
            {
                throw new CertificateException(ite.getMessage(), ite);
            }
        }
        catch (RuntimeException e)
        {
            try
            {
                // This is the same prompt for unchecked failures from the delegate; a refusal
                // rethrows the RuntimeException itself, not a CertificateException.
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run()
                    {
                        result = askIfServerTrusted(chain, authType);
                    }
                });
                
                if (!result)
                    throw e;
            }
            catch (InterruptedException ie)
            {
                throw new CertificateException(ie.getMessage(), ie);
            }
            catch (InvocationTargetException ite)
            {
                throw new CertificateException(ite.getMessage(), ite);
            }
        }
    }

    public X509Certificate[] getAcceptedIssuers()
    {        
        return sunX509TrustManager.getAcceptedIssuers();
    }

    public boolean askIfServerTrusted(X509Certificate[] chain, String authType)
    {
        // getFrames lists every frame this application created, whether visible or not, and the
        // first one becomes the dialog owner.
        Frame[] frames = JFrame.getFrames();
        if (frames.length > 0)
        {
            // GUI version
            return checkServerTrustedGui(chain, frames[0]);
        }
        else
        {
            if (RulebotAgent.isUseStdio())
            {
                // Command line version
                return checkServerTrustedStdio(chain);
            }
            else
            {
                // With no frame and no console use there is nobody to ask, so the certificate is
                // refused and the caller rethrows the delegate's exception.
                return false;
            }
        }
    }

    /**
     * Returns true when the user picks "Trust Once" or after a certificate is installed; "Cancel"
     * or closing the dialog returns false.
     */
    private boolean checkServerTrustedGui(X509Certificate[] chain, Frame parent)
    {
        // The owner frame is shown so the dialog has a visible parent.
        parent.setVisible(true);
        
        StringBuffer messageText = new StringBuffer();
        // Only the first certificate of the chain, the server's own, is described and installed.
        X509Certificate cert = chain[0];
        
        messageText.append("Server certificate not trusted\n");
        messageText.append("Subject: ");
        messageText.append(stripHeadings(cert.getSubjectDN().getName()) + "\n");
        messageText.append("Issuer: ");
        messageText.append(stripHeadings(cert.getIssuerDN().getName()) + "\n");
        messageText.append("Valid from ");
        messageText.append(cert.getNotBefore());
        messageText.append(" through ");
        messageText.append(cert.getNotAfter() + "\n");
        messageText.append("Serial # ");
        messageText.append(cert.getSerialNumber().toString() + "\n");
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // The thumbprints hash the certificate's DER encoding as getEncoded returns it.
            byte[] thumbprint = digest.digest(cert.getEncoded());
            messageText.append("Thumbprint(sha1)");
            for (int i = 0; i < thumbprint.length; ++i)
            {
                // A space goes before every fourth byte to group the hex, so the 20 SHA-1 bytes
                // give five groups and the 16 MD5 bytes give four.
                if (i % 4 == 0)
                    messageText.append(' ');
                // Java bytes are signed, so negative values are shifted into 0..255 before the hex
                // conversion; for example, -1 becomes 255 and prints as "ff".
                messageText.append(Integer.toString(thumbprint[i] >= 0 ? thumbprint[i] : 256 + thumbprint[i], 16));
            }
            messageText.append('\n');
            
            digest = MessageDigest.getInstance("MD5");
            thumbprint = digest.digest(cert.getEncoded());
            messageText.append("Thumbprint(md5)");
            for (int i = 0; i < thumbprint.length; ++i)
            {
                if (i % 4 == 0)
                    messageText.append(' ');
                messageText.append(Integer.toString(thumbprint[i] >= 0 ? thumbprint[i] : 256 + thumbprint[i], 16));
            }
            messageText.append('\n');
        }
        catch (NoSuchAlgorithmException e)
        {
            // A missing algorithm or a certificate that cannot be encoded only costs the
            // thumbprint lines, and the question is still asked.
            logger.warn("NoSuchAlgorithmException: " + e.getMessage(), e);
        }
        catch (CertificateException e)
        {
            logger.warn("CertificateException: " + e.getMessage(), e);
        }
        messageText.append("Do you wish to trust this certificate?");
        
        // Button index gives the returned value: 0 "Trust Once" is YES_OPTION, 1 "Install
        // Certificate" is NO_OPTION and 2 "Cancel" is CANCEL_OPTION.
        String[] buttons = { "Trust Once", "Install Certificate", "Cancel" };
        int choice = JOptionPane.NO_OPTION;
        // Only "Install Certificate" repeats this loop, so a failed or cancelled install shows the
        // question again.
        while (choice == JOptionPane.NO_OPTION)
        {
            choice = JOptionPane.showOptionDialog(parent, messageText.toString(), "Security Alert", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, buttons, buttons[0]);
            if (choice == JOptionPane.NO_OPTION)
            {
                try
                {
                    // The store is reloaded on each attempt, so the alias check and the save both
                    // see its current content.
                    KeyStore trustStore = agentPKI.loadTrustStore();
                    
                    String aliasTxt = JOptionPane.showInputDialog(parent, "Please enter an alias name for this certificate", "Alias Name");
                    int answer = JOptionPane.YES_OPTION;
                    // "Overwrite" (YES) leaves the loop and saves. "Reenter" (NO) asks for a new
                    // alias and checks it again. "Cancel" or closing the dialog leaves without
                    // saving.
                    while (trustStore.containsAlias(aliasTxt))
                    {
                        String[] dupeButtons = { "Overwrite", "Reenter", "Cancel" };
                        answer = JOptionPane.showOptionDialog(parent, "Name already in use.", "Duplicate Name", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, dupeButtons, dupeButtons[0]);
                        if (answer != JOptionPane.NO_OPTION)
                            break;
                        // "Reenter" asks for another alias
                        aliasTxt = JOptionPane.showInputDialog(parent, "Please enter an alias name for this certificate", "Alias Name");
                        answer = JOptionPane.YES_OPTION;
                    }
                    
                    if (answer == JOptionPane.YES_OPTION)
                    {
                        // setCertificateEntry replaces a trusted-certificate entry that has the
                        // same alias, which is how "Overwrite" takes effect.
                        trustStore.setCertificateEntry(aliasTxt, chain[0]);
                        agentPKI.saveTrustStore(trustStore);
                        return true;
                    }
                }
                catch (KeyStoreException e)
                {
                    // Any load, alias or save failure is logged and printed, and then the outer
                    // loop shows the question again.
                    logger.error("KeyStoreException: " + e.getMessage(), e);
                    e.printStackTrace();
                }
                catch (FileNotFoundException e)
                {
                    logger.error("FileNotFoundException: " + e.getMessage(), e);
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    logger.error("IOException: " + e.getMessage(), e);
                    e.printStackTrace();
                }
                catch (CertificateException e)
                {
                    logger.error("CertificateException: " + e.getMessage(), e);
                    e.printStackTrace();
                }
                catch (NoSuchAlgorithmException e)
                {
                    logger.error("NoSuchAlgorithmException: " + e.getMessage(), e);
                    e.printStackTrace();
                }
            }
        }
        
        // Reached only after a choice other than install, and YES_OPTION means trust once.
        return choice == JOptionPane.YES_OPTION;
    }

    /**
     * Console form of the same question, which returns true for "once" or after a saved install
     * and false for "no".
     */
    private boolean checkServerTrustedStdio(X509Certificate[] chain)
    {
        StringBuffer messageText = new StringBuffer();
        X509Certificate cert = chain[0];
        
        messageText.append("Server certificate not trusted\n");
        messageText.append("Subject: ");
        messageText.append(stripHeadings(cert.getSubjectDN().getName()) + "\n");
        messageText.append("Issuer: ");
        messageText.append(stripHeadings(cert.getIssuerDN().getName()) + "\n");
        messageText.append("Valid from ");
        messageText.append(cert.getNotBefore());
        messageText.append(" through ");
        messageText.append(cert.getNotAfter() + "\n");
        messageText.append("Serial # ");
        messageText.append(cert.getSerialNumber().toString() + "\n");
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] thumbprint = digest.digest(cert.getEncoded());
            messageText.append("Thumbprint(sha1)");
            for (int i = 0; i < thumbprint.length; ++i)
            {
                if (i % 4 == 0)
                    messageText.append(' ');
                messageText.append(Integer.toString(thumbprint[i] >= 0 ? thumbprint[i] : 256 + thumbprint[i], 16));
            }
            messageText.append('\n');
            
            digest = MessageDigest.getInstance("MD5");
            thumbprint = digest.digest(cert.getEncoded());
            messageText.append("Thumbprint(md5)");
            for (int i = 0; i < thumbprint.length; ++i)
            {
                if (i % 4 == 0)
                    messageText.append(' ');
                messageText.append(Integer.toString(thumbprint[i] >= 0 ? thumbprint[i] : 256 + thumbprint[i], 16));
            }
            messageText.append('\n');
        }
        catch (NoSuchAlgorithmException e)
        {
            logger.warn("NoSuchAlgorithmException: " + e.getMessage(), e);
        }
        catch (CertificateException e)
        {
            logger.warn("CertificateException: " + e.getMessage(), e);
        }
        
        // One reader over System.in serves every question in this method.
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        int answer = JOptionPane.NO_OPTION;
        // The label lets an empty alias or a store that cannot be loaded jump back to reprinting
        // the certificate and the trust question.
        prompt:
        while (answer == JOptionPane.NO_OPTION)
        {
            boolean tryAgain = true;
            System.out.println(messageText.toString());
            // Answers are matched ignoring case but are not trimmed, and any other text or a read
            // error asks only the question again.
            do
            {
                tryAgain = false;
                System.out.print("Do you wish to trust this certificate? (once,install,no) ");
                String choice = "";
                try
                {
                    choice = br.readLine();
                    // Answers map onto the dialog constants so that one loop test serves both
                    // forms; "install" is NO_OPTION, which keeps the outer loop going.
                    if (choice.equalsIgnoreCase("once"))
                        answer = JOptionPane.YES_OPTION;
                    else if (choice.equalsIgnoreCase("install"))
                        answer = JOptionPane.NO_OPTION;
                    else if (choice.equalsIgnoreCase("no"))
                        answer = JOptionPane.CANCEL_OPTION;
                    else
                        tryAgain = true;
                }
                catch (IOException e)
                {
                    tryAgain = true;
                }
            }
            while (tryAgain);
            
            if (answer == JOptionPane.NO_OPTION)
            {
                // Every install failure is logged and the alias prompt starts over; a trust store
                // that cannot be loaded returns to the trust question instead. This loop ends only
                // by saving the entry or by going back to the trust question.
                while (true)
                {
                    KeyStore trustStore = null;
                    try
                    {
                        String aliasTxt;
                        do
                        {
                            // The store is loaded again on each alias attempt, so after a "no" to
                            // overwrite the next alias is checked against fresh content.
                            trustStore = agentPKI.loadTrustStore();
                            System.out.print("Please enter an alias name for this certificate ");
                            aliasTxt = br.readLine();
                            // an empty alias goes back to the trust question
                            if (aliasTxt.equals(""))
                                continue prompt;
                            tryAgain = false;
                            // Only "yes" or "no", trimmed and in any case, ends the overwrite
                            // question, and any other input asks it again.
                            while (trustStore.containsAlias(aliasTxt))
                            {
                                System.out.print("Name already in use. Overwrite? (yes,no) ");
                                String yesno = br.readLine();
                                if (yesno.trim().equalsIgnoreCase("yes"))
                                {
                                    tryAgain = false;
                                    break;
                                }
                                if (yesno.trim().equalsIgnoreCase("no"))
                                {
                                    // Setting tryAgain reloads the store and asks for a different
                                    // alias.
                                    tryAgain = true;
                                    break;
                                }
                            }
                        }
                        while (tryAgain);
                        
                        // Reached only with an alias that is new or whose overwrite was approved.
                        trustStore.setCertificateEntry(aliasTxt, chain[0]);
                        agentPKI.saveTrustStore(trustStore);
                        return true;
                    }
                    catch (KeyStoreException e)
                    {
                        logger.error("KeyStoreException: " + e.getMessage(), e);
                        e.printStackTrace();
                    }
                    catch (FileNotFoundException e)
                    {
                        logger.error("FileNotFoundException: " + e.getMessage(), e);
                        e.printStackTrace();
                    }
                    catch (IOException e)
                    {
                        logger.error("IOException: " + e.getMessage(), e);
                        e.printStackTrace();
                    }
                    catch (CertificateException e)
                    {
                        logger.error("CertificateException: " + e.getMessage(), e);
                        e.printStackTrace();
                    }
                    catch (NoSuchAlgorithmException e)
                    {
                        logger.error("NoSuchAlgorithmException: " + e.getMessage(), e);
                        e.printStackTrace();
                    }
                    // the next answer is read before the store is loaded again
                    if (trustStore == null)
                        continue prompt;
                }
            }
        }
        
        // Only "once" arrives here as YES_OPTION; "no" gives CANCEL_OPTION and returns false.
        return answer == JOptionPane.YES_OPTION;
    }

    /**
     * Splits a distinguished name on commas and keeps the text after the first '=' in each part.
     * For example, "CN=host, O=Org, C=US" gives "host, Org, US". A part without '=' is kept
     * whole, and an empty name gives an empty string.
     */
    public static String stripHeadings(String name)
    {
        StringTokenizer tokens = new StringTokenizer(name, ",");
        StringBuffer subjectBuffer = new StringBuffer();
        boolean first = true;
        String token = null;
        int index = 0;
        while (tokens.hasMoreTokens())
        {
            if (!first)
                subjectBuffer.append(", ");
            first = false;
            token = tokens.nextToken();
            // Only the first '=' counts, so a part such as "OU=a=b" contributes "a=b".
            index = token.indexOf("=");
            if (index >= 0)
                subjectBuffer.append(token.substring(index+1));
            else
                subjectBuffer.append(token);
        }
        return subjectBuffer.toString();
    }
}
