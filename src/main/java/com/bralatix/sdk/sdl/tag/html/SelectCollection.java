package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.IdCollectionSet;
import com.bralatix.sdk.iter.CIdCollectionIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.HtmlUtil;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Creates a select pulldown for a Collection.  This will include contents
 * of user collections, playlist collections, etc.
 * 
 * <p>This class is designed to be both specific and generic to work with
 * subclasses of IdCollectionSet objects.</p>
 * 
 * @see IdCollectionSet
 */
public abstract class SelectCollection extends Tag {

    public static final String ATTR_NAME = "name";
    public static final String ATTR_SELECTED = "selected";
    public static final String ATTR_ATTRIBUTES = "attributes";

    public SelectCollection(Configuration config) {
        super(config);
    }

    /**
     * Generate HTML for a selection pulldown of the titles of all
     * collections in the collection set.
     */
    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        
        // The select is opened before the collection set is fetched, so an exception from a
        // subclass leaves an unclosed select in the output.
        String name = getName(scope);
        HtmlUtil.printBeginSelect(out, name, getAttributes(scope));
        IdCollectionSet set = getCollectionSet(scope);
        // The selected title is resolved before iteration, and its default calls set.getCurrent(),
        // so the set must have a current collection even when the attribute is given.
        String selectedTitle = getSelectedTitle(scope,set);
        CIdCollectionIterator collections = set.getIdCollections();
        while (collections.hasNext()) {
            String title = collections.nextIdCollection().getTitle();
            // Titles serve as both value and label, and matching is by exact, case-sensitive
            // equality; duplicate titles are all marked selected.
            HtmlUtil.printOption(out, title, title, title.equals(selectedTitle));
        }
        HtmlUtil.printEndSelect(out);
        
    }
    
    /**
     * Returns the name of the selection element.
     * 
     * @param scope scope in which to evaluate
     * @return the name
     */
    protected String getName(Scope scope) {
        return getAttributeValue(ATTR_NAME,scope,"collection");
    }
    
    /**
     * Attributes to place on the selection element.
     * 
     * @param scope scope in which to evaluate
     * @return other attributes
     */
    protected String getAttributes(Scope scope) {
        return getAttributeValueTrimmedOrEmpty(ATTR_ATTRIBUTES,scope);
    }
    
    /**
     * Returns the selected title.
     * 
     * @param scope scope in which to evaluate
     * @return selected title
     */
    protected String getSelectedTitle(final Scope scope,final IdCollectionSet set) {
        //if there is no selected attribute, use the title of the current collection
        return getAttributeValue(ATTR_SELECTED,scope,set.getCurrent().getTitle());
    }
    
    /**
     * Returns the IdCollectionSet.
     * 
     * @return ID Collection set for this user
     */
    protected abstract IdCollectionSet getCollectionSet(Scope scope);
}
