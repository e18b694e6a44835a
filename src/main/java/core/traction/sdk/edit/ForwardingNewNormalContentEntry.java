package core.traction.sdk.edit;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.edit.NewNormalContentEntry;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.edit.PersonalDraftDataModificationException;

/**
 * An implementation of {@link NewNormalContentEntry} that forwards basic operations to an
 * underlying instance.
 * <p>
 * Note that although this class forwards most method calls to a delegate instance, some
 * methods must be overridden in order to take functioning permission checks or specialized
 * behavior into account.
 *
 */
public abstract class ForwardingNewNormalContentEntry extends ForwardingNewContentEntry implements NewNormalContentEntry {

    public ForwardingNewNormalContentEntry(final boolean readOnly) { super(readOnly); }

    /**
     * Subclasses must implement this method to provide access to the instance to which method
     * calls will be forwarded.
     *
     * @return  the delegate instance
     */
    @Override
    protected abstract NewNormalContentEntry delegate();

    @Override
    public PersonalDraft getPersonalDraft() { return delegate().getPersonalDraft(); }

    /**
     * Saving a draft writes state, so a read-only wrapper refuses it before the delegate is
     * reached.
     */
    @Override
    public PersonalDraft savePersonalDraft() throws AuthenticationException, PersonalDraftDataModificationException {
        checkReadWriteX();
        return delegate().savePersonalDraft();
    }

    @Override
    public String getPersonalDraftId() { return delegate().getPersonalDraftId(); }

    /**
     * Changing the draft ID rebinds the entry to another draft, so it is guarded like other
     * mutators.
     */
    @Override
    public void setPersonalDraftId(final String id) throws AuthenticationException {
        checkReadWriteX();
        delegate().setPersonalDraftId(id);
    }
}
