/*
 * Builds and edits a serializable two-level map of query properties, keyed first by source name
 * and then by property name, plus a separate general map. Static factories return common presets
 * for entry searches. The mutators go through getOrCreateSourceProps, so writing to a source
 * creates its inner map on first use. get only reads and returns null when either the source or
 * the property is absent.
 */
package com.bralatix.gwt.traction.client.rpc;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.bralatix.gwt.traction.client.props.NativeTypeConversion;

import java.util.HashMap;

public final class QueryOtherProperties implements IsSerializable
    {
    /**
     * source name to the properties for that source
     */
    public HashMap< String, HashMap< String, String > > source2props;

    /**
     * An empty property map still registers the source, so its presence in source2props alone
     * selects it.
     */
    public static final QueryOtherProperties oneSource( String sourceName )
        {
        QueryOtherProperties ret = new QueryOtherProperties();
        ret.getOrCreateSourceProps( sourceName );
        return ret;
        }

    public static final QueryOtherProperties oneSourceWithScope( String sourceName, String fieldName )
        {
        QueryOtherProperties ret = new QueryOtherProperties();
        ret.put( sourceName, "scope", fieldName );
        return ret;
        }
    
    /**
     * Example: matchBody false, searchPageNames true gives entries with scope=title and
     * include_templates set, plus an empty entries_named map.
     */
    public static final QueryOtherProperties createInstanceForEntrySearch( boolean matchBody, boolean searchPageNames, 
                                                                           boolean includeTemplateEntries )
        {
        QueryOtherProperties ret = new QueryOtherProperties();
        if( matchBody )
            ret.getOrCreateSourceProps( "entries" );
        else ret.put( "entries", "scope", "title" );
        if( searchPageNames )
            ret.getOrCreateSourceProps( "entries_named" );
        // Both branches above already created entries, so this adds include_templates to that same
        // map.
        ret.put( "entries", "include_templates", NativeTypeConversion.boolean2string( includeTemplateEntries ) );
        return ret;
        }
    
    public static final QueryOtherProperties createInstanceForPageNamesOnly()
        {
        return oneSource( "entries_named" );
        }
    
    public static final QueryOtherProperties createInstanceForEntryTitleSearch()
        {
        return oneSourceWithScope( "entries", "title" );
        }

    public static final QueryOtherProperties createInstanceForSingleItemText()
        {
        return oneSourceWithScope( "entries", "item" );
        }

    public static final QueryOtherProperties createEmptyInstance()
        {
        return new QueryOtherProperties();
        }

    public HashMap< String, String > general;
    
    public QueryOtherProperties()
        {
        this( new HashMap< String, HashMap< String, String > >() );
        }
    /**
     * The given map is stored as is, so the caller and this object share it.
     */
    public QueryOtherProperties( HashMap< String, HashMap< String, String > > source2props )
        {
        general = new HashMap<>();
        this.source2props = source2props; 
        }
    
    public final void put( String sourceName, String propName, String propValue )
        {
        getOrCreateSourceProps( sourceName ).put( propName, propValue );
        }

    /**
     * A null props argument is ignored and does not create an entry for the source.
     */
    public final void putAll( String sourceName, HashMap< String, String > props )
        {
        if( props != null )
            getOrCreateSourceProps( sourceName ).putAll( props );
        }

    /**
     * Example: an existing value "a" with "b" appended becomes "a,b"; a missing value is stored
     * unchanged.
     */
    public final void putOrAppend( String sourceName, String propName, String propValue )
        {
        HashMap< String, String > sourceProps = getOrCreateSourceProps( sourceName );
        String existingValue = sourceProps.get( propName );
        if( existingValue == null )
            sourceProps.put( propName, propValue );
        else sourceProps.put( propName, existingValue + "," + propValue );
        }

    /**
     * Uses a plain lookup rather than getOrCreateSourceProps, so reading never adds sources.
     */
    public final String get( String sourceName, String propName )
        {
        HashMap< String, String > props = source2props.get( sourceName );
        if( props == null )
            return null;
        else return props.get( propName );
        }
    
    /**
     * Stores the new map before returning it, so later writes through the returned map show up in
     * source2props.
     */
    private final HashMap< String, String > getOrCreateSourceProps( String sourceName )
        {
        HashMap<String,String> props = source2props.get( sourceName );
        if( props == null )
            {
            props = new HashMap<>();
            source2props.put( sourceName, props );
            }
        return props;
        }
    }
