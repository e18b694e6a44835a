/*
 * Supports list membership functions whose members are the entries named by a list's order of
 * FQIDs. getMembers builds an entry set from a function that resolves the list type's order into
 * valid original ids and loads them from the journal. The modify checks combine a subclass support
 * check with the list type's edit-order check, and modifyMembers passes additions and removals to
 * OrderedListUtil. Subclasses supply only the two support checks; WORKLISTS is one such subclass,
 * and it replaces getMembers with the user's worklist.
 */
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

import java.util.Set;
import java.util.function.Function;

@Beta
public abstract class ListOrderListMembershipFunction implements ListMembershipFunction {
	
	/**
	 * Returns whether or not the supplied FQID is in the list order of the
	 * supplied list, or in its separator order if requested.
	 * 
	 * @param context
	 * @param list
	 * @param fqid
	 * @param updateSeparatorIds
	 * @return
	 */
	protected static final boolean isListOrderMember(final Context context, final ListContext list, final Long fqid, final boolean updateSeparatorIds) {
		// A null list has no order, so nothing is a member of it.
		if (list == null) {
			return false;
		}
		// The flag chooses which sequence is searched: the separator order or the ordinary order.
		if (updateSeparatorIds) {
			return list.getType().getSeparatorOrder(context, list).contains(fqid);
		} else {
			return list.getType().getOrder(context, list).contains(fqid);
		}
	}
	
	/**
	 * Convenience method that returns a function to generate an EntrySet
	 * representation of a simple FQID list.
	 * 
	 * @param list
	 * @return
	 */
	private static final Function<CJournalRequest, EntryIterator> fqidsToEntries(final ListContext list) {
		return (jrequest) -> {
			final Context context = jrequest.getContext();
			// Each FQID becomes a TractionId, invalid ids are dropped and the rest are mapped to
			// their originals. For example, an order of three FQIDs with one invalid gives two
			// ids.
			final TractionId[] ids = list.getType().getOrder(context, list).stream()
					.map(fqid -> context.getSdkFactory().createTractionId(context, fqid))
					.filter(TractionId::isValid)
					.map(TractionId::getOriginal)
					.toArray(TractionId[]::new);
			return context.getJournal().getEntries(ids, jrequest);
		};
	}
	
	@Override
	public EntrySet getMembers(final ListContext list, final CJournalRequest jrequest) {
		return DynamicEntrySet.createSimpleInstance(jrequest, fqidsToEntries(list));
	}

	@Override
	public boolean checkModifyMembersQ(final Context context, final ListContext list) {
		// Both checks must pass, and && means the list type's edit-order check runs only when the
		// subclass reports support.
		if (checkModifyMembersSupportedQ(context, list)
				&& list.getType().checkEditListOrderQ(context, list)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void checkModifyMembersX(final Context context, final ListContext list) throws AuthenticationException {
		// The support check runs first, so an unsupported list fails before edit-order permission
		// is checked.
		checkModifyMembersSupportedX(context, list);
		list.getType().checkEditListOrderX(context, list);
	}

	/**
	 * Declared final, so subclasses can't change how edits are applied; no check method is called
	 * here.
	 */
	@Override
	public final void modifyMembers(final Context context, final ListContext list, final Set<? extends Entry> add, final Set<? extends Entry> remove) throws AuthenticationException, SubmitException, AdminOperationException {
		OrderedListUtil.updateListMembersInOrder(context, list, add, remove);
	}
	
	/**
	 * Subclass hook that decides whether this list's members can be changed at all, apart from
	 * edit-order permission.
	 */
	protected abstract boolean checkModifyMembersSupportedQ(final Context context, final ListContext list);
	
	protected abstract void checkModifyMembersSupportedX(final Context context, final ListContext list);

}
