package com.bralatix.sdk;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.SearchResultHighlighter;
import com.bralatix.sdk.util.SearchTermHighlighter;
import com.bralatix.sdk.util.SnippetSize;
import com.bralatix.sdk.util.TextFormat;

import java.io.IOException;
import java.io.PrintWriter;

@SDL( tag = "item", includePaths = {"item"} )
public interface Item {
    
    /**
     * A marker type for options that change how an item is displayed.
     * 
     * @see StandardDisplayOption the standard display options
     */
    public interface DisplayOption {
        //
    }
    
    /**
     * Standard display options.
     */
    public enum StandardDisplayOption implements DisplayOption {
        /**
         * A value which specifies that a particular section of content should be shown.
         */
        SHOW,
        
        /**
         * A value which specifies that a particular section of content be highlighted.
         */
        HIGHLIGHT
    }
    
    // ========================================
    // ==  Identification Around the Journal ==
    // ========================================
    
    /**
     * Returns the TractionId of the Entry pointed to by this item.
     *
     * @return id of pointed-to entry.
     */
    TractionId getTractionId();
    
    /**
     * Returns an ID that identifies the item; by default this is {@link #getTractionId()}.
     * 
     * @see #getTractionItemNumber() 
     */
    @SDL( ignore = true )
    default TractionId getTractionItemId() {
        // Override where an item needs an id of its own; anchors and links use this value.
        return getTractionId();
    }
    
    /**
     * Returns a TractionId that includes the item number.
     *
     * @return id with item number attached.
     */
    @SDL( ignore = true )
    TractionId getTractionItemNumber();
    
    /**
     * Returns the Entry pointed to by this item.
     *
     * @return pointed-to entry.
     */
    @SDL( recurse = false )
    Entry getEntry();
    
    /**
     * Returns the item number.  The {@code this.getEntry().getTractionId()} and this item number together
     * identify the item at hand.
     */
    @SDL( aliases = "item.number:item.itemnum" )
    int getNumber();
    
    /**
     * Returns the id of the item.
     */
    @SDL( aliases = "item.id:item.itemid" )
    int getId();
    
    // =============================
    // ==  Content Around the Journal ==
    // =============================
    
    /**
     * The HTML content of the item.
     */
    @SDL( includePaths = {"item"} )
    String getContent();
    
    /**
     * Returns the "text" representation of the content.
     * 
     * @see #getContentHtmlText()
     * @see #getContent()
     */
    String getContentText();
    
    /**
     * Returns the "html text" representation of the content.
     */
    @SDL( includePaths = {"item"} )
    String getContentHtmlText();
    
    /**
     * Get the item's content in the given text format.
     * 
     * @param format the text format to return the content in
     */
    @SDL( ignore = true )
    @Beta
    String getContent(TextFormat format);
    
    /**
     * Returns a snippet of this item.
     * 
     * @see #getContentText()
     */
    @SDL( includePaths = {"item"} )
    String getSnippet();
    
    /**
     * Returns a snippet for the item of the given size, highlighted with the given highlighter.
     *         
     * @see SearchTermHighlighter
     */
    @SDL( ignore = true )
    String getSnippet(
            SnippetSize size,
            SearchTermHighlighter highlighter,
            String snippet,
            TextFormat format,
            SearchResultHighlighter.Options options);
    
    /**
     * Returns a snippet highlighted with the given search result highlighter.
     */
    @SDL( ignore = true )
    String getSnippet(SearchResultHighlighter highlighter, TextFormat format, SearchResultHighlighter.Options options);
    
    // =========================
    // ==  Special Item Types ==
    // =========================
    
    /**
     * Returns whether or not this item is the title of its entry.
     */
    boolean isTitle();
    
    boolean isSynthetic();
    
    /**
     * Returns whether or not this item is a lead item.
     */
    boolean isLead();
    
    /**
     * Returns whether or not this item has a label.
     */
    public boolean hasLabel();
    
    /**
     * Returns whether or not this item is a search hit item.
     */
    public boolean isSearchHit();
    
    /**
     * Whether or not this item is a label match.
     */
    public boolean isLabelMatch();
    
    /**
     * The target item to which an ellipsis for this item refers, or {@code null}.
     */
    @SDL( ignore = true )
    TractionId getEllipsesTargetId();
    
    /**
     * Whether or not an ellipsis should be shown for this item.
     */
    @SDL( recurse = false )
    default boolean showEllipsis() {
        // Returns true only when there is an ellipsis target, so it matches whether
        // getEllipsisUrl produces a URL.
        return getEllipsesTargetId() != null;
    }
    
    /**
     * Returns the ellipsis url to match this item.
     */
    @SDL( tag = "ellipsis.url", aliases = "item.ellipsis.url:ellipsisurl" )
    default String getEllipsisUrl(TractionUrlGenerator urlgen) {
        TractionId target = getEllipsesTargetId();
        
        // No target means no URL. A null generator is replaced by the entry's context generator,
        // so callers may pass null.
        if (target == null) {
            return null;
        } else if (urlgen == null) {
            urlgen = getEntry().getContext().getUrl().getUrlGenerator();
        }
        
        return urlgen.ellipsis(target);
    }
    
    /**
     * Whether or not this item should be shown highlighted.
     */
    boolean showHighlighted();
    
    /**
     * A set of labels of the item.
     */
    LabelSet getLabels();
    
    /**
     * The proxy labels of the item.
     */
    LabelSet getProxyLabels();
    
    /**
     * Easy way to check for references connected to this item.  Use
     * {@link #getReferences()} to fetch the actual references.
     *
     * @return true if the item has references, false otherwise
     */
    @SDL( tag = "hasreferences" )
    boolean hasReferences();
    
    /**
     * Returns the set of references of this item.
     */
    public ItemReferenceSet getReferences();
    
    /**
     * Returns the comments related to this item.
     *
     * @return the comment pointers.
     */
    EntryIterator getComments();
    
    /**
     * Returns the comments related to this item.
     *
     * @return the comment pointers.
     */
    EntryIterator getComments(CJournalRequest journalRequest);
    
    boolean hasComments();
    
    int getCommentCount();
    
    /**
     * Whether or not this entry is a preview entry.
     * 
     * @see Entry#isPreview()
     */
    default boolean isPreview() {
        return getEntry().isPreview();
    }
    
    /**
     * Whether or not this item exists (i.e., is neither synthetic nor a preview).
     * 
     * @see #isPreview()
     * @see #isSynthetic()
     */
    default boolean exists() {
        // An item exists only if it is neither synthetic nor part of a preview entry; preview
        // status comes from the entry.
        return !(isSynthetic() || isPreview());
    }
    
    /**
     * Prints the anchors for this item so that it can be referenced in the page.
     */
    @SDL( tag = "anchors", includePaths = {"item"} )
    default void printAnchors(PrintWriter out) throws IOException {
        // Anchors are written only for the title or for items with a nonzero id. Four empty
        // anchors are written, by name and by DOM id, for both the item-number id and the item id,
        // so links of either form resolve.
        if (isTitle() || (getId() != 0)) {
            TractionId num = getTractionItemNumber();
            HtmlUtil.printStartTag(out, "A", ImmutableMap.of("name", num.getName()));
            HtmlUtil.printEndTag(out, "A");
            
            HtmlUtil.printStartTag(out, "A", ImmutableMap.of("name", num.getDomId()));
            HtmlUtil.printEndTag(out, "A");
            
            // By default the item id equals getTractionId, so those two anchors may name the entry
            // rather than the numbered item.
            TractionId id = getTractionItemId();
            HtmlUtil.printStartTag(out, "A", ImmutableMap.of("name", id.getName()));
            HtmlUtil.printEndTag(out, "A");
            
            HtmlUtil.printStartTag(out, "A", ImmutableMap.of("name", id.getDomId()));
            HtmlUtil.printEndTag(out, "A");
        }
    }
    
    /**
     * Whether or not the checkbox is to be shown for this item.
     */
    @SDL( includePaths = {"item"}, newScope = true )
    boolean showCheckbox(Scope config);
    
    /**
     * Returns a new comment on this item in the given project.
     * 
     * @throws AuthenticationException if the comment cannot be created for the current user
     */
    @SDL( ignore = true )
    NewEntry createNewComment(Project project) throws AuthenticationException;
    
}
