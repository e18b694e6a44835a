/*
 * Gives a named-account user access to their notifications. The unread count and the notification
 * lists are read from the notification record manager held in the server's journal info, while
 * read, unread, flag, unflag and delete changes are handed to the notification message service for
 * the current user. Instances come only from getInstance, which checks the user first.
 */
package core.traction.sdk.live;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.iter.NotificationIterator;
import com.bralatix.sdk.live.NotificationManager;

import core.traction.journal.atom.User_;
import core.traction.sdk.iter.NotificationRecord2NotificationIterator;

import java.util.Set;

import tsi.admin.ServerAdmin;
import tsi.sdk.Context_;

public class NotificationManager_ implements NotificationManager {
	
	private final Context_ ctx;
	
	/**
	 * Looked up again on each call rather than kept in a field.
	 */
	private static final NotificationRecordManager recordMgr() {
		return ServerAdmin.getJournalInfo().notificationManager();
	}
	
	/**
	 * Throws IllegalArgumentException when the context has no user or the user is not a named
	 * account; the other methods dereference the user without checking it.
	 */
	public static final NotificationManager_ getInstance(Context_ ctx) {
		User_ user = ctx.user();
		if (user == null || !user.isNamedAccount()) {
			throw new IllegalArgumentException();
		}
		return new NotificationManager_(ctx);
	}
	
	private NotificationManager_(Context_ ctx) {
		this.ctx = ctx;
	}

	@Override
	public final int getUnreadCount() {
		return recordMgr().getUnreadCount(ctx.user().getId());
	}

	@Override
	public final NotificationIterator getAll() {
		// copyOf takes a fixed copy of the records, so the iterator is not affected by later
		// changes to the manager's collection.
		return new NotificationRecord2NotificationIterator(ctx, ImmutableList.copyOf(recordMgr().getAllNotifications(ctx.getUser().getId())));
	}

	@Override
	public final NotificationIterator getUnread() {
		return new NotificationRecord2NotificationIterator(ctx, ImmutableList.copyOf(recordMgr().getUnreadNotifications(ctx.getUser().getId())));
	}

	@Override
	public final void markReadByNotificationGuids(Set<String> guids) {
		// Passes the whole guid set in one call, without going through the record manager.
		NotificationMessageService.getInstance().markReadByGuidsEventually(ctx.getUser(), guids);
	}
	
	@Override
	public final void markReadByDocumentIds(Set<String> docIds) {
		NotificationMessageService.getInstance().markReadByDocumentIdsEventually(ctx.getUser(), docIds);
	}

	@Override
	public final void markUnreadByNotificationGuids(Set<String> guids) {
		NotificationMessageService.getInstance().markUnreadByGuidsEventually(ctx.getUser(), guids);
	}
	
	@Override
	public final void flagByNotificationGuids(Set<String> guids) {
		NotificationMessageService.getInstance().flagByGuidsEventually(ctx.getUser(), guids);
	}
	
	@Override
	public final void unflagByNotificationGuids(Set<String> guids) {
		NotificationMessageService.getInstance().unflagByGuidsEventually(ctx.getUser(), guids);
	}
	
	@Override
	public final void deleteByNotificationGuids(Set<String> guids) {
		NotificationMessageService.getInstance().deleteByGuidsEventually(ctx.getUser(), guids);
	}

}
