/*
 * Runs one selector query page by page against the same seven fruit documents twice: once on a
 * database server over HTTP, and once on a LocalStore whose IndexManager holds the revisions the
 * server returned. main empties and refills the database, records each reply's revision, adds a
 * name index, then hands the same query map to runPages for each store. runPages maps each fetched
 * revision to a line of text and follows the cursor each page returns until none comes back. await
 * blocks on each asynchronous call and rethrows its failure.
 */
import bolts.Task;

import com.landador.sync.datastore.BasicDocumentRevision;
import com.landador.sync.datastore.DocumentRevision;
import com.landador.sync.query.IndexManager;
import com.landador.toolkit.Store;
import com.landador.toolkit.internal.LocalStore;
import com.landador.toolkit.internal.RemoteStore;
import com.landador.toolkit.internal.http.HttpHelper;
import com.landador.toolkit.mapper.ObjectMapper;
import com.landador.toolkit.query.CloudantQuery;
import com.landador.toolkit.query.ObjectFetchHandler;
import com.landador.toolkit.query.QueryCursor;
import com.landador.toolkit.query.handler.CloudantQueryHandler;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The library's start, in the part of an app's code: it fills a remote database, then runs one
 * query page by page on it as a RemoteStore, and on a LocalStore holding the same documents.
 * Its argument is the database's URL, e.g. http://127.0.0.1:5984/fruit on the README's server.
 */
public class QueryExample {

    public static void main(String[] args) {
        try {
            URL database = new URL(args[0]);
            HttpHelper http = HttpHelper.getInstance();
            // Start from an empty database
            await(http.sendDelete(database, null));
            await(http.sendPut(database, null, null));
            List<DocumentRevision> revisions = new ArrayList<DocumentRevision>();
            String[] names = {"apple", "banana", "cherry", "date", "elderberry", "fig", "grape"};
            for (int i = 0; i < names.length; i++) {
                Map<String, Object> doc = new HashMap<String, Object>();
                doc.put("name", names[i]);
                // Prices cycle from 1 to 4: apple 1, banana 2, cherry 3, date 4, elderberry 1, fig
                // 2, grape 3.
                doc.put("price", i % 4 + 1);
                Map<String, Object> reply = await(http.sendPut(new URL(database + "/" + names[i]), null, doc))
                        .getResponseJsonMap();
                // The local revision reuses the body sent to the server and the rev from its
                // reply, so both stores hold the same id, revision and fields.
                revisions.add(new BasicDocumentRevision(names[i], (String) reply.get("rev"), doc, false));
            }
            // The server refuses a sort on a field that has no index, so the name index must exist
            // before the remote query runs.
            await(http.sendPost(new URL(database + "/_index"), null, Collections.<String, Object>singletonMap(
                    "index", Collections.singletonMap("fields", Collections.singletonList("name")))));

            // Fruit after "b" costing less than 4, by name, two a page
            Map<String, Object> selector = new HashMap<String, Object>();
            selector.put("name", Collections.singletonMap("$gt", "b"));
            selector.put("price", Collections.singletonMap("$lt", 4));
            Map<String, Object> query = new HashMap<String, Object>();
            query.put("selector", selector);
            query.put("sort", Collections.singletonList(Collections.singletonMap("name", "asc")));
            // Matches are banana, cherry, elderberry, fig and grape (date costs 4, and apple is
            // not after "b"), so each store prints two, then two, then one result, and the last
            // page gives no cursor.
            query.put("limit", 2);

            runPages("Remote query on " + database, new RemoteStore(database), query);
            runPages("Local query", new LocalStore(new IndexManager(revisions)), query);
            // The process ends explicitly, with status 0 here or with status 1 after a failure,
            // which is printed rather than rethrown.
            System.exit(0);
        } catch (Exception e) {
            System.out.println("Query failed: " + e);
            System.exit(1);
        }
    }

    private static void runPages(String title, Store store, Map<String, Object> query) throws Exception {
        System.out.println(title);
        // Each fetched revision reaches the fetch handler as this text rather than as the revision
        // itself.
        store.setMapper(new ObjectMapper() {
            public Object documentToObject(DocumentRevision revision) {
                return revision.getBody().get("name") + " at " + revision.getBody().get("price")
                        + " (" + revision.getId() + ", revision " + revision.getRevision() + ")";
            }
        });
        CloudantQueryHandler handler = new CloudantQueryHandler(new CloudantQuery(query));
        // Each pass runs one page, and that page's cursor becomes the starting point of the next
        // handler; a null cursor ends the loop.
        while (handler != null) {
            // The store and fetch handler are set on every handler, including those built from a
            // cursor, before performQuery is called.
            handler.setStore(store);
            handler.setObjectFetchHandler(new ObjectFetchHandler() {
                public void handleObjectFetch(Object object) {
                    System.out.println("  " + object);
                }
            });
            QueryCursor cursor = await(handler.performQuery());
            System.out.println(cursor == null ? "  last page" : "  next page at offset " + cursor.getOffset());
            handler = cursor == null ? null : new CloudantQueryHandler(cursor);
        }
    }

    /**
     * Waits without a timeout; a faulted task's error is rethrown, so main's catch reports any
     * failed request or query.
     */
    private static <T> T await(Task<T> task) throws Exception {
        task.waitForCompletion();
        if (task.isFaulted()) {
            throw task.getError();
        }
        return task.getResult();
    }
}
