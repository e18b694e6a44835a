/*
 * Implements Worklist for one user over a shared Context. Reads resolve the user's worklist list
 * context on each call and query its members; contains asks an SDL evaluator run as that user.
 * Add, remove, move and reset-order are delegated to the ListMessageService singleton using the
 * entry's original fqid.
 */
package core.traction.list;

import com.bralatix.gwt.traction.client.MoveListItemOperation;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.AdminOperationException;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.list.Worklist;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.util.OrderedListUtil;

import java.util.HashMap;
import java.util.Objects;

public final class Worklist_ implements Worklist
{
	private final Context ctx;
	private final User user;

	public Worklist_(final Context ctx, final User user)
	{
		// Both fields are required non-null, so later methods use them without checks.
		this.ctx = Objects.requireNonNull(ctx, "context");
		this.user = Objects.requireNonNull(user, "user");
	}

	@Override
	public final User getUser()
	{
		return user;
	}

	@Override
	public final EntrySet getEntries(final CJournalRequest jrequest) throws AuthenticationException
	{
		final ListContext list = getListContext();
		// setList is applied to the copy returned by copy(), not to the caller's request object.
		final JournalRequest jreq = jrequest.copy();
		jreq.setList(list);
		return list.getMembers(jreq);
	}

	@Override
	public final boolean contains(final TractionId entryId)
	{
		// A null ID returns false instead of throwing, unlike add, remove and move.
		if (entryId == null)
			return false;
		final SdlEvaluator evaluator = ctx.getSdlFactory().createSdlEvaluator(ctx, "com.bralatix.sdl.tasks.worklist#contains");
		evaluator.setVariable("fqid", String.valueOf(entryId.getOriginal().getFqid()));
		evaluator.getScope().setCurrentUser(user);
		// The evaluator's string result is converted with false passed as the fallback.
		return NativeTypeConversion.stringToBoolean(evaluator.eval(), false);
	}

	@Override
	public final void add(final TractionId entryId) throws AuthenticationException
	{
		// A null ID throws NullPointerException in requireEntryFqid before the service is called.
		ListMessageService.getInstance().addToWorklist(ctx, user, requireEntryFqid(entryId), false, true);
	}

	@Override
	public final void remove(final TractionId entryId) throws AuthenticationException
	{
		ListMessageService.getInstance().removeFromWorklist(ctx, user, requireEntryFqid(entryId), false);
	}

	@Override
	public final void move(final TractionId entryId, final TractionId previous, final TractionId next) throws AuthenticationException, SubmitException, AdminOperationException
	{
		final ListContext list = getListContext();
		final HashMap<String, String> listDataAttributes = new HashMap<>();
		// The list context name is sent as the "list-context" attribute so the move applies to
		// this user's worklist.
		listDataAttributes.put("list-context", list.getName());

		final MoveListItemOperation move;
		// A null previous or next is sent as null rather than a fqid string.
		move = new MoveListItemOperation(
				String.valueOf(requireEntryFqid(entryId)),
				previous == null ? null : String.valueOf(previous.getOriginal().getFqid()),
				next == null ? null : String.valueOf(next.getOriginal().getFqid()),
				listDataAttributes);
		ListMessageService.getInstance().moveListItem(ctx, move);
	}

	@Override
	public final void resetOrder() throws AuthenticationException, SubmitException, AdminOperationException
	{
		ListMessageService.getInstance().resetListOrder(ctx, getListContext().getName());
	}

	private final ListContext getListContext()
	{
		// Rebuilt from the user's ID on every call; no context is cached in a field.
		return OrderedListUtil.createListContextForWorklist(ctx, user.getId());
	}

	/**
	 * Throws NullPointerException with the message "entry ID" when entryId is null.
	 */
	private static final long requireEntryFqid(final TractionId entryId)
	{
		Objects.requireNonNull(entryId, "entry ID");
		return entryId.getOriginal().getFqid();
	}
}
