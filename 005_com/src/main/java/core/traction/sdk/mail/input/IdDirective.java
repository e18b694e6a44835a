/*
 * Recognises "@"-prefixed entry IDs in mail text, turns each into a TractionId, and applies it
 * through one of three callbacks: as reply target, as relationship object, or as entry label.
 * getPattern and getResult are the hooks this class supplies to PatternMatcherDirective. In each
 * callback, allowsResult screens a parsed ID and saveValue writes it into the shared
 * DirectiveData. Every saveValue also passes the ID's project to setProjectForDefaultRoutingMode,
 * which may set the post project according to the configured routing mode. The directive is one
 * shared instance, and the static factory methods build a new callback for each use.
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

	/**
	 * Single shared instance; the private constructor keeps other code from making more.
	 */
	private static final IdDirective INSTANCE = new IdDirective();
	
	public static final IdDirective getInstance() {
		return INSTANCE;
	}

	private IdDirective() { }
	
	/**
	 * Group 1 is a prefix ending in a character that is not a digit, whitespace, dot or colon.
	 * Group 2 is the digits after it, and optional group 3 is a dot plus group 4, a zero followed
	 * by digits. For "x1y23.05", backtracking gives group 1 "x1y", group 2 "23" and group 3 ".05".
	 */
	public static final String TRACTION_ID_PATTERN_SPEC = "([^\\s\\.:]+[^0-9\\s\\.:]|[^0-9\\s\\.:])([0-9]+)(\\.(0[0-9]+))?";
	public static final Pattern REPLY_TARGET_DIRECTIVE_PATTERN = Pattern.compile("@" + TRACTION_ID_PATTERN_SPEC);

	@Override
	protected Pattern getPattern() {
		return REPLY_TARGET_DIRECTIVE_PATTERN;
	}
	
	@Override
	protected Directive.Result<TractionId> getResult(Matcher matcher, Directive.ApplyCallback<TractionId> callback) {
		// Rebuilds the ID text from the groups without the "@". "@x1y23.05" gives "x1y23.05" and
		// "@x1y23" gives "x1y23"; group 3 is used rather than group 4 so the dot is kept.
		StringBuilder idSpecBuf = new StringBuilder(matcher.group(1));
		idSpecBuf.append(matcher.group(2));

		String itemIdSpec = matcher.group(3);
		if (itemIdSpec != null) idSpecBuf.append(itemIdSpec);
		
		String idSpec = idSpecBuf.toString();
		// The raw text becomes the result's spec, which the log lines print; the value is whatever
		// the context's rapid selector parses from it, and allowsResult rejects a null or invalid
		// value.
		return new Directive.Result<TractionId>(idSpec, callback.getContext().getRapidSelector().parseTractionId(idSpec));
	}

	/**
	 * Common base for the three ID callbacks: a shared acceptance test plus the default routing
	 * applied when a value is saved.
	 */
	protected static abstract class IdCallback extends PatternMatcherDirective.PatternMatchCallback<TractionId> {
		
		/**
		 * Decides in setProjectForDefaultRoutingMode whether a saved ID also picks the post
		 * project.
		 */
		protected final IdDirectiveRule.DefaultRoutingMode defaultRoutingMode;
		
		public IdCallback(Context context, MailEntryData med, DirectiveData ret, DirectiveRule.Mode mode, Directive.SearchTextProvider searchTextProvider, IdDirectiveRule.DefaultRoutingMode defaultRoutingMode) {
			super(context, med, ret, mode, searchTextProvider);
			
			this.defaultRoutingMode = defaultRoutingMode;
		}
		
		@Override
		public boolean allowsResult(TractionId candidateId) {
			// Rejects a null or invalid ID, an ID whose entry is erased, and one whose lookup
			// throws EntryOutOfRangeException; subclasses call this before adding their own
			// checks.
			if (candidateId == null || !candidateId.isValid()) return false;
			
			try {
				return !Engine.meta.getEntryInfo(candidateId.getFqid(), true).isErased();
			}
			catch (EntryOutOfRangeException eore) {
				return false;
			}
		}
		/**
		 * @param idProject -- the Project of the target ID
		 **/
		protected final void setProjectForDefaultRoutingMode(Project idProject) {

			// Leaves routing alone whenever the data reports that a directive has already routed
			// the post project.
			if (ret.postProjectWasRoutedByDirective()) return;
			
			// Target routes to the ID's own project, and TargetModeration routes to that project's
			// moderation project from getModerationProject; any other mode routes nothing.
			switch (defaultRoutingMode) {
			case Target:
				ret.setPostProjectFromDirective(idProject);
				Debug.mail.println(" - Setting default by-directive routing to the target's project -> ", idProject);
				break;
			case TargetModeration:
				Project moderationProject = getModerationProject(idProject);
				ret.setPostProjectFromDirective(moderationProject);
				Debug.mail.println(" - Setting default by-directive routing to the target's project's moderation project -> ", moderationProject);
				break;
			default:
				break;
			}
		}
	}	
	
	/**
	 * Makes the matched ID the message's reply target, normalised through StandardDirectiveDriver.
	 */
	protected static class ReplyTargetCallback extends IdCallback {

		protected ReplyTargetCallback(Context context, MailEntryData med, DirectiveData ret, DirectiveRule.Mode mode,
				Directive.SearchTextProvider searchTextProvider, IdDirectiveRule.DefaultRoutingMode defaultRoutingMode) {
			super(context, med, ret, mode, searchTextProvider, defaultRoutingMode);
		}

		@Override
		public void onMatch(Directive.Result<TractionId> result, Directive.MatchSource source) {
			registerMatch(result, source);
			Debug.mail.println(" - Matched reply target directive '", result.getSpec(), "' -> (canonical ID) ", result.getValue());
		}

		@Override
		protected void saveValue(TractionId replyTargetId) {
			// The normalised form is stored, while routing uses the project of the ID as it was
			// matched.
			ret.setReplyTarget(StandardDirectiveDriver.getNormalizedReplyTarget(context, replyTargetId));
			setProjectForDefaultRoutingMode(replyTargetId.getProject());
		}

		@Override
		public void onMatchFailed(Directive.MatchSource source) {
			Debug.mail.println(" - Ignoring disallowed / invalid reply target ID '", source.getSpec(), "'");			
		}
	}
	
	/**
	 * @param verb -- the verb, without any direction modifier, of the
	 *   new relationship.
	 **/
	protected static class RelationshipObjectCallback extends IdCallback {
		
		/**
		 * Gets the "+:" prefix to form the relationship spec, so verb "refs" becomes "+:refs".
		 */
		protected final String verb;
		
		protected RelationshipObjectCallback(Context context, MailEntryData med, DirectiveData ret, DirectiveRule.Mode mode,
				Directive.SearchTextProvider searchTextProvider, IdDirectiveRule.DefaultRoutingMode defaultRoutingMode, String verb) {
			super(context, med, ret, mode, searchTextProvider, defaultRoutingMode);

			this.verb = verb;
		}
		@Override
		public boolean allowsResult(TractionId candidateId) {
			// Besides the base checks, the context's security manager must pass checkReadQ for the
			// ID.
			if (!super.allowsResult(candidateId)) return false;
			
				return context.getSecurityManager().checkReadQ(candidateId);
		}

		@Override
		public void onMatch(Directive.Result<TractionId> result, Directive.MatchSource source) {
			registerMatch(result, source);
			Debug.mail.println(" - Matched relationship object ID directive '", result.getSpec(), "' -> ", result.getValue());
		}

		@Override
		protected void saveValue(TractionId relationshipObjectId) {
			// Each accepted match adds another relationship built from the prefixed verb and the
			// ID's string form.
			ret.addRelationship(context.getSdkFactory().createNewRelationship("+:" + verb, relationshipObjectId.toString()));
			setProjectForDefaultRoutingMode(relationshipObjectId.getProject());
		}
		@Override
		public void onMatchFailed(Directive.MatchSource source) {
			Debug.mail.println(" - Ignoring disallowed / invalid relationship object directive '", source.getSpec(), "'");			
		}
	}

	protected static class EntryLabelCallback extends IdCallback {
		
		/**
		 * When non-null, only entries whose custom entry type equals this string can be labels;
		 * null accepts any type.
		 */
		protected final String requiredCustomEntryType;
		
		protected EntryLabelCallback(Context context, MailEntryData med, DirectiveData ret, DirectiveRule.Mode mode,
				Directive.SearchTextProvider searchTextProvider, IdDirectiveRule.DefaultRoutingMode defaultRoutingMode, String requiredCustomEntryType) {
			super(context, med, ret, mode, searchTextProvider, defaultRoutingMode);
			
			this.requiredCustomEntryType = requiredCustomEntryType;
		}

		@Override
		public boolean allowsResult(TractionId candidateId) {
			if (!super.allowsResult(candidateId)) return false;

			try {
				// A lookup that throws EntryOutOfRangeException rejects the ID, just as a type
				// mismatch does.
				if (requiredCustomEntryType != null && !requiredCustomEntryType.equals(Engine.meta.getEntryInfo(candidateId.getFqid(), true).getCustomEntryType()))
					return false;
			}
			catch (EntryOutOfRangeException eore) {
				return false;
			}
			
			// Last, checkReclassifyQ must pass for the label entry's project.
			return context.getSecurityManager().checkReclassifyQ(candidateId.getProject());
		}

		@Override
		public void onMatch(Directive.Result<TractionId> result, Directive.MatchSource source) {
			registerMatch(result, source);
			Debug.mail.println(" - Matched entry label directive '", result.getSpec(), "' -> ", result.getValue());
		}

		@Override
		protected void saveValue(TractionId entryLabelId) {
			// Labels accumulate in DirectiveData, and each one also offers its project for default
			// routing.
			ret.addEntryLabel(entryLabelId);
			setProjectForDefaultRoutingMode(entryLabelId.getProject());
		}
		@Override
		public void onMatchFailed(Directive.MatchSource source) {
			Debug.mail.println(" - Ignoring disallowed / invalid entry label directive '", source.getSpec(), "'");			
		}
	}
	/**
	 * Casts to Project_, so a Project of another class throws ClassCastException; the moderation
	 * project is that project's default project for comments.
	 */
	public static final Project getModerationProject(Project project) {
		return ((Project_)project).getProjectDataInterpreter().getDefaultProjectForComments();
	}
	
	/**
	 * Each factory call builds a new callback bound to the given DirectiveData and routing mode.
	 */
	public static final Directive.ApplyCallback<TractionId> getRelationshipObjectCallback(Context context, MailEntryData med, DirectiveData ret, DirectiveRule.Mode mode,
			Directive.SearchTextProvider searchTextProvider, IdDirectiveRule.DefaultRoutingMode defaultRoutingMode, String verb) {
		return new RelationshipObjectCallback(context, med, ret, mode, searchTextProvider, defaultRoutingMode, verb);
	}
	
	public static final Directive.ApplyCallback<TractionId> getEntryLabelCallback(Context context, MailEntryData med, DirectiveData ret, DirectiveRule.Mode mode,
			Directive.SearchTextProvider searchTextProvider, IdDirectiveRule.DefaultRoutingMode defaultRoutingMode, String requiredCustomEntryType) {
		return new EntryLabelCallback(context, med, ret, mode, searchTextProvider, defaultRoutingMode, requiredCustomEntryType);
	}
	
	public static final Directive.ApplyCallback<TractionId> getReplyTargetCallback(Context context, MailEntryData med, DirectiveData ret, DirectiveRule.Mode mode,
			Directive.SearchTextProvider searchTextProvider, IdDirectiveRule.DefaultRoutingMode defaultRoutingMode) {
		return new ReplyTargetCallback(context, med, ret, mode, searchTextProvider, defaultRoutingMode);
	}
}
