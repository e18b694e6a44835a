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

@SDL(tag = "list")
public interface ListContext {

	public ListType getType();

	public String getId();

	//////////////////////////////////////////////////////////////////
	//
	// display

	public String getName();

	/**
	 * Returns the name to be displayed for this list, as determined
	 * by its {@link #getType() type}.
	 *
	 */
	public default String getDisplayName( Context context ) {
		// The display name is left to the list type, so two lists with the same name can display
		// differently.
		return getType().getDisplayName( context, this );
	}

	public boolean isOrdered( Context context );

	//////////////////////////////////////////////////////////////////
	//
	// context

	/**
	 * If a list represents a project, then this will
	 * return true if the list represents the project
	 * in the role of an entire company or group.
	 *
	 */
	@SDL( ignore = true )
	public boolean isAllProjects();
	/**
	 * If a list represents a user, then this will
	 * return true if the list represents the user
	 * in the role of the entire system, instead of a
	 * single user.
	 *
	 */
	@SDL( ignore = true )
	public boolean isAllUsers();

	/**
	 * If a list represents a project, then this will
	 * return a given project. If this specific list
	 * represents the entire company, a null or unique
	 * value will be returned from the context.
	 *
	 */
	@SDL( ignore = true )
	public Project getProject( Context context );
	/**
	 * If a list represents a user, then this will
	 * return a given user. If this specific list
	 * represents a role for a company, group or
	 * all users, a null or unique value will be
	 * returned from the context.
	 *
	 */
	@SDL( ignore = true )
	public User getUser( Context context );

	/**
	 * Returns the contextual {@link TractionId} that provides the 
	 * context for the {@link ListContext}.
	 * 
	 *
	 * @return TractionId or null if no context TractionId exists.
	 */
	@SDL( ignore = true )
	public TractionId getTractionId( Context context );

	

	//////////////////////////////////////////////////////////////////
	//
	// security

	/**
	 * Checks to see if the currently logged in user is allowed
	 * to edit this list (and therefore also modify its order and separator).
	 *
	 */
	@SDL( ignore = true )
	public default void checkEditX( Context context ) throws AuthenticationException {
		getType().checkEditListOrderX( context, this );
	}

	/**
	 * Returns if the currently logged in user is able to
	 * edit this list (and therefore also modify its order and separator).
	 *
	 */
	@SDL( ignore = true )
	public default boolean checkEditQ( Context context ) {
		return getType().checkEditListOrderQ( context, this );
	}

	/**
	 * Returns if the currently logged in user is able to only view this list.
	 *
	 */
	public default boolean isReadOnly( Context context ) {
		// Read-only is exactly the negation of the edit check, so any change to edit rights
		// changes this too.
		return !checkEditQ( context );
	}

	//////////////////////////////////////////////////////////////////
	//
	// validity

	/**
	 * Returns if this list is considered valid.
	 * 
	 * <p>A list is considered valid if its {@link #getType() type} is 
	 * valid and if its {@link #getId() id} is not blank.
	 * 
	 * <p>All lists not considered valid are considered invalid.
	 *
	 * @return <code>true</code> if valid or <code>false</code> if not valid.
	 */
	@SDL( ignore = true )
	public default boolean isValid() {
		// Both parts must hold: a valid type with a blank or null id is still invalid.
		return (
			getType().isValid()
			&& StringUtils.isNotBlank( getId() )
		);
	}

	//////////////////////////////////////////////////////////////////
	//
	// membership

	/**
	 * Returns all entries that are members of the list as a dynamically
	 * populated {@link EntrySet EntrySet} that utilizes the context of
	 * the {@link CJournalRequest CJournal} provided to determine
	 * which entries are members.
	 *
	 */
	@SDL( ignore = true )
	public default EntrySet getMembers( CJournalRequest jrequest ) {
		return getType().getMembers( this, jrequest );
	}

	/**
	 * Adds or removes the given entries from this list, as determined
	 * by its {@link #getType() type}.
	 *
	 */
	@SDL( ignore = true )
	public default void modifyMembers( Context context, Set<? extends Entry> add, Set<? extends Entry> remove ) throws AuthenticationException, SubmitException, AdminOperationException {
		getType().modifyMembers( context, this, add, remove );
	}

	//////////////////////////////////////////////////////////////////
	//
	// order

	/**
	 * Returns the order fqids for a given list, after checking that
	 * the currently logged in user is allowed to edit it.
	 *
	 */
	@SDL( ignore = true )
	@Beta
	public default List<Long> getListOrder( Context context ) throws AuthenticationException {
		// The edit check runs first, so a caller without edit rights gets an
		// AuthenticationException and never sees the stored order.
		checkEditX( context );
		return context.getJournal().getListOrder( this );
	}

	//////////////////////////////////////////////////////////////////
	//
	// JournalRequest...

	/**
	 * Incrementally compute the differences between the member
	 * entries in the list and the list of entries contained in
	 * the values store.  The results are generated given the
	 * request filter and sorting that reflects and user-driven
	 * manipulation of the user interface.
	 * 
	 * <p>If the given {@link JournalRequest} does not not
	 * reflect this {@link ListContext}, then a copy of the
	 * given {@link JournalRequest} will be created and 
	 * updated to reflect this {@link ListContext} prior to
	 * processing the request.
	 *
	 */
	@SDL( ignore = true )
	@Beta
	public default RefreshResults<Entry> getMemberChanges( CJournalRequest jrequest ) {
		Objects.requireNonNull( jrequest, "Journal Request" );
		// A request built for another list is copied rather than changed in place, so the caller's
		// request still points at its original list afterwards.
		if ( !this.equals( jrequest.getList() ) ) {
			JournalRequest jreq = jrequest.copy();
			jreq.setList( this );
			jrequest = jreq;
		}
		// The refresh states come from the form parser of the request's context, so the diff
		// reflects what the user interface last sent.
		return jrequest
			.getContext()
			.getJournal()
			.computeEntryRefreshResults(
				new JournalRequest.SimpleRefreshParameters(
					jrequest.getContext().getFormParser().getRefreshRequestStates(), 
					jrequest, 
					getMembers( jrequest ).getAllEntries() 
				)
			);
	}
}
