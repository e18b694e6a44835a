/*
 * Names the kinds of search functions reported into a search expression list, plus three fixed
 * immutable groupings: content-matching kinds, binary boolean operators and the two per-item
 * kinds.
 */
package tsi.eval;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

public enum FunctionType {
    AND, OR, NOT, LITERAL, PHRASE, CASE, AUTHOR, UPDATE, CONTENT, ITEM_ID, ITEM_NUM, TOPIC, PROJECT, TYPE, EXPANSION, INDEX_TYPE, FILTER, STATUS;
    public static final Set<FunctionType> CONTENT_TYPES = ImmutableSet.of(PHRASE, CASE, CONTENT);
    public static final Set<FunctionType> BOOLEAN_BINARY_TYPES = ImmutableSet.of(AND, OR);
    public static final Set<FunctionType> ITEM_TYPES = ImmutableSet.of(ITEM_ID, ITEM_NUM);
}
