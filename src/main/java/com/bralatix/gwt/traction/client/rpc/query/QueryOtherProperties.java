/*
 * Holds free-form string properties for a query, grouped by source name in source2props, plus a
 * separate general map. The static factories build common shapes, usually one source with a
 * "scope" value. Every write goes through getOrCreateSourceProps, which adds an empty map for a
 * source the first time it is named, while reads through get never create entries.
 */
package com.bralatix.gwt.traction.client.rpc.query;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.HashMap;

@SuppressWarnings( { "JavaDoc" } )
public final class QueryOtherProperties implements IsSerializable {

    // A map, keyed by source names (e.g. "entries"),
    // to maps with property names and string values.
    public HashMap<String, HashMap<String, String>> source2props;

    public static final QueryOtherProperties oneSource( String sourceName ) {
        QueryOtherProperties ret = new QueryOtherProperties();
        ret.getOrCreateSourceProps( sourceName );
        return ret;
    }

    public static final QueryOtherProperties oneSourceWithScope( String sourceName, String fieldName ) {
        QueryOtherProperties ret = new QueryOtherProperties();
        ret.put( sourceName, "scope", fieldName );
        return ret;
    }

    // For example, (true, true) gives {"entries": {"scope": "content"}, "entries_named": {}}, and
    // (false, false) gives only {"entries": {"scope": "title"}}.
    public static final QueryOtherProperties createInstanceForEntrySearch( boolean matchBody, boolean searchPageNames ) {
        QueryOtherProperties ret = new QueryOtherProperties();
        ret.getOrCreateSourceProps( "entries" );
        if( searchPageNames ) // create empty props
            ret.getOrCreateSourceProps( "entries_named" );
        if( matchBody ) // match against content, and not against title
            ret.put( "entries", "scope", "content" );
        else ret.put( "entries", "scope", "title" );
        return ret;
    }

    public static final QueryOtherProperties createInstanceForPageNamesOnly() {
        return oneSource( "entries_named" );
    }

    public static final QueryOtherProperties createInstanceForEntryTitleSearch() {
        return oneSourceWithScope( "entries", "title" );
    }

    public static final QueryOtherProperties createInstanceForSingleItemText() {
        return oneSourceWithScope( "entries", "item" );
    }

    public static final QueryOtherProperties createInstanceForGoalSuggestionSearch() {
        return oneSourceWithScope( "goals", "suggestion" );
    }

    public static final QueryOtherProperties createInstanceForMilestoneSuggestionSearch() {
        return oneSourceWithScope( "milestones", "suggestion" );
    }

    public static final QueryOtherProperties createEmptyInstance() {
        return new QueryOtherProperties();
    }

    public HashMap<String, String> general = new HashMap<String, String>();

    public QueryOtherProperties() {
        this( null );
    }

    public QueryOtherProperties( HashMap<String, HashMap<String, String>> source2props ) {
        // A null map is replaced with a new empty one, so source2props is non-null after either
        // constructor and get and the writers need not check it.
        this.source2props = source2props == null ? new HashMap<String, HashMap<String, String>>() : source2props;
    }

    public final void put( String sourceName, String propName, String propValue ) {
        getOrCreateSourceProps( sourceName ).put( propName, propValue );
    }

    public final void putAll( String sourceName, HashMap<String, String> props ) {
        // A null map is ignored and does not create the source's entry.
        if( props != null )
            getOrCreateSourceProps( sourceName ).putAll( props );
    }

    public final void putOrAppend( String sourceName, String propName, String propValue ) {
        HashMap<String, String> sourceProps = getOrCreateSourceProps( sourceName );
        // An existing value is joined to the new one with a comma, so putting "a" then "b" leaves
        // "a,b"; a first call just stores the value. A null propValue makes HashMap.merge throw a
        // NullPointerException.
        sourceProps.merge( propName, propValue, ( a, b ) -> a + "," + b );
    }

    public final String get( String sourceName, String propName ) {
        HashMap<String, String> props = source2props.get( sourceName );
        // An unknown source returns null without being added to source2props.
        if( props == null ) return null;
        else return props.get( propName ); // may be null as well
    }

    private final HashMap<String, String> getOrCreateSourceProps( String sourceName ) {
        return source2props.computeIfAbsent( sourceName, k -> new HashMap<String, String>() );
    }

}
