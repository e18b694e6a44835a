package com.bralatix.keywordflag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;

/**
 * The StoreKeywordFlag tag creates a {@link KeywordFlag} object for the item in scope with the given keyword and
 * snippet, and adds it to the collection retrieved from the variable whose name is specified in the "listvariable"
 * attribute.
 */
public class StoreKeywordFlag extends Tag
{
    /**
     * The name of the attribute used to specify the variable whose value is a @link{Collection}
     * object that will store @link{KeywordFlag} objects created by this tag.
     */
    public static final String ATTR_LIST_VARIABLE_NAME = "listvariable";
    
    /**
     * The name of the attribute used to specify keyword that was flagged. 
     */
    public static final String ATTR_KEYWORD = "keyword";
    
    /**
     * The name of the attribute used to specify the snippet that contained the keyword.
     */
    public static final String ATTR_SNIPPET = "snippet";


    public StoreKeywordFlag(Configuration config)
    {
        super(config);
    }
    
    

    /* (non-Javadoc)
     * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
     */
    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            // With no listvariable attribute the tag does nothing and writes no output.
            String listVarName = getAttributeValue(ATTR_LIST_VARIABLE_NAME, scope, null);
            if (listVarName == null)
            {
                Debug.sdltag.println("Can't add a new KeywordFlag because there is no list of KeywordFlag objects in which to store it to.");
                return;
            }
            // The cast is unchecked, so a variable holding some other Collection type is accepted
            // here. Only a value that is not a Collection at all raises the ClassCastException
            // caught below.
            Collection<KeywordFlag> list = (Collection<KeywordFlag>)scope.getVariable(listVarName);
            if (list == null)
            {
                Debug.sdltag.println("Can't add a new KeywordFlag because there is no list of in the variable named '" + listVarName + "'.");
                return;
            }
            
            String keyword = getAttributeValue(ATTR_KEYWORD, scope, null);
            // A missing keyword is logged and stops the tag, so no flag is added
            // with a null keyword.
            if (keyword == null)
            {
                Debug.sdltag.println("Can't add a new KeywordFlag because there was no keyword specified.");
                return;
            }

            String snippet = getAttributeValue(ATTR_SNIPPET, scope, null);
            // A missing snippet is logged the same way, and no flag is added with a null snippet.
            if (snippet == null)
            {
                Debug.sdltag.println("Can't add a new KeywordFlag because there was no snippet specified.");
                return;
            }
            
            Item item = scope.getCurrentItem();
            // There must be an item in scope, because the flag is tied to that item's id.
            if (item == null)
            {
                Debug.sdltag.println("Can't add a new KeywordFlag because there is no Item in scope.");
                return;
            }
            
            TractionId itemId = item.getTractionId();
            
            list.add(new KeywordFlag(snippet, keyword, itemId));
            Debug.sdltag.println("Added new KeywordFlag for ", itemId, " to list in variable ", listVarName);

        }
        catch (ClassCastException cce)
        {
            Debug.err.println("Unexpected error adding a keyword match: ");
            cce.printStackTrace(Debug.err);
        }
    }

}
