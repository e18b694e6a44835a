package tsi.rs;

import tsi.search.SearchToken;
import tsi.util.TsiFastComparable;

/**
 * A single entry in a list
 */
public class RsListEntry extends TsiFastComparable<RsListEntry>
{
    /**
     * name_ keeps the case it was given; compares and index keys use the upper-case form.
     */
    private final String name_; // this should be id:name for better list entries!
    protected final String upperName_;
    private final boolean open_;  // if open or closed.
    private int id_ = -999; // optional
    protected SearchToken[] searchtokens = null; // if any - used for searching

    public RsListEntry(String name, boolean open)
    {
        name_ = name;
        // Only this constructor strips unescaped spaces from the compare string, so two entries
        // with the same name can compare differently depending on the constructor used.
        upperName_ = RsColonLabel.removeCharsIgnoringEscaped(name_.toUpperCase(),' ');
        open_ = open;
    }

    public RsListEntry(String name, boolean open, int id)
    {
        name_ = name;
        upperName_ = name_.toUpperCase();
        open_ = open;
        id_ =id;
    }

    public boolean isOpen() {
        return open_;
    }

    public String getName() {
        return name_;
    }

    public String getCompareString() {
        return upperName_;
    }

	@Override
    public String getIndexKey() {
        return getCompareString();
    }

    /**
     * Order and equality are both based on upperName_, so names that differ only in case or spaces
     * collide.
     */
    public int compareTo(RsListEntry other) {
        return upperName_.compareTo(other.upperName_);
    }

    // debug
    public String toString() {
        return name_ + "-" + upperName_ + ", open=" + open_ + " id=" + id_;
    }
}
