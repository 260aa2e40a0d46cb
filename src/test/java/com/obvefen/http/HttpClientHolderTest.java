package com.obvefen.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

class HttpClientHolderTest {

    static HttpServer server;
    static int port;
    static String base;
    /** What the server saw of the last request. */
    static volatile HttpExchange last;
    static volatile String lastBody;

    HttpClientHolder holder;

    static void respond(HttpExchange exchange, int status) throws java.io.IOException {
        byte[] body = "ok".getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @BeforeAll
    static void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            lastBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            last = exchange;
            respond(exchange, 200);
        });
        String expected = "Basic " + Base64.getEncoder().encodeToString("bob:pw".getBytes(StandardCharsets.UTF_8));
        server.createContext("/secure", exchange -> {
            if (expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                respond(exchange, 200);
            } else {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"r1\"");
                respond(exchange, 401);
            }
        });
        server.start();
        port = server.getAddress().getPort();
        base = "http://127.0.0.1:" + port;
        HttpClientHolder.initialize(5000, 5000, 10, 5, false);
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @BeforeEach
    void holder() {
        holder = HttpClientHolder.set(new HttpClientHolder());
        holder.setProtocol("http");
        holder.setLocalHost("127.0.0.1");
        holder.setLocalPort(port);
    }

    @AfterEach
    void reset() {
        HttpClientHolder.setInternalBaseUrl(null);
        HttpClientHolder.set(null);
        MDC.clear();
    }

    static int execute(HttpRequestBase request) throws Exception {
        last = null;
        try (CloseableHttpResponse response = HttpClientHolder.getHttpClient().execute(request)) {
            EntityUtils.consume(response.getEntity());
            return response.getStatusLine().getStatusCode();
        }
    }

    static String header(String name) {
        return last.getRequestHeaders().getFirst(name);
    }

    @Test
    void buildersReachTheServerThroughRewrittenUrls() throws Exception {
        for (HttpRequestBase request : new HttpRequestBase[] {holder.httpGet("obvefen://a/get"),
                holder.httpPost("obvefen://a/post"), holder.httpPut("obvefen:///a/put"), holder.httpDelete("obvefen://a/delete")}) {
            assertEquals(200, execute(request));
            assertEquals(request.getMethod(), last.getRequestMethod());
            assertEquals(request.getURI().getPath(), last.getRequestURI().getPath());
            assertEquals(base + "/a/" + request.getMethod().toLowerCase(), request.getURI().toString());
        }
        holder.setLocalPort(80);
        assertEquals("http://127.0.0.1/x", HttpClientHolder.rewriteObvefenUrl("obvefen://x"));
        assertEquals("http://other/x", HttpClientHolder.rewriteObvefenUrl("http://other/x"));

        HttpClientHolder.setInternalBaseUrl(new URL("http://localhost:" + port + "/ctx/"));
        HttpRequestBase internal = holder.httpGet("obvefen://a/b", true);
        assertEquals("http://localhost:" + port + "/a/b", internal.getURI().toString());
        assertEquals(200, execute(internal));
    }

    @Test
    void cookiesGoOnlyToMatchingInternalUrlsWithContextHeaders() throws Exception {
        MDC.put(HttpClientHolder.CORRELATION_ID, "corr-1");
        MDC.put(HttpClientHolder.TENANT_ID, "tenant-1");
        execute(holder.httpGet(base + "/root"));
        assertEquals("corr-1", header(HttpClientHolder.CORRELATION_ID));
        assertEquals("tenant-1", header(HttpClientHolder.TENANT_ID));

        BasicClientCookie app = new BasicClientCookie("s", "1");
        app.setDomain("127.0.0.1");
        app.setPath("/app");
        BasicClientCookie elsewhere = new BasicClientCookie("p", "2");
        elsewhere.setDomain("127.0.0.1");
        elsewhere.setPath("/other");
        BasicClientCookie foreign = new BasicClientCookie("f", "3");
        foreign.setDomain("example.org");
        foreign.setPath("/");
        holder.setCookies(new Cookie[] {app, elsewhere, foreign});

        execute(holder.httpGet(base + "/app/page", true));
        String cookie = header("Cookie");
        assertTrue(cookie.contains("s=1"), cookie);
        assertTrue(!cookie.contains("p=2") && !cookie.contains("f=3"), cookie);
        assertEquals("corr-1", header(HttpClientHolder.CORRELATION_ID));
        assertEquals("tenant-1", header(HttpClientHolder.TENANT_ID));

        execute(holder.setup(new HttpGet(base + "/app/page"), true, Map.of("X-A", "1")));
        assertTrue(header("Cookie").contains("s=1"), header("Cookie"));
        assertEquals("1", header("X-A"));

        execute(holder.httpGet(base + "/app/page", false));
        assertNull(header("Cookie"));
        execute(holder.httpGet(base + "/root", true));
        assertNull(header("Cookie"));
    }

    @Test
    void payloadGoesAsJsonOrMultipart() throws Exception {
        Map<String, String> headers = Map.of("X-Test", "yes");
        execute(holder.httpPost(base + "/json", false, "{\"a\":1}", headers, false));
        assertEquals("{\"a\":1}", lastBody);
        assertEquals("application/json; charset=UTF-8", header("Content-Type"));
        assertEquals("yes", header("X-Test"));

        execute(holder.httpPut(base + "/multi", false, "{\"a\":2}", null, true));
        assertTrue(header("Content-Type").startsWith("multipart/form-data"), header("Content-Type"));
        assertTrue(lastBody.contains("name=\"payload\"") && lastBody.contains("{\"a\":2}"), lastBody);

        execute(holder.httpDelete(base + "/d", false, headers));
        assertEquals("yes", header("X-Test"));
    }

    @Test
    void portsGetTheirPrefix() {
        HttpUtil.setPORT("8080");
        HttpUtil.setSSL_PORT("8443");
        assertEquals(":8080", HttpUtil.getPORT());
        assertEquals(":8443", HttpUtil.getSSL_PORT());
    }

    static Map<String, Object> credentials(String url) {
        HttpClientHolder.getGlobalCredentials().clear();
        HttpClientHolder.setGlobalCredentials(new ByteArrayInputStream(("k=" + url).getBytes(StandardCharsets.ISO_8859_1)));
        List<Map<String, Object>> list = HttpClientHolder.getGlobalCredentials();
        return list.isEmpty() ? null : list.get(0);
    }

    @Test
    void globalCredentialsAreRead() {
        Map<String, Object> basic = credentials("BASIC://bob:pw@host1:8080/ANY");
        Map<String, Object> expected = new HashMap<>();
        expected.put("userName", "bob");
        expected.put("password", "pw");
        expected.put("host", "host1");
        expected.put("domain", null);
        expected.put("port", 8080);
        expected.put("realm", null);
        expected.put("scheme", "BASIC");
        assertEquals(expected, basic);
        assertNull(credentials("BASIC://bob:pw@host1/").get("realm"));
        assertEquals("p:w", credentials("BASIC://bob:p:w@host1/").get("password"));

        Map<String, Object> ntlm = credentials("NTLM://alice%40CORP:pw2@ANY/realm%201");
        assertEquals("alice", ntlm.get("userName"));
        assertEquals("CORP", ntlm.get("domain"));
        assertNull(ntlm.get("host"));
        assertEquals(-1, ntlm.get("port"));
        assertEquals("realm 1", ntlm.get("realm"));
        assertNull(credentials("ANY://bob:pw@h/").get("scheme"));

        assertNull(credentials("BASIC://host3/"));
        assertNull(credentials("NTLM://carol:pw@host4/"));
        assertNull(credentials("DIGEST://dave:pw@host5/"));
    }

    int secureStatus(BasicCredentialsProvider provider) throws Exception {
        holder.setSpecificHttpClient(HttpClientHolder.newHttpClientBuilder().setDefaultCredentialsProvider(provider).build());
        return execute(holder.httpGet(base + "/secure"));
    }

    @Test
    void installedCredentialsPassBasicAuthentication() throws Exception {
        assertEquals(401, secureStatus(new BasicCredentialsProvider()));

        BasicCredentialsProvider named = new BasicCredentialsProvider();
        HttpClientHolder.setHttpClientCredentials(named, "127.0.0.1", port, "r1", "BASIC", "bob", "pw", null);
        assertEquals(200, secureStatus(named));

        Map<String, Object> any = credentials("BASIC://bob:pw@ANY/ANY");
        BasicCredentialsProvider anyHost = new BasicCredentialsProvider();
        HttpClientHolder.setHttpClientCredentials(anyHost, (String) any.get("host"), (Integer) any.get("port"),
                (String) any.get("realm"), (String) any.get("scheme"), (String) any.get("userName"),
                (String) any.get("password"), (String) any.get("domain"));
        assertEquals(200, secureStatus(anyHost));

        BasicCredentialsProvider wrong = new BasicCredentialsProvider();
        HttpClientHolder.setHttpClientCredentials(wrong, null, null, null, null, "bob", "bad", null);
        assertEquals(401, secureStatus(wrong));
    }
}
