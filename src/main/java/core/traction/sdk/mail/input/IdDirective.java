/*
 * Finds "@"-prefixed Traction ID references in mail text and applies them through one of three
 * callbacks: reply target, relationship object or entry label. The singleton supplies the regex
 * and turns each match into a Result that holds the matched spec and the ID parsed by the
 * context's RapidSelector. The inherited PatternMatcherDirective drives the matching and hands
 * results to the callback. IdCallback rejects invalid or erased IDs, and each subclass adds its
 * own permission check, logs matches and stores the chosen ID in DirectiveData. After storing, the
 * callback may set the post project from the ID's project, according to the default routing mode,
 * unless a directive has already routed the mail.
 */
package core.traction.sdk.mail.input;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.mail.input.DirectiveRule;
import com.bralatix.sdk.mail.input.IdDirectiveRule;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.Project_;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IdDirective extends PatternMatcherDirective<TractionId> {

	private static final IdDirective INSTANCE=new IdDirective();

	public static final String ID_DIRECTIVE_PREFIX="@";
	/**
	 * Group 1 is a prefix that must end in a character that is not a digit, whitespace, '.' or
	 * ':'. Group 2 is the digits. Group 3 is an optional '.' plus a number that starts with 0, and
	 * group 4 is that number without the dot. For example, "abc12.01" gives "abc", "12", ".01".
	 * Backtracking lets digits sit inside the prefix: "a1b2" gives "a1b" and "2", and a single
	 * character such as "x5" gives "x" and "5".
	 */
	public static final String TRACTION_ID_PATTERN_SPEC="([^\\s.:]+[^0-9\\s.:]|[^0-9\\s.:])([0-9]+)(\\.(0[0-9]+))?";
	public static final Pattern REPLY_TARGET_DIRECTIVE_PATTERN=Pattern.compile(ID_DIRECTIVE_PREFIX+TRACTION_ID_PATTERN_SPEC);

	public static final IdDirective getInstance() { return INSTANCE; }

	/**
	 * Requires a Project_ implementation; any other Project throws ClassCastException at the cast.
	 */
	public static final Project getModerationProject(Project project)
	{ return Project_.class.cast(project).getProjectDataInterpreter().getDefaultProjectForComments(); }

	/**
	 * Public factories for the callbacks, since the callback classes themselves are protected.
	 */
	public static final Directive.ApplyCallback<TractionId> getRelationshipObjectCallback(Context context, MailEntryData med, DirectiveData ret, DirectiveRule.Mode mode, Directive.SearchTextProvider searchTextProvider, IdDirectiveRule.DefaultRoutingMode defaultRoutingMode, String verb)
	{
		return new RelationshipObjectCallback(context, med, ret, mode, searchTextProvider, defaultRoutingMode, verb);
	}

	public static final Directive.ApplyCallback<TractionId> getEntryLabelCallback(Context context, MailEntryData med, DirectiveData ret, DirectiveRule.Mode mode, Directive.SearchTextProvider searchTextProvider, IdDirectiveRule.DefaultRoutingMode defaultRoutingMode, String requiredCustomEntryType)
	{
		return new EntryLabelCallback(context, med, ret, mode, searchTextProvider, defaultRoutingMode, requiredCustomEntryType);
	}

	public static final Directive.ApplyCallback<TractionId> getReplyTargetCallback(Context context, MailEntryData med, DirectiveData ret, DirectiveRule.Mode mode, Directive.SearchTextProvider searchTextProvider, IdDirectiveRule.DefaultRoutingMode defaultRoutingMode)
	{
		return new ReplyTargetCallback(context, med, ret, mode, searchTextProvider, defaultRoutingMode);
	}

	protected abstract static class IdCallback extends PatternMatcherDirective.PatternMatchCallback<TractionId> {
		protected final IdDirectiveRule.DefaultRoutingMode defaultRoutingMode;

		public IdCallback(Context context, MailEntryData med, DirectiveData ret, DirectiveRule.Mode mode, Directive.SearchTextProvider searchTextProvider, IdDirectiveRule.DefaultRoutingMode defaultRoutingMode) {
			super(context, med, ret, mode, searchTextProvider);
			this.defaultRoutingMode=defaultRoutingMode;
		}

		@Override
		public boolean allowsResult(TractionId candidateId)
		{
			//
			//	The ID must be valid and not in the trash
			//
			if (candidateId==null || !candidateId.isValid())
				return false;
			// The entry info is looked up by fully qualified ID; an out-of-range ID counts as
			// disallowed, and so does an erased entry.
			try	{ return !Engine.meta.getEntryInfo(candidateId.getFqid(), true).isErased(); }
			catch (EntryOutOfRangeException eore) { return false; }
		}

		protected final void setProjectForDefaultRoutingMode(Project idProject)
		{
			//
			//	Bail out if the mail has already been routed
			//
			if (ret.postProjectWasRoutedByDirective())
				return;

			// Routing modes other than these two set no post project.
			switch (defaultRoutingMode) {
			case Target: {
				//
				//	Route the message to the same project as the target
				//
				ret.setPostProjectFromDirective(idProject);
				Debug.mail.println(" - Setting default by-directive routing to the target's project -> ", idProject);
				break;
			}
			case TargetModeration: {
				//
				//	Route the message to the moderation project that corresponds to the target's project
				//
				Project moderationProject=getModerationProject(idProject);
				ret.setPostProjectFromDirective(moderationProject);
				Debug.mail.println(" - Setting default by-directive routing to the target's project's moderation project -> ", moderationProject);
				break;
			}
		}	}
	}

	protected static class ReplyTargetCallback extends IdCallback {
		protected ReplyTargetCallback(Context context, MailEntryData med, DirectiveData ret, DirectiveRule.Mode mode, Directive.SearchTextProvider searchTextProvider, IdDirectiveRule.DefaultRoutingMode defaultRoutingMode) {
			super(context, med, ret, mode, searchTextProvider, defaultRoutingMode);
		}
		@Override
		public void onMatch(Directive.Result<TractionId> result, Directive.MatchSource source) {
			//
			//	Delegate to parent
			//
			registerMatch(result, source);
			//
			//	Debug
			//
			Debug.mail.println(" - Matched reply target directive '", result.getSpec(), "' -> (canonical ID) ", result.getValue());
		}
		@Override
		public void onMatchFailed(Directive.MatchSource matchedSource) {
			Debug.mail.println(" - Ignoring disallowed / invalid reply target ID '", matchedSource.getSpec(), "'");
		}
		@Override
		protected void saveValue(TractionId replyTargetId) {
			//
			//	to DirectiveData
			//
			ret.setReplyTarget(StandardDirectiveDriver.getNormalizedReplyTarget(context, replyTargetId));
			setProjectForDefaultRoutingMode(replyTargetId.getProject());
		}
	}

	protected static class RelationshipObjectCallback extends IdCallback {

		protected final String verb;

		protected RelationshipObjectCallback(Context context, MailEntryData med, DirectiveData ret, DirectiveRule.Mode mode, Directive.SearchTextProvider searchTextProvider, IdDirectiveRule.DefaultRoutingMode defaultRoutingMode, String verb) {
			super(context, med, ret, mode, searchTextProvider, defaultRoutingMode);
			this.verb=verb;
		}

		@Override
		public boolean allowsResult(TractionId candidateId)
		{
			//
			//	Must be valid, not in the trash
			//
			if (!super.allowsResult(candidateId))
				return false;
			//
			//	The user must have permission to view the object
			//
			return context.getSecurityManager().checkReadInModeQ(candidateId);
		}

		@Override
		public void onMatch(Directive.Result<TractionId> result, Directive.MatchSource matchSource) {
			//
			//	Delegate to parent
			//
			registerMatch(result, matchSource);
			//
			//	Debug
			//
			Debug.mail.println(" - Matched relationship object ID directive '", result.getSpec(), "' -> ", result.getValue());
		}
		@Override
		protected void saveValue(TractionId relationshipObjectId) {
			// The relationship spec is "+:" followed by the verb; for a verb "relates" it is
			// "+:relates", with the ID's string form as the object.
			ret.addRelationship(context.getSdkFactory().createNewRelationship("+:"+verb, relationshipObjectId.toString()));
			setProjectForDefaultRoutingMode(relationshipObjectId.getProject());
		}
		@Override
		public void onMatchFailed(Directive.MatchSource matchedSource) {
			Debug.mail.println(" - Ignoring disallowed / invalid relationship object directive '", matchedSource.getSpec(), "'");
		}
	}

	protected static class EntryLabelCallback extends IdCallback {

		protected final String requiredCustomEntryType;

		protected EntryLabelCallback(Context context, MailEntryData med, DirectiveData ret, DirectiveRule.Mode mode, Directive.SearchTextProvider searchTextProvider, IdDirectiveRule.DefaultRoutingMode defaultRoutingMode, String requiredCustomEntryType) {
			super(context, med, ret, mode, searchTextProvider, defaultRoutingMode);
			this.requiredCustomEntryType=requiredCustomEntryType;
		}

		@Override
		public boolean allowsResult(TractionId candidateId)
		{
			//
			//	Must be valid, not in the trash
			//
			if (!super.allowsResult(candidateId))
				return false;
			//
			//	The entry must have the required custom entry type, if any
			//
			try
			{
				// A null required type allows any entry; otherwise the custom entry type must
				// equal it exactly, case included. The entry info is looked up again here after
				// the check in super.
				if (requiredCustomEntryType!=null && !requiredCustomEntryType.equals(Engine.meta.getEntryInfo(candidateId.getFqid(), true).getCustomEntryType()))
					return false;
			}
			catch (EntryOutOfRangeException eore) { return false; }
			//
			//	The user must have permission to reclassify the entry
			//
			return context.getSecurityManager().checkReclassifyQ(candidateId.getProject());
		}

		@Override
		public void onMatch(Directive.Result<TractionId> result, Directive.MatchSource matchSource) {
			//
			//	Delegate to parent
			//
			registerMatch(result, matchSource);
			//
			//	Debug
			//
			Debug.mail.println(" - Matched entry label directive '", result.getSpec(), "' -> ", result.getValue());
		}
		@Override
		protected void saveValue(TractionId entryLabelId)
		{
			ret.addEntryLabel(entryLabelId);
			setProjectForDefaultRoutingMode(entryLabelId.getProject());
		}
		@Override
		public void onMatchFailed(Directive.MatchSource matchedSource) {
			Debug.mail.println(" - Ignoring disallowed / invalid entry label directive '", matchedSource.getSpec(), "'");
		}

	}


	/**
	 * Private, so getInstance's shared instance is the only one.
	 */
	private IdDirective() { }

	@Override
	protected Pattern getPattern() {
		return REPLY_TARGET_DIRECTIVE_PATTERN;
	}

	@Override
	protected Directive.Result<TractionId> getResult(Matcher matcher, Directive.ApplyCallback<TractionId> callback)
	{
		// Rebuilds the spec without the "@" prefix from groups 1 to 3; group 4 is already inside
		// group 3. For example, "@abc12.01" becomes "abc12.01" and "@abc12" becomes "abc12". If
		// parsing yields null, IdCallback.allowsResult rejects that value.
		StringBuilder idSpecBuf=new StringBuilder(matcher.group(1));
		idSpecBuf.append(matcher.group(2));
		String itemIdSpec=matcher.group(3);
		if (itemIdSpec!=null)
			idSpecBuf.append(itemIdSpec);
		String idSpec=idSpecBuf.toString();
		return new Directive.Result<TractionId>(idSpec, callback.getContext().getRapidSelector().parseTractionId(idSpec));
	}
}
