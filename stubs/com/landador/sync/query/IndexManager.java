/*
 * Stand-in for the datastore library's IndexManager, outside code that can't be had here.
 * Written from its callers: it holds the revisions it is given and runs queries on their bodies.
 * A selector field matches an equal body field, or each of its operators ($eq, $ne, $gt, $gte,
 * $lt, $lte; numbers compare as numbers, strings as strings); the matches are sorted by the
 * listed fields ("asc" or "desc"), then skipped and limited (limit 0: no limit).
 */
package com.landador.sync.query;

import com.landador.sync.datastore.DocumentRevision;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class IndexManager {

    private final List<DocumentRevision> revisions;

    public IndexManager(List<DocumentRevision> revisions) {
        this.revisions = revisions;
    }

    public QueryResult find(Map<String, Object> query, int skip, int limit, List<String> fields,
                            final List<Map<String, String>> sort) {
        List<DocumentRevision> found = new ArrayList<DocumentRevision>();
        for (DocumentRevision revision : revisions) {
            if (matches(revision.getBody(), query)) {
                found.add(revision);
            }
        }
        if (sort != null) {
            Collections.sort(found, new Comparator<DocumentRevision>() {
                public int compare(DocumentRevision a, DocumentRevision b) {
                    for (Map<String, String> order : sort) {
                        for (Map.Entry<String, String> field : order.entrySet()) {
                            Integer result = IndexManager.compare(a.getBody().get(field.getKey()),
                                    b.getBody().get(field.getKey()));
                            if (result != null && result != 0) {
                                return "desc".equals(field.getValue()) ? -result : result;
                            }
                        }
                    }
                    return 0;
                }
            });
        }
        int from = Math.min(skip, found.size());
        int to = limit == 0 ? found.size() : Math.min(from + limit, found.size());
        return new QueryResult(found.subList(from, to));
    }

    private static boolean matches(Map<String, Object> body, Map<String, Object> selector) {
        for (Map.Entry<String, Object> field : selector.entrySet()) {
            Map<?, ?> operators = field.getValue() instanceof Map ? (Map<?, ?>) field.getValue()
                    : Collections.singletonMap("$eq", field.getValue());
            for (Map.Entry<?, ?> operator : operators.entrySet()) {
                if (!matches(body.get(field.getKey()), (String) operator.getKey(), operator.getValue())) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean matches(Object value, String operator, Object operand) {
        Integer order = compare(value, operand);
        boolean equal = order != null ? order == 0 : value != null && value.equals(operand);
        if ("$eq".equals(operator)) return equal;
        if ("$ne".equals(operator)) return !equal;
        if (order == null) return false;
        if ("$gt".equals(operator)) return order > 0;
        if ("$gte".equals(operator)) return order >= 0;
        if ("$lt".equals(operator)) return order < 0;
        if ("$lte".equals(operator)) return order <= 0;
        throw new IllegalArgumentException("Unknown operator " + operator);
    }

    /** Numbers compare as numbers, strings as strings; anything else gives null. */
    private static Integer compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String && b instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return null;
    }
}
