package core.traction.sdk;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.CommentThread;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.CollectionEntryIterator;
import com.bralatix.sdk.iter.EntryIterator;

import core.traction.sdk.security.PermissionsTestModerationMode;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import tsi.sdk.JournalRequest_;

/**
 * Implementation of the CommentThread interface.
 */
public class CommentThread_ implements CommentThread {

    /** The entry associated with this thread. */
    protected AbstractEntry<?,?,?,?,?,?,?,?> entry;

    /** The parent thread. */
    protected CommentThread_ parent;

    /** Super-set list of the item ids that are a part of this thread -- indicates which entries contain comments */
    protected ArrayList<Integer> itemIDs;

    /** List of comments for each item in this entry. */
    protected HashMap<Integer,ArrayList<AbstractEntry<?,?,?,?,?,?,?,?>>> comments;

    /** Cache of the path of ids from the root thread to this one. */
    protected ArrayList<TractionId> path;

    /** Cache of the number of descendant comments. */
    protected int count;

    /** Cache of the child comment with the newest date (regardless of depth). */
    protected AbstractEntry<?,?,?,?,?,?,?,?> newestComment;

    /**
     * Constructor -- implemented as a parent-child "chain" to enable easy navigational
     * retrieval abilities
     */
    public CommentThread_(AbstractEntry<?,?,?,?,?,?,?,?> entry,
                          CommentThread_ parent) {
        this.entry = entry;
        this.parent = parent;
        itemIDs = new ArrayList<Integer>();
        comments = new HashMap<Integer,ArrayList<AbstractEntry<?,?,?,?,?,?,?,?>>>();
        // MIN_VALUE marks the count as not yet computed, since a real count is never negative.
        count = Integer.MIN_VALUE;
    }

    /** @see com.bralatix.sdk.CommentThread#getEntry() */
    @Override
    public Entry getEntry() { return entry; }

    /** Add a comment for the specified item to this entry. */
    public void addComment(int itemid, AbstractEntry<?,?,?,?,?,?,?,?> comment) {
        ArrayList<AbstractEntry<?,?,?,?,?,?,?,?>> itemComments = comments.get(itemid);
        if (itemComments == null) {
            // itemIDs keeps the order of each item's first comment, and getComments relies on that
            // order.
            itemIDs.add(itemid);
            itemComments = new ArrayList<AbstractEntry<?,?,?,?,?,?,?,?>>();
            comments.put(itemid,itemComments);
        }

        itemComments.add(comment);
    }

    /**
     * @see com.bralatix.sdk.CommentThread#getComments(int)
     */
    @Override
    public EntryIterator getComments(final int itemid) {
        ArrayList<AbstractEntry<?,?,?,?,?,?,?,?>> itemComments = comments.get(itemid);
        if (itemComments == null) {
            return  EntryIterator.EMPTY_ENTRY_ITERATOR;
        } else {
            // The iterator wraps the live list, so later addComment calls show through it.
            return new CollectionEntryIterator(comments.get(itemid), 0);
        }
    }

    /** @see com.bralatix.sdk.CommentThread#getComments() */
    @Override
    public EntryIterator getComments(){
    	if (isEmpty())  return EntryIterator.EMPTY_ENTRY_ITERATOR;
    
    	ArrayList<AbstractEntry<?,?,?,?,?,?,?,?>> allItemComments =
			new ArrayList<AbstractEntry<?,?,?,?,?,?,?,?>>();
    	
    	Iterator<Integer> itemIDIter = itemIDs.iterator();

    	// weirdness here.  There's no way a priori to determine order
    	// of items in entry, so it's hacked to always expect zeroth item 
    	// to be the last.
    	//
    	// (to wit, if an itemID of zero is anywhere other than the head of
    	//  itemIDs, we could have a problem.)
    	int nextItemID = itemIDIter.next();

    	boolean hasEntryComments = (nextItemID == 0);

    	if (!hasEntryComments) {
    		allItemComments.addAll(comments.get(nextItemID));
    	}

    	while (itemIDIter.hasNext()) {
    		allItemComments.addAll(comments.get(itemIDIter.next()));
    	}
    	
    	if (hasEntryComments) {
    		allItemComments.addAll(comments.get(0));
    	}
    	return new CollectionEntryIterator(allItemComments, 0);
    }

    /** @see com.bralatix.sdk.CommentThread#isEmpty() */
    @Override
    public boolean isEmpty() {
        return itemIDs.isEmpty();
    }

    /** @see com.bralatix.sdk.CommentThread#isEmpty(int) */
    @Override
    public boolean isEmpty(int itemid) {
        return comments.get(itemid) == null;
    }

    /*
     * Object info Methods
     *
     */

    /** @see com.bralatix.sdk.CommentThread#getPathToThread() */
    @Override
    public List<TractionId> getPathToThread() {
        // The cache is filled as a side effect of the recursive helper, so the first call and
        // later calls return the same contents.
        if (path == null) {
            return getPathToThread(new ArrayList<TractionId>());
        } else {
            return path;
        }
    }

    /** Helper method to construct the path by traversing the comment thread chain. */
    protected ArrayList<TractionId> getPathToThread(ArrayList<TractionId> workingPath) {
        if (parent != null) {
            workingPath = parent.getPathToThread(workingPath);
        }

        workingPath.add(entry.getTractionId());
        // Each thread in the chain caches a copy of its own path prefix as the walk unwinds.
        path = new ArrayList<TractionId>(workingPath);
        return workingPath;
    }

    /** @see com.bralatix.sdk.CommentThread#getRoot() */
    @Override
    public Entry getRoot() {
        return (parent == null ? entry : parent.getRoot());
    }

    /** @see com.bralatix.sdk.CommentThread#getDepth() */
    @Override
    public int getDepth() {
        return getPathToThread().size() - 1;
    }

    /** @see com.bralatix.sdk.CommentThread#getCount() */
    @Override
    public int getCount() {
        // Comments added after the first call are not counted, because the total is cached once.
        if (count == Integer.MIN_VALUE) {
            count = 0;
            for (List<AbstractEntry<?,?,?,?,?,?,?,?>> list: comments.values()) {
                for (AbstractEntry<?,?,?,?,?,?,?,?> e : list) {
                    count++;
                    // The total covers every descendant, e.g. two comments that each have one
                    // reply give 4.
                    count += e.getCommentThread()
                              .getCount();
                }
            }
        }

        return count;
    }

    /** @see com.bralatix.sdk.CommentThread#getNewestComment() */
    @Override
    public Entry getNewestComment() {
        // Only the root caches the newest comment, so a child returns the newest in the whole
        // tree, not within its own subtree.
        if (parent != null) {
            return parent.getNewestComment();
        }
    
        if (newestComment == null) {
            newestComment = findNewestComment(entry);
        }

        return newestComment;
    }

    /** Helper method (recursive) that walks the comment tree looking for the newest comment */
    protected AbstractEntry<?,?,?,?,?,?,?,?> findNewestComment(AbstractEntry<?,?,?,?,?,?,?,?> newestSoFar)
    {
        for (List<AbstractEntry<?,?,?,?,?,?,?,?>> list: comments.values()) {
            for (AbstractEntry<?,?,?,?,?,?,?,?> e : list) {
                // Ties keep the earlier pick, and the walk goes into every reply.
                if (newestSoFar.getDate().compareTo(e.getDate()) < 0) {
                    newestSoFar = e;
                }
                newestSoFar = e.commentThread().findNewestComment(newestSoFar);
            }
        }

        return newestSoFar;
    }

    /**
     * Implementation that filters childComments based on the dates in the
     * journal request.
     */
    public List<AbstractEntry<?,?,?,?,?,?,?,?>> getActivity(CJournalRequest jreq) {
    	Date beginDate = jreq.getFocusRange().getBeginDate();
    	Date endDate = jreq.getFocusRange().getEndDate();
        ArrayList<AbstractEntry<?,?,?,?,?,?,?,?>> results =
            new ArrayList<AbstractEntry<?,?,?,?,?,?,?,?>>();
        
        for (List<AbstractEntry<?,?,?,?,?,?,?, ?>> list : comments.values()) {
            for (AbstractEntry<?,?,?,?,?,?,?,?> e : list) {
                java.util.Date entryDate = e.getDate();
                boolean modeAllows = ((JournalRequest_)jreq).ctx.checkEntryVisibleToUser(
                    e.getEntryInfo(), (JournalRequest_)jreq, PermissionsTestModerationMode.REQUESTED_MODE).isAllowed()
                    ;
                // Both bounds are exclusive. A visible comment outside the range is left out, but
                // its replies are still searched, while a hidden comment's replies are skipped.
                if (entryDate.compareTo(beginDate) > 0  &&
                    entryDate.compareTo(endDate) < 0 &&
                    modeAllows) {
                    results.add(e);
                }
                if (modeAllows) {
                    results.addAll(e.commentThread().getActivity(jreq));
                }
            }
        }
        return results;
    }
}
