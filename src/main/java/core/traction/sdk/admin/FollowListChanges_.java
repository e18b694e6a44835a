/*
 * Queues follow and unfollow requests for one user and applies them on a single submit. The submit
 * reads the user's current follow list, drops adds already present and removes for users not being
 * followed, and writes one follow or unfollow entry per remaining change into the user's status
 * project. It then saves the updated list to the user's prop store. The cancelled and submitted
 * flags and commitCode together drive getSubmissionStatus, and the entries that were created are
 * returned by both submit and getResult.
 */
package core.traction.sdk.admin;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalOperation;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.FollowListChanges;
import com.bralatix.sdk.admin.FollowListChangesException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.CollectionEntryIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.OperationRegistration;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.UserDataInterpreter;
import core.traction.journal.record.NewContentEntryRecord;
import core.traction.journal.record.RecordUtil;
import core.traction.journal.record.processor.EntryRecordProcessor;
import core.traction.sdk.FollowRelationship_;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;

public class FollowListChanges_ implements FollowListChanges {

	public static final String FOLLOW_ENTRY_CONTENT = "[[ /token followtitle ]]\n\n[[ /token followbody ]]";
	public static final String UNFOLLOW_ENTRY_CONTENT = "[[ /token unfollowtitle ]]\n\n[[ /token unfollowbody ]]";

	public static final String ENTRY_PROP_NAME_FOLLOW_STATUS_CHANGE_SUBJECT_USER_ID = "subject_userid";
	public static final String ENTRY_PROP_NAME_FOLLOW_STATUS_CHANGE_OBJECT_USER_ID = "object_userid";
	
	/**
	 * The constructor calls this so that a user without a valid status project is rejected before
	 * any change is queued, because createEntry later targets that project.
	 */
	private static final void confirmProjectForFollowRecords(Context_ ctx, User_ user) {
		// throws exception if they don't have a status project
		Project statusProject = user.getStatusProject(ctx);
		if (statusProject == null || !statusProject.isValid()) {
			throw new ConfigurationException(getNoStatusProjectErrorMessage(ctx, user));
		}
	}
	
	private static final String getNoStatusProjectErrorMessage(Context_ ctx, User user) {
		StringBuilder msg = new StringBuilder();

		msg.append(i18n.core("follow_error_message_no_default_status_project"));
		// Server admins get an extra tip after a blank line, while everyone else sees only the
		// base message.
		if (ctx.getSecurityManager().checkServerAdminQ()) {
			msg.append("\n\n");
			msg
				.append(i18n.core("follow_error_message_no_default_status_project_serveradmin_tip"));
		}

		return msg.toString();
	}

	private static final FollowListChangesException newException(String msg, int flags) {
		return new FollowListChangesException(msg, flags);
	}

	private final Context_ ctx;
	private final User_ userFollowing;

	private boolean cancelled = false;
	private boolean submitted = false;
	/**
	 * Set by the prop store commit in setFollowRelationships, or by submit_ when there is nothing
	 * to change (0) or the work throws before the commit (1).
	 */
	private int commitCode = -1; // -1 while in progress; 1 on error

	private final ArrayList<FollowRelationship_> adds;
	private final ArrayList<User> rems;
	
	/**
	 * Filled by loadEntry during submit, so it stays empty until then; an entry that fails to load
	 * is skipped, so this can hold fewer items than there were changes.
	 */
	private final ArrayList<Entry> followChangeEntries;

	public FollowListChanges_(Context_ ctx, User_ userFollowing) {
		confirmProjectForFollowRecords(ctx, userFollowing);
		this.ctx = ctx;
		this.userFollowing = userFollowing;
		this.adds = new ArrayList<FollowRelationship_>();
		this.rems = new ArrayList<User>();
		this.followChangeEntries = new ArrayList<Entry>();
	}

	@Override
	public final Context getContext() {
		return this.ctx;
	}

	@Override
	public final void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	/**
	 * The order of checks matters: cancellation wins over everything else, then not-yet-submitted.
	 * For example, a submit with nothing to change leaves commitCode at 0 and reports
	 * SUBMIT_SUCCEEDED.
	 */
	@Override
	public final JournalOperation.SubmissionStatus getSubmissionStatus() {
		if (cancelled) {
			return JournalOperation.SubmissionStatus.CANCELLED;
		}
		if (!submitted) {
			return JournalOperation.SubmissionStatus.WAITING;
		}
		if (commitCode == -1) {
			return JournalOperation.SubmissionStatus.IN_PROGRESS;
		}
		if (commitCode == 1) {
			return JournalOperation.SubmissionStatus.SUBMIT_FAILED;
		}
		return JournalOperation.SubmissionStatus.SUBMIT_SUCCEEDED;
	}

	/**
	 * @see com.bralatix.sdk.admin.FollowListChanges#getUser()
	 */
	@Override
	public User getUser() {
		return this.userFollowing;
	}

	/**
	 * Requests are only queued here and nothing is checked against the current list until submit,
	 * so queuing follow and then unfollow for a user not yet followed produces both a follow and
	 * an unfollow entry and leaves the saved list unchanged.
	 */
	@Override
	public void setFollowing(User userToFollowOrUnFollow, boolean following)
			throws FollowListChangesException {

		if (userToFollowOrUnFollow == null) {
			throw new FollowListChangesException("No user specified.");
		}

		if (userToFollowOrUnFollow.isVisitor()) {
			throw new FollowListChangesException("You cannot follow Visitor.");
		}

		if (!userToFollowOrUnFollow.isValid()) {
			throw new FollowListChangesException("The user supplied was invalid ("
					+ userToFollowOrUnFollow.getName() + " / " + userToFollowOrUnFollow.getId() + ").");
		}

		if (following) {
			adds.add(new FollowRelationship_(userToFollowOrUnFollow.getId(), -1L));
		} else {
			rems.add(userToFollowOrUnFollow);
		}
	}

	@Override
	public EntryIterator submit() throws FollowListChangesException {
		if (isCancelled()) {
			throw newException("This operation has been cancelled.", 3);
		}

		if (isSubmitted()) {
			throw newException("This new record has already been submitted.", 3);
		}

		// Try-with-resources keeps the operation registered, keyed by this object's toString, for
		// the whole run of submit_ and closes the registration even when it throws.
		try (OperationRegistration reg = Engine.shutdown
				.getOperationsTracker()
					.sdkAdmin()
					.getOperationRegistration(this.toString())) {

			submit_();
			return new CollectionEntryIterator(this.followChangeEntries, 0);
		}
	}
	
	@Override
	public final EntryIterator getResult() {
		return new CollectionEntryIterator(followChangeEntries, 0);
	}

	private final void submit_() throws FollowListChangesException {
		// Set first so that a second submit is rejected even if this one fails; while commitCode
		// is still -1 the status reads IN_PROGRESS.
		this.submitted = true;
		
		// --- get interpreter and compute users to follow and unfollow

		UserDataInterpreter userData = userFollowing.getUserDataInterpreter();
		List<FollowRelationship_> relationships = userData.getFollowing();
		
		// The relationships list is modified in place, so afterwards it is the list that
		// setFollowRelationships saves.
		reconcileAddsAndRemoves(relationships);

		if (!hasAddsOrRemoves()) {
			commitCode = 0;
			return;
		}
		
		try {
			createEntries();
			setFollowRelationships(userData, relationships);
		} catch (Exception e) {
			// If the commit already returned 1, the code is left as it is. Entries created before
			// the failure are not removed.
			if (commitCode == -1) {
				commitCode = 1;
			}
			throw e;
		}
	}

	/**
	 * Brings current to the new follow list and trims adds and rems down to the changes that take
	 * effect; adds are compared with equals on FollowRelationship_. Example: following A, adds A
	 * and B, rems C and A, gives adds B, rems A and current [B].
	 */
	private final void reconcileAddsAndRemoves(List<FollowRelationship_> current) {
		// create adds that don't already exist

		List<FollowRelationship_> finalAdds = new ArrayList<FollowRelationship_>();

		for (FollowRelationship_ f : adds) {
			if (!current.contains(f)) {
				finalAdds.add(f);
				current.add(f);
			}
		}
		
		CollectionsUtil.clearAndCopy(finalAdds, adds);

		// create removes for people we're currently following

		List<User> finalRems = new ArrayList<User>();

		for (User toUnfollow : rems) {
			Iterator<FollowRelationship_> iter = current.iterator();

			while (iter.hasNext()) {
				FollowRelationship_ userFollowed = iter.next();

				if (userFollowed.isSameUser(toUnfollow)) {
					iter.remove();
					finalRems.add(toUnfollow);
					// Stops at the first match, so a user queued twice for removal yields only one
					// unfollow, because the second pass no longer finds them.
					break;
				}
			}
		}
		
		CollectionsUtil.clearAndCopy(finalRems, rems);
	}

	private final boolean hasAddsOrRemoves() {
		return !adds.isEmpty() || !rems.isEmpty();
	}

	private final void createEntries() throws FollowListChangesException {

		// create entries for new follows of people

		for (FollowRelationship_ f : adds) {
			// The fqid is stored on the relationship before the list is serialized, so the saved
			// follow list refers to each follow's entry.
			f.followRecordFqid = createEntry(f.getFollowerUser(), true);
			
			// add to list for later retrieval by user
			loadEntry(f.followRecordFqid);
		}

		// create entries for unfollows of people

		for (User u : rems) {
			long followChangeRecordFqid = createEntry(u, false);

			// add to list for later retrieval by user
			loadEntry(followChangeRecordFqid);				
		}
	}
	
	/**
	 * Failures are only logged: the entry still exists, but it is missing from the result
	 * iterator.
	 */
	private final void loadEntry(long fqid) {
		try {
			// create id from fqid
			TractionId id = Engine.atoms.getEntryId(fqid);
			
			// add to list for later retrieval
			followChangeEntries.add(ctx.getJournal().getEntry(id, ctx.getDefaultJournalRequest()));
		} catch (Exception e) {
			Debug.log.println("Couldn't load follow/unfollow entry " + fqid);
		}
	}
	
	private final long createEntry(User userToFollowOrUnFollow, 
			boolean followingState) throws FollowListChangesException {

		// creates the follow change record and saves it

		// create new entry

		NewContentEntryRecord followChangeRecord = new NewContentEntryRecord();

		// The author is the context user, who may differ from userFollowing, while the target
		// project is always userFollowing's status project.
		RecordUtil.setBasicEntryRecordFields(followChangeRecord, ctx.getUser(),
				userFollowing.getStatusProject(ctx), null, null, false, false);

		followChangeRecord.customEntryType = followingState ? "follow" : "unfollow";
		followChangeRecord.entryType = followingState ? 14 : 15;

		RecordUtil.setDefaultExtendedBasicArticleRecordFields(followChangeRecord);

		// set follow change properties

		followChangeRecord.props.put(ENTRY_PROP_NAME_FOLLOW_STATUS_CHANGE_SUBJECT_USER_ID, 
				String.valueOf(userFollowing.getId()));
		// The subject is the follower and the object is the user being followed or unfollowed,
		// each stored as a decimal id string.
		followChangeRecord.props.put(ENTRY_PROP_NAME_FOLLOW_STATUS_CHANGE_OBJECT_USER_ID, 
				String.valueOf(userToFollowOrUnFollow.getId()));

		// set follow change content

		RecordUtil.setContent(ctx, followChangeRecord, "", 
				followingState ? FOLLOW_ENTRY_CONTENT : UNFOLLOW_ENTRY_CONTENT);

		// process record

		EntryRecordProcessor.Result result = Engine.processors
				.processArticleRecord(followChangeRecord, (JournalRequest_) ctx.getDefaultJournalRequest().copy());

		// check result

		if (result.hadFatalException()) {
			// A fatal result aborts the remaining changes; entries created earlier in the loop
			// stay in place, and the follow list is not saved.
			throw FollowListChangesException.fromException(result.getFatalException());
		}

		// grab the new record id from the result

		return result.getNewRecordId().getFqid();
	}

	private void setFollowRelationships(UserDataInterpreter userData, List<FollowRelationship_> relationships) throws FollowListChangesException {

		// store to user prop store

		PropStore userPropStore = userData.getPropStoreForReadWrite(ctx.getUserContext());

		String value;
		// An empty follow list saves null instead of an empty serialization.
		if (relationships.isEmpty()) {
			value = null;
		} else {
			value = ComplexPropertyList
					.getSerializationFromList(relationships);
		}

		SimpleProperties.saveString(userPropStore,
				"following_users", value);

		// The commit's return code becomes the status code; only 1 is treated as failure, and any
		// other value reports SUBMIT_SUCCEEDED.
		commitCode = userPropStore.commitChanges(ctx.getSdkFactory().createAdminRecord());

		if (commitCode == 1) {
			throw new FollowListChangesException("There was an unexpected error saving follow list changes.");
		}
	}
}
