/*
 * Serves the requesting user's personal data through a Context_: preferences, drafts,
 * notifications, authentication history, ID collections, permissions, client settings, follow
 * lists and principal. The drafts, notifications and authentication history accessors check
 * whether the user is a named account. If not, they return shared do-nothing implementations
 * instead of the real managers. Preferences are created on first use and then cached in the
 * instance for later calls.
 */
package core.traction.sdk;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.IdCollectionSet;
import com.bralatix.sdk.Personal;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ServerPermissions;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserPermissions;
import com.bralatix.sdk.UserPreferences;
import com.bralatix.sdk.admin.AuthenticationAttempt;
import com.bralatix.sdk.admin.AuthenticationHistory;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.edit.NewPersonalDraft;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.edit.PersonalDraftManager;
import com.bralatix.sdk.edit.PublisherClientSettings;
import com.bralatix.sdk.iter.NotificationIterator;
import com.bralatix.sdk.live.NotificationManager;
import com.bralatix.sdk.util.UserSort;

import core.traction.Engine;
import core.traction.digest.DigestUtil;
import core.traction.sdk.edit.PersonalDraftManager_;
import core.traction.sdk.live.NotificationManager_;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import tsi.http.ClientSettings;
import tsi.sdk.Context_;
import tsi.sdk.UserPreferences_;

/**
 * {@link Personal} implementation.
 */
public final class Personal_ implements Personal {
	/**
	 * Used for accounts that aren't named. Lookups return null or an empty list, and every write
	 * throws UnsupportedOperationException, so a save or delete is never silently lost.
	 */
	private static final PersonalDraftManager NO_OP_PERSONAL_DRAFT_MANAGER = new PersonalDraftManager() {

		@Override
		public final PersonalDraft getDraft(String id, boolean includeContent) {
			return null;
		}

		@Override
		public final List<? extends PersonalDraft> getDrafts(boolean includeContent) {
			return Collections.emptyList();
		}

		@Override
		public final List<? extends PersonalDraft> getDraftsByRelevance(Entry currentEntry, Project currentProject,
				User currentTargetUser, boolean includeContent) {
			return Collections.emptyList();
		}

		@Override
		public final PersonalDraft saveDraft(NewPersonalDraft newDraft) {
			throw new UnsupportedOperationException();
		}

		@Override
		public final boolean deleteDraft(String draftId) {
			throw new UnsupportedOperationException();
		}

		@Override
		public final void deleteDrafts(Iterable<String> draftIds) {
			throw new UnsupportedOperationException();
		}

		@Override
		public final void deleteAllDrafts() {
			throw new UnsupportedOperationException();
		}

		@Override
		public final void deleteDraftsOlderThan(Date cutOffDate) {
			throw new UnsupportedOperationException();
		}
	};

	/**
	 * Unlike the draft version, this one accepts every write and ignores it. The unread count is
	 * always 0, and both iterators are NotificationIterator.EMPTY.
	 */
	private static final NotificationManager NO_OP_NOTIFICATION_MANAGER = new NotificationManager() {
		@Override
		public final int getUnreadCount() {
			return 0;
		}

		@Override
		public final NotificationIterator getAll() {
			return NotificationIterator.EMPTY;
		}

		@Override
		public final NotificationIterator getUnread() {
			return NotificationIterator.EMPTY;
		}

		@Override
		public final void markReadByNotificationGuids(Set<String> guids) {}

		@Override
		public final void markReadByDocumentIds(Set<String> docIds) {}

		@Override
		public final void markUnreadByNotificationGuids(Set<String> guids) {}

		@Override
		public final void flagByNotificationGuids(Set<String> guids) {}

		@Override
		public final void unflagByNotificationGuids(Set<String> guids) {}

		@Override
		public final void deleteByNotificationGuids(Set<String> guids) {}
	};

	/**
	 * Reports that no attempts exist: every attempt lookup returns null and both counts return 0.
	 */
	private static final AuthenticationHistory NO_AUTHENTICATION_HISTORY = new AuthenticationHistory() {
		@Override
		public final AuthenticationAttempt getMostRecentSuccessfulAttempt() {
			return null;
		}
		@Override
		public final AuthenticationAttempt getMostRecentFailedAttempt() {
			return null;
		}
		@Override
		public final int getFailedAttemptsSinceMostRecentSuccessfulAttempt() {
			return 0;
		}
		@Override
		public final AuthenticationAttempt getPreviousSuccessfulAttempt() {
			return null;
		}
		@Override
		public final AuthenticationAttempt getPreviousFailedAttempt() {
			return null;
		}
		@Override
		public final int getFailedAttemptsBetweenSuccessfulAttempts() {
			return 0;
		}
	};

// -------------------------------------------------------------------------------------------------------------------
//
//  Members
//

	private final Context_ ctx;

	/**
	 * Null until preferences() is first called, which then fills it once for the life of this
	 * object.
	 */
	private UserPreferences_ prefs;

	public Personal_(Context_ ctx) {
		this.ctx = ctx;
	}

// -------------------------------------------------------------------------------------------------------------------
//
//  Public read APIs
//

	/** {@inheritDoc} */
	@Override public final UserPreferences getPreferences() { return preferences(); }

	/** {@inheritDoc} */
	@Override public final PersonalDraftManager getPersonalDrafts() {
		// Named accounts get a new PersonalDraftManager_ on each call, while notifications come
		// from NotificationManager_.getInstance instead.
		return ctx.getUser().isNamedAccount()
			? new PersonalDraftManager_(ctx)
			: NO_OP_PERSONAL_DRAFT_MANAGER;
	}

	/** {@inheritDoc} */
	@Override public final NotificationManager getNotifications() {
		return ctx.getUser().isNamedAccount()
			? NotificationManager_.getInstance(ctx)
			: NO_OP_NOTIFICATION_MANAGER;
	}

	/** {@inheritDoc} */
	@Override public final AuthenticationHistory getRecentAuthenticationHistory() {
		// For named accounts, the history is read from the engine's admin user manager for
		// ctx.user().
		return !ctx.getUser().isNamedAccount()
			? NO_AUTHENTICATION_HISTORY
			: Engine.admin.getUserManager().getAuthenticationHistoryManager().getHistory(ctx.user());
	}

	/** {@inheritDoc} */
	@Override public final IdCollectionSet getIdCollections() { return ctx.getUser().getIdCollections(ctx); }

// -------------------------------------------------------------------------------------------------------------------
//
//  Public change & write APIs
//

	/** {@inheritDoc} */
	@Override
	public final void sendDigest() throws AuthenticationException {
		// The named-account check comes first, so the digest is only attempted once it has passed.
		ctx.security().checkNamedAccountX();
		DigestUtil.tryToSendServerDigestNow(ctx.user());
	}

// -------------------------------------------------------------------------------------------------------------------
//
//  Public user account & permission query APIs
//

	/** {@inheritDoc} */
	@Override
	public final PublisherClientSettings getPublisherClientSettings() {
		// Read from ClientSettings' current value rather than from ctx.
		return ClientSettings.getCurrent();
	}

	/** {@inheritDoc} */
	@Override
	public final UserPermissions getAccountPermissions() {
		return ctx.user().getPermissions(ctx);
	}

	/** {@inheritDoc} */
	@Override
	public final ServerPermissions getServerPermissions() {
		// Server permissions are computed for ctx.user() within ctx, so they reflect the
		// requesting user on the context's server.
		return ctx.getServer().getPermissions(ctx, ctx.user());
	}

// -------------------------------------------------------------------------------------------------------------------
//
//  Public user account follow query APIs
//

	/** {@inheritDoc} */
	@Override
	public final List<? extends User.Following> getFollowing(User.FollowRelationship.SortOrder sort) {
		// The interpreter's list is passed to UserSort to be ordered by sort, and that same list
		// object is returned.
		List<? extends User.Following> ret = ctx.user().getUserDataInterpreter().getFollowing();
		UserSort.sortFollowRelationships(ret, sort);
		return ret;
	}

	/** {@inheritDoc} */
	@Override
	public final List<? extends User.Follower> getFollowers(User.FollowRelationship.SortOrder sort) {
		// Reads the requesting user's own followers through the accessor that skips the
		// permissions check, then orders them with UserSort like getFollowing.
		List<? extends User.Follower> ret = ctx.user().getFollowersNoPermsCheck();
		UserSort.sortFollowRelationships(ret, sort);
		return ret;
	}

// -------------------------------------------------------------------------------------------------------------------
//
//  Public user account other queries
//

	/** {@inheritDoc} */
	@Override
	public final Principal getPrincipal() {
		return ctx.user().getPrincipalImpl();
	}

	/**
	 * Loads the preferences on first call and caches them in prefs, so getPreferences and repeated
	 * calls share one instance.
	 */
	public final UserPreferences_ preferences() { return prefs == null ? (prefs = UserPreferences_.forRequestingUser(ctx)) : prefs; }
}
