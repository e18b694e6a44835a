/*
 * Builds the DirectiveData for an incoming mail message. In any-project mode it applies the
 * configured routing rules and reply-to-ID recipient matching, then subject directives, and then
 * reply chain headers and finally the catch-all project, but only when neither a directive nor a
 * recipient chose the project. In single-project mode it only reads a reply target from the
 * recipient and then applies the subject directives. After routing, a body that begins with a
 * 'done' line adds the journal's done label change to the reply target. Reply targets are
 * normalized so that a reply to a readable single-item reclassification points at the reclassified
 * entry or item instead.
 */
package core.traction.sdk.mail.input;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.CustomLabelAction;
import com.bralatix.sdk.CustomLabelActionSet;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewSingleReclassify;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.mail.input.AbstractHeaderMatcher;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.TransformationException;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.EntryInfo;
import core.traction.journal.ReclassificationInfo;
import core.traction.journal.atom.TractionId_;
import core.traction.journal.record.SingleReclassifyDetails;
import core.traction.sdk.security.PermissionsTestModerationMode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.MessagingException;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.sdk.Context_;

/**
 * The standard directive driver: routes incoming mail by the standard routing
 * rules, reply-to-ID recipient addresses, subject directives, reply chain
 * headers and the catch-all project, and applies the 'done' directive.
 */
public class StandardDirectiveDriver implements DirectiveDriver {
	/**
	 * Null selects any-project routing in applyDirectives; otherwise messages are handled through
	 * DirectiveData.forSingleProject for this project.
	 */
	private final Project singleProject;

	// --- Matching "Done" text that is in the right form

    private static final java.util.regex.Pattern DONE_START_PATTERN = java.util.regex.Pattern.compile("^done([\\s-()./\\\\\\[\\]_%?|=$@!+~{}&,:;\"'<>].*|$)", Pattern.CASE_INSENSITIVE);

    /**
     * Captures, after the last '+' that fits (the leading .+ is greedy), an ID spec made of a
     * prefix ending in a non-digit, then digits, then an optional '.0'-led suffix, ahead of '@'.
     * If the part after '+' reads ab12, the spec is ab12. An all-digit part such as 1234 never
     * matches, because the prefix must end in a non-digit.
     */
    private static final String REPLY_TARGET_ID_DIRECTIVE_PATTERN_SPEC = ".+[+](([^\\s.:]+[^0-9\\s.:]|[^0-9\\s.:])([0-9]+)(\\.(0[0-9]+))?)@.*";
    /**
     * Captures an all-digit spec of two or more digits, the first not zero, between '+' and '@';
     * this is exactly the form that the ID pattern leaves unmatched.
     */
    private static final String REPLY_TARGET_FQID_DIRECTIVE_PATTERN_SPEC = ".+[+]([1-9][0-9]+)@.*";

    /**
     * Builds a pattern matching the translated word for "Done" at the start of a line.
     *
     * @return {@code null} if the translation is just "Done", which {@link #DONE_START_PATTERN} already covers
     */
    private static final java.util.regex.Pattern localizedDoneStartPattern() {
        // Falls back to the English word when no translation is given.
        String done = i18n.core("Done", "Done");

        // Compared ignoring case because both patterns are compiled CASE_INSENSITIVE, so a
        // translation differing only in case would add nothing.
        if ("Done".equalsIgnoreCase(done))
            return null;

        //Use the same regex as above has inline, but use the given word instead.

        return java.util.regex.Pattern.compile("^" + java.util.regex.Pattern.quote(done) + "([\\s-()./\\\\\\[\\]_%?|=$@!+~{}&,:;\"'<>].*|$)",
                Pattern.CASE_INSENSITIVE);
    }

	// --- Directive matchers (patterns)

	public static final AbstractHeaderMatcher<TractionId> MATCH_ID_IN_RECIPIENT = new AbstractHeaderMatcher<TractionId>() {
		@Override
		protected TractionId getInvalidMatch() {
			// The invalid ID stands for no match; the callers in this class call isValid on
			// getMatched's result.
			return Engine.atoms.getInvalidId();
		}

		@Override
		protected TractionId tryToFindMatch(final Context context, String headerName, String oneVal) {
			Pattern regexPattern = getRegexPattern();

			Debug.mail.println(" - Attempting to match an ID spec against ", oneVal);
			Matcher matcher = regexPattern.matcher(oneVal);

			// Each find is tried in turn until one yields an ID that is non-null, valid and passes
			// canReadReplyTarget.
			while (matcher.find()) {
				String decodedProjIdOrName = matcher.group(1);
				// Group 1 is the whole spec after '+', including any '.0nn' suffix; a null result
				// from the selector is treated like an invalid one.
				TractionId candidate = context.getRapidSelector().parseTractionId(decodedProjIdOrName);
				if ((candidate != null) && candidate.isValid() && canReadReplyTarget(context, candidate)) {
					Debug.mail.println(" - Using verified valid project ", candidate.getName(), " (", candidate.getId(), ")");
					return candidate;
				}
				else
					Debug.mail.println(" - This is not a valid ID spec.");
			}
			Debug.mail.println(" - No match found.");

			// Null marks that this header value held no usable spec.
			return null;
		}
	};

	public static final AbstractHeaderMatcher<TractionId> MATCH_FQID_IN_RECIPIENT = new AbstractHeaderMatcher<TractionId>() {
		@Override
		protected TractionId getInvalidMatch() {
			return Engine.atoms.getInvalidId();
		}

		@Override
		protected TractionId tryToFindMatch(final Context context, String headerName, String oneVal) {
			Pattern regexPattern = getRegexPattern();

			Debug.mail.println(" - Attempting to match an FQID spec against ", oneVal);
			Matcher matcher = regexPattern.matcher(oneVal);

			while (matcher.find()) {
				String fqidSpec = matcher.group(1);
				long fqid;
				try {
					// The regex admits only digits, so parsing fails only on overflow, for example
					// with twenty digits; that find is logged and skipped rather than ending the
					// search.
					fqid = Long.parseLong(fqidSpec);
				}
				catch (NumberFormatException e) {
					Debug.logInfo(Debug.mail, e, "Failed to parse '" + fqidSpec + "' as an FQID");
					continue;
				}

				// Unlike the ID matcher, the number goes straight to the SDK factory as an FQID,
				// with no selector parsing.
				TractionId candidate = context.getSdkFactory().createTractionId(fqid);
				if ((candidate != null) && candidate.isValid() && canReadReplyTarget(context, candidate)) {
					Debug.mail.println(" - Using verified valid project ", candidate.getName(), " (", candidate.getId(), ")");
					return candidate;
				}
				else
					Debug.mail.println(" - This is not a valid ID spec.");
			}

			Debug.mail.println(" - No match found.");

			return null;
		}
	};

	static {
		// Both matchers are configured once at class load from a 'header' and a 'regex' key read
		// through propStore.
		try {
			Map<String, String> props = new HashMap<String, String>();
			GetPutProperty propStore = SimpleProperties.asGetPutProperty(props);

			// --- Load the pattern for parsing out "direct ID selection"
			props.put("header", "recipient");
			props.put("regex", REPLY_TARGET_ID_DIRECTIVE_PATTERN_SPEC);
			MATCH_ID_IN_RECIPIENT.loadInstance(propStore);
			// An invalid matcher aborts setup through the catch below.
			if (!MATCH_ID_IN_RECIPIENT.isValid())
				throw new RuntimeException("Invalid ID matcher!?");

			// --- Load the pattern for parsing out "direct FQID selection"
			props.clear();
			// props was just cleared, so only these two keys are present when the FQID matcher
			// loads.
			props.put("header", "recipient");
			props.put("regex", REPLY_TARGET_FQID_DIRECTIVE_PATTERN_SPEC);
			MATCH_FQID_IN_RECIPIENT.loadInstance(propStore);
			if (!MATCH_FQID_IN_RECIPIENT.isValid())
				throw new RuntimeException("Invalid FQID matcher!?");
		}
		catch (Exception e) {
			// Try hard to output to System.err
			System.err.println("Could not set up match ID in recipient:");
			e.printStackTrace(System.err);
			System.err.flush();

			// Rethrowing from a static initializer makes the class fail to initialize, so every
			// later use of StandardDirectiveDriver fails as well.
			throw new RuntimeException(e);
		}
	}

	// --- Creation

	public static final DirectiveDriver forSingleProject(Project singleProject) {
		// Passing null gives the same any-project behavior as forAnyProject, since applyDirectives
		// only tests singleProject for null.
		return new StandardDirectiveDriver(singleProject);
	}

	public static final DirectiveDriver forAnyProject() {
		return new StandardDirectiveDriver(null);
	}

	// --- Content

	public void applyStandardMailEntryRoutingRules(Context context, MailEntryData med, DirectiveData ret) {
		// Every rule is evaluated, not just the first one that matches; each valid project is
		// passed to setPostProjectFromRecipient in rule order.
		for (StandardMailEntryRoutingRule rule : ServerAdmin.getJournalInfo().getJournalDataInterpreter().getStandardMailEntryRoutingRules()) {
			Project candidate = rule.getMatched(context, med.getEmailHeaders());
			if (candidate.isValid())
				ret.setPostProjectFromRecipient(candidate);
		}

		// --- Reply target ID in the recipient address

		TractionId replyTargetId = StandardDirectiveDriver.MATCH_ID_IN_RECIPIENT.getMatched(context, med.getEmailHeaders());
		// A valid ID-form reply target returns early, so the FQID matcher is consulted only when
		// the ID form is absent.
		if (replyTargetId.isValid()) {
			ret.setReplyTarget(getNormalizedReplyTarget(context, replyTargetId));
			// The post project becomes the moderation project of the reply target's project and is
			// set as directive-routed, after any recipient routing done above.
			Project moderationProject = IdDirective.getModerationProject(replyTargetId.getProject());
			ret.setPostProjectFromDirective(moderationProject);
			Debug.mail.println(" - Setting default by-standard-routing-rule to the target's project's moderation project -> ", moderationProject);
			return;
		}

		// --- Same, but for new-style FQID email addresses

		replyTargetId = StandardDirectiveDriver.MATCH_FQID_IN_RECIPIENT.getMatched(context, med.getEmailHeaders());
		// Same handling as the ID branch, reached only when no ID-form reply target was found.
		if (replyTargetId.isValid()) {
			ret.setReplyTarget(getNormalizedReplyTarget(context, replyTargetId));
			Project moderationProject = IdDirective.getModerationProject(replyTargetId.getProject());
			ret.setPostProjectFromDirective(moderationProject);
			Debug.mail.println(" - Setting default by-standard-routing-rule to the target's project's moderation project -> ", moderationProject);
		}
	}

	public static final void applyCatchAllProject(Context context, MailEntryData med, DirectiveData ret) {
		// The catch-all project number comes from the 'mail_catch_all_project' journal property;
		// when the property is absent, -1 is looked up, and the result is used only if isValid.
		Project catchAll = Engine.atoms.getProject(SimpleProperties.loadInt(ServerAdmin.getJournalInfo().getJournalDataInterpreter().getPropertiesNoDefaults(),
				"mail_catch_all_project", -1));

		if (catchAll.isValid()) {
			Debug.mail.println(" - Using catch-all project ", catchAll);
			ret.setPostProjectFromCatchAll(catchAll);
		}
		else
			Debug.mail.println(" - WARNING: No catch-all project specified.");
	}

	public static final void applyStandardLabelChanges(Context context, MailEntryData med, DirectiveData ret) {
		TractionId replyTarget = ret.getReplyTarget();
		// Both a reply target, from the recipient or the subject, and a leading done line are
		// required; otherwise no label change is made.
		if ((replyTarget != null) && hasDoneDirective(med.parts.getBody()))
			applyDoneAction(context, med, ret, replyTarget);
	}

	public static final boolean hasDoneDirective(String messageBody) {
		if (StringUtils.isBlank(messageBody))
			return false; // Nothing to scan. Treat as failure to match.

		try {
			// HTML is reduced to text first, so a body starting with markup around the word Done
			// still yields a line that begins with the word.
			messageBody = Transformer.htmlToTextOnly().transform(messageBody);
		}
		catch (TransformationException e) {
			Debug.logWarning(Debug.mail, e, "Failed to down-sample body to plain text");
			return false; // Failed to match.
		}

		// Lines are trimmed and blank ones dropped, so leading whitespace and empty lines before
		// the directive are ignored.
		for (String line : StringUtil.getTrimmedNonEmptyLines(messageBody)) {
			// Matches a whole line such as 'Done.', 'done - thanks' or just 'DONE', but not
			// 'Doneness', since the word must be followed by end of line or one of the listed
			// separator characters.
			if (DONE_START_PATTERN.matcher(line).matches())
				return true;

			// Built per call, but the loop exits after its first line, so this runs at most once
			// per body.
			java.util.regex.Pattern localizedDoneStartPattern = localizedDoneStartPattern();
            if (localizedDoneStartPattern != null)
            	if (localizedDoneStartPattern.matcher(line).matches())
                    return true;

            // Only the first line may carry the directive.
            return false;
		}

		return false; // No match.
	}

	public static final void applyDoneAction(Context context, MailEntryData med, DirectiveData ret, TractionId replyTarget) {
		// The done action comes from the journal's custom label action set for this context; a
		// null action means no label change.
		CustomLabelActionSet actions = context.getJournal().getJournalProperties().getCustomLabelActionSet(context);
		CustomLabelAction action = actions.getDoneAction();

		if (action == null)
			return; // No such action
		else {
			try {
				Entry entry = context.getJournal().getEntry(replyTarget, context.getDefaultJournalRequest());
				// The reclassification is computed for the target entry's title item.
				NewSingleReclassify labelChangeOperation = action.getReclassification(entry, entry.getTitleItem());
				// Only the label lists at index 0 are inspected; an operation that neither adds
				// nor removes labels there is dropped.
				if (labelChangeOperation.getAddedLabels(0).isEmpty() && labelChangeOperation.getRemovedLabels(0).isEmpty()) {
					Debug.mail.println(" - Skipping done action for ", replyTarget, " because the reclassification is a no-op.");
				}
				else {
					ret.addLabelChangeOperation(labelChangeOperation);
					Debug.mail.println(" - Applying done action to ", replyTarget);
				}
			}
			catch (Exception e) {
				// Any exception from the lookup or the reclassification is logged here and not
				// propagated, so the message keeps its routing without the done change.
				Debug.mail.println(" - WARNING: Encountered exception attempting to apply done action.");
				e.printStackTrace(Debug.log);
			}
		}
	}

	private StandardDirectiveDriver(Project singleProject) {
		this.singleProject = singleProject;
	}

	// --- Implementations

	@Override
	public DirectiveData applyDirectives(Context context, MailEntryData med) throws MessagingException {
		DirectiveData ret;

		if (singleProject == null)
			ret = applyForAnyProject(context, med);
		else
			ret = applyForSingleProject(context, med);

		// Label changes run after routing because they rely on the reply target that the recipient
		// and subject handling set.
		applyStandardLabelChanges(context, med, ret);

		return ret;
	}

	private final DirectiveData applyForAnyProject(Context context, MailEntryData med) {
		DirectiveData ret = DirectiveData.forAnyProject();

		applyStandardMailEntryRoutingRules(context, med, ret);
		Debug.mail.println("Standard routing for message -> ", ((ret.getPostProject() == null) ? "(none)" : ret.getPostProject()));

		DirectiveUtil.applyDirectivesToSubject(context, med, ret);
		if (ret.getReplyTarget() != null)
			Debug.mail.println("Subject reply target for message -> ", ret.getReplyTarget());
		Debug.mail.println("Subject routing for message -> ", ((ret.getPostProject() == null) ? "(none)" : ret.getPostProject()));

		// Reply chain headers and the catch-all are consulted only when neither a subject
		// directive nor a recipient rule picked the project.
		if ((!ret.postProjectWasRoutedByDirective()) && (!ret.postProjectWasRoutedByRecipient())) {
			ThreadReplyRouter.route(med.getEmailHeaders(), ret);
			Debug.mail.println("Reply chain header routing for message -> ", ((ret.getPostProject() == null) ? "(none)" : ret.getPostProject()));

			// A project found from reply chain headers wins; the catch-all is used only when none
			// was found.
			if (ret.getPostProject() != null) return ret;
			applyCatchAllProject(context, med, ret);
			Debug.mail.println("Catch-all routing for message -> ", ((ret.getPostProject() == null) ? "(none)" : ret.getPostProject()));
		}

		return ret;
	}

	private DirectiveData applyForSingleProject(Context context, MailEntryData med) {
		DirectiveData ret = DirectiveData.forSingleProject(singleProject);

		// --- Reply target ID in the recipient address

		TractionId replyTargetId = StandardDirectiveDriver.MATCH_ID_IN_RECIPIENT.getMatched(context, med.getEmailHeaders());
		if (replyTargetId.isValid())
			ret.setReplyTarget(getNormalizedReplyTarget(context, replyTargetId));

		DirectiveUtil.applyDirectivesToSubject(context, med, ret);

		return ret;
	}

	public static final TractionId getNormalizedReplyTarget(Context context, TractionId replyTarget) {
		// Mapped to its original before any check, and a followed reclassification target is
		// mapped to its original too.
		replyTarget = replyTarget.getOriginal();
		// Without read access the target is kept as given.
		if (!((Context_) context).security().checkReadQ(replyTarget, PermissionsTestModerationMode.PERMISSION))
			return replyTarget;

		try {
			EntryInfo<?, ?, ?, ?, ?, ?, ?> targetEntry = Engine.meta.getEntryInfo(replyTarget.getFqid());
			// Only entries of type 2 are followed to their reclassification target; every other
			// type keeps the target unchanged.
			if (targetEntry.getType() != 2)
				return replyTarget;

			TractionId otherId = getNormalizedReplyTargetForSingleReclassify(context, targetEntry);
			// Null means the reclassification could not be followed, so the reply stays on the
			// entry replied to.
			if (otherId == null)
				return replyTarget;

			return otherId;
		}
		catch (EntryOutOfRangeException e) {
			// An ID whose entry is out of range is logged and kept as given.
			e.logForAlreadyValidatedId();
			return replyTarget;
		}
	}

	private static final TractionId getNormalizedReplyTargetForSingleReclassify(Context context,
			EntryInfo<?, ?, ?, ?, ?, ?, ?> targetEntry) {
		// Is this a recatted entry?
		List<? extends ReclassificationInfo> recatInfo = targetEntry.getReclassificationInfo();
		// An entry without reclassification records has nothing to follow.
		if (recatInfo.isEmpty())
			return null;

		// Only the first reclassification record is used.
		TractionId_ recatTargetId = (TractionId_) Engine.atoms.getEntryId(recatInfo.getFirst().getTargetFqid())
				.getOriginal();
		if (!context.getSecurityManager().checkReadInModeQ(recatTargetId))
			return null;

		// A recat of a recat is not followed
        if (isReclassification(recatTargetId))
        	return null;

		// Is this a single-itemcode recat?
		SingleReclassifyDetails recatDetails = targetEntry.getSingleReclassifyDetails(((Context_) context).getUrlspec());
		// Exactly one item change is required; with zero or several there is no single item to
		// redirect to.
		if (recatDetails.itemChangesList.size() != 1)
			return null;

		// Change the reply target to the recat item
		SingleReclassifyDetails.ItemChanges change = recatDetails.itemChangesList.getFirst();
		// A negative item ID sends the reply to the target entry itself; zero or more selects that
		// item through getItemId.
		if (change.itemId < 0)
			return recatTargetId;
		else
			return recatTargetId.getItemId(change.itemId);
	}

	private static boolean canReadReplyTarget(Context context, TractionId candidate) {
		// Used by both recipient matchers; it tests the candidate's original with the same
		// permission check that getNormalizedReplyTarget applies.
		return ((Context_) context).security().checkReadQ(candidate.getOriginal(), PermissionsTestModerationMode.PERMISSION);
	}

	private static final boolean isReclassification(TractionId id) {
		try {
			return isReclassification(Engine.meta.getEntryInfo(id.getFqid()));
		}
		catch (EntryOutOfRangeException e) {
			// An out-of-range ID counts as not a reclassification.
			e.logForAlreadyValidatedId();
			return false;
		}
	}

	private static final boolean isReclassification(EntryInfo<?, ?, ?, ?, ?, ?, ?> entryInfo) {
		int entryType = entryInfo.getType();
		// Types 2 and 3 both count here, while getNormalizedReplyTarget follows only type 2.
		if ((entryType == 2) || (entryType == 3))
			return true;

		return false;
	}
}
