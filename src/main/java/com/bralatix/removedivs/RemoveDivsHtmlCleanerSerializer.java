package com.bralatix.removedivs;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.lang3.StringUtils;
import org.htmlcleaner.BaseToken;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.ContentNode;
import org.htmlcleaner.SimpleHtmlSerializer;
import org.htmlcleaner.TagNode;

/**
 * Custom {@link SimpleHtmlSerializer} implementation that drops &lt;div&gt; tags,
 * serializing only their children.
 */
public class RemoveDivsHtmlCleanerSerializer extends SimpleHtmlSerializer {

    /*-------------------------------------------------------------------------
    methods
    -------------------------------------------------------------------------*/

    /**
     * Check for a &lt;div&gt; tag, ignoring case.
     * @param tagNode node to check
     * @return true if the node tag is a &lt;div&gt;, false if not
     */
    private static final boolean isDiv(TagNode tagNode) {
        // The comparison ignores case, so DIV and Div are removed as well; a null name never
        // matches.
        if (StringUtils.equalsIgnoreCase("div", tagNode.getName())) {
            return true;
        }
        return false;
    }

    /*-------------------------------------------------------------------------
    construction
    -------------------------------------------------------------------------*/

    /**
     * Construct serializer
     * @param props cleaner properties
     */
    public RemoveDivsHtmlCleanerSerializer(CleanerProperties props) {
        super(props);
    }

    /*-------------------------------------------------------------------------
    SimpleHtmlSerializer
    -------------------------------------------------------------------------*/

    @Override
    protected final void serialize(TagNode tagNode,
            Writer writer) throws IOException {
        // if the tag is a div
        if (isDiv(tagNode)) {
            // Only the div's own start and end tags are dropped; nested divs are unwrapped too,
            // since child tags serialize back through this serializer.
            serializeChildren(tagNode, writer);
        
        // else support regular behavior
        } else {
            // Every tag other than div keeps the normal serialization, attributes included.
            super.serialize(tagNode, writer);
        }
    }
    
    /*-------------------------------------------------------------------------
    methods
    -------------------------------------------------------------------------*/

    /**
     * Serializes all the children of the &lt;div&gt; tag, skipping the tag 
     * itself.
     * @param tagNode target node
     * @param writer target writer
     * @throws IOException if writing fails
     */
    private final void serializeChildren(TagNode tagNode, Writer writer) throws IOException {
        
        // for each token
        for (BaseToken item : tagNode.getAllChildren()) {
            // if plain text
            if (item instanceof ContentNode) {
                
                // get text of node
                String content = item.toString();
                
                // if it must not be escaped
                if (dontEscape(tagNode)) {
                    // Whether to escape is decided by the div itself, not by the tag that will end
                    // up holding the text.
                    writer.write(content);
                
                // else escape it
                } else if (StringUtils.isNotEmpty(content)) {
                    // Empty text is skipped here, yet in the unescaped branch it is still written,
                    // which makes no difference to the output.
                    writer.write(escapeText(content));
                }
            // else if something else, serialize it
            } else {
                // Passing this serializer keeps the div check in force for every descendant tag.
                item.serialize(this, writer);
            }
        }
        
    }
}
