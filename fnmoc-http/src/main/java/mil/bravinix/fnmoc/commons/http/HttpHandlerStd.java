package mil.bravinix.fnmoc.commons.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides HTTP and HTTPS client access through a URLConnection with a pre-defined subset of HttpClient methods
 *
 */
public class HttpHandlerStd {
    /**
     * executeMethod replaces this with a connection to the final redirect target, so later getters
     * read that response.
     */
    private HttpURLConnection httpMethod;
    private byte[] messageBody = null;
    private String username;
    private String password;

    private transient Log logger = LogFactory.getLog(getClass());

    /**
     * Same value as HTTP 200.
     */
    public static final int SC_OK = HttpURLConnection.HTTP_OK;

    /**
     * HTTP GET constructor
     *
     * @param methodURL URL as String
     * @throws IOException if a communication error occurs
     */
    public HttpHandlerStd(String methodURL) throws IOException {
        httpMethod = (HttpURLConnection) new URL(methodURL).openConnection();
        // Redirects are not followed, so that executeMethod can see a 302 and run the login
        // sequence.
        httpMethod.setInstanceFollowRedirects(false);
    }

    /**
     * HTTP POST constructor with message body
     *
     * @param methodURL   URL as String
     * @param messageBody
     * @throws IOException if a communication error occurs
     */
    public HttpHandlerStd(String methodURL, String messageBody) throws IOException {
        // Credentials are not taken from these constructors. They come only from setUsername and
        // setPassword.
        this(methodURL, messageBody, null, null);
    }

    /**
     * HTTP POST constructor with message body
     *
     * @param methodURL   URL as String
     * @param messageBody
     * @param user        not used
     * @throws IOException if a communication error occurs
     */
    public HttpHandlerStd(String methodURL, String messageBody, String user) throws IOException {
        this(methodURL, messageBody, user, null);
    }

    /**
     * HTTP POST constructor with message body
     *
     * @param methodURL   URL as String
     * @param messageBody
     * @param user        not used
     * @param password    not used
     * @throws IOException if a communication error occurs
     */
    public HttpHandlerStd(String methodURL, String messageBody, String user, String password) throws IOException {
        httpMethod = (HttpURLConnection) new URL(methodURL).openConnection();
        httpMethod.setInstanceFollowRedirects(false);

        // The body is written at construction, so the request is already under way before
        // executeMethod is called.
        if (messageBody != null) {
            this.messageBody = messageBody.getBytes("UTF-8");
            writeBody();
        }
    }

    private void writeBody() throws IOException, UnsupportedEncodingException {
        if (messageBody != null) {
            // doOutput must be set before getOutputStream. With a body, the request goes out as a
            // POST.
            httpMethod.setDoOutput(true);
            OutputStream out = httpMethod.getOutputStream();
            out.write(messageBody);
            out.close();
        }
    }

    /**
     * equivalent to HttpMethodBase#getStatusCode
     *
     * @return the code that indicates the status
     * @throws IOException
     */
    public int getStatusCode() throws IOException {
        return httpMethod.getResponseCode();
    }

    /**
     * equivalent to HttpMethodBase#getStatusText
     *
     * @return the HTTP status text associated with the response
     * @throws IOException
     */
    public String getStatusText() throws IOException {
        return httpMethod.getResponseMessage();
    }

    /**
     * equivalent to HttpMethodBase#getResponseBodyAsStream
     *
     * @return the response body
     * @throws IOException
     */
    public InputStream getResponseBodyAsStream() throws IOException {
        return httpMethod.getInputStream();
    }

    /**
     * Equivalent to HttpMethodBase#releaseConnection()
     * Releases the connection being used by executeMethod.
     */
    public void releaseConnection() {
        httpMethod.disconnect();
    }

    /**
     * Equivalent to HttpMethodBase#executeMethod()
     * <p/>
     * Handle HTTP response code of 302 from NAVO NESSO as a special case.
     * The post to the given URL will contain a form with all the input fields
     * that will need to be 'posted' after changing to the new URL given by
     * the form.  All for the purpose of authentication and authorization.
     *
     * @return the response code of the HTTP request
     * @throws IOException
     */
    public int executeMethod() throws HttpHandlerException, IOException {
        // Reading the response code sends the request. Only 302 starts the login sequence; any
        // other code, including 301 or 303, is returned unchanged.
        int responseCode = httpMethod.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_MOVED_TEMP)
            return responseCode;

        String location = httpMethod.getHeaderField("location");
        if (location == null)
            throw new HttpHandlerException("No 'location' header in redirection");

        // Holds the form action under "url" and each input under its name. A later input with the
        // same name overwrites an earlier one, and HashMap order decides the order of the query
        // parameters.
        final Map map = new HashMap();  // map for form parameters used in login
        HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new HttpHandlerException("Bad response from redirection");

            String contentType = connection.getHeaderField("Content-Type");
            // startsWith also accepts values with parameters, such as "text/html; charset=UTF-8".
            if (contentType == null || !contentType.startsWith("text/html"))
                throw new HttpHandlerException("HTML content type expected");
            // The response is decoded with the platform default charset.
            BufferedReader bufr = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            // piece together form parameters to be parsed
            HTMLEditorKit.ParserCallback pcb = new HTMLEditorKit.ParserCallback() {

                @Override
                public void handleStartTag(HTML.Tag tag, MutableAttributeSet attr, int pos) {
                    if (tag == HTML.Tag.FORM) {
                        logger.trace("form tag: " + attr.toString());
                        // If the page has several forms, the action of the last one wins.
                        String url = (String) attr.getAttribute(HTML.Attribute.ACTION);
                        map.put("url", url);
                    }
                }

                @Override
                public void handleEndTag(HTML.Tag tag, int pos) {
                    if (tag == HTML.Tag.FORM) {
                        logger.trace("form end tag");
                    }
                }

                @Override
                public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attr, int pos) {
                    if (tag == HTML.Tag.INPUT) {
                        String name = (String) attr.getAttribute(HTML.Attribute.NAME);
                        String value = (String) attr.getAttribute(HTML.Attribute.VALUE);
                        // An input without a name, such as a submit button, is not sent
                        if (name == null)
                            return;
                        // Username and password fields take the values from the setters, so
                        // setUsername and setPassword must be called before executeMethod.
                        if (name.equalsIgnoreCase("username"))
                            value = getUsername();
                        else if (name.equalsIgnoreCase("password"))
                            value = getPassword();
                        map.put(name, value);
                        // The password value is masked in the trace output.
                        logger.trace("simple tag, " + name + " = "
                                + (name.equalsIgnoreCase("password") ? "****" : value));
                    }
                }
            };

            // The reader already decodes the page, so a charset declared in it is ignored.
            new ParserDelegator().parse(bufr, pcb, true);

            StringBuffer strbuf = new StringBuffer();
            for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                if (entry.getKey().equals("url"))
                    continue;
                if (strbuf.length() > 0)
                    strbuf.append("&");
                // Both key and value are form-encoded, so "a b&c" becomes "a+b%26c".
                URLCodec codec = new URLCodec();
                try {
                    strbuf.append(codec.encode((String) entry.getKey())).append("=")
                            .append(codec.encode((String) entry.getValue()));
                } catch (EncoderException e) {
                    throw new HttpHandlerException("EncoderException: " + e, e);
                }
            }

            // log into nesso with the form parameters to obtain sso cookie
            URL formPage = new URL(location);
            URL url = new URL(formPage, (String) map.get("url"));
            if (url == null)
                throw new HttpHandlerException("Invalid login URL");
            // credentials are only sent back to the scheme and host that served the login form
            if (!url.getProtocol().equalsIgnoreCase(formPage.getProtocol())
                    || !url.getHost().equalsIgnoreCase(formPage.getHost()))
                throw new HttpHandlerException("Login form action does not match the login page host");
            logger.debug("New url - " + url.getProtocol() + "://" + url.getAuthority() + url.getPath());
            // previous generic connection no longer needed
            connection.disconnect();

            connection = (HttpURLConnection) url.openConnection();
            // Redirects must stay manual, because a successful login is recognised by its 302 and
            // anything else counts as a failure.
            connection.setInstanceFollowRedirects(false);
            // The form goes in the body of a POST, which keeps the credentials out of URLs and logs
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(strbuf.toString().getBytes("US-ASCII"));
            out.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_MOVED_TEMP)
                throw new HttpHandlerException("NESSO login failed -- probable bad user credentials");
            location = connection.getHeaderField("location");
            if (location == null)
                throw new HttpHandlerException("Missing location header from redirection");
            connection.disconnect();

            // sso cookie should already exist, use for authenticated get
            connection = (HttpURLConnection) new URL(location).openConnection();
            connection.setInstanceFollowRedirects(false);
            // The third hop must redirect too. Its location is the resource finally requested.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_MOVED_TEMP)
                throw new HttpHandlerException(connection.getResponseMessage());

            location = connection.getHeaderField("location");
            if (location == null)
                throw new HttpHandlerException("Missing location header");

            URL newURL = new URL(location);
            httpMethod.disconnect();

            httpMethod = (HttpURLConnection) newURL.openConnection();
            // The stored body is written again on the new connection, so a POST is replayed after
            // login. This connection keeps the default redirect setting.
            writeBody();
            return httpMethod.getResponseCode();
        } finally {
            // Disconnects whichever connection the variable holds when the method leaves. Earlier
            // hops were disconnected as soon as they were replaced.
            connection.disconnect();
        }
    }

    /**
     * @see java.lang.Object#finalize()
     */
    @Override
    protected void finalize() throws Throwable {
        // Releases the connection if the handler is garbage collected without releaseConnection
        // being called.
        releaseConnection();
        super.finalize();
    }

    /**
     * Gets the response headers
     *
     * @return a map of header names to the lists of their header values
     */
    public Map getResponseHeaders() {
        // HttpURLConnection stores the status line under a null key in this map.
        return httpMethod.getHeaderFields();
    }

    /**
     * Sets the SSL context for all future connections
     *
     * @param ctx the SSL context
     */
    public static void setHandlerContext(SSLContext ctx) {
        // this will apply to all SSL connections
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
