package com.bralatix.sdk.list;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.RefreshResults;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.AdminOperationException;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.sdl.SDL;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

@SDL(tag="list")
public interface ListContext {

    /**
     * Returns an instance of the <code>ListType</code> that
     * instantiated this instance of <code>ListContext</code>.
     */
    public ListType getType();
    
    /**
     * Returns the ID of this list in this context.
     */
    public String getId();

    /**
     * Returns the  name of this list in this context.  If the
     * list type has a static defined list implementation, the
     * ID of the list definition object is returned.  Otherwise,
     * this method returns the value the same as {@link #getId()}.
     */
    public String getName();

    /**
     * Simply forwards to {@link ListType#getDisplayName(Context, ListContext)}.
     */
    public default String getDisplayName(Context context) {
        return this.getType().getDisplayName(context, this);
    }
    
    /**
     * Returns whether the specified list is provides an ordered list
     * of entries.
     * 
     * @param context   the current context
     */
    public boolean isOrdered(Context context);

    /**
     * Returns <code>true</code> if the list's order cannot be
     * saved in this context; <code>false</code> otherwise.
     *
     * <p><b>Important!</b> Even if this method returns
     * <code>false</code>, a caller cannot inherently assume
     * that {@link ListType#setOrder(Context, ListContext, List)}
     * will succeed or even be permitted to try the save.</p>
     *
     * <p>Subclasses <b>must</b> implement this method consistent
     * with the behavior of <code>setOrder()</code>.</p>
     *
     * @return <code>true</code> if this list type does not allow
     *         an ordered list of the specified kind to be saved;
     *         <code>false</code> otherwise.
     */
    public default boolean isReadOnly(Context context) {
        // Read-only exactly when the list type's edit check fails for this context.
        if (this.checkEditQ(context)) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * The list is scoped to all projects.
     */
    @SDL(ignore=true)
    public boolean isAllProjects();

    /**
     * The list is scoped to a specific project; returns the project.
     */
    @SDL(ignore=true)
    public Project getProject(Context context);

    /**
     * The list is scoped to all users.
     */
    @SDL(ignore=true)
    public boolean isAllUsers();

    /**
     * The list is scoped to a specific user; returns the user.
     */
    @SDL(ignore=true)
    public User getUser(Context context);

    /**
     * Returns the traction ID object that is related to the list's owning entity.
     * 
     * @return the traction ID object that is related to the list's owning entity;
     *         <code>null</code> if there is no such traction ID.
     */
    @SDL(ignore=true)
    public TractionId getTractionId(Context context);

    /**
     * Ensures that the specified context is authorized to edit the list's
     * order.
     *
     * @param context    the current context
     */
    @SDL(ignore=true)
    public default void checkEditX(Context context)
    throws AuthenticationException {
        this.getType().checkEditListOrderX(context, this);
    }


    /**
     * Returns whether the specified context is authorized to edit
     * the list's order.
     *
     * @param context    the current context
     *
     * @return <code>true</code> if the specified context is
     *         authorized to edit this list's order;
     *         <code>false</code> otherwise.
     */
    @SDL(ignore=true)
    public default boolean checkEditQ(Context context) {
        return this.getType().checkEditListOrderQ(context, this);
    }

    @SDL(ignore = true)
    public default boolean isValid() {
        // Valid only when the type is valid and the ID has non-whitespace content.
        return (this.getType().isValid()) &&
            (StringUtils.isNotBlank(this.getId()));
    }

    @SDL(ignore = true)
    public default void modifyMembers(Context context,
            Set<? extends Entry> add, Set<? extends Entry> remove)
    throws AuthenticationException, SubmitException, AdminOperationException {
        this.getType().modifyMembers(context, this, add, remove);
    }

    /**
     * Returns the {@link EntrySet} containing the entries that are
     * members of this list, as computed by
     * {@link ListType#getMembers(ListContext, CJournalRequest)}.
     * 
     * @param jrequest    the journal request for which the members are retrieved
     */
    @SDL(ignore=true)
    public default EntrySet getMembers(CJournalRequest jrequest) {
        return this.getType().getMembers(this, jrequest);
    }

    /**
     * Returns the IDs of the members of this list in list order,
     * as loaded from the journal service.
     * <p>
     * The caller must be permitted to edit this list's order.
     * 
     * @param context    the current context
     *
     * @return the IDs of the members of the specified list in list order
     *
     * @throws AuthenticationException
     *             if the current context is not authenticated;  or,
     *             if the current context is authenticated, but is not
     *             permitted to edit this list's order
     */
    @SDL(ignore=true)
    @Beta
    public default List<Long> getListOrder(Context context)
            throws AuthenticationException {
        // The edit permission check comes before the journal read, so a caller without edit rights
        // never reads the stored order.
        checkEditX(context);
        return context.getJournal().getListOrder(context, this);
    }

    /**
     * Returns an instance of {@link RefreshResults} for the members
     * of this list, using <code>jrequest</code> as the parameters
     * for the refresh.  If <code>jrequest</code> is for a different
     * list, a copy of it targeting this list is used instead.
     *
     * @param jrequest
     *            the journal request for which the refresh is to
     *            be done and to which the data is to be added
     *
     * @return an instance of a class that implements
     *         <code>RefreshResults</code>
     */
    @SDL(ignore=true)
    @Beta
    public default RefreshResults<Entry> getMemberChanges(
            CJournalRequest jrequest) {
        Objects.requireNonNull(jrequest, "Journal Request");
        // When the request targets another list, a copy is retargeted to this one so the caller's
        // request is left unchanged.
        if (!equals(jrequest.getList())) {
            final JournalRequest jreq = jrequest.copy();
            jreq.setList(this);
            jrequest = jreq;
        }
        return jrequest.getContext().getJournal().computeEntryRefreshResults(
                new JournalRequest.SimpleRefreshParameters(
                    jrequest.getContext().getFormParser().getRefreshRequestStates(),
                    jrequest,
                    getMembers(jrequest).getAllEntries()));
    }

}
