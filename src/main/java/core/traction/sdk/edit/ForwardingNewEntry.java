package core.traction.sdk.edit;

import com.bralatix.sdk.Item;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewEntry;

/**
 * An implementation of {@link NewEntry} that forwards basic operations to an underlying
 * instance.
 * <p>
 * Note that although this class forwards most method calls to a delegate instance, some
 * methods must be overridden in order to take functioning permission checks or specialized
 * behavior into account.
 *
 */
public abstract class ForwardingNewEntry extends ForwardingNewNormalContentEntry implements NewEntry {

    /**
     * Returns a view of newEntry whose mutators fail the read-only check; reads go live to
     * newEntry.
     */
    public static NewEntry createReadOnlyInstance(final NewEntry newEntry) {
        return new ForwardingNewEntry(true) {
            @Override protected final NewEntry delegate() { return newEntry; }
        };
    }

    public ForwardingNewEntry(final boolean readOnly) { super(readOnly); }

    /**
     * Subclasses must implement this method to provide access to the instance to which method
     * calls will be forwarded.
     *
     * @return  the delegate instance
     */
    @Override
    protected abstract NewEntry delegate();

    /**
     * Comment-related getters only read, so no guard is needed.
     */
    @Override
    public boolean isComment() { return delegate().isComment(); }

    @Override
    public TractionId getCommentTargetId() { return delegate().getCommentTargetId(); }

    @Override
    public Item getCommentTarget() { return delegate().getCommentTarget(); }
}
