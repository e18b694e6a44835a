package com.bralatix.sdk.list;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DynamicEntrySet;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.admin.AdminOperationException;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.util.OrderedListUtil;

import java.util.Collection;
import java.util.Set;
import java.util.function.Function;

/**
 * This abstrct class encapsulates version of {@link ListMembershipFunction}
 * functions and behaviors that are tied to simple ordered lists that rely on
 * the backing order list against an entry source.
 * 
 *
 */
@Beta
public abstract class ListOrderListMembershipFunction implements ListMembershipFunction {

	/**
	 * The separator flag picks which stored order to search; an fqid may sit in one and not the
	 * other.
	 */
	protected static final boolean isListOrderMember( Context context, ListContext list, Long fqid, boolean separator ) {
		if ( list == null ) return false;
		if ( separator ) {
			return list.getType().getSeparatorOrder( context, list ).contains( fqid );
		} else {
			return list.getType().getOrder( context, list ).contains( fqid );
		}
	}

	//////////////////////////////////////////////////////////////////
	//
	// common operation lookups
	//

	private static final Function<CJournalRequest, EntryIterator> fqidsToEntries( final ListContext list ) {
		// The order is read again on each evaluation, so the member set follows later changes to
		// the list order.
		return
			( CJournalRequest jrequest ) -> {

				Context context = jrequest.getContext();

				// valid entry ids for order
				Collection<TractionId> ids =
					list
						.getType()
						.getOrder( context, list )
						.stream()
						.mapToLong( Long::longValue )
						.mapToObj( context.getSdkFactory()::createTractionId )
						.filter( TractionId::isValid )
						.map( TractionId::getOriginal )
						.toList();

				// use the ids to construct the jrequest iterator
				return context.getJournal().getEntries( ids, jrequest );
			};
	}

	//////////////////////////////////////////////////////////////////
	//
	// members
	//

	// common publish behavior
	@Override @SuppressWarnings("null")
	public EntrySet getMembers( ListContext list, CJournalRequest jrequest ) {
		return DynamicEntrySet.createSimpleInstance( jrequest, fqidsToEntries( list ) );
	}

	//////////////////////////////////////////////////////////////////
	//
	// modifications
	//

	// auto implemented, based on whether or not the extending classe says that modification is supported
	@Override
	public boolean checkModifyMembersQ( Context context, ListContext list ) {
		// Both the subclass check and the list type's edit-order check must pass; either one
		// failing gives false.
		if (
			this.checkModifyMembersSupportedQ( context, list )
			&& list.getType().checkEditListOrderQ( context, list )
		) {
			return true;
		} else {
			return false;
		}
	}

	// auto implemented, based on whether or not the extending classe says that modification is supported
	@Override
	public void checkModifyMembersX( Context context, ListContext list ) throws AuthenticationException {
		// The subclass check runs before the edit-order check, so its own message is thrown first.
		this.checkModifyMembersSupportedX( context, list );
		list.getType().checkEditListOrderX( context, list );
	}

	// common modification behavior
	@Override
	public final void modifyMembers( Context context, ListContext list, Set<? extends Entry> add, Set<? extends Entry> remove ) throws AuthenticationException, SubmitException, AdminOperationException {
		// Membership is kept in the list's order, so adding or removing members goes through the
		// ordered-list update rather than labels.
		OrderedListUtil.updateListMembersInOrder( context, list, add, remove );
	}

	//////////////////////////////////////////////////////////////////
	//
	// interface to be implemented by subclasses
	//

	// has to be implemented by subclass
	protected abstract boolean checkModifyMembersSupportedQ( Context context, ListContext list );
	protected abstract void checkModifyMembersSupportedX( Context context, ListContext list );

}
