/*
 * Runs CloudantQueryHandler against RemoteStore on the test server. One test writes six fruit
 * documents, indexes name and pages through a descending sort. The other checks that a query error
 * from the server surfaces as DataException code 700, and a refused connection as HttpException.
 * Fetched objects collect in order in one list per test instance, and every query the helper
 * builds selects names after "b" with a limit of 2.
 */
package com.landador.toolkit.query.handler;

import static com.landador.toolkit.CouchServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.landador.sync.datastore.DocumentRevision;
import com.landador.toolkit.CouchServer;
import com.landador.toolkit.internal.DataException;
import com.landador.toolkit.internal.RemoteStore;
import com.landador.toolkit.internal.http.HttpException;
import com.landador.toolkit.internal.http.HttpHelper;
import com.landador.toolkit.mapper.ObjectMapper;
import com.landador.toolkit.query.CloudantQuery;
import com.landador.toolkit.query.ObjectFetchHandler;
import com.landador.toolkit.query.QueryCursor;

import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteQueryTest {

    private static final HttpHelper http = HttpHelper.getInstance();
    private final List<Object> fetched = new ArrayList<Object>();

    @Test
    public void pagesThroughRemoteStoreWithCursor() throws Exception {
        await(http.sendPut(CouchServer.url("fruit", true), null, null));
        List<String> expected = new ArrayList<String>();
        for (String name : Arrays.asList("apple", "banana", "cherry", "date", "elderberry", "fig")) {
            Map<String, Object> doc = Collections.<String, Object>singletonMap("name", name);
            // Ids differ from names (apple becomes id-5a, elderberry id-10e), so the mapped text
            // checks the fetched id and rev against the server's reply.
            URL url = CouchServer.url("fruit/id-" + name.length() + name.charAt(0), true);
            Map<String, Object> reply = await(http.sendPut(url, null, doc)).getResponseJsonMap();
            // Inserting each line at the front turns the ascending names into descending order,
            // fig first; dropping the last entry removes apple, which is not after "b".
            expected.add(0, reply.get("id") + " " + name + " " + reply.get("rev"));
        }
        expected.remove(expected.size() - 1);
        Map<String, Object> index = Collections.<String, Object>singletonMap("index",
                Collections.singletonMap("fields", Collections.singletonList("name")));
        await(http.sendPost(CouchServer.url("fruit/_index", true), null, index));

        // The store's URL carries no user info; this database was given no members, so reads need
        // none.
        RemoteStore store = new RemoteStore(CouchServer.url("fruit", false));
        store.setMapper(new ObjectMapper() {
            public Object documentToObject(DocumentRevision revision) {
                return revision.getId() + " " + revision.getBody().get("name") + " " + revision.getRevision();
            }
        });
        Map<String, Object> query = query("sort", Collections.singletonList(Collections.singletonMap("name", "desc")));
        QueryCursor cursor = run(new CloudantQueryHandler(new CloudantQuery(query)), store);
        // The pages are fig and elderberry, then date and cherry, then banana alone with no
        // cursor.
        assertEquals(expected.subList(0, 2), fetched);
        assertEquals(2, cursor.getOffset());
        cursor = run(new CloudantQueryHandler(cursor), store);
        assertEquals(4, cursor.getOffset());
        assertNull(run(new CloudantQueryHandler(cursor), store));
        assertEquals(expected, fetched);
    }

    @Test
    public void serverAndTransportFailuresFailTheTask() throws Exception {
        await(http.sendPut(CouchServer.url("noindex", true), null, null));
        // noindex has no index on name, so the server refuses the sort, and the task fails with
        // DataException code 700 carrying the server's message.
        Map<String, Object> query = query("sort", Collections.singletonList(Collections.singletonMap("name", "asc")));
        try {
            run(new CloudantQueryHandler(new CloudantQuery(query)), new RemoteStore(CouchServer.url("noindex", false)));
            // fail's AssertionError is not caught by the DataException clause, so the test fails
            // if the query succeeds.
            fail();
        } catch (DataException e) {
            assertEquals(700, e.getCode());
            assertTrue(e.getMessage(), e.getMessage().contains("Cannot sort on field(s)"));
        }
        int closedPort;
        // Binding port 0 and then closing the socket leaves a port that nothing listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try {
            // Without a sort no index is needed, so this failure comes from the connection itself
            // and is thrown as HttpException rather than DataException.
            run(new CloudantQueryHandler(new CloudantQuery(query("limit", 2))),
                    new RemoteStore(new URL("http://127.0.0.1:" + closedPort + "/fruit")));
            fail();
        } catch (HttpException expected) {
        }
    }

    private QueryCursor run(CloudantQueryHandler handler, RemoteStore store) throws Exception {
        handler.setStore(store);
        handler.setObjectFetchHandler(new ObjectFetchHandler() {
            public void handleObjectFetch(Object object) {
                fetched.add(object);
            }
        });
        return await(handler.performQuery());
    }

    /** A query for names after "b", limit 2, with one more option. */
    private static Map<String, Object> query(String option, Object value) {
        Map<String, Object> query = new HashMap<String, Object>();
        query.put("selector", Collections.singletonMap("name", Collections.singletonMap("$gt", "b")));
        query.put("limit", 2);
        query.put(option, value);
        return query;
    }
}
