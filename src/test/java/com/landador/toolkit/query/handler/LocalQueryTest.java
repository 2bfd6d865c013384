/*
 * Runs CloudantQueryHandler against LocalStore instances built from a few revisions held in
 * memory, collecting in order whatever the fetch handler receives. One test follows cursors across
 * three pages of a sorted query. One checks how a deleted revision and a mapper that throws change
 * what is handed over and what the offset counts. One checks that a missing store, a null query or
 * a query without a selector fails the task with code 700.
 */
package com.landador.toolkit.query.handler;

import static com.landador.toolkit.CouchServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import bolts.Task;

import com.landador.sync.datastore.BasicDocumentRevision;
import com.landador.sync.datastore.DocumentRevision;
import com.landador.sync.query.IndexManager;
import com.landador.toolkit.internal.DataException;
import com.landador.toolkit.internal.LocalStore;
import com.landador.toolkit.mapper.ObjectMapper;
import com.landador.toolkit.query.CloudantQuery;
import com.landador.toolkit.query.ObjectFetchHandler;
import com.landador.toolkit.query.QueryCursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalQueryTest {

    /**
     * JUnit creates a new instance for each test method, so this list starts empty in each test
     * and grows across the pages of that test.
     */
    private final List<Object> fetched = new ArrayList<Object>();
    private final ObjectFetchHandler collect = new ObjectFetchHandler() {
        public void handleObjectFetch(Object object) {
            fetched.add(object);
        }
    };

    @Test
    public void pagesThroughLocalStoreWithCursor() throws Exception {
        LocalStore store = new LocalStore(new IndexManager(Arrays.asList(
                revision("a", "apple", 3, false), revision("b", "banana", 1, false),
                revision("c", "cherry", 9, false), revision("d", "date", 4, false),
                revision("e", "elderberry", 2, false), revision("f", "fig", 0, false))));
        store.setMapper(new ObjectMapper() {
            public Object documentToObject(DocumentRevision revision) {
                return revision.getBody().get("name");
            }
        });
        Map<String, Object> price = new HashMap<String, Object>();
        price.put("$lt", 5);
        // A price below 5 drops only cherry (9); sorted by name in descending order, the five
        // matches are fig, elderberry, date, banana and apple.
        Map<String, Object> query = query(Collections.<String, Object>singletonMap("price", price), 2);
        query.put("sort", Collections.singletonList(Collections.singletonMap("name", "desc")));

        QueryCursor cursor = run(new CloudantQueryHandler(new CloudantQuery(query)), store);
        assertEquals(Arrays.asList("fig", "elderberry"), fetched);
        // The cursor's offset counts the results already paged: 2 after the first page and 4 after
        // the second.
        assertEquals(2, cursor.getOffset());
        cursor = run(new CloudantQueryHandler(cursor), store);
        assertEquals(Arrays.asList("fig", "elderberry", "date", "banana"), fetched);
        assertEquals(4, cursor.getOffset());
        // The last page holds only apple, fewer than the limit of 2, and its run returns no
        // cursor.
        assertNull(run(new CloudantQueryHandler(cursor), store));
        assertEquals(Arrays.asList("fig", "elderberry", "date", "banana", "apple"), fetched);
    }

    @Test
    public void deletedRevisionsCountAndFailedMappingHandsOverRevision() throws Exception {
        BasicDocumentRevision raw = revision("b", "banana", 1, false);
        LocalStore store = new LocalStore(new IndexManager(Arrays.<DocumentRevision>asList(
                revision("a", "apple", 1, true), raw, revision("c", "cherry", 1, false))));
        store.setMapper(new ObjectMapper() {
            public Object documentToObject(DocumentRevision revision) {
                if (revision.getId().equals("b")) {
                    throw new IllegalStateException("unmappable");
                }
                return revision.getBody().get("name");
            }
        });
        // A plain value is matched as equal, so all three revisions match, the deleted one
        // included.
        Map<String, Object> selector = Collections.<String, Object>singletonMap("price", 1);

        // The first page of two is the deleted apple and banana: the deleted revision is not
        // handed over, and banana's mapper throws, so the revision itself reaches the fetch
        // handler; the offset still counts both.
        QueryCursor cursor = run(new CloudantQueryHandler(new CloudantQuery(query(selector, 2))), store);
        assertEquals(Collections.<Object>singletonList(raw), fetched);
        assertEquals(2, cursor.getOffset());

        fetched.clear();
        Map<String, Object> noLimit = query(selector, 0);
        // With the limit key removed, the whole result comes as one page and no cursor returns;
        // cherry maps normally, and the deleted revision is again left out.
        noLimit.remove("limit");
        assertNull(run(new CloudantQueryHandler(new CloudantQuery(noLimit)), store));
        assertEquals(Arrays.<Object>asList(raw, "cherry"), fetched);
    }

    @Test
    public void missingStoreOrQueryFailsWithCode700() throws Exception {
        // Each of the three handlers lacks one thing: the store, the query, or a selector inside
        // the query.
        LocalStore store = new LocalStore(new IndexManager(new ArrayList<DocumentRevision>()));
        CloudantQueryHandler noStore = new CloudantQueryHandler(new CloudantQuery(query(new HashMap<String, Object>(), 1)));
        CloudantQueryHandler noQuery = new CloudantQueryHandler((CloudantQuery) null);
        noQuery.setStore(store);
        CloudantQueryHandler emptyQuery = new CloudantQueryHandler(new CloudantQuery(new HashMap<String, Object>()));
        emptyQuery.setStore(store);
        for (CloudantQueryHandler handler : Arrays.asList(noStore, noQuery, emptyQuery)) {
            // The task is waited on directly rather than through await, so its DataException can
            // be inspected instead of thrown.
            Task<QueryCursor> task = handler.performQuery();
            assertTrue(task.waitForCompletion(10, TimeUnit.SECONDS));
            assertEquals(700, ((DataException) task.getError()).getCode());
        }
    }

    private QueryCursor run(CloudantQueryHandler handler, LocalStore store) throws Exception {
        handler.setStore(store);
        handler.setObjectFetchHandler(collect);
        return await(handler.performQuery());
    }

    /**
     * The outer map is a HashMap so tests can add a sort or remove the limit, and the selector is
     * copied into a HashMap even when an immutable map is passed in.
     */
    private static Map<String, Object> query(Map<String, Object> selector, int limit) {
        Map<String, Object> query = new HashMap<String, Object>();
        query.put("selector", new HashMap<String, Object>(selector));
        query.put("limit", limit);
        return query;
    }

    private static BasicDocumentRevision revision(String id, String name, int price, boolean deleted) {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("name", name);
        body.put("price", price);
        // The revision id is "1-" followed by the document id, e.g. "1-a".
        return new BasicDocumentRevision(id, "1-" + id, body, deleted);
    }
}
