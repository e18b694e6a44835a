package com.bralatix.gwt.view.client.liveblog;

import com.bralatix.gwt.traction.client.live.ResultSetDocumentStatusType;
import com.bralatix.gwt.view.client.rpc.ViewData;

import java.util.Date;

/**
 * One result of a live blog query as the server sees it while it renders the "LiveBlogResult"
 * views (see GwtRpcLiveBlogResult). {@link #saveInstance(ViewData)} writes it into the view data,
 * where the client reads it back with {@link LiveBlogEntryData}.
 */
public final class LiveBlogResult {

    static final String PROP_ID = "id";
    static final String PROP_NAME = "name";
    static final String PROP_HASH = "hash";
    static final String PROP_DATE = "date";
    static final String PROP_RELATIVE_DATE = "reldate";
    static final String PROP_MODIFIED = "modified";
    static final String PROP_STATUS = "status";
    static final String PROP_REGION = "rg";

    private final long id;
    private final String displayName;
    private final String stateHash;
    private final Date date;
    private final String relativeDate;
    private final Date stateModificationDate;
    private final ResultSetDocumentStatusType statusType;
    private final String regionToken;
    private final String output;

    /**
     * @param output the HTML of the result when it is known up front, or null when the view's
     *     output comes from the children of the tag
     */
    public LiveBlogResult(long id, String displayName, String stateHash, Date date, String relativeDate,
            Date stateModificationDate, ResultSetDocumentStatusType statusType, String regionToken, String output) {
        this.id = id;
        this.displayName = displayName;
        this.stateHash = stateHash;
        this.date = date;
        this.relativeDate = relativeDate;
        this.stateModificationDate = stateModificationDate;
        this.statusType = statusType;
        this.regionToken = regionToken;
        this.output = output;
    }

    public long getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getStateHash() {
        return stateHash;
    }

    public Date getDate() {
        return date;
    }

    public String getRelativeDate() {
        return relativeDate;
    }

    public Date getStateModificationDate() {
        return stateModificationDate;
    }

    public ResultSetDocumentStatusType getStatusType() {
        return statusType;
    }

    public String getRegionToken() {
        return regionToken;
    }

    /**
     * Writes this result into the properties of the view data.
     */
    public void saveInstance(ViewData data) {
        data.putPropertyLong(PROP_ID, id);
        data.putProperty(PROP_NAME, displayName);
        data.putProperty(PROP_HASH, stateHash);
        if (date != null) {
            data.putPropertyLong(PROP_DATE, date.getTime());
        }
        data.putProperty(PROP_RELATIVE_DATE, relativeDate);
        if (stateModificationDate != null) {
            data.putPropertyLong(PROP_MODIFIED, stateModificationDate.getTime());
        }
        if (statusType != null) {
            data.putProperty(PROP_STATUS, statusType.name());
        }
        data.putProperty(PROP_REGION, regionToken);
        if (output != null) {
            data.setOutput(output);
        }
    }
}
