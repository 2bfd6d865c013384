/*
 * Exercises the shared HttpHelper against the test database server and a bare local HTTP server,
 * under Robolectric, which supplies Android classes such as Base64. The tests check JSON bodies in
 * both directions, global headers, status codes returned as responses rather than as errors,
 * credentials in URL user info, and the OAuthHandler retry after a 401. Global headers and the
 * OAuth handler set on the helper persist between calls, so each test removes the ones it adds.
 */
package com.landador.toolkit.internal.http;

import static com.landador.toolkit.CouchServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import bolts.Task;

import com.landador.toolkit.CouchServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {

    private static final HttpHelper http = HttpHelper.getInstance();

    @Test
    public void sendsJsonRequestsWithGlobalHeaders() throws Exception {
        // Creating the database needs the admin's user info; the document writes below go without
        // it, because this database has no members set.
        assertEquals(201, await(http.sendPut(CouchServer.url("basket", true), null, null)).getHttpResponseCode());
        Map<String, Object> doc = new HashMap<String, Object>();
        doc.put("name", "apple");
        // A nested list and map check that the body survives serializing and parsing in full; the
        // size 3 must come back as an Integer for the equality at the end to hold.
        doc.put("tags", Arrays.asList("red", Collections.singletonMap("size", 3)));
        HttpResponse put = await(http.sendPut(CouchServer.url("basket/apple", false), null, doc));
        assertEquals(201, put.getHttpResponseCode());
        assertEquals(Boolean.TRUE, put.getResponseJsonMap().get("ok"));
        // A percent escape in the URL reaches the server as it is
        assertEquals("green apple", await(http.sendPut(CouchServer.url("basket/green%20apple", false), null, doc))
                .getResponseJsonMap().get("id"));

        // The header is global for just this GET: it appears among the request headers the
        // response records, and after removal the DELETE below is sent without it.
        http.addGlobalHeader("X-Basket", "wicker");
        HttpResponse get = await(http.sendGet(CouchServer.url("basket/apple", false), null));
        http.removeGlobalHeader("X-Basket");
        assertEquals(200, get.getHttpResponseCode());
        assertEquals("wicker", get.getRequestHeaders().get("X-Basket"));
        // Response headers map each name to a list of values, while request headers map each name
        // to a single string.
        assertEquals(Arrays.asList("application/json"), get.getResponseHeaders().get("Content-Type"));
        assertEquals(Arrays.asList("red", Collections.singletonMap("size", 3)), get.getResponseJsonMap().get("tags"));

        String rev = (String) get.getResponseJsonMap().get("_rev");
        // Deleting needs the current revision, taken from the fetched document's _rev and passed
        // as the rev query.
        HttpResponse delete = await(http.sendDelete(CouchServer.url("basket/apple?rev=" + rev, false), null));
        assertEquals(200, delete.getHttpResponseCode());
        assertFalse(delete.getRequestHeaders().containsKey("X-Basket"));
        // A 404 completes the task normally, and both the status and the server's JSON error body
        // can be read.
        HttpResponse missing = await(http.sendGet(CouchServer.url("basket/apple", false), null));
        assertEquals(404, missing.getHttpResponseCode());
        assertEquals("not_found", missing.getResponseJsonMap().get("error"));

        // _all_dbs answers with a JSON array, so getResponseJsonMap gives null while the raw
        // string still holds the database names.
        HttpResponse array = await(http.sendGet(CouchServer.url("_all_dbs", false), null));
        assertNull(array.getResponseJsonMap());
        assertTrue(array.getResponseString().contains("\"basket\""));
    }

    @Test
    public void authorizesWithUserInfoAndOAuthHandler() throws Exception {
        await(http.sendPut(CouchServer.url("vault", true), null, null));
        // Naming the admin as the only member makes the database answer 401 to requests that carry
        // no credentials.
        Map<String, Object> members = Collections.<String, Object>singletonMap("members",
                Collections.singletonMap("names", Collections.singletonList(CouchServer.ADMIN)));
        await(http.sendPut(CouchServer.url("vault/_security", true), null, members));
        await(http.sendPut(CouchServer.url("vault/gold", true), null, Collections.<String, Object>singletonMap("kg", 1)));

        // With no OAuth handler set, the 401 comes back as the response; user info in the URL is
        // enough to get through.
        assertEquals(401, await(http.sendGet(CouchServer.url("vault/gold", false), null)).getHttpResponseCode());
        HttpResponse withUser = await(http.sendGet(CouchServer.url("vault/gold", true), null));
        assertEquals(200, withUser.getHttpResponseCode());
        assertEquals(1, withUser.getResponseJsonMap().get("kg"));

        final AtomicInteger asked = new AtomicInteger();
        // The handler builds a Basic header from the admin's credentials and is consulted only on
        // a 401; the counter shows it was asked exactly once for the retried GET.
        http.setOAuthHandler(new OAuthHandler() {
            public Task<String> obtainHeader() {
                asked.incrementAndGet();
                String credentials = CouchServer.ADMIN + ":" + CouchServer.PASSWORD;
                return Task.forResult("Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
            }

            public boolean isAuthorizationRequired(int statusCode, Map<String, List<String>> headers) {
                return statusCode == 401;
            }
        });
        try {
            // This URL carries no user info, so the 200 can only come from the retry that carries
            // the handler's header.
            HttpResponse retried = await(http.sendGet(CouchServer.url("vault/gold", false), null));
            assertEquals(200, retried.getHttpResponseCode());
            assertEquals(1, asked.get());
        } finally {
            // Clearing the handler and any Authorization global header keeps later requests
            // unauthenticated.
            http.setOAuthHandler(null);
            http.removeGlobalHeader("Authorization");
        }
    }

    @Test
    public void returnsErrorStatusWithoutBody() throws Exception {
        // A server that answers with no body: 404 on /gone, else 401 without Authorization, 200 with it
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean authorized = exchange.getRequestHeaders().containsKey("Authorization");
            // A length of -1 sends no body at all, whatever the status.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/gone") ? 404
                    : authorized ? 200 : 401, -1);
            exchange.close();
        });
        server.start();
        // The server was bound to port 0, so it reads back the free port the system chose.
        String root = "http://127.0.0.1:" + server.getAddress().getPort();
        http.setOAuthHandler(new OAuthHandler() {
            public Task<String> obtainHeader() {
                return Task.forResult("Bearer token");
            }

            public boolean isAuthorizationRequired(int statusCode, Map<String, List<String>> headers) {
                return statusCode == 401;
            }
        });
        try {
            // isAuthorizationRequired rejects 404, so /gone is returned at once, and its missing
            // body reads as an empty string.
            HttpResponse gone = await(http.sendGet(new URL(root + "/gone"), null));
            assertEquals(404, gone.getHttpResponseCode());
            assertEquals("", gone.getResponseString());
            // /vault answers 401 first; the retry carries the Bearer header as Authorization,
            // which this server answers with 200.
            assertEquals(200, await(http.sendGet(new URL(root + "/vault"), null)).getHttpResponseCode());
        } finally {
            http.setOAuthHandler(null);
            http.removeGlobalHeader("Authorization");
            // stop(0) shuts the server down without waiting for exchanges still open.
            server.stop(0);
        }
    }
}
