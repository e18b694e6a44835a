package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.FilterTag;
import com.bralatix.sdk.sdl.Scope;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.text.WordUtils;

/**
 * <p>Implements an SDL tag for performing transformations on passed text.</p> 
 * 
 * <p><b>Valid Tag Attributes:</b></p>
 * <ul>
 *     <li> type &mdash; The type of text 
 *                       transformation to perform.  Available types and 
 *                       descriptions of the transformations they perform 
 *                       follow.  Without a type the text is left unchanged.
 *     </li>
 *     <li> commonentities2text &mdash; Same as entities2text.
 *     </li>
 *     <li> entities2text &mdash; Converts all the HTML entities in the string
 *                            to the characters they represent.
 *     </li>
 *     <li> text2entities &mdash; Converts the characters in the string
 *                             that have HTML entities to those entities.
 *     </li>
 *     <li> capitalize &mdash; Converts the first character of each word in the 
 *                         string to an uppercase character.
 *     </li>
 * </ul>
 * 
 */
public class TextTransform extends FilterTag
{
    public TextTransform(Configuration config)
    {
        super(config);
    }
//begin class TextTransform
    /** The expected type of transformation */
    public static final String ATTR_TYPE = "type";
    
    /** the type of the string is common entities */
    private static final String TYPE_COMMON_ENTITIES_2_TEXT = "commonentities2text";
    /** the type of the string is entities */
    private static final String TYPE_ENTITIES_2_TEXT = "entities2text";
    /** the type of the string is text */
    private static final String TYPE_TEXT_2_ENTITIES = "text2entities";
    /** the type of transform to do is captalization */
    private static final String TYPE_CAPITALIZE = "capitalize";
    
    @Override
    public final String applyFilter( Scope scope, String output )
    {//begin applyFilter

        // A missing type, or one that is not recognised, leaves the text unchanged.
        String type = getAttributeValue( ATTR_TYPE, scope, null );
        
        String ret;
        if ( type == null )
        {//begin nullcheck
            ret = output;
        }//end nullcheck
        else if ( TYPE_COMMON_ENTITIES_2_TEXT.equals( type ) || TYPE_ENTITIES_2_TEXT.equals( type ) )
        {//begin e2t
            // commonentities2text and entities2text do the same thing.
            ret = StringEscapeUtils.unescapeHtml4( output );
        }//end e2t
        else if ( TYPE_TEXT_2_ENTITIES.equals( type ) )
        {//begin t2e
            ret = StringEscapeUtils.escapeHtml4( output );
        }//end t2e
        else if ( TYPE_CAPITALIZE.equals( type ) )
        {//begin capitalize
            // Capitalizes the first letter of each whitespace-separated word and leaves the other
            // letters as they are.
            ret = WordUtils.capitalize( output );
        }//end capitalize
        else
        {//begin default
            ret = output;
        }//end default

        return ret;
    }//end applyFilter
    
}//end class TextTransform
