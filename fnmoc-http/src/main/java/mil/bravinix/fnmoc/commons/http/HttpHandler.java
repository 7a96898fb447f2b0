package mil.bravinix.fnmoc.commons.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wrap the HttpClient and related classes
 * 
 */
public class HttpHandler {

    /**
     * One client is shared by every handler. The connection pool, cookies and stored credentials
     * are therefore common to all instances. The multithreaded manager lets handlers run on
     * different threads at once.
     */
    private static HttpClient httpClient = new HttpClient(new MultiThreadedHttpConnectionManager());
    private HttpMethod httpMethod;
    /**
     * Each handler works on its own copy of the client's host configuration, so setHost and
     * setProxy here leave other handlers untouched.
     */
    private HostConfiguration hostConfiguration = new HostConfiguration(httpClient.getHostConfiguration());
    private String username = null;
    private String password = null;
    private transient Log logger = LogFactory.getLog(getClass());
    private Protocol httpsProtocol = null;

    /**
     * HTTP optional status code
     */
    public static final int SC_OK = HttpStatus.SC_OK;

    /**
     * HTTP optional status code
     */
    public static final int SC_NOT_MODIFIED = HttpStatus.SC_NOT_MODIFIED;

    static {
        // These settings are made once per class load and apply to every handler: connect timeout
        // 30000 ms (30 s), read timeout 300000 ms (5 min). The linger value is passed to the
        // socket as is.
        httpClient.getParams().setCookiePolicy(CookiePolicy.NETSCAPE);
        httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(30000);
        httpClient.getHttpConnectionManager().getParams().setSoTimeout(300000);
        httpClient.getHttpConnectionManager().getParams().setLinger(30000);
    }

    /**
     * Private constructor for internal use
     */
    private HttpHandler() {
    }

    /**
     * Constructor for GET
     *
     * @param url URI for server
     * @param httpsProtocol optional HTTPS protocol to use, if null the registered protocol for the scheme is used
     *
     */
    public HttpHandler(String url, Protocol httpsProtocol) {
        this.httpsProtocol = httpsProtocol;
        try {
            // false means the url is taken as unescaped text and gets escaped. If parsing fails,
            // the raw url becomes the method path and the host configuration keeps the client's
            // defaults.
            URI uri = new URI(url, false);
            this.hostConfiguration.setHost(uri.getHost(), uri.getPort(), getProtocol(uri.getScheme()));
            this.httpMethod = new GetMethod(uri.getPathQuery());
        }
        catch (URIException e) {
            this.httpMethod = new GetMethod(url);
        }
    }

    /**
     * Constructor for general POST without encoding
     * 
     * @param url
     *            URI for server
     * @param content
     *            String containing the content to be posted
     * @throws UnsupportedEncodingException
     *             If encoding is not supported
     */
    public HttpHandler(String url, String content) throws UnsupportedEncodingException {
        this(url, content, null, null, null);
    }

    /**
     * Constructor for general POST without encoding
     * 
     * @param url
     *            URI for server
     * @param content
     *            String containing the content to be posted
     * @param contentType
     *            value of the Content-type header to be associated with the post
     * @throws UnsupportedEncodingException
     *             If encoding is not supported
     */
    public HttpHandler(String url, String content, String contentType) throws UnsupportedEncodingException {
        this(url, content, contentType, null, null);
    }

    /**
     * Constructor for general POST with optional encoding
     * 
     * @param url
     *            URI for server
     * @param content
     *            String containing the content to be posted
     * @param contentType
     *            value of the Content-type header to be associated with the post
     * @param charSet
     *            Character set to be used to encode the content
     * @throws UnsupportedEncodingException
     *             If encoding is not supported
     */
    public HttpHandler(String url, String content, String contentType, String charSet) throws UnsupportedEncodingException {
        this(url, content, contentType, charSet, null);
    }

    /**
     * Constructor for general POST with optional encoding
     * 
     * @param url
     *            URI for server
     * @param content
     *            String containing the content to be posted
     * @param contentType
     *            value of the Content-type header to be associated with the post
     * @param charSet
     *            Character set to be used to encode the content
     * @param httpsProtocol
     *            optional HTTPS protocol to use, if null the registered protocol for the scheme is used
     * @throws UnsupportedEncodingException
     *             If encoding is not supported
     */
    public HttpHandler(String url, String content, String contentType, String charSet, Protocol httpsProtocol) throws UnsupportedEncodingException {
        this.httpsProtocol = httpsProtocol;
        try {
            URI uri = new URI(url, false);
            this.hostConfiguration.setHost(uri.getHost(), uri.getPort(), getProtocol(uri.getScheme()));
            PostMethod method = new PostMethod(uri.getPathQuery());
            method.setRequestEntity(new StringRequestEntity(content, contentType, charSet));
            this.httpMethod = method;
        }
        catch (URIException e) {
            // Fallback when the url cannot be parsed: the raw string is the path and no host is
            // set on this handler.
            PostMethod method = new PostMethod(url);
            method.setRequestEntity(new StringRequestEntity(content, contentType, charSet));
            this.httpMethod = method;
        }
    }

    /**
     * Fabric for GET
     *
     * @param url URI for server
     * @param httpsProtocol optional HTTPS protocol to use, if null the registered protocol for the scheme is used
     *
     */
    public static HttpHandler getGetInstance(String url, Protocol httpsProtocol) {
        // The private constructor leaves httpMethod null, so the method must be set before any
        // other call that uses it.
        HttpHandler handler = new HttpHandler();
        handler.httpsProtocol = httpsProtocol;
        try {
            URI uri = new URI(url, false);
            handler.hostConfiguration.setHost(uri.getHost(), uri.getPort(), handler.getProtocol(uri.getScheme()));
            handler.setHttpMethod(new GetMethod(uri.getPathQuery()));
        }
        catch (URIException e) {
            handler.setHttpMethod(new GetMethod(url));
        }
        return handler;
    }

    /**
     * Fabric for POST
     *
     * @param url URI for server
     * @param content String containing the content to be posted
     * @param contentType value of the Content-type header to be associated with the post
     * @param charSet Character set to be used to encode the content
     * @param httpsProtocol optional HTTPS protocol to use, if null the registered protocol for the scheme is used
     * @throws UnsupportedEncodingException If encoding is not supported
     * @throws IllegalArgumentException if invalid url passed as parameter
     *
     */
    public static HttpHandler getPostInstance(String url, String content, String contentType, String charSet, Protocol httpsProtocol) throws
            UnsupportedEncodingException {
        HttpHandler handler = new HttpHandler();
        handler.httpsProtocol = httpsProtocol;
        try {
            URI uri;
            // The url is first parsed as unescaped text and then as already escaped.
            // IllegalArgumentException is thrown only when both parses fail.
            try {
                uri = new URI(url, false);
            }
            catch (URIException e) {
                uri = new URI(url, true);
            }
            handler.hostConfiguration.setHost(uri.getHost(), uri.getPort(), handler.getProtocol(uri.getScheme()));
            PostMethod method = new PostMethod(uri.getPathQuery());
            handler.setHttpMethod(method);
            method.setRequestEntity(new StringRequestEntity(content, contentType, charSet));
        }
        catch (URIException e) {
            throw new IllegalArgumentException("Invalid URI: " + url);
        }
        return handler;
    }

    /**
     * Fabric for POST with stream request entity.
     *
     * @param url URI for server
     * @param stream source stream to be posted
     * @param contentType value of the Content-type header to be associated with the post
     * @param length length of the stream in bytes
     * @param httpsProtocol optional HTTPS protocol to use, if null the registered protocol for the scheme is used
     *
     * @throws IllegalArgumentException if invalid url passed as parameter
     *
     */
    public static HttpHandler getPostInstance(String url, InputStream stream, String contentType, long length, Protocol httpsProtocol) {
        HttpHandler handler = new HttpHandler();
        handler.httpsProtocol = httpsProtocol;
        try {
            URI uri;
            try {
                uri = new URI(url, false);
            }
            catch (URIException e) {
                uri = new URI(url, true);
            }
            handler.hostConfiguration.setHost(uri.getHost(), uri.getPort(), handler.getProtocol(uri.getScheme()));
            PostMethod method = new PostMethod(uri.getPathQuery());
            handler.setHttpMethod(method);
            // The stream is read when the method executes, not here.
            method.setRequestEntity(new InputStreamRequestEntity(stream, length, contentType));
        }
        catch (URIException e) {
            throw new IllegalArgumentException("Invalid URI: " + url);
        }
        return handler;
    }

    /**
     * Fabric for PUT
     *
     * @param url URI for server
     * @param content String containing the content to be posted
     * @param contentType value of the Content-type header to be associated with the post
     * @param charSet Character set to be used to encode the content
     * @param httpsProtocol optional HTTPS protocol to use, if null the registered protocol for the scheme is used
     *
     * @throws UnsupportedEncodingException If encoding is not supported
     * @throws IllegalArgumentException if invalid url passed as parameter
     *
     */
    public static HttpHandler getPutInstance(String url, String content, String contentType, String charSet, Protocol httpsProtocol) throws
            UnsupportedEncodingException {
        HttpHandler handler = new HttpHandler();
        handler.httpsProtocol = httpsProtocol;
        try {
            URI uri;
            try {
                uri = new URI(url, false);
            }
            catch (URIException e) {
                uri = new URI(url, true);
            }
            handler.hostConfiguration.setHost(uri.getHost(), uri.getPort(), handler.getProtocol(uri.getScheme()));
            PutMethod method = new PutMethod(uri.getPathQuery());
            handler.setHttpMethod(method);
            method.setRequestEntity(new StringRequestEntity(content, contentType, charSet));
        }
        catch (URIException e) {
            throw new IllegalArgumentException("Invalid URI: " + url);
        }
        return handler;
    }

    /**
     * Fabric for PUT with stream request entity.
     *
     * @param url URI for server
     * @param stream source stream to be posted
     * @param contentType value of the Content-type header to be associated with the post
     * @param length length of the stream in bytes
     * @param httpsProtocol optional HTTPS protocol to use, if null the registered protocol for the scheme is used
     *
     * @throws IllegalArgumentException if invalid url passed as parameter
     *
     */
    public static HttpHandler getPutInstance(String url, InputStream stream, String contentType, long length, Protocol httpsProtocol) {
        HttpHandler handler = new HttpHandler();
        handler.httpsProtocol = httpsProtocol;
        try {
            URI uri;
            try {
                uri = new URI(url, false);
            }
            catch (URIException e) {
                uri = new URI(url, true);
            }
            handler.hostConfiguration.setHost(uri.getHost(), uri.getPort(), handler.getProtocol(uri.getScheme()));
            PutMethod method = new PutMethod(uri.getPathQuery());
            handler.setHttpMethod(method);
            method.setRequestEntity(new InputStreamRequestEntity(stream, length, contentType));
        }
        catch (URIException e) {
            throw new IllegalArgumentException("Invalid URI: " + url);
        }
        return handler;
    }

    /**
     * get status code from result
     * 
     * @return status code
     */
    public int getStatusCode() {
        return this.httpMethod.getStatusCode();
    }

    /**
     * get return status text from result
     * 
     * @return status text
     */
    public String getStatusText() {
        return this.httpMethod.getStatusText();
    }

    /**
     * get response body as stream
     * 
     * @return input stream
     * @throws IOException
     */
    public InputStream getResponseBodyAsStream() throws IOException {
        return this.httpMethod.getResponseBodyAsStream();
    }

    /**
     * get response body as byte array
     * 
     * @return response body
     * @throws IOException
     */
    public byte[] getResponseBody() throws IOException {
        return this.httpMethod.getResponseBody();
    }

    /**
     * get response body as String
     * 
     * @return response body as String
     * @throws IOException
     *             on IO problems
     */
    public String getResponseBodyAsString() throws IOException {
        return this.httpMethod.getResponseBodyAsString();
    }

    /**
     * Release connection for reuse
     */
    public void releaseConnection() {
        // The method is aborted before its connection is released, so a request still in progress
        // is stopped rather than read to the end.
        this.httpMethod.abort();
        this.httpMethod.releaseConnection();
    }

    /**
     * Execute the method, logging on through NESSO when the server redirects
     * 
     * @return status
     * @throws HttpHandlerException
     *             on failure
     * @throws HttpException
     *             on HTTP problems
     * @throws IOException
     *             on IO problems
     */
    public int executeMethod() throws HttpHandlerException, HttpException, IOException {
        // Runs the method once. Only a 302 response starts the login sequence; every other code,
        // including 301, 303 and 307, is returned unchanged.
        this.logger.debug("Entering " + this.getClass().getName() + ".executeMethod");
        // Automatic redirects are turned off so that a 302 reaches the check below instead of
        // being followed by the library.
        this.httpMethod.setFollowRedirects(false);
        int returnCode = HttpHandler.httpClient.executeMethod(this.hostConfiguration, this.httpMethod);
        if (returnCode != HttpStatus.SC_MOVED_TEMPORARILY) {
            this.logger.debug("executeMethod: Returning code " + returnCode);
            return returnCode;
        }
        // Follow the redirection manually through the NESSO login
        Header location = this.httpMethod.getResponseHeader("location");
        // The body is read before the connection is released so the shared pool gets back a
        // connection with nothing left unread.
        this.httpMethod.getResponseBody();
        this.httpMethod.releaseConnection();
        if (location == null) {
            throw new HttpHandlerException("No 'location' header in redirection");
        }
        String urlString = location.getValue();
        URI uri = new URI(urlString, true);
        // One GET method is reused for every step of the login sequence, including the first
        // forward back after login.
        HttpMethod httpMethodNew = new GetMethod();
        this.logger.debug("executeMethod: forwarding to " + urlString);
        httpMethodNew.setFollowRedirects(false);
        // Redirections back to the same target are retried at most three times
        int numRedirects = 0;
        while (true) {
            try {
                // Changes this handler's own host configuration. The last host set here is the one
                // used for the final request.
                this.hostConfiguration.setHost(uri.getHost(), uri.getPort(), this.getProtocol(uri.getScheme()));
                httpMethodNew.setURI(new URI(uri.getEscapedPathQuery(), true));
                returnCode = HttpHandler.httpClient.executeMethod(this.hostConfiguration, httpMethodNew);

                // A '200' response is the NESSO login page, a '302' response
                // is a further redirection
                if (returnCode == HttpStatus.SC_OK) {
                    this.logger.debug("executeMethod: parse NESSO login page");
                    // Must be a NESSO login page -- try to login
                    // and forward back
                    String contentType = null;
                    // A login page must declare text/html; a 200 response with no Content-Type
                    // header is also rejected.
                    Header cType = httpMethodNew.getResponseHeader("Content-Type");
                    if (cType != null)
                        contentType = cType.getValue();
                    // Is it a login form?
                    if (contentType == null || !contentType.startsWith("text/html")) {
                        throw new HttpHandlerException("HTML content type expected");
                    }
                    // It is a form - parse out the action and
                    // fields
                    String pageContent = httpMethodNew.getResponseBodyAsString();
                    this.logger.trace(pageContent);
                    // Besides the input fields, the map holds the keys "url" and "method", taken
                    // from the form tag.
                    Map<String,String> fields = this.parseLoginPage(new BufferedReader(new StringReader(pageContent)));
                    // Try to log on -- forward form
                    if (!fields.containsKey("url")) {
                        // No form tag was found on the page.
                        throw new HttpHandlerException("Certificate missing or invalid");
                    }
                    URL url = new URL(new URL(urlString), fields.get("url"));
                    // Credentials are only submitted to the host that served the login page,
                    // and never over a weaker scheme than the page itself
                    if (!url.getHost().equalsIgnoreCase(uri.getHost())
                            || ("https".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(url.getProtocol()))) {
                        throw new HttpHandlerException("NESSO login form action does not match login page origin: " + url.toExternalForm());
                    }

                    // Use port from url only if specified, otherwise
                    // use default port for protocol
                    this.hostConfiguration.setHost(url.getHost(), url.getPort() >= 0 ? url.getPort() : url.getDefaultPort(),
                            this.getProtocol(url.getProtocol()));

                    // We only ever POST the form.
                    PostMethod httpMethodPost = new PostMethod(url.getFile());
                    httpMethodPost.setFollowRedirects(false);
                    this.logger.debug("executeMethod: submit login credentials to " + url.toExternalForm());
                    for (Map.Entry<String,String> field : fields.entrySet()) {
                        // "url" and "method" come from the form tag, not from input fields, so
                        // they are not posted.
                        if (field.getKey().equals("url") || field.getKey().equals("method"))
                            continue;
                        // Field values carry the credentials, so only the names are logged
                        this.logger.debug(field.getKey());
                        httpMethodPost.addParameter(field.getKey(), field.getValue());
                    }
                    try {
                        // A successful login answers with a 302 redirect. Any other status counts
                        // as a failure.
                        if (HttpHandler.httpClient.executeMethod(this.hostConfiguration, httpMethodPost) != HttpStatus.SC_MOVED_TEMPORARILY) {
                            throw new HttpHandlerException("NESSO login failed -- expected redirection, but got response of '"
                                    + httpMethodPost.getStatusLine() + '\"');
                        }
                        location = httpMethodPost.getResponseHeader("location");
                        httpMethodPost.getResponseBody();
                    }
                    catch (Error e) {
                        throw new HttpHandlerException("NESSO login failed -- Error submitting login credentials: " + e);
                    }
                    finally {
                        httpMethodPost.releaseConnection();
                    }
                    URI redirectUri = new URI(location.getValue(), true);
                    // A redirect to the same host and path as the login page means the credentials
                    // were rejected.
                    if (redirectUri.getHost().equals(uri.getHost()) && redirectUri.getPath().equals(uri.getPath())) {
                        // Sent back to the login page -- credentials were rejected
                        String reason = "none";
                        String query = redirectUri.getQuery();
                        if (query != null) {
                            StringTokenizer tokenizer = new StringTokenizer(query, "&");
                            while (tokenizer.hasMoreTokens()) {
                                String param = tokenizer.nextToken();
                                if (param.startsWith("reason=")) {
                                    // 7 is the length of "reason=". If the parameter appears more
                                    // than once, the last one wins. For example, "reason=a%20b"
                                    // gives "a b".
                                    reason = URLDecoder.decode(param.substring(7), "UTF-8");
                                }
                            }
                        }
                        throw new HttpHandlerException("NESSO login failed - reason was '" + reason + "'");
                    }
                    // Leaves the loop with location set to the login response's redirect.
                    break;
                }
                if (returnCode != HttpStatus.SC_MOVED_TEMPORARILY) {
                    throw new HttpHandlerException("NESSO login failed -- response was '(" + returnCode + ") " + httpMethodNew.getStatusLine()
                            + '\"');
                }
                location = httpMethodNew.getResponseHeader("location");
                if (location == null) {
                    throw new HttpHandlerException("No 'location' header in redirection");
                }
                urlString = location.getValue();
                URI redirectUri = new URI(urlString, true);
                // Host and path are compared exactly, and the query is ignored. A redirect
                // anywhere else ends the loop and is followed below.
                if (!redirectUri.getHost().equals(uri.getHost()) || !redirectUri.getPath().equals(uri.getPath())) {
                    // Redirect to a different page -- forward back from there
                    break;
                }
                httpMethodNew.getResponseBody();
                // The counter is increased before the test, so the fourth redirect back to the
                // same target throws.
                if (++numRedirects > 3) {
                    throw new HttpHandlerException("Too many redirects to same target");
                }
                uri = redirectUri;
            }
            finally {
                // Runs on every pass, including after a break or a throw, so the reused GET never
                // keeps a connection between steps.
                httpMethodNew.releaseConnection();
            }
        }
        // Follow the redirection back
        if (location == null) {
            throw new HttpHandlerException("Missing location header from redirection");
        }
        this.logger.debug("Forwarding back to " + location.getValue());
        uri = new URI(location.getValue(), true);
        this.hostConfiguration.setHost(uri.getHost(), uri.getPort(), this.getProtocol(uri.getScheme()));
        httpMethodNew.setURI(new URI(uri.getEscapedPathQuery(), true));
        try {
            // Send request, now logged on through NESSO
            returnCode = HttpHandler.httpClient.executeMethod(this.hostConfiguration, httpMethodNew);
            location = httpMethodNew.getResponseHeader("location");
            // The forward back has to redirect again. The header is checked before the status so
            // that a missing header is reported first.
            if (location == null) {
                throw new HttpHandlerException("Missing location header");
            }
            httpMethodNew.getResponseBody();
        }
        finally {
            httpMethodNew.releaseConnection();
        }
        if (returnCode != HttpStatus.SC_MOVED_TEMPORARILY) {
            this.logger.debug("NESSO login failed -- response was '" + httpMethodNew.getStatusLine() + '\"');
            throw new HttpHandlerException("NESSO login failed -- response was '" + httpMethodNew.getStatusLine() + '\"');
        }
        this.logger.debug("Forwarding back to " + location.getValue());
        uri = new URI(location.getValue(), true);
        this.hostConfiguration.setHost(uri.getHost(), uri.getPort(), this.getProtocol(uri.getScheme()));
        // The original method is pointed at the final redirect target and sent through the host
        // configuration that was set just above.
        this.httpMethod.setURI(new URI(uri.getEscapedPathQuery(), true));
        returnCode = HttpHandler.httpClient.executeMethod(this.hostConfiguration, this.httpMethod);

        this.logger.debug("Returning code " + returnCode);
        return returnCode;
    }

    private Protocol getProtocol(String scheme) {
        // Only the exact lowercase scheme "https" is replaced. The scheme must not be null while
        // httpsProtocol is set. Every other scheme comes from the Protocol registry.
        if (this.httpsProtocol != null && scheme.equals("https")) {
            return this.httpsProtocol;
        }
        return Protocol.getProtocol(scheme);
    }

    /**
     * Collects form fields from the page. Credential inputs are filled with this handler's
     * username and password.
     */
    private Map<String, String> parseLoginPage(BufferedReader reader) throws IOException {
        final HashMap<String, String> fields = new HashMap<String,String>();
        HTMLEditorKit.ParserCallback callback = new HTMLEditorKit.ParserCallback() {
            public void handleStartTag(HTML.Tag tag, MutableAttributeSet attributes, int position) {
                if (tag != HTML.Tag.FORM) {
                    return;
                }
                HttpHandler.this.logger.trace("form tag: " + attributes.toString());
                // If a page has several forms, the last form's action and method are kept, while
                // the inputs of all forms go into the same map.
                String action = (String) attributes.getAttribute(HTML.Attribute.ACTION);
                fields.put("url", action);
                String method = (String) attributes.getAttribute(HTML.Attribute.METHOD);
                fields.put("method", method);
            }

            public void handleEndTag(HTML.Tag tag, int position) {
                if (tag != HTML.Tag.FORM) {
                    return;
                }
                HttpHandler.this.logger.trace("form end tag");
            }

            public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attributes, int position) {
                if (tag != HTML.Tag.INPUT) {
                    return;
                }
                String name = (String) attributes.getAttribute(HTML.Attribute.NAME);
                String value = (String) attributes.getAttribute(HTML.Attribute.VALUE);
                String type = (String) attributes.getAttribute(HTML.Attribute.TYPE);
                HttpHandler.this.logger.trace("simple tag, " + name + " = " + value);
                // Inputs without a name or a value attribute are left out. The type is compared to
                // "hidden" with case sensitivity.
                if (name != null && value != null) {
                    if (!"hidden".equals(type)) {
                        // Only visible fields get the credentials, matching their names without
                        // regard to case. Hidden fields keep the value from the page. A credential
                        // that was never set is put in as null.
                        if (name.equalsIgnoreCase("username")) {
                            value = HttpHandler.this.getUsername();
                        } else if (name.equalsIgnoreCase("password")) {
                            value = HttpHandler.this.getPassword();
                        }
                    }
                    // Duplicate input names keep the last value seen.
                    fields.put(name, value);
                }
            }
        };
        // The page is already decoded, so a charset declared in it is ignored
        new ParserDelegator().parse(reader, callback, true);
        return fields;
    }

    /**
     * Release connection and release other resources
     * 
     * @throws Throwable
     *             on problems
     */
    protected void finalize() throws Throwable {
        // Releases the connection when the handler is collected, in case the caller never called
        // releaseConnection.
        releaseConnection();
        super.finalize();
    }

    /**
     * get response headers as Map, with each name mapping to a List of values
     * 
     * @return Map of response headers
     */
    public Map<String, List<String>> getResponseHeaders() {
        // Names are used as received, so names that differ only in case produce separate entries.
        // Values keep the order of the response. A response with no headers gives an empty map.
        Map<String, List<String>> headers = new HashMap<String,List<String>>();
        Header[] hdrs = this.httpMethod.getResponseHeaders();
        for (int i = 0; i < hdrs.length; i++) {
            List<String> values = headers.get(hdrs[i].getName());
            if (values == null) {
                values = new LinkedList<String>();
                headers.put(hdrs[i].getName(), values);
            }
            values.add(hdrs[i].getValue());
        }
        return headers;
    }

    /**
     * add single value request header
     * 
     * @param name
     *            header name
     * @param value
     *            header value
     */
    public void addRequestHeader(String name, String value) {
        this.httpMethod.addRequestHeader(name, value);
    }

    /**
     * Insert basic authentication credentials for server
     * 
     * @param host
     *            server hosts
     * @param port
     *            port
     * @param realm
     *            realm
     * @param username
     *            user name
     * @param password
     *            password
     */
    public void setAuthentication(String host, int port, String realm, String username, String password) {
        // The credentials go into the state shared by all handlers, so other handlers can also use
        // them for this host and port. Authentication is enabled only on this handler's method.
        HttpHandler.httpClient.getState().setCredentials(new AuthScope(host, port, realm), new UsernamePasswordCredentials(username, password));
        this.httpMethod.setDoAuthentication(true);
    }

    /**
     * Insert basic authentication credentials for server
     * 
     * @param host
     *            server hosts
     * @param port
     *            port
     * @param username
     *            user name
     * @param password
     *            password
     */
    public void setAuthentication(String host, int port, String username, String password) {
        this.setAuthentication(host, port, AuthScope.ANY_REALM, username, password);
    }

    /**
     * Set proxy credentials
     * 
     * @param host
     *            proxy host
     * @param port
     *            proxy port
     * @param realm
     *            proxy realm
     * @param username
     *            user name
     * @param password
     *            password
     */
    public void setProxy(String host, int port, String realm, String username, String password) {
        // The proxy is set only for this handler, but its credentials are stored in the shared
        // client state. With a null username, no credentials are stored.
        this.hostConfiguration.setProxy(host, port);
        if (username != null) {
            HttpHandler.httpClient.getState().setProxyCredentials(new AuthScope(host, port, realm), new UsernamePasswordCredentials(username, password));
        }
    }

    /**
     * Set proxy credentials
     * 
     * @param host
     *            proxy host
     * @param port
     *            proxy port
     * @param username
     *            user name
     * @param password
     *            password
     */
    public void setProxy(String host, int port, String username, String password) {
        this.setProxy(host, port, AuthScope.ANY_REALM, username, password);
    }

    /**
     * Set proxy server -- no authentication
     * 
     * @param host
     *            proxy host
     * @param port
     *            proxy port
     */
    public void setProxy(String host, int port) {
        this.setProxy(host, port, AuthScope.ANY_REALM, null, null);
    }

    /**
     * Clear all cookies
     */
    public static void clearCookies() {
        // Cookies are shared, so this clears them for every handler.
        HttpHandler.httpClient.getState().clearCookies();
    }

    /**
     * Set default maximum connections per host
     * 
     * @param maxPerHost
     *            max connections per host
     */
    public static void setDefaultMaxConnectionsPerHost(int maxPerHost) {
        // Changes the shared connection pool, so the limit applies to all handlers.
        HttpHandler.httpClient.getHttpConnectionManager().getParams().setDefaultMaxConnectionsPerHost(maxPerHost);
    }

    /**
     * Returns the password.
     * 
     * @return String
     */
    public String getPassword() {
        return this.password;
    }

    /**
     * Sets the password.
     * 
     * @param password
     *            The password to set
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Returns the username.
     * 
     * @return String
     */
    public String getUsername() {
        return this.username;
    }

    /**
     * Sets the username.
     * 
     * @param username
     *            The username to set
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Abort the HTTP method
     */
    public void abort() {
        this.httpMethod.abort();
    }

    /**
     * @return HttpMethod
     */
    public HttpMethod getHttpMethod() {
        return this.httpMethod;
    }

    /**
     * @param method
     *            the HTTP method to execute
     */
    public void setHttpMethod(HttpMethod method) {
        // Replaces only the method. The host configuration set by earlier parsing stays as it was.
        this.httpMethod = method;
    }

}
