/*
 * Contract for a record that changes the publication, lock or hidden status of its targets.
 * Targets are added singly or as an array and read back with getTargets, and either add may throw
 * AuthenticationException or EntryOutOfRangeException. StatusChangeKeyword gives each kind of
 * change a simple name and a RapidSelector expression. StatusChangeAction names concrete actions,
 * ties each to a keyword and an int entry type, and resolves actions from strings.
 */
package com.bralatix.sdk.edit;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.TractionId;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.List;

/**
 * A superclass for changes in publication, locked or hidden status.
 */
public interface NewStatusChange extends NewRecord {

	/**
	 * @param targetId . A Draft id does not make sense for hide, show, lock, unlock operations; this will return false
	 * for a draft id.
	 */
	public boolean addTarget(TractionId targetId) throws AuthenticationException, EntryOutOfRangeException;

	/**
	 * Declares the same exceptions as addTarget, but returns no per-id result.
	 */
	public void addTargets(TractionId[] targetIds) throws AuthenticationException, EntryOutOfRangeException;

	public TractionId getRealTarget(TractionId targetId);

	public boolean hasPermissionQ(TractionId entryId);

	public List<TractionId> getTargets();

	/**
	 * Pairs each change kind with a simple name and the RapidSelector expression used for it.
	 */
	public static enum StatusChangeKeyword{

		PUBLISH("publish"), //$NON-NLS-1$
		UNPUBLISH("unpublish"), //$NON-NLS-1$

		LOCK("lock"), //$NON-NLS-1$
		UNLOCK("unlock"), //$NON-NLS-1$

		HIDE("hide","set hidden true"), //$NON-NLS-1$ //$NON-NLS-2$
		SHOW("show","set hidden false"); //$NON-NLS-1$ //$NON-NLS-2$


		private final String simpleName;
		private final String rapidSelectorExpression;

		/**
		 * Reuses the simple name as the expression. LOCK, for example, has "lock" for both, while
		 * HIDE uses "set hidden true" as its expression.
		 */
		private StatusChangeKeyword(String simpleName){
			this(simpleName, simpleName);
		}

		private StatusChangeKeyword(String simpleName, String rapidSelectorExpression){
			this.simpleName=simpleName;
			this.rapidSelectorExpression=rapidSelectorExpression;
		}

		public final String getSimpleName() {
			return this.simpleName;
		}

		public final String getRapidSelectorExpression() {
			return this.rapidSelectorExpression;
		}

		}

	/**
	 * Each action carries an action name, its keyword and an int entry type. Actions that share a
	 * keyword also share the int; all four HIDE actions, for example, carry 12.
	 */
	public static enum StatusChangeAction{
		// hide
		HIDE_DRAFT("HideDraft", StatusChangeKeyword.HIDE, 12), //$NON-NLS-1$
		HIDE_PUBLISHED("HidePublished", StatusChangeKeyword.HIDE, 12), //$NON-NLS-1$
		HIDE_EXACT("HideExact", StatusChangeKeyword.HIDE, 12), //$NON-NLS-1$
		HIDE_ALL("HideAll", StatusChangeKeyword.HIDE, 12), //$NON-NLS-1$
		// publish, unpublish and show
		PUBLISH_DRAFT("PublishDraft", StatusChangeKeyword.PUBLISH, 8), //$NON-NLS-1$
		PUBLISH_EXACT("PublishExact", StatusChangeKeyword.PUBLISH, 8), //$NON-NLS-1$
		UNPUBLISH_PUBLISHED("UnpublishPublished", StatusChangeKeyword.UNPUBLISH, 9), //$NON-NLS-1$
		UNPUBLISH_EXACT("UnpublishExact", StatusChangeKeyword.UNPUBLISH, 9), //$NON-NLS-1$
		SHOW_EXACT("ShowExact", StatusChangeKeyword.SHOW, 13), //$NON-NLS-1$
		// lock unlock
		LOCK("Lock", StatusChangeKeyword.LOCK, 10), //$NON-NLS-1$
		UNLOCK("Unlock", StatusChangeKeyword.UNLOCK, 11); //$NON-NLS-1$

		/**
		 * getActionName returns this field, not Enum.name(). PUBLISH_DRAFT, for example, yields
		 * "PublishDraft".
		 */
		private final String name;
		private final StatusChangeKeyword type;
		private final int entryType;

		/**
		 * Null input returns null. Otherwise the first action whose action name matches without
		 * regard to case is returned, so "publishdraft" gives PUBLISH_DRAFT. If none matches, the
		 * call is delegated to ObjectsUtil.enumFromString with null as its last argument.
		 */
		public static final StatusChangeAction fromName(final String name) {
			if(name==null)
			{
				return null;
			}
			for(StatusChangeAction action:StatusChangeAction.values())
			{
				if(name.equalsIgnoreCase(action.name)) { //first fast check!
					return action;
				}
			}
			return ObjectsUtil.enumFromString(StatusChangeAction.class, name, null);
		}

		private StatusChangeAction(final String name, final StatusChangeKeyword type, final int entryType) {
			this.name=name;
			this.type=type;
			this.entryType=entryType;
		}

		public final String getActionName() {
			return this.name;
		}

		public final StatusChangeKeyword getChangeType() {
			return this.type;
		}

		public final int getEntryType() {
			return this.entryType;
		}
	}

}
