/*
 * Reads a server message as a list change event. The message name picks a ListEventType, and only
 * for a known type are the list context, ids and flags read from the message options. isListEvent
 * is the only way in, and it returns null unless the type is known and a listContext is present.
 * ensureModifiedInFqids then splices extra fqids into the fqids array next to their neighbouring
 * regions. isModified and isAddHiddenByFilter check ids against these arrays.
 */
package com.bralatix.gwt.view.client.controls;

import com.bralatix.gwt.regions.client.FeedRegion;
import com.bralatix.gwt.traction.client.Message;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.event.ServerMessageEvent;

import java.util.ArrayList;
import java.util.Arrays;

public class ListEvent
{
    public String listContext;
    public String indicator;
    public String[] fqids;
    public String[] modified;
    public String watchers;
    public ListManager.ListEventType type;
    public boolean mine;
    public boolean ordered;

    public static final ListEvent isListEvent(ServerMessageEvent event)
    {
        ListEvent ret = new ListEvent(event);
        if (!ret.isValid()) ret = null;
        return ret;
    }

    private ListEvent(ServerMessageEvent event)
    {
        Message msg = event.getMessage();
        this.type = ListManager.ListEventType.parse(msg.getName());
        if (type != ListManager.ListEventType.UNKNOWN)
        {
            Options options = msg.getOptions();
            listContext = options.getString("listContext");
            indicator = options.getString("indicator");
            // The id arrays and watchers stay null when absent, mine defaults to false and ordered
            // to true.
            fqids = options.getStringArray("fqids", null);
            modified = options.getStringArray("modified", null);
            watchers = options.getString("watchers", null);
            mine = options.getBoolean("mine", false);
            ordered = options.getBoolean("ordered", true);
        }
    }

    public boolean isValid() {
        return type != ListManager.ListEventType.UNKNOWN &&
            listContext != null;
    }

    /**
     * Returns false when the message carried no modified ids.
     */
    boolean isModified(String fqid)
    {
        return isInArray(fqid, modified);
    }

    /**
     * Does nothing when fqids is absent. Modified ids are added only for removed or done events,
     * while the active ids of this list context are always added; the result then replaces fqids.
     */
    public void ensureModifiedInFqids(ArrayList<FeedRegion> regions)
    {
        if (fqids != null) {
            ArrayList<String> tweaked = new ArrayList<String>(Arrays.asList(fqids));
            if ((type.isRemoved() || type.isDone()) && modified != null) {
                for (String fqid : modified) {
                    ensureInFqids(fqid, regions, tweaked);
                }            
            }
            for (String fqid : ListManager.ListChangeIndicator.getActiveFqids(listContext)) {
                ensureInFqids(fqid, regions, tweaked);
            }
            fqids = tweaked.toArray(new String[tweaked.size()]);
        }
    }

    /**
     * Skips an id that is already listed or has no region in regions, searching from index 0.
     * Otherwise the id goes before its down neighbour, or else just after its up neighbour, or
     * else at the end. For fqids [A, C] and region B whose down is C, B is inserted at 1, giving
     * [A, B, C]; if only its up A is listed, the index is 0 + 1, with the same result.
     */
    private void ensureInFqids(String fqid, ArrayList<FeedRegion> regions, ArrayList<String> fqids)
    {
        if (!fqids.contains(fqid))
        {
            int matchIndex = ListManager.findRegionIndexByFqid(fqid, regions, 0);
            if (matchIndex >= 0)
            {
                FeedRegion match = regions.get(matchIndex);
                int insertIndex = findRegionIndexInFqids(match.getDown(), fqids);
                if (insertIndex < 0)
                {
                    insertIndex = findRegionIndexInFqids(match.getUp(), fqids);
                    if (insertIndex >= 0) insertIndex++;
                }

                if (insertIndex < 0)
                {
                    fqids.add(fqid);
                } else {
                    fqids.add(insertIndex, fqid);
                }
            }
        }
    }

    /**
     * Returns -1 for a null region or a region whose fqid is not listed.
     */
    private int findRegionIndexInFqids(FeedRegion region, ArrayList<String> fqids)
    {
        int index = -1;
        if (region != null)
        {
            index = fqids.indexOf(region.getFqid());
        }
        return index;
    }

    /**
     * True for an add event whose first added item is not among the fqids,
     * i.e. it is hidden by the current filter.
     */
    public boolean isAddHiddenByFilter()
    {
        if (type.isAdded() && modified != null && modified.length > 0)
        {
        	// Only the first modified id is checked; a null fqids array counts as hidden because
        	// isInArray returns false for it.
        	return !isInArray(modified[0], fqids);
        }
        return false;
    }

    /**
     * A null array holds nothing, so the result is false.
     */
    private boolean isInArray(String str, String[] array)
    {
        if (array != null)
        {
            for (String s : array)
            {
                if (s.equals(str))
                {
                    return true;
                }
            }
        }
        return false;
    }
}
