package contrib.toc;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.iter.ItemIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A TokenRenderer to render a table-of-contents element.
 * 
 *
 */
public final class TOCRenderer extends TokenRenderer {
    public TOCRenderer(Configuration config) {
        super(config);
    }



    //================================== Constants ====================================================
    
    //  Pieces used to build the TOC links by string concatenation.
    private static final String QUOTE = "\"";
    private static final String TAG_END = ">";
    private static final String LINK_CLOSE = "</a>";


    //================================== Nested classes ===============================================

    
    /**
     * This class keeps data about the current run of TOCRenderer.
     * It is stored in the current Scope while rendering.
     */
    private static final class Data {

        /**
         * Opening of each link up to its URL, set once per render.
         */
        private String href1 = "";
        private int currentDepth = 0;
        /**
         * Deepest heading level listed; render clamps it to the range 1 to 6.
         */
        private int maxDepth = 3;

    }

    //================================= Static Constants and methods ==================================
    
    
    private static final Pattern HEADING_TAG_PREFIX = Pattern.compile( "<h([123456])>", Pattern.CASE_INSENSITIVE );

    /**
     * Only the first heading tag found counts, and only a bare tag without attributes matches;
     * content with none yields level 0, which render skips.
     */
    private static final int getHeadingLevel( String itemContent ) {
        Matcher m = HEADING_TAG_PREFIX.matcher( itemContent );
        if ( m.find() ) {
            return NativeTypeConversion.stringToInt( m.group(1), 0 );
        }
        return 0;
    }
            

    /**
     * Render stores its state in the current Scope; a non-null result means a TOC is already being
     * rendered there.
     */
    private static final Data getCurrentData(TokenContext tokenContext) {
        return tokenContext.getContext().getCurrentScope().getCurrent(Data.class);
    }

    private static final Data createData(TokenContext tokenContext) {
        Data data = new Data();
        tokenContext.getContext().getCurrentScope().setCurrent(Data.class, data);
        return data;
    }

    private static final void clearCurrentData(TokenContext tokenContext) {
        tokenContext.getContext().getCurrentScope().setCurrent(Data.class, null);
    }

    private static final void outputTocEntry(
        Data data,
        int headlingLevel,
        PrintWriter out,
        Item item,
        Scope scope,
        TokenContext tokenContext)
    {
        String hStartTag = "<H"+headlingLevel+">";
        String hEndTag = "</H"+headlingLevel+">";

        //  Catch and log exceptions,
        //  but don't let any single item fail abort entire generation.
        try {
        
            //  Put a UL for every depth increased
            while (data.currentDepth < headlingLevel) {
                out.print("<ul>");
                data.currentDepth++;
            }

            //  Clear a UL for every depth decreased
            while (data.currentDepth > headlingLevel) {
                out.print("</ul>");
                out.println();
                data.currentDepth--;
            }

            // The heading tags are removed in either case (items keep lower-case block tags).
            String name = item.getContent().replaceAll("(?i)" + hStartTag + "|" + hEndTag, "");
            int wikiStart = -1;
            // For wiki link markup, the name becomes the text between the first ">" and the
            // closing anchor tag.
            if (name.contains("newwikilink") || name.contains("wikilink")){
                //  Use only the text of the wiki link
                wikiStart = name.indexOf(">");
                wikiStart += 1;
                int wikiEnd = name.indexOf("</a>");
                name = name.substring(wikiStart, wikiEnd);
            }
            // Headings that reduce to empty text are skipped, but the list depth has already been
            // adjusted for them.
            if (name.length() > 0) {
                String text = data.href1 + scope.getCurrentUrlGenerator().singleItem(item.getTractionId());
                text = text + QUOTE + TAG_END + name + LINK_CLOSE;
                out.println(text);
            }
        }
        catch(Exception e) {
            Debug.logWarning(Debug.sdl, e, "Unexpected error in outputTocEntry");
        }
    }

    //================================= Instance methods ==============================================

    public final boolean isEmpty(Token tag, TokenContext tokenContext) { return false; }

    public final void render(Token tag, TokenContext tokenContext, PrintWriter out) {

        //  Skip nested runs: if a TOC is already being rendered in this scope, output nothing.
        Data data = getCurrentData(tokenContext);
        // Nested runs in the same scope output nothing, which stops a TOC that is rendered inside
        // itself from recursing.
        if (data != null) {
            return;
        }
        data = createData(tokenContext);

        try {
            //  Opening of each link; completed with the single item URL in outputTocEntry
            data.href1 = "<li><a href=" + QUOTE;
                
            //  Limit the depth to H1 - H6.
            data.maxDepth = Math.min(
                Math.max(
                    SimpleProperties.loadInt(
                        tag, "depth", /*defaultDepth*/3
                    ), /*min depth*/1
                ), /*max depth*/6
            );
               
            out.print(tag.getProperty("title"));
            out.print("<br>");
            ItemIterator items = tokenContext.getEntry().getItems();
            Scope scope = tokenContext.getContext().getCurrentScope();
                
            data.currentDepth = 0;
            while (items.hasNext()) {
                Item item = items.next();
                int type = getHeadingLevel(item.getContent());
                // Headings deeper than the configured depth are left out.
                if (type > 0 && type <= data.maxDepth) {
                    outputTocEntry(data, type, out, item, scope, tokenContext);
                }
            }

            //  Close any open UL for every current depth
            while (data.currentDepth > 0) {
                out.println("</ul>");
                data.currentDepth--;
            }
        }
        finally {
            // State is always cleared, even after an exception, so a later render in this scope is
            // not mistaken for a nested one.
            clearCurrentData(tokenContext);
        }

    }

}
