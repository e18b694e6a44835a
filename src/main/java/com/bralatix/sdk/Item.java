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
import com.bralatix.sdk.view.Heading;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.function.Function;

/**
 * An individual item within an entry.
 */
@SDL(tag = "item", includePaths = "item")
public interface Item {
  

  /**
   * Display options for this item for this request.
   */
  public interface DisplayOption {
  }

  static enum StandardDisplayOption implements DisplayOption {
    SHOW, HIGHLIGHT,
  }

  /**
   * Picks which content accessor renders an item for a format: TEXT_ONLY uses plain text,
   * TEXT_ONLY_FOR_HTML uses HTML-escaped text, HTML uses raw content. Any other format constant
   * throws.
   */
  public static Function<Item,String> getFormatter(TextFormat format) {
  
    Function<Item,String> result;
  
    switch(format) {
    case TEXT_ONLY:
      result = Item::getContentText;
      break;
    case TEXT_ONLY_FOR_HTML:
      result = Item::getContentHtmlText;
      break;
    case HTML:
      result = Item::getContent;
      break;
    default:
      throw new MatchException(null, null);
    }
  
    return result;
  }
  

  /**
   * Gets the fully qualified id for this item.
   * 
   * @return the fully qualified id for this item.
   */
  TractionId getTractionId();

  /**
   * Gets the fully qualified id for this item.
   * 
   * @return the fully qualified id for this item.
   */
  @SDL(ignore = true)
  default TractionId getTractionItemId() {
    return getTractionId();
  }

  /**
   * Gets the fully qualified item number for this item.
   * 
   * @return the fully qualified item number for this item
   */
  @SDL(ignore = true)
  TractionId getTractionItemNumber();

  /**
   * Gets the entry containing this item.
   * 
   * @return the entry containing this item.
   */
  @SDL(recurse = false)
  Entry getEntry();

  /**
   * Gets the item number.
   * 
   * @return the item number, or 0.
   */
  @SDL(aliases = "item.number:item.itemnum")
  int getNumber();

  /**
   * Gets the version-specific item instance id of this item.
   * 
   * @return the item ID, or 0.
   */
  @SDL(aliases = "item.id:item.itemid")
  int getId();

  /**
   * Returns the content of this item. The content may be HTML or plain text depending on the item
   * type and the entry. The content should be processed by the {@link com.bralatix.sdk.util.HtmlUtil}
   * class for correct display in an HTML context.
   * 
   * @return the content of this item
   */
  @SDL(includePaths="item")
  String getContent();
  
  /**
   * Returns the content of this item, in plain text format.
   * 
   * @return the content of this item in plain text form, or null
   */  
  String getContentText();
  
  /**
   * Returns the content of this item, in plain text format but with HTML escaping.
   * 
   * @return the content of this item in plain text form, or null
   */
  @SDL(includePaths = "item")
  String getContentHtmlText();
  
  /**
   * Returns the content of this item, rendered in the requested format.
   * 
   * @param format the desired output format
   * @return the content of this item in the given format, or null 
   */
  @SDL(ignore = true)
  @Beta
  String getContent(TextFormat format);
  
  /**
   * Returns the content of this item as a block, like an embedded quote or code block.
   * 
   * @return the block content, or null
   */
  @SDL(includePaths = "item")
  @Beta
  String getBlockContent();

  /**
   * Returns a snippet from the item, with search highlighting markup included.
   * 
   * @return the snippet
   */
  @SDL(includePaths="item")
  String getSnippet();

  /**
   * Returns a snippet from the item. The method is like {@link #getSnippet()} but allows the view
   * code to specify the size and highlighting specifics.
   * 
   * @param size required size for the snippet including context
   * @param highlighter the highlighter to format the matches in the snippet
   * @param userQueryToHighlight the search terms the user typed to highlight in the snippet
   * @param textFormat output text format desired
   * @param options output format options
   * @return the formatted snippet
   */
  @SDL(ignore = true)
  String getSnippet(SnippetSize size, SearchTermHighlighter highlighter, String userQueryToHighlight,
      TextFormat textFormat, SearchResultHighlighter.Options options);
  
  /**
   * Gets a search result snippet text for this item with search result highlighting.
   * @param highlighter the highlighter to format the matches in the snippet 
   * @param textFormat output text format desired 
   * @param options output format options 
   * @return the formatted snippet text
   */
  @SDL(ignore = true)
  String getSnippet(SearchResultHighlighter highlighter, TextFormat textFormat, SearchResultHighlighter.Options options);    

  boolean isTitle();

  boolean isSynthetic();

  boolean isLead();

  boolean isBody();

  boolean hasLabel();

  boolean isSearchHit();

  boolean isLabelMatch();

  @SDL(ignore = true)
  TractionId getEllipsesTargetId();

  /**
   * The result is true only when an ellipsis target id exists.
   */
  @SDL(recurse = false)
  default boolean showEllipsis() {
    if (getEllipsesTargetId() == null) {
      return false;
    }
    return true;
  }

  @SDL(tag = "ellipsis.url", aliases = "item.ellipsis.url:ellipsisurl")
  default String getEllipsisUrl(TractionUrlGenerator urlgen) {
    TractionId targetId = getEllipsesTargetId();
    if (targetId == null) {
      return null;
    }
    if (urlgen == null) {
      urlgen = getEntry().getContext().getUrl().getUrlGenerator();
    }
    return urlgen.ellipsis(targetId);
  }

  boolean showHighlighted();
  
  public LabelSet getLabels();

  /**
   * @return the proxy labels of this item
   */
  public LabelSet getProxyLabels();

  /**
   * Returns true if <strong>any</strong> other entries refer to this item.
   * 
   * @return true if any other entry is a referer
   */
  @SDL(tag = "hasreferences")
  boolean hasReferences();

  ItemReferenceSet getReferences();

  EntryIterator getComments();

  EntryIterator getComments(CJournalRequest cJournalRequest);

  boolean hasComments();

  int getCommentCount();

  /**
   * Preview status comes from the owning entry, so every item of a preview entry reports preview.
   */
  default boolean isPreview() {
    return getEntry().isPreview();
  }

  /**
   * Only items that are neither synthetic nor in a preview entry count as existing.
   */
  default boolean exists() {
    return (!isSynthetic() && !isPreview());
  }

  /**
   * Print the name and DOM id anchors of this item's item number.
   * 
   * @param out the output stream to receive the anchors
   * @throws IOException if writing fails
   */
  @SDL(tag = "anchors", includePaths = "item")
  default void printAnchors(PrintWriter out) throws IOException {
    // No anchors for non-title items without an id
    if (!this.isTitle() && getId() == 0) {
      return;
    }
    // Writes four empty A elements, naming the item number and its DOM id, then the item id
    // and its DOM id.
    TractionId num = getTractionItemNumber();
    HtmlUtil.printStartTag(out, "A", ImmutableMap.of("name", num.getName()));
    HtmlUtil.printEndTag(out, "A");
    HtmlUtil.printStartTag(out, "A", ImmutableMap.of("name", num.getDomId()));
    HtmlUtil.printEndTag(out, "A");
    TractionId id = getTractionItemId();
    HtmlUtil.printStartTag(out, "A", ImmutableMap.of("name", id.getName()));
    HtmlUtil.printEndTag(out, "A");
    HtmlUtil.printStartTag(out, "A", ImmutableMap.of("name", id.getDomId()));
    HtmlUtil.printEndTag(out, "A");
  }

  @SDL(includePaths = "item", newScope=true)
  boolean showCheckbox(Scope scope);

  /**
   * Creates a new comment for this item.
   * 
   * @param p the project of the comment
   * @return a new comment
   * @throws AuthenticationException if the comment may not be created
   */
  @SDL(ignore=true)
  NewEntry createNewComment(Project p) throws AuthenticationException;


  /**
   * Defaults to the full heading range, levels 1 through 6.
   */
  @SDL(ignore=true)
  default Heading getHeading() {
    return getHeading(1, 6);
  }

  /**
   * Gets the heading for this item, limited to the given levels.
   * 
   * @param min the minimum level to return
   * @param max the maximum level to return
   * @return the heading
   */
  @SDL(ignore=true)
  Heading getHeading(int min, int max);

  
}
