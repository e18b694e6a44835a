package core.traction.sdk;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.ItemReferenceSet;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.token.PseudoToken;
import com.bralatix.sdk.view.Heading;

import java.util.Iterator;
import java.util.List;

import tsi.sdk.JournalRequest_;

/**
 * What an entry implementation gives {@link ItemCollection} and {@link AbstractItem} about its
 * stored items, of the journal-specific item type I: the items themselves, their text, references
 * and comments, and the synthetic items shown in place of missing ones.
 *
 * @param <I> the journal's stored item type
 */
public interface EntryItemData<I> {

  /**
   * @return the entry whose items these are
   */
  AbstractEntry<?, ?, I, ?, ?, ?, ?, ?> getEntry();

  int getItemCount();

  Iterator<I> getDbItemsAll();

  /**
   * @return the stored items from which the entry's snippet is computed
   */
  Iterator<I> getDbItemsForSnippetComputation();

  int getItemId(I dbItem);

  /**
   * @return the item at the position, or null
   */
  I getDbItemByNumber(int number);

  /**
   * @return the item with the id, or null (for id 0: no stored title)
   */
  I getDbItemById(int id);

  String getText(I dbItem);

  boolean isEmpty(I dbItem, JournalRequest_ itemJreq);

  I createPlaceholderTitleDbItem();

  I createPlaceholderLeadDbItem();

  I createSyntheticDbItem(String text);

  /**
   * An item without text, e.g. to carry a pseudo token.
   */
  default I createEmptySyntheticDbItem() {
    return createSyntheticDbItem("");
  }

  I createFeedSummaryDbItem();

  /**
   * @return true if the entry is shown as an update to another entry
   */
  boolean displayAsUpdate();

  /**
   * @return true if the entry was erased, so that only its (excised) title is shown
   */
  default boolean displayAsErased() {
    return getEntry().wasErased();
  }

  ItemReferenceSet getItemReferences(int id);

  List<? extends Reference> getCommentReferences(int id);

  int getItemCommentCount(int id);

  Iterable<? extends Entry> getCommentResults(CJournalRequest jrequest, List<? extends Reference> references);

  LabelData createLabelData(AbstractItem<I> item, I dbItem);

  boolean includeInEditRendering(I dbItem);

  /**
   * @return the pseudo token appended as last item, or null for none
   */
  PseudoToken createPseudoToken(JournalRequest_ itemJreq);

  Heading createHeading(I dbItem, int minimumLevel, int maximumLevel);

  boolean canSeeUpdates();

  long getApproximateRenderingByteSize(I dbItem);

  boolean skipItem(AbstractItem<I> item, I dbItem, JournalRequest_ itemJreq);
}
