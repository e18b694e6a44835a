package com.bralatix.gwt.view.client.liveblog;

import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.traction.client.live.ResultSetDocumentStatusType;
import com.bralatix.gwt.view.client.rpc.ViewData;

import java.util.ArrayList;

/**
 * One post of a live blog as the client gets it: the "LiveBlogResult" view data written by
 * {@link LiveBlogResult#saveInstance(ViewData)}, with the rendered HTML as its output. Posts are
 * ordered newest first.
 */
public final class LiveBlogEntryData implements Comparable<LiveBlogEntryData> {

    public final long id;
    public final String fqid;
    public final String displayName;
    public final String stateHash;
    /** Milliseconds since the epoch; 0 if unknown. */
    public final long date;
    public final String relativeDate;
    public final ResultSetDocumentStatusType statusType;
    /** The region token of the post (the "rg" attribute of its element). */
    public final String rg;
    /** The HTML of the post. */
    public final String content;

    public LiveBlogEntryData(ViewData view) {
        this.id = view.getPropertyLong(LiveBlogResult.PROP_ID, Long.MIN_VALUE);
        this.fqid = String.valueOf(id);
        this.displayName = view.getProperty(LiveBlogResult.PROP_NAME, null);
        this.stateHash = view.getProperty(LiveBlogResult.PROP_HASH, null);
        this.date = view.getPropertyLong(LiveBlogResult.PROP_DATE, 0);
        this.relativeDate = view.getProperty(LiveBlogResult.PROP_RELATIVE_DATE, null);
        this.statusType = ResultSetDocumentStatusType.fromString(view.getProperty(LiveBlogResult.PROP_STATUS, null),
                ResultSetDocumentStatusType.UNMODIFIED);
        this.rg = view.getProperty(LiveBlogResult.PROP_REGION, "");
        final String output = view.getOutput();
        this.content = (output != null) ? output : "";
    }

    /**
     * The posts among the given view contents, in the order given; contents that are no view data
     * are skipped, and a null list gives an empty one.
     */
    public static ArrayList<LiveBlogEntryData> createList(ArrayList<ViewContent> contents) {
        final ArrayList<LiveBlogEntryData> ret = new ArrayList<LiveBlogEntryData>();
        if (contents != null) {
            for (ViewContent content : contents) {
                if (content instanceof ViewData) {
                    ret.add(new LiveBlogEntryData((ViewData) content));
                }
            }
        }
        return ret;
    }

    /**
     * 0 for the same post; otherwise negative if this post comes before the other one in the
     * stream (it is newer), positive if it comes after.
     */
    @Override
    public int compareTo(LiveBlogEntryData other) {
        if (id == other.id) {
            return 0;
        }
        if (date != other.date) {
            return (date > other.date) ? -1 : 1;
        }
        return (id > other.id) ? -1 : 1;
    }
}
