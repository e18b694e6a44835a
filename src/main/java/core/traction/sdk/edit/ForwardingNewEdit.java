package core.traction.sdk.edit;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEdit;

import java.util.Map;

/**
 * An implementation of {@link NewEdit} that forwards basic operations to an underlying
 * instance.
 * <p>
 * Note that although this class forwards most method calls to a delegate instance, some
 * methods must be overridden in order to take functioning permission checks or specialized
 * behavior into account.
 *
 */
public abstract class ForwardingNewEdit extends ForwardingNewNormalContentEntry implements NewEdit {

    /**
     * Wraps newEdit so all guarded mutators throw; reads still reflect later changes made through
     * newEdit itself, since the wrapper holds the reference rather than a copy of its state.
     */
    public static final NewEdit createReadOnlyInstance(final NewEdit newEdit) {
        return new ForwardingNewEdit(true) {
            @Override protected final NewEdit delegate() { return newEdit; }
        };
    }

    public ForwardingNewEdit(final boolean readOnly) { super(readOnly); }

    /**
     * Subclasses must implement this method to provide access to the instance to which method
     * calls will be forwarded.
     *
     * @return  the delegate instance
     */
    @Override
    protected abstract NewEdit delegate();

    @Override
    public TractionId getTractionId() { return delegate().getTractionId(); }

    @Override
    public Entry getTarget() { return delegate().getTarget(); }

    @Override
    public boolean isExact() { return delegate().isExact(); }

    @Override
    public String getContent(final NewContentEntry.ContentFormat contentFormat) { return delegate().getContent(contentFormat); }

    @Override
    public String getDescription() { return delegate().getDescription(); }

    /**
     * The description is an edit-level field, so it needs the same read-only guard as the
     * inherited setters.
     */
    @Override
    public void setDescription(final String desc) {
        checkReadWriteX();
        delegate().setDescription(desc);
    }

    @Override
    public boolean isCurrent() { return delegate().isCurrent(); }

    @Override
    public boolean isCurrentPublishedWithLaterInvisibleDrafts() { return delegate().isCurrentPublishedWithLaterInvisibleDrafts(); }

    @Override
    public boolean hasAlteredContent() { return delegate().hasAlteredContent(); }

    @Override
    public Map<Integer, String> getItems() { return delegate().getItems(); }
}
