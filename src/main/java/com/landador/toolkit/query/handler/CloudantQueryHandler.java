package com.landador.toolkit.query.handler;

import bolts.Continuation;
import bolts.Task;

import com.landador.sync.datastore.BasicDocumentRevision;
import com.landador.sync.datastore.DocumentRevision;
import com.landador.sync.datastore.DocumentRevisionBuilder;
import com.landador.sync.query.QueryResult;
import com.landador.toolkit.Store;
import com.landador.toolkit.internal.DataException;
import com.landador.toolkit.internal.LocalStore;
import com.landador.toolkit.internal.RemoteStore;
import com.landador.toolkit.internal.http.HttpResponse;
import com.landador.toolkit.mapper.ObjectMapper;
import com.landador.toolkit.query.CloudantQuery;
import com.landador.toolkit.query.ObjectFetchHandler;
import com.landador.toolkit.query.QueryCursor;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A query handler for providing a hook to perform Cloudant Queries
 */
@Deprecated
public class CloudantQueryHandler extends QueryHandler{

    private static final Logger LOGGER = Logger.getLogger(CloudantQueryHandler.class.getCanonicalName());


    /**
     * Construct a QueryHandler with a CloudantQuery to perform
     * @param query the query to perform
     */
    public CloudantQueryHandler(CloudantQuery query){
        super(query);
    }

    /**
     * Construct a QueryHandler for iterating over a Query with a QueryCursor
     * @param cursor the cursor to iterate over
     */
    public CloudantQueryHandler(QueryCursor cursor){
        super(cursor);
    }

    /**
     * Perform a Cloudant Query
     * @return a Bolts Task that will complete when the query has completed
     */
    @Override
    public Task<QueryCursor> performQuery(){
        final Task.TaskCompletionSource taskSrc = Task.create();

        try {
            final Store storeForQuery = this.getStore();
            if (storeForQuery == null) {
                return Task.forError(new DataException(700,
                        "Store must not be null to performQuery"));
            }

            // A query that is not a CloudantQuery makes this cast throw ClassCastException, which
            // the outer catch turns into a failed task instead of a thrown exception.
            CloudantQuery queryToPerform = (CloudantQuery) this.getQuery();
            if (queryToPerform == null) {
                return Task.forError(new DataException(700,
                        "CloudantQuery must not be null.  First set the CloudantQuery."));
            }

            // Create a copy of the cloudant query into a mutable HashMap.
            final Map<String,Object> actualCloudantQuery = new HashMap<String,Object>(queryToPerform.getCloudantQuery());
            // A null inner map makes the copy above throw NullPointerException, which also ends as
            // a failed task; an empty map is rejected here with code 700.
            if (actualCloudantQuery.isEmpty()) {
                return Task.forError(new DataException(700,
                        "CloudantQuery must contain a valid Cloudant Query."));
            }

            QueryCursor queryCursorToUse = this.getCursor();
            final ObjectFetchHandler objectHandler = this.getObjectFetchHandler();

            // Any store that is not a LocalStore is cast to RemoteStore below, so another Store
            // type fails with ClassCastException caught by the outer catch.
            final boolean isLocal = (storeForQuery instanceof LocalStore);

            // The cursor's offset replaces any skip already in the query; only the copy is
            // changed.
            if (queryCursorToUse!= null) { //If we have a QueryCursor, set the skip accordingly
                //Pull out the offset and put it into the query as the skip value
                actualCloudantQuery.put(OPTION_SKIP, queryCursorToUse.getOffset());
            }

            //Determine whether or not the query needs to be local vs. remote
            Task<List<DocumentRevision>> queryResult = isLocal ?
                    performLocalQuery((LocalStore)storeForQuery, actualCloudantQuery) :
                    performRemoteQuery((RemoteStore)storeForQuery, actualCloudantQuery);

            // The caller gets taskSrc's task, not queryResult, so every failure path must end in
            // setError or the returned task never completes.
            queryResult.continueWith(new Continuation<List<DocumentRevision>, Void>() {
                @Override
                public Void then(Task<List<DocumentRevision>> task) throws Exception {
                    try {
                        if (!task.isFaulted()) {
                            List<DocumentRevision> documentRevisions =  task.getResult();
                            //Hand off all the received, non-deleted revisions to the object handler
                            if (objectHandler != null) {
                                ObjectMapper mapper = storeForQuery.getMapper();
                                for (DocumentRevision revision : documentRevisions) {
                                    // Deleted revisions and revisions that are not
                                    // BasicDocumentRevision are not handed to the object handler,
                                    // but they still count toward numDocs below.
                                    if (revision instanceof BasicDocumentRevision &&
                                            !((BasicDocumentRevision)revision).isDeleted()) {

                                        Object resultObject = revision;
                                        // Without a mapper, or when mapping throws, the raw
                                        // revision is handed over so one bad document does not
                                        // fail the whole query.
                                        if (mapper!=null){
                                            try {
                                                resultObject = mapper.documentToObject(revision);
                                            } catch (Exception e) {
                                                //Fall back to handing a revision to the object handler
                                                LOGGER.log(Level.WARNING, e.getLocalizedMessage(), e);
                                                resultObject = revision;
                                            }
                                        }
                                        objectHandler.handleObjectFetch(resultObject);
                                    }
                                }
                            }
                            //Calculate the cursor for follow-up queries
                            QueryCursor returnCursor = null;

                            int limit = 0;
                            if (actualCloudantQuery.containsKey(OPTION_LIMIT)) {
                                // Limit and skip must be stored as Integer; a Long or Double value
                                // throws ClassCastException here, which the catch below reports as
                                // a task error.
                                limit = (Integer)actualCloudantQuery.get(OPTION_LIMIT);
                            }
                            int skip = 0;
                            if (actualCloudantQuery.containsKey(OPTION_SKIP)) {
                                skip = (Integer)actualCloudantQuery.get(OPTION_SKIP);
                            }
                            int numDocs = documentRevisions.size();
                            // A full page means more results may follow. Example: limit 25, skip
                            // 50, 25 docs returned gives a cursor at offset 75. Fewer docs than
                            // the limit, or no limit at all, gives a null cursor.
                            if (limit!=0 && numDocs == limit) { //If there are possibly more results to grab, create a QueryCursor
                                // The cursor keeps the original query, not the modified copy, so
                                // the next run copies it again and applies the new skip.
                                returnCursor = new QueryCursor(queryToPerform, skip + numDocs);
                            }
                            taskSrc.setResult(returnCursor);
                        } else { //Error occurred in the query
                            taskSrc.setError(task.getError());
                        }
                    } catch (Exception e) { //Unknown exception during performing the query
                        taskSrc.setError(e);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            taskSrc.setError(e);
        }
        return taskSrc.getTask();
    }

    /**
     * Performs a Cloudant Query against a LocalStore
     * @param store the LocalStore to query against
     * @param cloudantQuery the query to perform
     * @return a Task that will complete with the result list of DocumentRevisions
     */
    private Task<List<DocumentRevision>> performLocalQuery(LocalStore store, Map<String, Object> cloudantQuery) {
        final Task.TaskCompletionSource taskSrc = Task.create();
        String selectorKeyString = "selector";
        try {

            //Translate the query: Use the 'selector' value in the query.
            Map<String, Object> localQueryMap = new HashMap<String, Object>();
            // Only the selector is passed to the local index; it must be present and a HashMap,
            // otherwise NullPointerException or ClassCastException ends as a failed task.
            HashMap<String,Object> selectorMap = (HashMap<String, Object>)cloudantQuery.get(selectorKeyString);
            for (Map.Entry<String, Object> entry : selectorMap.entrySet()) {
                localQueryMap.put(entry.getKey(), entry.getValue());
            }

            int limit = 0;
            if (cloudantQuery.containsKey(OPTION_LIMIT)){
                limit = (Integer)cloudantQuery.get(OPTION_LIMIT);
            }
            int skip = 0;
            if (cloudantQuery.containsKey(OPTION_SKIP)){
                skip = (Integer)cloudantQuery.get(OPTION_SKIP);
            }
            List<Map<String, String>> sortList = null;
            if (cloudantQuery.containsKey(OPTION_SORT)){
                sortList = (List<Map<String, String>>)cloudantQuery.get(OPTION_SORT);
            }

            // Skip and limit are passed as 0 when absent from the query.
            QueryResult queryResult = store.indexManager.find(localQueryMap, skip, limit, null, sortList);
            List<DocumentRevision> resultDocuments = new ArrayList<DocumentRevision>();
            // The result is copied into a list so both local and remote paths return the same
            // type.
            for (DocumentRevision revision : queryResult){
                resultDocuments.add(revision);
            }
            taskSrc.setResult(resultDocuments);
        } catch (Exception e) {
            taskSrc.setError(e);
        }
        return taskSrc.getTask();
    }

    /**
     * Performs a Cloudant Query against a RemoteStore
     * @param store the RemoteStore to query against
     * @param cloudantQuery the query to perform
     * @return a Task that will complete with the result list of DocumentRevisions
     */
    private Task<List<DocumentRevision>> performRemoteQuery(RemoteStore store, Map<String, Object> cloudantQuery) {
        final Task.TaskCompletionSource taskSrc = Task.create();
        try {

            // The full query map, including any cursor skip, is posted as the body to the _find
            // path under the store's remote URL.
            final URL requestUrl = new URL(String.format("%s/_find",store.getRemoteUrl().toString()));
            Task<HttpResponse> httpTask = store.getHttpHelper().sendPost(requestUrl, null, cloudantQuery);
            httpTask.continueWith(new Continuation<HttpResponse, Void>() {
                @Override
                public Void then(Task<HttpResponse> task) throws Exception {
                    try {
                        // On a transport failure, the URL and query body are logged with the cause
                        // before the error is passed on.
                        if (task.isFaulted()){
                            String errorMessage = "Error occurred during query.  URL: " +
                                    requestUrl.toString() + ". Body: " + cloudantQuery.toString();
                            LOGGER.log(Level.SEVERE, errorMessage, task.getError());
                            taskSrc.setError(task.getError());
                            return null;
                        }
                        LOGGER.finest("Cloudant query.  Remote URL: " + requestUrl.toString());
                        HttpResponse httpResponse = task.getResult();
                        int httpStatus = httpResponse.getHttpResponseCode();
                        // The message is built before the status check but is only used when the
                        // status is not 200.
                        String formattedMessage = String.format("Failed to perform query.\nRequest URL: %s\nHTTP_Status: %d\nJSON Body: %s",
                                requestUrl.toString(),
                                httpStatus,
                                httpResponse.getResponseString());
                        // Only status 200 counts as success; any other status becomes a
                        // DataException with code 700 carrying the response body.
                        if (httpStatus == HttpURLConnection.HTTP_OK) {

                            Map<String, Object> responseJSON = httpResponse.getResponseJsonMap();

                            // process JSON list of results
                            List docs = (List) responseJSON.get("docs");

                            List<DocumentRevision> resultDocuments = new ArrayList<DocumentRevision>();

                            // A response without a docs list throws NullPointerException here,
                            // which the catch below logs and reports as a task error.
                            for (int i = 0; i < docs.size(); i++) {
                                Map<String, Object> jsonMap = (Map<String, Object>) docs.get(i);
                                // get doc id and revision id, create bdr object
                                String docId = (String) jsonMap.get("_id");
                                String revisionId = (String) jsonMap.get("_rev");
                                // Each document's _id and _rev build the revision URI, so results
                                // carry their revision identity.
                                URI documentUri = store.createDocumentRevisionUri(docId, revisionId);
                                DocumentRevision newRevision = DocumentRevisionBuilder.buildRevisionFromMap(documentUri, jsonMap);
                                resultDocuments.add(newRevision);
                            }
                            taskSrc.setResult(resultDocuments);
                        } else {
                            taskSrc.setError(new DataException(700, formattedMessage));
                        }
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, e.getLocalizedMessage(), e);
                        taskSrc.setError(e);
                    }

                    return null;
                }
            });

        } catch (Exception e) {
            taskSrc.setError(e);
        }
        return taskSrc.getTask();
    }
}
