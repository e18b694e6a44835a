/*
 * Models the items of an entry: the stored title and body items, plus generated items such as
 * pseudo-token, snippet, feed-summary and update-link items. Each item is built by a static
 * factory from an EntryItemData, which supplies the stored rows, text, labels, comments and
 * references. Stored content is reflowed against the entry's token renderers, then converted
 * between HTML and text forms on demand. Snippets come either from highlighting the request's
 * search terms or from truncating the item's text, rendered with a snippet flag set on the current
 * Scope. The traction id, label data and label-match flag are each computed on first use and
 * cached per instance.
 */
package core.traction.sdk;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.CustomLabelAction;
import com.bralatix.sdk.CustomLabelActionSet;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.ItemReferenceSet;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelSet;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.SharedData;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.CollectionEntryIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.PseudoToken;
import com.bralatix.sdk.util.BasicTermHighlighter;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.SearchResultHighlighter;
import com.bralatix.sdk.util.SearchTermHighlighter;
import com.bralatix.sdk.util.SnippetSize;
import com.bralatix.sdk.util.SnippetUtil;
import com.bralatix.sdk.util.StandardSearchResultHighlighter;
import com.bralatix.sdk.util.StandardSnippetSize;
import com.bralatix.sdk.util.StringWriteUtil;
import com.bralatix.sdk.util.TextFormat;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;
import com.bralatix.sdk.view.Heading;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.journal.atom.AtomFactory;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.TractionId_;
import core.traction.sdk.edit.NewEntry_;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import tsi.config.ParserConfiguration;
import tsi.sdk.Context_;
import tsi.sdk.ItemReferenceSet_;
import tsi.sdk.JournalRequest_;
import tsi.util.ContentRenderUtil;

public abstract class AbstractItem<I> implements Item {
   protected final I dbItem;

   protected final int id;
   protected final int number;
   /**
    * Filled on first call to tractionId() and reused afterwards.
    */
   private TractionId_ tractionId;

   /**
    * Single source for the row text, labels, comments, references and owning entry; every lookup
    * by id goes through it.
    */
   protected final EntryItemData<I> entryItemData;

   /**
    * Items backed by stored content, whose comments, references and labels are read from
    * entryItemData using this item's id.
    */
   private static abstract class ContentItem<I> extends AbstractItem<I> {
      public ContentItem(
            EntryItemData<I> entryItemData,
            I dbItem,
            int id,
            int number) {
         super(entryItemData, dbItem, id, number);
      }

      @Override
      public final boolean isSynthetic() {
         return false;
      }

      /**
       * Reflows the stored raw text with the owning entry's token renderers and entry properties.
       */
      protected final String getReflowedContent() {
         return getReflowedContent(sdkEntryImpl(), getRawContent());
      }

      @Override
      public final boolean hasReferences() {
         return entryItemData.getItemReferences(id).hasReferences();
      }

      @Override
      public final ItemReferenceSet getReferences() {
         return entryItemData.getItemReferences(id);
      }

      @Override
      public final EntryIterator getComments() {
         // Passes a copy of the entry's journal request rather than the request itself.
         return getComments(jreq().copy());
      }

      @Override
      public final EntryIterator getComments(CJournalRequest jrequest) {
         boolean reverse = shouldReverseComments();
         List<? extends Reference> references =
               entryItemData.getCommentReferences(id);
         // Sort order 2 means the comment references are reversed before iterating. This matches
         // shouldReverseComments, so any other user setting gives order 1 and a reversed list is
         // reported as 2.
         int sortOrder = (reverse ? 2 : 1);

         // A null or empty reference list still yields an iterator that reports the chosen sort
         // order.
         if (CollectionsUtil.isNullOrEmpty(references)) {
            return EntryIterator.EmptyEntryIterator.withSortOrder(sortOrder);
         }

         // Reversal happens before results are fetched, so getCommentResults receives the
         // references already in reversed order.
         if (reverse) {
            references = references.reversed();
         }

         return new CollectionEntryIterator(
               entryItemData.getCommentResults(jrequest, references),
               sortOrder);
      }

      @Override
      public final int getCommentCount() {
         return entryItemData.getItemCommentCount(id);
      }

      @Override
      public final boolean hasComments() {
         // Uses the same stored count as getCommentCount, so hasComments is true exactly when that
         // count is positive.
         if (entryItemData.getItemCommentCount(id) > 0) {
            return true;
         } else {
            return false;
         }
      }

      /**
       * Label data is built from the stored row for this item.
       */
      @Override
      protected final LabelData getInitLabelData() {
         return entryItemData.createLabelData(this, dbItem);
      }
   }

   /**
    * Title items whose displayed text replaces the stored title. They are built with id 0 and
    * number 0, so isTitle is true and isBody false. They are never search hits, are left out of
    * edit rendering and have no heading.
    */
   private static abstract class SubstitutedTitleItem<I>
         extends AbstractItem.ContentItem<I> {
      private ItemReferenceSet_ itemRefs;

      public SubstitutedTitleItem(
            EntryItemData<I> entryItemData,
            I dbItem) {
         super(entryItemData, dbItem, 0, 0);
      }

      @Override
      public final boolean isSearchHit() {
         return false;
      }

      @Override
      public final boolean includeInEditRendering() {
         return false;
      }

      @Override
      public final Heading getHeading(int minimumLevel, int maximumLevel) {
         return null;
      }
   }

   /**
    * Ordinary stored title or body item; its content is the reflowed stored text.
    */
   private static final class NormalContentItem<I>
         extends AbstractItem.ContentItem<I> {
      public NormalContentItem(
            EntryItemData<I> entryItemData,
            I dbItem,
            int id,
            int num) {
         super(entryItemData, dbItem, id, num);
      }

      @Override
      public final String getContent() {
         String content = getReflowedContent();
         // Titles drop leading and trailing whitespace; body content is returned exactly as
         // reflowed.
         if (isTitle()) {
            return content.trim();
         } else {
            return content;
         }
      }

      @Override
      public final boolean isSearchHit() {
         // Search-hit status is looked up on the owning entry by this item's id.
         return entryItemData.getEntry().isItemSearchHit(getId());
      }

      @Override
      public final boolean includeInEditRendering() {
         return entryItemData.includeInEditRendering(dbItem);
      }

      @Override
      public final Heading getHeading(int minimumLevel, int maximumLevel) {
         return entryItemData.createHeading(dbItem, minimumLevel, maximumLevel);
      }
   }

   /**
    * Title shown for an entry displayed as an update.
    */
   private static final class UpdateTitleItem<I>
         extends AbstractItem.SubstitutedTitleItem<I> {
      public UpdateTitleItem(
            EntryItemData<I> entryItemData,
            I dbItem) {
         super(entryItemData, dbItem);
      }

      @Override
      public final String getContent() {
         // Builds the localized "updates_title" message from the original entry's name and the raw
         // stored title, then reflows and trims the result, so tokens inside the title still
         // render.
         AbstractEntry<?, ?, I, ?, ?, ?, ?, ?> entry = sdkEntryImpl();
         return getReflowedContent(
               entry,
               i18n.core(
                     "updates_title",
                     entry.getOriginalId().getName(),
                     getRawContent())).trim();
      }
   }

   /**
    * Title for an erased entry; its content is always the localized "erased_title" text, and the
    * stored text is never read.
    */
   private static final class ExcisedTitleItem<I>
         extends AbstractItem.SubstitutedTitleItem<I> {
      public ExcisedTitleItem(
            EntryItemData<I> entryItemData,
            I dbItem) {
         super(entryItemData, dbItem);
      }

      @Override
      public final String getContent() {
         return i18n.core("erased_title");
      }
   }

   /**
    * Generated items with no stored comments, references or labels. They always count as body and
    * never as title, even where id is 0.
    */
   private static abstract class SyntheticItem<I>
         extends AbstractItem<I> {
      private ItemReferenceSet_ itemRefs;

      public SyntheticItem(
            EntryItemData<I> entryItemData,
            I dbItem,
            int id,
            int number) {
         super(entryItemData, dbItem, id, number);
      }

      @Override
      public final boolean isSynthetic() {
         return true;
      }

      @Override
      public final boolean isSearchHit() {
         return false;
      }

      @Override
      public final boolean isTitle() {
         return false;
      }

      @Override
      public final boolean isBody() {
         return true;
      }

      @Override
      public final boolean hasComments() {
         return false;
      }

      @Override
      public final int getCommentCount() {
         return 0;
      }

      @Override
      public final boolean hasReferences() { return false; }

      @Override
      public final ItemReferenceSet getReferences() {
         // Creates the empty reference set on first request and hands back the same instance
         // afterwards.
         if (itemRefs == null) {
            itemRefs = new ItemReferenceSet_();
         }
         return itemRefs;
      }

      @Override
      public final EntryIterator getComments() {
         return emptyEntryIteratorForComments();
      }

      @Override
      public final EntryIterator getComments(CJournalRequest jrequest) {
         return emptyEntryIteratorForComments();
      }

      @Override
      protected final LabelData getInitLabelData() {
         // Empty label data, so hasLabel is false and findLabelMatch returns false for every
         // synthetic item.
         return new LabelData(this, ImmutableList.of(), ImmutableList.of());
      }

      @Override
      public final Heading getHeading(int minimumLevel, int maximumLevel) {
         return null;
      }
   }

   /**
    * Synthetic item whose content is the pseudo-token's string; it is backed by an empty synthetic
    * row.
    */
   private static final class PseudoTokenItem<I> extends AbstractItem.SyntheticItem<I> {
      private final PseudoToken pseudoToken;

      public static final <I> AbstractItem.PseudoTokenItem<I>
         createInstance(
               EntryItemData<I> entryItemData,
               int number,
               PseudoToken pseudoToken) {
         return new AbstractItem.PseudoTokenItem<>(
               entryItemData,
               entryItemData.createEmptySyntheticDbItem(),
               number,
               pseudoToken);
      }

      private PseudoTokenItem(
            EntryItemData<I> entryItemData,
            I dbItem,
            int number,
            PseudoToken pseudoToken) {
         // id is fixed at 0; only the caller's number distinguishes one pseudo-token item from
         // another.
         super(entryItemData, dbItem, 0, number);
         this.pseudoToken = pseudoToken;
      }

      @Override
      public final String getContent() {
         return pseudoToken.get();
      }
   }

   /**
    * Synthetic items whose row already holds final output, so content is the raw text with no
    * reflow.
    */
   private static abstract class PreRenderedItem<I> extends
         AbstractItem.SyntheticItem<I> {
      public PreRenderedItem(
            EntryItemData<I> entryItemData,
            I dbItem,
            int id,
            int number) {
         super(entryItemData, dbItem, id, number);
      }

      @Override
      public final String getContent() {
         return getRawContent();
      }
      
   }

   /**
    * Pre-rendered item with no extra behaviour, used for the synthetic update-link item.
    */
   private static final class GenericPreRenderedItem<I> extends PreRenderedItem<I>  {
	   public GenericPreRenderedItem(
	            EntryItemData<I> entryItemData,
	            I dbItem,
	            int id,
	            int number) {
	         super(entryItemData, dbItem, id, number);
	      }

   }
   
   /**
    * Pre-rendered item holding an already computed snippet. isSnippetItem is true, so getSnippet
    * returns its content unchanged.
    */
   private static final class SnippetItem<I>
         extends AbstractItem.PreRenderedItem<I> {
      
      public static final <I> AbstractItem.SnippetItem<I>
         createInstance(
               EntryItemData<I> entryItemData,
               String snippet) {

         // The snippet text is stored in a synthetic row, with id 0 and number 1, so isLead
         // reports true.
         return new AbstractItem.SnippetItem<>(
               entryItemData,
               entryItemData.createSyntheticDbItem(snippet),
               0,
               1);
      }

      private SnippetItem(
            EntryItemData<I> entryItemData,
            I dbItem,
            int id,
            int number) {
         super(entryItemData, dbItem, id, number);
      }

      @Override
      protected final boolean isSnippetItem() {
         return true;
      }
   }

   /**
    * Synthetic item carrying the entry's feed summary, built from a row that entryItemData
    * prepares.
    */
   private static final class FeedSummaryItem<I>
         extends AbstractItem.SyntheticItem<I> {
      private static final <I> AbstractItem.FeedSummaryItem<I>
      createInstance(EntryItemData<I> entryItemData) {
         return new AbstractItem.FeedSummaryItem<>(
               entryItemData,
               entryItemData.createFeedSummaryDbItem());
      }

      public FeedSummaryItem(
            EntryItemData<I> entryItemData,
            I dbItem) {
         // Fixed id 1 and number 1, so the item reports as both body and lead.
         super(entryItemData, dbItem, 1, 1);
      }

      @Override
      public final String getContent() {
         // Rendering is timed under the feed-summary meter and runs in fast mode. Both resources
         // close when the block exits, even on an exception, in reverse order of opening.
         try (Resource runningTimer =
               Meter.contentRenderFeedSummary.getTimer().start();
               Resource runningFastMode =
               ThreadLocalData.startFastMode()) {
            return getRawContent();
         }
      }
   }

   /**
    * Chooses the title item. An entry displayed as an update gets an UpdateTitleItem, even if it
    * is also marked erased. Otherwise an erased entry gets an ExcisedTitleItem, and any other
    * entry gets a normal item with id 0 and number 0.
    */
   public static final <I> AbstractItem<I> createTitleItem(
         EntryItemData<I> entryItemData) {
      I titleDbItem = entryItemData.getDbItemById(0);

      if (titleDbItem == null) {
         // no title item stored, so use a placeholder item
         titleDbItem = entryItemData.createPlaceholderTitleDbItem();
      }

      if (entryItemData.displayAsUpdate()) {
         return new UpdateTitleItem<>(entryItemData, titleDbItem);
      } else if (entryItemData.displayAsErased()) {
         return new ExcisedTitleItem<>(entryItemData, titleDbItem);
      } else {
         return new NormalContentItem<>(entryItemData, titleDbItem, 0, 0);
      }
   }

   public static final <I> AbstractItem<I> createContentItem(
         EntryItemData<I> entryItemData,
         I dbItem,
         int number) {
      // The id comes from the stored row itself, while the number is whatever position the caller
      // assigns.
      return new NormalContentItem<>(
            entryItemData,
            dbItem,
            entryItemData.getItemId(dbItem),
            number);
   }

   /**
    * if this is an actual item, create and return it.
    */
   public static final <I> AbstractItem<I> createAdditionalContentItemIfAvailable(
         EntryItemData<I> entryItemData,
         int number) {
      // Returns null when no stored row exists at this number, so callers can probe successive
      // numbers until one is missing.
      I dbItem = entryItemData.getDbItemByNumber(number);

      if (dbItem == null) {
         return null;
      } else {
         return createContentItem(entryItemData, dbItem, number);
      }
   }

   /**
    * Delegates to PseudoTokenItem, which supplies its own empty synthetic row.
    */
   public static final <I> AbstractItem<I> createPseudoTokenItem(
         EntryItemData<I> entryItemData,
         int number,
         PseudoToken pseudoToken) {

      return PseudoTokenItem.createInstance(
            entryItemData,
            number,
            pseudoToken);
   }

   /**
    * Delegates to FeedSummaryItem, which asks entryItemData for the feed-summary row.
    */
   public static final <I> AbstractItem<I> createFeedSummaryItem(
         EntryItemData<I> entryItemData) {
      return FeedSummaryItem.createInstance(entryItemData);
   }

   /**
    * Marks the scope as rendering for a snippet; each start must be matched by stopSnippetMode, or
    * later rendering on the same scope keeps the flag.
    */
   public static final void startSnippetMode(Scope scope) {
      scope.putBooleanProperty("item.forsnippet", true);
   }

   public static final void stopSnippetMode(Scope scope) {
      scope.clearLocalVariable("item.forsnippet");
   }

   public static final void startFeedSummaryMode(Scope scope) {
      // feed summary mode is marked by both item.forfeedsummary
      // and feedSummary
      scope.putBooleanProperty("item.forfeedsummary", true);
      scope.putBooleanProperty("feedSummary", true);
   }

   /**
    * Clears both flags set by startFeedSummaryMode.
    */
   public static final void stopFeedSummaryMode(Scope scope) {
      scope.clearLocalVariable("item.forfeedsummary");
      scope.clearLocalVariable("feedSummary");
   }

   /**
    * Static so that items without their own reflow step, such as UpdateTitleItem, can reflow
    * arbitrary text against a given entry.
    */
   public static final String getReflowedContent(
         AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry,
         String rawRendering) {
      return ContentRenderUtil.reflow(
            rawRendering,
            entry.getTokenRendererSet(),
            entry.getEntryInfo().getEntryProperties());
   }

   public static final <I> AbstractItem<I> createSyntheticUpdateLinkItem(
         EntryItemData<I> entryItemData,
         int number) {
      // Prints the entry's update-link HTML into a string and stores it in a synthetic row, so the
      // item renders it verbatim.
      return new GenericPreRenderedItem<>(
            entryItemData,
            entryItemData.createSyntheticDbItem(
                  StringWriteUtil.getPrintedString(
                        ItemCollection.syntheticUpdateLinkItemHtmlWriter(
                              entryItemData.getEntry()))),
            0, // this item will only represent a single item
            number); // so whatever number gets passed in
   }

   /**
    * Creates a pre-rendered snippet item from the snippet computed over all
    * normal items after the first one.
    */
   public static final <I> AbstractItem<I> createSnippetItem(
         EntryItemData<I> entryItemData,
         List<AbstractItem<I>> normalItems) {
      // normalItems must hold at least one item, because the first is skipped. For example, with
      // four items the snippet covers items at positions 1 to 3, and with exactly one item it
      // covers an empty stream.
      int sz = normalItems.size();
      // A method reference is passed rather than a stream, so getComputedSnippet can open a fresh
      // stream each time it needs one.
      return createSnippetItem(
            entryItemData,
            entryItemData.getEntry().getComputedSnippet(
                  normalItems.subList(1, sz)::stream));
   }

   public static final <I> AbstractItem<I> createSnippetItem(
         EntryItemData<I> entryItemData, String snippet) {
      return SnippetItem.createInstance(entryItemData, snippet);
   }

   public static final <I> AbstractItem<I> createExcisedItem(
         EntryItemData<I> entryItemData,
         I dbItem) {
      // Unlike createTitleItem, this wraps any given row as an erased title, with id 0 and number
      // 0.
      return new ExcisedTitleItem<>(entryItemData, dbItem);
   }

   public static final <I> AbstractItem<I> createPlaceholderLeadItem(
         EntryItemData<I> entryItemData) {
      // Placeholder row with id 1 and number 1, so it reports as body and lead.
      return new NormalContentItem<>(
            entryItemData,
            entryItemData.createPlaceholderLeadDbItem(),
            1, 1);
   }

   private static final String getState(
         boolean hasTodo, boolean hasDone) {
      if (hasTodo) {
         if (hasDone) {
            return "mixed";
         } else {
            return "todo";
         }
      } else {
         return "done";
      }
   }

   @Override
   public final String toString() {
      // Shows the backing row followed by the item number in parentheses.
      return dbItem + " (" + number + ")";
   }

   protected final String getRawContent() {
      // Unprocessed stored text for this item's row, with no reflow or format conversion.
      return entryItemData.getText(dbItem);
   }

   final EntryIterator emptyEntryIteratorForComments() {
      // Empty comment iterator that still reports the current user's comment sort order.
      return EntryIterator.EmptyEntryIterator
            .withSortOrder(getCommentSortOrder());
   }

   final boolean shouldReverseComments() {
      // Sort order 2 is the only value that reverses comments.
      if (getCommentSortOrder() == 2) {
         return true;
      } else {
         return false;
      }
   }

   final int getCommentSortOrder() {
      // Read from the current user's data on every call; it is not cached.
      return ctx().user().getUserDataInterpreter().getCommentSortOrder();
   }

   /**
    * Set by setHighlighted and reported by showHighlighted.
    */
   protected boolean highlighted = false;
   /**
    * Target id reported by getEllipsesTargetId; null unless setSkippedItemId is called.
    */
   protected TractionId_ skippedItemId = null;
   /**
    * null means not yet computed; fillInIsLabelMatch computes it once.
    */
   private Boolean isLabelMatch = null;
   /**
    * Filled on first use by getLabelData from the subclass's getInitLabelData.
    */
   private LabelData labelData = null;

   protected AbstractItem(
         EntryItemData<I> entryItemData,
         I dbItem, int id, int number) {
      this.entryItemData = entryItemData;
      this.dbItem = dbItem;
      this.id = id;
      this.number = number;
   }

   @Override
   public final TractionId getTractionId() {
      return tractionId();
   }

   @Override
   public final TractionId getTractionItemNumber() {
      // Uses the item number, while getTractionId uses the item id, so the two can differ for the
      // same item.
      return entryId().getItemNumber(getNumber());
   }

   @Override
   public final Entry getEntry() {
      return sdkEntryImpl();
   }

   @Override
   public final int getId() {
      return id;
   }

   @Override
   public final int getNumber() {
      return number;
   }

   /**
    * For stored items, id 0 means title and number 1 means lead. Note that isBody tests id != 0,
    * so a title is not reported as body here unless a subclass overrides it.
    */
   @Override
   public boolean isTitle() {
      if (id == 0) {
         return true;
      } else {
         return false;
      }
   }

   @Override
   public final boolean isLead() {
      // Only number 1 counts as lead, so title items built with number 0 are never lead.
      if (number == 1) {
         return true;
      } else {
         return false;
      }
   }

   @Override
   public boolean isBody() {
      if (id != 0) {
         return true;
      } else {
         return false;
      }
   }

   @Override
   public final TractionId getEllipsesTargetId() {
      return skippedItemId;
   }

   @Override
   public final boolean showHighlighted() {
      return highlighted;
   }

   @Override
   public final boolean isLabelMatch() {
      // The match is computed once on first call and reused on later calls.
      fillInIsLabelMatch();
      return isLabelMatch.booleanValue();
   }

   @Override
   public final boolean hasLabel() {
      // An item has a label when its label data lists at least one label name id.
      if (getLabelData().labelNameIds.isEmpty()) {
         return false;
      } else {
         return true;
      }
   }

   public final TractionId_ tractionId() {
      // Built from the entry's id and this item's id on first call and reused after that.
      if (tractionId == null) {
         tractionId = entryId().getItemId(getId());
      }
      return tractionId;
   }
   /**
    * Defaults to true; normal items ask entryItemData, and substituted titles return false.
    */
   public boolean includeInEditRendering() {
      return true;
   }

   public final I getRawItem() {
      return dbItem;
   }

   public final void setHighlighted(boolean on) {
      this.highlighted = on;
   }

   public final void setSkippedItemId(TractionId_ skippedItemId) {
      this.skippedItemId = skippedItemId;
   }

   final long getApproximateRenderingByteSize() {
      return entryItemData.getApproximateRenderingByteSize(dbItem);
   }

   public final Iterable<SimpleLabelInstance> getLabelInstances() {
      return getLabelData().labelInstances();
   }

   public final Iterable<Long> getLabelInstanceNameIds() {
      // Wrapped as unmodifiable so callers cannot change the cached label data.
      return Collections.unmodifiableList(getLabelData().labelNameIds);
   }

   public final Iterable<Label.Status> getLabelInstanceStatuses() {
      return getLabelData().statuses();
   }

   private final LabelData getLabelData() {
      // Initialized on first access only; hasLabel, isLabelMatch and the label accessors all share
      // the same instance.
      if (labelData == null) {
         labelData = getInitLabelData();
      }
      return labelData;
   }

   /**
    * Only RuntimeException is caught: it is logged with this item's toString, and an empty string
    * is returned instead.
    */
   public final String getContentSafe() {
      String ret = null;
      try {
         ret = getContent();
         return ret;
      } catch (RuntimeException e) {
         Debug.logWarning(Debug.sdk, e, "Failed to render item " + this);
         return "";
      }
   }

   public final String getContentSafeForSnippet() {
      // Sets the snippet flag before rendering. The finally block clears it even if rendering
      // throws, after the fast-mode resource has closed.
      Scope scope = ctx().getCurrentScope();
      // render in snippet mode for the duration of this call
      startSnippetMode(scope);
      try (Resource runningFastMode = ThreadLocalData.startFastMode()) {
         return getContentSafe();
      } finally {
         stopSnippetMode(scope);
      }
   }

   @Override
   public final String getContentText() {
      String content = getContent();

      // Conversion depends on the entry's rendering format. Any value not listed leaves the
      // content unchanged.
      switch (getRenderingFormat()) {
         case HTML:
            content = Transformer.htmlToTextOnly().transform(content);
            break;

         case TEXT_ONLY:
            // Already done
            break;

         case TEXT_ONLY_FOR_HTML:
            // This was text, then converted to HTML.
            // So go back to text-only.
            content = Transformer.htmlToTextOnly().transform(content);
            break;
      }

      return content;
   }

   @Override
   public final String getContent(TextFormat format) {
      // HTML returns content as stored or reflowed, TEXT_ONLY strips markup, and
      // TEXT_ONLY_FOR_HTML yields HTML-safe text. Any other value throws.
      switch (format) {
         case HTML:
            return getContent();
         case TEXT_ONLY:
            return getContentText();
         case TEXT_ONLY_FOR_HTML:
            return getContentHtmlText();
         default:
            throw new UnsupportedOperationException();
      }
   }

   /**
    * Return item content, enclosed in a block tag appropriate for this item
    * when the entry was loaded as HTML.
    */
   @Override
   public final String getBlockContent() {
      String content = getContent();
      TextFormat getTextFormat = getEntry().getLoadedTextFormat();
      // The configuration picks the block tag from the content, then applies it. Entries not
      // loaded as HTML get the content unwrapped.
      if (TextFormat.HTML == getTextFormat) {
         return ParserConfiguration.getInstance()
               .getEncloseInBlockTag(content)
               .apply(content);
      }
      return content;
   }

   @Override
   public final String getContentHtmlText() {
      String content = getContent();

      // HTML is converted to its text-for-HTML form, and plain text is escaped with line breaks
      // added. Content already in TEXT_ONLY_FOR_HTML passes through.
      switch (getRenderingFormat()) {
         case HTML:
            content = Transformer.htmlToTextOnlyForHtml().transform(getContent());
            break;

         case TEXT_ONLY:
            // Plain text: render as HTML-safe text with line breaks.
            content = HtmlUtil.getLiteralTextWithLineBreaks(content);
            break;

         case TEXT_ONLY_FOR_HTML:
            // Already done.
            break;
      }

      return content;
   }

   @Override
   public final String getSnippet() {
      // Checks run in order. Snippet items return their stored snippet, and other synthetic items
      // return "". Search hits are highlighted at SHORTER size, and all remaining items are
      // whitespace-collapsed and truncated to SHORTER's maximum length.
      if (isSnippetItem()) {
         return getContent();
      } else if (isSynthetic()) {
         return "";
      } else if (isSearchHit()) {
         return getSnippet(
               StandardSnippetSize.SHORTER,
               BasicTermHighlighter.DEFAULT_FOR_HTML,
               " ... ",
               getSnippetOutputFormat(),
               Entry.COMPUTED_ITEM_SNIPPET_OPTIONS);
      } else {
         return getSnippetFromTruncation(
               true,
               StandardSnippetSize.SHORTER.getMaxResultLength());
      }
   }

   @Override
   public String getSnippet(
         SnippetSize snippetSize,
         SearchTermHighlighter termHighlighter,
         String betweenParts,
         TextFormat outputFormat,
         SearchResultHighlighter.Options options) {
      // Synthetic items, including snippet items, always yield "" from this overload.
      if (isSynthetic()) {
         return "";
      } else {
         List<String> terms =
               sdkEntryImpl().jreq().getSearchResultHighlighterTerms();
         // With no search terms, a result is produced only if the options ask for one. It is then
         // a truncation at the given size, or at SHORT when size is null.
         if (terms.isEmpty()) {
            if (options.shouldStillGenerateResultOnNoHits()) {
               return getSnippetFromTruncation(
                     options.collapseWhitespaceInInput(),
                     ObjectUtils.getIfNull(snippetSize, StandardSnippetSize.SHORT).getMaxResultLength());
            } else {
               return "";
            }
         } else {
            // Null arguments fall back to defaults: the format's default term highlighter, SHORT
            // size and " ... " between parts.
            SearchResultHighlighter highlighter =
                  StandardSearchResultHighlighter.createInstance(
                        terms,
                        ObjectUtils.getIfNull(
                              termHighlighter,
                              SearchResultHighlighter
                                    .getDefaultSearchTermHighlighter(
                                          outputFormat)),
                        ObjectUtils.getIfNull(snippetSize,
                              StandardSnippetSize.SHORT),
                        ObjectUtils.getIfNull(betweenParts, " ... "));

            return getSnippet(highlighter, outputFormat, options);
         }
      }
   }

   @Override
   public String getSnippet(
         SearchResultHighlighter highlighter,
         TextFormat outputFormat,
         SearchResultHighlighter.Options options) {
      // A null format falls back to the format derived from the rendering format, and a null
      // highlighter to the request's search highlighter.
      if (outputFormat == null) {
         outputFormat = getSnippetOutputFormat();
      }

      if (highlighter == null) {
         highlighter = jreq().getSearchHighlighter();
      }

      // Input is always plain text rendered in snippet mode; the highlighter converts it to the
      // chosen output format.
      return highlighter.getHighlightedText(
            getContentTextForSnippet(),
            TextFormat.TEXT_ONLY,
            outputFormat,
            ObjectUtils.getIfNull(
                  options,
                  Entry.COMPUTED_ITEM_SNIPPET_OPTIONS));
   }

   protected final AbstractEntry<?, ?, I, ?, ?, ?, ?, ?> sdkEntryImpl() {
      return entryItemData.getEntry();
   }

   protected final JournalRequest_ jreq() {
      return sdkEntryImpl().jreq();
   }

   protected final Context_ ctx() {
      return sdkEntryImpl().ctx();
   }

   protected final TextFormat getRenderingFormat() {
      return sdkEntryImpl().getRenderingFormat();
   }

   protected final TextFormat getSnippetOutputFormat() {
      // HTML and text-for-HTML entries both produce snippets as text-for-HTML; only plain-text
      // entries produce plain text.
      switch (getRenderingFormat()) {
         case TEXT_ONLY:
            return TextFormat.TEXT_ONLY;
         case HTML:
         case TEXT_ONLY_FOR_HTML:
            return TextFormat.TEXT_ONLY_FOR_HTML;
         default:
            throw new UnsupportedOperationException();
      }
   }

   protected abstract LabelData getInitLabelData();

   protected final String getSnippetFromTruncation(
         boolean collapseWhitespace, int maxLength) {
      // normalizeSpace trims the text and collapses each run of whitespace into a single space
      // before truncation. The truncated result is then formatted as TEXT_ONLY_FOR_HTML with "..."
      // marking the cut.
      String content = getContentTextForSnippet();
      if (collapseWhitespace) {
         content = StringUtils.normalizeSpace(content);
      }
      return TextFormat.TEXT_ONLY_FOR_HTML.getFormattedOutput(
            SnippetUtil.truncateTokenized(
                  content,
                  maxLength,
                  "..."));
   }

   protected boolean isSnippetItem() {
      return false;
   }

   protected final boolean findLabelMatch() {
      // False without an active label request or without any labels on this item. Otherwise it is
      // true as soon as one requested label name passes the presence and status check.
      if (!sdkEntryImpl().labelRequestInEffect()) {
         return false;
      }

      if (!hasLabel()) {
         return false;
      }

      for (LabelName cur : sdkEntryImpl().labelsQuery.getRequestedLabelNames()) {
         if (labelIsPresentAndMatchesStatus(
               cur.getId(),
               sdkEntryImpl().labelsQuery.getLabelStatus().getCode())) {
            return true;
         }
      }
      return false;
   }

   private final String getContentTextForSnippet() {
      // Same snippet-mode bracketing as getContentSafeForSnippet, but exceptions from
      // getContentText propagate to the caller.
      Scope scope = ctx().getCurrentScope();
      // render in snippet mode for the duration of this call
      startSnippetMode(scope);
      try (Resource flash = ThreadLocalData.startFastMode()) {
         return getContentText();
      } finally {
         stopSnippetMode(scope);
      }
   }

   @Override
   public final LabelSet getLabels() {
      // Synthetic items always report the empty label set.
      return isSynthetic() ?
            LabelSet.EMPTY :
            LabelInstancesLabelSet.createInstanceForItem(this, false);
   }

   @Override
   public final LabelSet getProxyLabels() {
      // Only the title item of a proxy entry exposes proxy labels.
      return isProxyTitleItem() ?
            LabelInstancesLabelSet.createInstanceForItem(this, true) :
            LabelSet.EMPTY;
   }

   @Override
   public final boolean showCheckbox(Scope scope) {
      // Items for which exists() is false never show a checkbox, and no scope variables are
      // written for them.
      if (!exists()) {
         return false;
      }
      return showCheckboxImpl(scope);
   }

   @Override
   public final NewEntry createNewComment(Project postProject)
         throws AuthenticationException {
      // postProject must be a Project_, or the cast throws ClassCastException.
      return NewEntry_.createNewCommentEntry(
            this,
            (Project_) postProject,
            null);
   }

   public final AtomFactory<?, ?, ?, ?, ?, ?> atoms() {
      return sdkEntryImpl().atoms();
   }

   private final TractionId_ entryId() {
      return (TractionId_) sdkEntryImpl().getTractionId();
   }

   private final boolean isProxyTitleItem() {
      return isTitle() && sdkEntryImpl().isProxy();
   }

   private final void fillInIsLabelMatch() {
      if (isLabelMatch == null) {
         isLabelMatch = findLabelMatch();
      }
   }

   private final boolean labelIsPresentAndMatchesStatus(long labelNameId,
                                                        int requestedStatus) {
      LabelData data = getLabelData();

      // labelNameIds and statuses are parallel lists, so the index found here also locates the
      // label's status.
      int idx = data.labelNameIds.indexOf(labelNameId);
      if (idx == -1) {
         return false;
      }

      if (0 == requestedStatus) {
         // user just wants label to be present
         return true;
      }

      // Without recorded statuses, only a presence-only request (code 0) can match.
      if (data.statuses == null) {
         return false;
      }

      // For any nonzero requested status, the label matches only when its recorded status at that
      // index is not CURRENT.
      if (! (Label.Status.CURRENT == data.statuses.get(idx))) {
         return true;
      }

      return false;
   }

   /**
    * Looks for current Todo or Done labels on this item and, if any are
    * present, stores the scope variables needed to render a checkbox:
    * "readonly" (true if the user may not reclassify the labels), "state"
    * ("todo", "done" or "mixed"), and "todoaction" and "doneaction" (the
    * unique ids of the custom todo and done label actions).
    *
    * @return true if a checkbox should be shown
    */
   private final boolean showCheckboxImpl(Scope scope) {

      boolean ret = false;
      Context_ ctx = ctx();
      SharedData shared = ctx.getSharedData();

      // Some variables we'll use in the end
      // If we have one, we'll need both
      String todoActionId = shared.get("__todo_action_id", String.class);
      String doneActionId;
      if (todoActionId == null) {
         // Look up the label actions
         CustomLabelActionSet actions =
               ctx.getJournal().getJournalProperties().getCustomLabelActionSet(
                     ctx);

         CustomLabelAction todoAction = actions.getTodoAction();
         CustomLabelAction doneAction = actions.getDoneAction();

         todoActionId = todoAction == null ? "" : todoAction.getUniqueId();
         doneActionId = doneAction == null ? "" : doneAction.getUniqueId();
      } else {
         doneActionId = shared.get("__done_action_id", String.class);
      }

      if (!todoActionId.isEmpty()) {

         // Now get the labels and loop across them
         LabelIterator ui;
         boolean hasTodo = false;
         boolean hasDone = false;
         boolean hasPermission = true;
         TractionSecurityManager security = ctx.getSecurityManager();

         // Only the item's normal labels are scanned; proxy labels are not considered.
         for (ui = getLabels().getNormal(); ui.hasNext(); ) {

            Label curLabel = ui.next();
            Label.Status status = curLabel.getStatus();
            LabelName cur = curLabel.getLabelName();
            String curSN = cur.getShortName();

            // Labels count when current, added or added-present. For example, a label with short
            // name "To Do" and status ADDED sets hasTodo.
            if (status == Label.Status.CURRENT || status == Label.Status.ADDED
                  || status == Label.Status.ADDED_PRESENT) {

               if ("todo".equalsIgnoreCase(curSN)
                     || "to do".equalsIgnoreCase(curSN)) {
                  hasTodo = true;

                  // Once one project denies reclassification, later labels skip the permission
                  // check, and the checkbox is read-only.
                  if (hasPermission) {
                     // Check permission on the Todo label
                     if (!security.checkReclassifyQ(cur.getProject())) {
                        hasPermission = false;
                     }
                  }
               } else if ("done".equalsIgnoreCase(curSN)) {
                  hasDone = true;

                  if (hasPermission) {
                     // Check permission on the Done label
                     if (!security.checkReclassifyQ(cur.getProject())) {
                        hasPermission = false;
                     }
                  }
               }
            }
         }

         if (hasTodo || hasDone) {

            // We can return true
            ret = true;

            // local scope variables
            SimpleProperties.saveBoolean(scope, "readonly", !hasPermission);

            String state = getState(hasTodo, hasDone);

            SimpleProperties.saveString(scope, "state", state);
            SimpleProperties.saveString(scope, "todoaction", todoActionId);
            SimpleProperties.saveString(scope, "doneaction", doneActionId);
         }
      }

      return ret;
   }
}
