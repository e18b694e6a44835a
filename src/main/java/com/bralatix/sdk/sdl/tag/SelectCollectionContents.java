/*
 * Renders an HTML select whose options are the entries held in one of the user's collections, each
 * labelled by its id and entry title. The collection attribute picks the collection by name,
 * falling back to the current collection, and ids listed in the selected attribute are
 * preselected. getIdCollectionSet supplies the collections and can be overridden.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.IdCollectionSet;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.TractionException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;

/**
 * Writes an SELECT dropdown that allows the user to select entries
 * contained in a collection.
 */
public class SelectCollectionContents extends Tag {
    public SelectCollectionContents(Configuration config) {
        super(config);
    }


    public static final String ATTR_NAME = "name";
    public static final String ATTR_SELECTED = "selected";
    public static final String ATTR_ATTRIBUTES = "attributes";
    public static final String ATTR_COLLECTION = "collection";
    public static final String ATTR_SHOW_NUMBERS = "shownumbers";

    /*
     * @see com.bralatix.sdk.sdl.Node#eval(Scope, PrintWriter)
     */
    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {

        //  Obtain the user's collections.
        IdCollectionSet set = getIdCollectionSet(scope);

        // setup the attributes around the select
        String name = getAttributeValue( ATTR_NAME, scope, "ids" );

        // the business of selecting which collection
        String collectionname = getAttributeValue( ATTR_COLLECTION, scope, null );
        CIdCollection collection = null;
        if (collectionname != null) {
            // try to get it by name
            collection = set.getCollection(collectionname);
        }
        // Reached both when no collection name was given and when the name lookup returned null.
        if (collection == null) {
            // try use current collection
            collection = set.getCurrent();
        }

        // Defaults to multiple so several entries can be chosen at once.
        String attributes = getAttributeValue( ATTR_ATTRIBUTES, scope, "multiple" );
        HtmlUtil.writeBeginSelect( out, name, attributes );

        //  Collect the ids that should be preselected.
        Journal journal = scope.getContext().getJournal();
        CJournalRequest jreq = scope.getCurrentJournalRequest();
        TractionId[] selectedArr = scope.getContext().getRapidSelector().parseTractionIds( getAttributeValue( ATTR_SELECTED, scope, "" ) ).toArray(new TractionId[0]);

        // Held in a set so each option's preselection check is a lookup rather than a scan of the
        // array.
        HashSet<TractionId> selected = new HashSet<>();
        if (selectedArr != null) {
            for( TractionId id : selectedArr ) {
                selected.add( id );
            }
        }

        TractionId contents[] = collection.getTractionIds().toArray(new TractionId[0]);
        int sz = contents != null ? contents.length : 0;

        boolean showNumbers = NativeTypeConversion.stringToBoolean( getAttributeValue( ATTR_SHOW_NUMBERS, scope, null ), false );

        for( int i=0; i<sz; i++ ) {
            String idstr, title;
            TractionId id = contents[i];
            idstr = id.toString();
            // Numbering is one-based, so the third entry, at index 2, gets the prefix "3. ".
            title = showNumbers ? (String.valueOf(i+1) +". ") : "";
            try {
                // If the entry lookup fails, the label falls back to (Invalid Reference) and the
                // tag carries on, so an unreadable id still gets an option and the rest of the
                // list is still written.
                title = title + idstr +":  "+ journal.getEntry( id, jreq ).getTitle();
            } catch( TractionException te ) {
                title = title + idstr +":  (Invalid Reference)";
            }
            HtmlUtil.writeOption( out, title, idstr, selected.contains( id ));
        }

        HtmlUtil.writeEndSelect( out );
    }

    /**
     * Protected so a subclass can supply a different collection set; eval calls it once per
     * evaluation.
     */
    protected IdCollectionSet getIdCollectionSet(Scope scope) {
        return scope.getContext().getUser().getIdCollections(scope.getContext());
    }
}
