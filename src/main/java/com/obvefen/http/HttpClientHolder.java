package com.obvefen.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.http.Header;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.apache.http.impl.cookie.RFC2109Spec;
import org.apache.http.ssl.SSLContextBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.util.StringUtils;

public class HttpClientHolder {

    private static final Logger LOG = LoggerFactory.getLogger("com.obvefen.util.HttpClientHolder");

    /**
     * Used both as MDC keys and as request header names, so a value stored in the MDC under this
     * key is sent unchanged as the header of the same name.
     */
    public static final String CORRELATION_ID = "correlation.id";
    public static final String TENANT_ID = "tenant.id";

    /**
     * Set only by initialize; until then it is null, and getHttpClient returns null for threads
     * with no specific client.
     */
    private static CloseableHttpClient httpClient;
    private static RequestConfig httpClientParams;
    private static PoolingHttpClientConnectionManager httpConnectionMgr;
    /**
     * One holder per thread; only set() replaces it, so a reused thread keeps its previous holder
     * until set is called again, with null to clear it.
     */
    private static ThreadLocal<HttpClientHolder> currentClientHolder = new ThreadLocal<HttpClientHolder>();
    private static URL internalBaseUrl;

    /**
     * RFC 2109 rules decide which forwarded cookies match an internal target and how they are
     * formatted into Cookie headers.
     */
    private static final CookieSpec COOKIE_SPEC = new RFC2109Spec();

    private CloseableHttpClient specificHttpClient = null;
    /**
     * When null or empty, setup skips all cookie handling for requests built by this holder.
     */
    private Cookie[] cookies;
    private String protocol;
    /**
     * Port 80 is left out of rewritten URLs; any other value, including 443 or 0, is appended
     * after a colon.
     */
    private int localPort;
    private String localHost;

    public static HttpClientHolder get() {
        return currentClientHolder.get();
    }

    /**
     * Returns its argument so the call can be chained; passing null clears the holder for this
     * thread.
     */
    public static HttpClientHolder set(HttpClientHolder httpClientHolder) {
        currentClientHolder.set(httpClientHolder);
        return httpClientHolder;
    }

    public static PoolingHttpClientConnectionManager getHttpConnectionMgr() {
        return httpConnectionMgr;
    }

    public static CloseableHttpClient getHttpClient() {
        // Resolution order is the current thread's holder's specific client, then the shared
        // client; e.g. a thread with no holder gets the shared one.
        HttpClientHolder hch = HttpClientHolder.get();

        if (hch == null)
            return httpClient;

        CloseableHttpClient hc = hch.getSpecificHttpClient();

        if (hc != null)
            return hc;

        return httpClient;
    }

    public CloseableHttpClient getSpecificHttpClient() {
        return specificHttpClient;
    }
    /**
     * Sets a specific http client for this holder, used instead of the shared one.
     * @param specificHttpClient client for this holder or {@code null} to remove specialization
     */
    public void setSpecificHttpClient(CloseableHttpClient specificHttpClient) {
        this.specificHttpClient = specificHttpClient;
    }

    public static void setInternalBaseUrl(URL baseUrl) {
        HttpClientHolder.internalBaseUrl = baseUrl;
    }

    public static URL getInternalBaseUrl() {
        return internalBaseUrl;
    }

    public static String resolveInternalUrl(String url) {
        if (internalBaseUrl == null)
            return url;
        try {
            return new URL(internalBaseUrl, url).toString();
        } catch (MalformedURLException e) {
            // Unchecked, so request builders that call this need not declare the exception.
            throw new RuntimeException("Could not resolve internal url " + url, e);
        }
    }

    public static void initialize(
                                  int connectTimeout, int readTimeout, int maxTotalConnections,
                                  int maxConnectionsPerHost, boolean supportSelfSignedCert) {

        // Both timeouts are in milliseconds and become the default request config of every client
        // made by newHttpClientBuilder.
        httpClientParams = RequestConfig.custom().setSocketTimeout(readTimeout).setConnectTimeout(connectTimeout).build();

        SSLConnectionSocketFactory sslFactory = null;
        try {
            // With supportSelfSignedCert, self-signed server certificates are accepted and host
            // names are not checked against them; otherwise the library's default SSL factory
            // applies.
            sslFactory = supportSelfSignedCert ?
                new SSLConnectionSocketFactory(new SSLContextBuilder().loadTrustMaterial(new TrustSelfSignedStrategy()).build(), new NoopHostnameVerifier())
            :
                SSLConnectionSocketFactory.getSocketFactory();
        } catch (Exception e) {
            // Wraps checked SSL setup failures so initialize declares no exceptions.
            throw new IllegalArgumentException(e);
        }

        // Only the http and https schemes are registered with the pool, so requests with any other
        // scheme cannot connect.
        httpConnectionMgr = new PoolingHttpClientConnectionManager(
            RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", sslFactory)
                .build());

        // The read timeout also becomes the pool's default socket timeout, so it holds even for
        // requests whose own config sets none.
        httpConnectionMgr.setDefaultSocketConfig(SocketConfig.custom().setSoTimeout(readTimeout).build());
        // maxTotal caps connections across all routes, while the per-route limit caps each host
        // and port target.
        httpConnectionMgr.setMaxTotal(maxTotalConnections);
        httpConnectionMgr.setDefaultMaxPerRoute(maxConnectionsPerHost);

        httpClient = newHttpClientBuilder().build();
    }

    public static HttpClientBuilder newHttpClientBuilder() {
        // Reads the static config and pool set by initialize, which are null before it runs.
        // Marking the manager shared means closing a client built here leaves the pool open for
        // the shared client and others.
        HttpClientBuilder builder = HttpClients.custom()
                .setDefaultRequestConfig(httpClientParams)
                .setConnectionManager(httpConnectionMgr)
                .setRoutePlanner(new SystemDefaultRoutePlanner(null)) // Proxy support
                .setConnectionManagerShared(true)
                .setRetryHandler(new DefaultHttpRequestRetryHandler(0, false)); // no automatic retries
        return builder;
    }

    public void setCookies(Cookie[] cookies) {
        this.cookies = cookies;
    }

    public Cookie[] getCookies() {
        return cookies;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public int getLocalPort() {
        return localPort;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public String getLocalHost() {
        return localHost;
    }

    public void setLocalHost(String localHost) {
        this.localHost = localHost;
    }

    public HttpGet httpGet(String uri) {
        return httpGet(uri, false);
    }

    public HttpGet httpGet(String uri, boolean internalURL) {
        return setup(new HttpGet(rewriteObvefenUrl(uri)), internalURL);
    }

    public HttpGet httpGet(String uri, boolean internalURL, Map<String, String> headers) {
        HttpGet gm = setup(new HttpGet(rewriteObvefenUrl(uri)), internalURL);
        setupHeaders(gm, headers);
        return gm;
    }

    public HttpPost httpPost(String uri) {
        return httpPost(uri, false);
    }

    public HttpPost httpPost(String uri, boolean internalURL) {
        return httpPost(uri, internalURL, null);
    }

    public HttpPost httpPost(String uri, boolean internalURL, Map<String, String> headers) {
        // Passes a null payload with multipart true, so no entity is set and only the headers are
        // added.
        return httpPost(uri, internalURL, null, headers, true);
    }

    public HttpPost httpPost(String uri, boolean internalURL, String payload, Map<String, String> headers,
                             boolean multipart) {
        HttpPost pm = setup(new HttpPost(rewriteObvefenUrl(uri)), internalURL);
        // The content type is always JSON: multipart wraps the payload as a text part named
        // "payload", otherwise the payload is the raw body, both encoded as UTF-8.
        setupPayloadAndHeaders(pm, payload, headers, ContentType.APPLICATION_JSON.getMimeType(), multipart);
        return pm;
    }

    public HttpPut httpPut(String uri) {
        return httpPut(uri, false);
    }

    public HttpPut httpPut(String uri, boolean internalURL) {
        return httpPut(uri, internalURL, null);
    }

    public HttpPut httpPut(String uri, boolean internalURL, Map<String, String> headers) {
        return httpPut(uri, internalURL, null, headers, true);
    }

    public HttpPut httpPut(String uri, boolean internalURL, String payload, Map<String, String> headers,
                           boolean multipart) {
        HttpPut pm = setup(new HttpPut(rewriteObvefenUrl(uri)), internalURL);
        setupPayloadAndHeaders(pm, payload, headers, ContentType.APPLICATION_JSON.getMimeType(), multipart);
        return pm;
    }

    public void setupHeaders(HttpRequestBase method, Map<String, String> headers) {
        if (headers != null && !headers.isEmpty()) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // addHeader appends, so a name already on the request gets a second value instead
                // of being replaced; a null or empty map adds nothing.
                method.addHeader(entry.getKey(), entry.getValue());
            }
        }
    }

    public void setupPayloadAndHeaders(HttpEntityEnclosingRequestBase eem, String payload, Map<String, String> headers, String contentType, boolean multipart) {
        // A null or empty payload leaves the entity unset, but the headers are still added.
        if (payload != null && payload.length() > 0) {

            if (multipart) {
                MultipartEntityBuilder builder = MultipartEntityBuilder.create()
                        .addTextBody("payload", payload, ContentType.create(contentType, StandardCharsets.UTF_8));
                eem.setEntity(builder.build());
            } else {
                eem.setEntity(new StringEntity(payload, ContentType.create(contentType, StandardCharsets.UTF_8)));
            }

        }
        setupHeaders(eem, headers);
    }

    public HttpDelete httpDelete(String uri) {
        return httpDelete(uri, false);
    }

    public HttpDelete httpDelete(String uri, boolean internalURL) {
        return httpDelete(uri, internalURL, null);
    }

    public HttpDelete httpDelete(String uri, boolean internalURL, Map<String, String> headers) {
        HttpDelete gm = setup(new HttpDelete(rewriteObvefenUrl(uri)), internalURL);
        setupHeaders(gm, headers);
        return gm;
    }

    public <M extends HttpRequestBase> M setup(M m) {
        return setup(m, false);
    }

    public <M extends HttpRequestBase> M setup(M m, boolean internalURL) {
        return setup(m, internalURL, null);
    }


    /**
     * Order matters: custom headers first, then cookies for internal targets only, then context
     * headers via setHeader, which replace any custom header of the same name.
     */
    public <M extends HttpRequestBase> M setup(M m, boolean internalURL, Map<String, String> customHttpHeaders) {
                if (customHttpHeaders != null) {
            for (Map.Entry<String, String> header : customHttpHeaders.entrySet()) {
                m.addHeader(header.getKey(), header.getValue());
            }
        }

        // With no cookies, matching is skipped and only the context headers are added.
        if (getCookies() == null || getCookies().length == 0) {
            setInvocationContext(m);
            return m;
        }

        // Cookies are forwarded only to internal URLs, so the holder's cookies are not sent to
        // external hosts.
        if (internalURL) {
            List<Cookie> cookies = new ArrayList<Cookie>();

            int port = m.getURI().getPort();
            if (port < 0) {
                if ("https".equalsIgnoreCase(m.getURI().getScheme())) {
                    port = 443;
                }
                else {
                    port = 80;
                }
            }
            // The origin is marked secure, so cookies flagged secure are also eligible when the
            // target is plain http.
            CookieOrigin co = new CookieOrigin(m.getURI().getHost(), port, m.getURI().getPath(), true);
            for (Cookie c : getCookies()) {
                // Cookies without a domain are forwarded to any internal target with no path
                // check.
                if (c.getDomain() == null) {
                    cookies.add(c);
                }
                // match the cookie domain
                else if (COOKIE_SPEC.match(c, co)) {
                    // Besides the spec match, the request path must start with the cookie path;
                    // e.g. cookie path /app admits /app/x.
                    if (m.getURI().getPath().startsWith(c.getPath())) {
                        cookies.add(c);
                    }
                }
            }

            if (!cookies.isEmpty()) {
                // IGNORE_COOKIES stops the client's cookie store from adding or storing cookies,
                // leaving only the explicit headers; this replaces the whole request config
                // already on m.
                m.setConfig(RequestConfig.custom()
                    .setCookieSpec(CookieSpecs.IGNORE_COOKIES)
                    .build());
                for (Header header : COOKIE_SPEC.formatCookies(cookies)) {
                    m.addHeader(header);
                }
            }
        }

        setInvocationContext(m);

        return m;
    }

    /**
     * add correlationid and tenantid to request
     */
    private static void setInvocationContext(HttpRequestBase method) {
        String correlationId = MDC.get(CORRELATION_ID);
        // StringUtils.hasText skips null, empty and whitespace-only values, so blank ids never
        // produce headers.
        if (StringUtils.hasText(correlationId)) {
    		method.setHeader(CORRELATION_ID, correlationId);
        }

        String tenantId = MDC.get(TENANT_ID);
        if (StringUtils.hasText(tenantId)) {
        	method.setHeader(TENANT_ID, tenantId);
        }
    }

    public static String rewriteObvefenUrl(String url) {
        final String OBVEFEN = "obvefen://";
        if (url != null && url.startsWith(OBVEFEN)) {
            // The holder may be null; it is used only when no internal base URL is set, so that
            // path needs a holder on the current thread.
            HttpClientHolder h = HttpClientHolder.get();
            url = rewriteObvefenUrl(url, h);
        }

        return url;
    }

    private static String rewriteObvefenUrl(String url, HttpClientHolder h) {
        final String OBVEFEN = "obvefen://";
        String originalUrl = url;
        String path = url.substring(OBVEFEN.length());
        if (!path.startsWith("/"))
            path = "/" + path;

        if (HttpClientHolder.getInternalBaseUrl() != null) {
            url = resolveInternalUrl(path);
        }
        else {
            url = h.getProtocol() + "://" + h.getLocalHost() +
                  (h.getLocalPort() != 80 ? (":" + h.getLocalPort()) : "") +
                  path;
        }
        LOG.info("Rewrote internal url: " + originalUrl + " to: " + url);
         return url;
    }

    /**
     * Global credentials that apply to all requests.
     */
    private static List<Map<String, Object>> globalCredentials = new ArrayList<Map<String, Object>>();

    /**
     * Returns the live list, not a copy; setGlobalCredentials only appends to it, so loading the
     * same stream twice lists each entry twice.
     */
    public static List<Map<String, Object>> getGlobalCredentials() {
        return globalCredentials;
    }

    public static void setGlobalCredentials(InputStream is) {
        Properties basicauth = new Properties();
        if (is != null) {
            try {
                basicauth.load(is);
                for (Enumeration<Object> realmEnum = basicauth.keys(); realmEnum.hasMoreElements();) {
                    String key = (String) realmEnum.nextElement();
                    String value = basicauth.getProperty(key);
                    try {
                        URI uri = new URI(value.trim());

                        // Entries without user info are skipped, since there would be no
                        // credential to install.
                        if (uri.getUserInfo() == null || uri.getUserInfo().length() == 0) {
                            LOG.warn("Ignoring invalid url for " + key + ": no user/pwd specified (e.g. {scheme}://{user}:{pwd}@{host}:{port}/{realm})");
                            continue;
                        }

                        String scheme = uri.getScheme();
                        if (scheme != null && "ANY".equals(scheme)) {
                            scheme = null;
                        }

                        if (scheme != null && !"BASIC".equals(scheme) && !"NTLM".equals(scheme)) {
                            LOG.warn("Ignoring invalid url for " + key + ": unsupported scheme " + scheme + " (e.g. {scheme}://{user}:{pwd}@{host}:{port}/{realm})");
                            continue;
                        }

                        String host = uri.getHost();
                        if (host != null && "ANY".equals(host))
                            host = null;
                        // URI gives -1 when no port is written, and AuthScope treats -1 as any
                        // port.
                        int port = uri.getPort();

                        String realm = uri.getPath();
                        if (realm != null) {
                            // The realm is URL-decoded and its leading slash removed, e.g.
                            // /My%20Realm becomes My Realm; an empty realm then counts as ANY.
                            realm = URLDecoder.decode(realm, "utf-8");
                            if (realm.startsWith("/"))
                                realm = realm.substring(1);
                        }
                        if (realm != null && ("ANY".equals(realm) || realm.length() == 0)) {
                            realm = null;
                        }

                        String user = null;
                        String pwd = null;
                        String userInfo = URLDecoder.decode(uri.getUserInfo(), "utf-8");
                        // The split is at the first colon only, so "u:pa:ss" gives user u and
                        // password pa:ss; with no colon the password stays null.
                        String[] userPwd = userInfo.split(":", 2);
                        if (userPwd.length > 0) {
                            user = userPwd[0];
                        }
                        if (userPwd.length > 1) {
                            pwd = userPwd[1];
                        }

                        String domain = null;
                        if ("NTLM".equals(scheme)) {
                            // The domain travels inside the user name as %40, decoded above to @,
                            // e.g. "u@D" yields user u and domain D; without an @ the entry is
                            // skipped.
                            String[] userDomain = user.split("@");
                            if (userDomain.length < 2) {
                                LOG.warn("Missing NTLM domain for " + key + ":  (e.g. NTLM://{user}%40{domain}:{pwd}@{host}:{port}/{realm})");
                                continue;
                            }
                            user = userDomain[0];
                            domain = userDomain[1];
                        }

                        // These key names are the ones callers of getGlobalCredentials read;
                        // absent parts are stored as null, and the port is stored as an Integer.
                        Map<String, Object> credInfo = new HashMap<String, Object>();
                        credInfo.put("userName", user);
                        credInfo.put("password", pwd);
                        credInfo.put("host", host);
                        credInfo.put("domain", domain);

                        credInfo.put("port", port);
                        credInfo.put("realm", realm);
                        credInfo.put("scheme", scheme);

                        globalCredentials.add(credInfo);
                    } catch (URISyntaxException e) {
                        // the value may hold a password, so neither it nor the exception message is logged
                        LOG.warn("Ignoring invalid url for " + key + " in /WEB-INF/basic-auth.properties: "
                            + e.getReason() + " (e.g. {scheme}://{user}:{pwd}@{host}:{port}/{realm})");
                    }
                }

            } catch (IOException e) {
                LOG.warn("Could not read /WEB-INF/basic-auth.properties file", e);
            }
        }
    }


    public static void setHttpClientCredentials(
                                                CredentialsProvider credsProvider, String host, Integer port, String realm,
                                                String scheme,
                                                String user, String pwd, String domain) {

        Credentials creds = null;
        // Only scheme NTLM builds NTLM credentials, with host passed as the workstation; any other
        // scheme, including null, uses a plain user and password.
        if ("NTLM".equals(scheme)) {
            creds = new NTCredentials(user, pwd, host, domain);
        } else {
            creds = new UsernamePasswordCredentials(user, pwd);
        }

        // A null port becomes -1, and a null host, realm or scheme leaves that part of the scope
        // unrestricted.
        AuthScope authScope = new AuthScope(host, port == null ? -1 : port, realm, scheme);

        credsProvider.setCredentials(authScope, creds);
        // Logs the user name and scope but not the password.
        LOG.info("Installing HTTPClient credential for user " + user + " and scope " + authScope);
    }

}
