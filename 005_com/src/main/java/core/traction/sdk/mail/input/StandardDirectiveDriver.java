/*
 * Decides which project an incoming mail is posted to and which entry it replies to, then queues a
 * Done label change when the body asks for one. applyDirectives picks one of two paths by whether
 * singleProject is set. With no single project, it runs the header routing rules and the recipient
 * '+' ID or FQID, then subject directives, then thread headers, and finally the catch-all project,
 * stopping as soon as a step has routed the mail. With a single project, only a recipient ID and
 * the subject are checked. Both paths end in applyStandardLabelChanges, which needs the reply
 * target set by the earlier steps, so it must run last.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.MessagingException;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.sdk.Context_;

public class StandardDirectiveDriver implements DirectiveDriver
{
        /**
         * The only project mail is posted to, or null if mail may be
         * routed to any project.
         */
        private final Project singleProject;
        /**
         * Matches a whole line that is just "done" or "done" followed by whitespace or one of the
         * listed punctuation characters and anything after it, ignoring case. For example "Done"
         * and "done, thanks" match, but "doneness" does not because 'n' is not in the class.
         */
        private static final Pattern DONE_START_PATTERN = Pattern.compile("^done([\\s-()./\\\\\\[\\]_%?|=$@!+~{}&,:;\"'<>].*|$)", Pattern.CASE_INSENSITIVE);
        
        // The same as DONE_START_PATTERN for the localized word "Done", or null if it is not localized.
        private static final Pattern localizedDoneStartPattern()
        {
                // The pattern is rebuilt on every call, and hasDoneDirective only asks for it
                // after the English pattern has failed.
                String done = i18n.core("Done", "Done");
                // A translation equal to "Done" in any case is already covered by
                // DONE_START_PATTERN, so no second pattern is built.
                if ("Done".equalsIgnoreCase(done)) {return null;}
                
                // Pattern.quote makes any regex characters in the translated word match literally;
                // the trailing character class is the same as in DONE_START_PATTERN.
                return Pattern.compile("^" + Pattern.quote(done) + "([\\s-()./\\\\\\[\\]_%?|=$@!+~{}&,:;\"'<>].*|$)", Pattern.CASE_INSENSITIVE);
        }
        
        //////////////////////////////////////////////////////////////////////////
        // Finding spaces/reply targets in the destination specs.
        //////////////////////////////////////////////////////////////////////////
        
        /**
         * Finds a reply target ID given after a '+' sign in a recipient
         * address, and returns it if it is valid.
         */
        public static final AbstractHeaderMatcher<TractionId> MATCH_ID_IN_RECIPIENT
        = new AbstractHeaderMatcher<TractionId>()
        {
                // Returning the invalid ID as the no-match value lets callers test isValid() on
                // the result instead of checking for null.
                @Override
                protected TractionId getInvalidMatch() {return Engine.atoms.getInvalidId();}

                @Override
                protected TractionId tryToFindMatch(Context context, String headerName, String oneVal)
                {
                        Pattern regexPattern = getRegexPattern();
                        Debug.mail.println(" - Attempting to match an ID spec against ", oneVal);
                        // Each regex match in the header value is tried in turn, and the first one
                        // that parses to a valid ID wins; null means this value held no valid ID.
                        Matcher matcher = regexPattern.matcher(oneVal);
                        while (matcher.find())
                        {
                                // Group 1 is the whole ID text after the '+'. For
                                // "...+abc002.0000000003@...", group 1 is "abc002.0000000003":
                                // "abc" is a prefix ending in a non-digit, "002" is the number and
                                // ".0000000003" is the optional dotted suffix.
                                TractionId candidate = context.getRapidSelector().parseTractionId(matcher.group(1));
                                if ((candidate != null) && candidate.isValid())
                                {
                                        Debug.mail.println(" - Using verified valid project ",
                                                                        candidate.getName(), " (", candidate.getId(), ")");
                                        return candidate;
                                }
                                else
                                {
                                        Debug.mail.println(" - This is not a valid ID spec.");
                                }
                        }
                        
            Debug.mail.println(" - No match found.");
                        return null;
                }
        };

        /**
         * Finds a numeric FQID given after a '+' sign in a recipient
         * address, and returns the matching ID if it is valid.
         */
        public static final AbstractHeaderMatcher<TractionId> MATCH_FQID_IN_RECIPIENT
        = new AbstractHeaderMatcher<TractionId>()
        {
                @Override
                protected TractionId getInvalidMatch() {return Engine.atoms.getInvalidId();}

                @Override
                protected TractionId tryToFindMatch(Context context, String headerName, String oneVal)
                {
                        Pattern regexPattern = getRegexPattern();
                        Debug.mail.println(" - Attempting to match an FQID spec against ", oneVal);
                        Matcher matcher = regexPattern.matcher(oneVal);
                        while (matcher.find())
                        {
                                // The regex allows any run of two or more digits starting with
                                // 1-9, so a value too large for a long can still reach parseLong.
                                String candidateFqidSpec = matcher.group(1);
                                long candidateFqid;
                                try
                                {
                                    candidateFqid=Long.parseLong(candidateFqidSpec);
                                }
                                catch (NumberFormatException e)
                                {
                                        Debug.logInfo(Debug.mail, e, "Failed to parse '" + candidateFqidSpec + "' as an FQID");
                                        // An unparsable candidate is logged and skipped so that
                                        // later matches in the same value are still tried.
                                        continue;
                                }
                                
                                // The FQID is turned into an ID through the SDK factory. A null or
                                // invalid result is treated the same as no match.
                                TractionId candidate = context.getSdkFactory().createTractionId(context, candidateFqid);
                                if ((candidate != null) && candidate.isValid())
                                {
                                        Debug.mail.println(" - Using verified valid project ",
                                                                        candidate.getName(), " (", candidate.getId(), ")");
                                        return candidate;
                                }
                                else
                                {
                                        Debug.mail.println(" - This is not a valid ID spec.");
                                }
                        }
                        
                        Debug.mail.println(" - No match found.");
                        return null;
                }
        };

        // Group 1 of these patterns holds the ID or FQID given after the '+' in the recipient address.
        private static final String REPLY_TARGET_ID_DIRECTIVE_PATTERN_SPEC
            = ".+[+](([^\\s.:]+[^0-9\\s.:]|[^0-9\\s.:])([0-9]+)(\\.(0[0-9]+))?)@.*";
        /**
         * Two or more digits with no leading zero: "+10@" matches, while "+7@" and "+05@" do not.
         */
        private static final String REPLY_TARGET_FQID_DIRECTIVE_PATTERN_SPEC
            = ".+[+]([1-9][0-9]+)@.*";
        /**
         * Both recipient matchers are configured once, when the class is loaded, from a map-backed
         * property store. Any failure is rethrown unchecked, so class initialization fails and
         * neither matcher can be used half-configured.
         */
        static
        {
                try
                {
                        Map<String, String> props = new HashMap<>();
                        GetPutProperty propStore = SimpleProperties.asGetPutProperty(props);
                        {
                                props.put("header", "recipient");
                                props.put("regex", REPLY_TARGET_ID_DIRECTIVE_PATTERN_SPEC);
                                MATCH_ID_IN_RECIPIENT.loadInstance(propStore);
                                if ( ! MATCH_ID_IN_RECIPIENT.isValid())
                                {
                                        throw new RuntimeException("Invalid ID matcher!?");
                                }
                        }

                        // Clears the ID matcher's settings before the FQID matcher's settings are
                        // written into the same map.
                        props.clear();
                        {
                                props.put("header", "recipient");
                                props.put("regex", REPLY_TARGET_FQID_DIRECTIVE_PATTERN_SPEC);
                                MATCH_FQID_IN_RECIPIENT.loadInstance(propStore);
                                if ( ! MATCH_FQID_IN_RECIPIENT.isValid())
                                {
                                        throw new RuntimeException("Invalid FQID matcher!?");
                                }
                        }
                }
                catch (Exception e)
                {
                        System.err.println("Could not set up match ID in recipient:");
                        e.printStackTrace(System.err);
                        System.err.flush();
                        throw new RuntimeException(e);
                }
        }

        /**
         * The returned driver always takes the single-project path in applyDirectives.
         */
        public static final DirectiveDriver forSingleProject(Project singleProject)
        {
                return new StandardDirectiveDriver(singleProject);
        }

        public static final DirectiveDriver forAnyProject()
        {
                // A null singleProject is what selects the any-project path in applyDirectives.
                return new StandardDirectiveDriver(null);
        }

        /**
         * <p>
         *  Applies the following standard mail-server routing rules:
         * </p>
         * 
         * <ul>
         *  <li>Every configured {@link StandardMailEntryRoutingRule} that
         *      matches the mail headers sets the post project.</li>
         * 
         *  <li>If a recipient address holds a valid reply target ID or FQID
         *      after a '+' sign, that entry becomes the reply target, and
         *      the mail is posted to the moderation project of the
         *      target's project.</li>
         * </ul>
         */
        public void applyStandardMailEntryRoutingRules(Context context, MailEntryData med, DirectiveData ret)
        {
                @SuppressWarnings("deprecation")
                        List<StandardMailEntryRoutingRule> getters = ServerAdmin.getJournalInfo().getJournalDataInterpreter().getStandardMailEntryRoutingRules();
                // Every rule is evaluated, not just the first that matches, so when several rules
                // match, each valid one calls setPostProjectFromRecipient in list order.
                for (StandardMailEntryRoutingRule rule : getters)
                {
                        Project candidate = rule.getMatched(context, med.getEmailHeaders());
                        // getMatched is expected to return an invalid project rather than null
                        // when nothing matches, since isValid() is called without a null check.
                        if (candidate.isValid()) ret.setPostProjectFromRecipient(candidate);
                }
                
                // The ID form is tried before the FQID form, and the early return means the FQID
                // matcher is consulted only when no valid ID is found.
                TractionId replyTargetId = MATCH_ID_IN_RECIPIENT.getMatched(context, med.getEmailHeaders());
                if (replyTargetId.isValid())
                {
                        ret.setReplyTarget(getNormalizedReplyTarget(context, replyTargetId));
                        // The moderation project is taken from the matched ID's project, not from
                        // the normalized reply target set just above.
                        Project moderationProject = IdDirective.getModerationProject(replyTargetId.getProject());
                        ret.setPostProjectFromDirective(moderationProject);
                        Debug.mail.println(" - Setting default by-standard-routing-rule to the target's project's moderation project -> ",
                                moderationProject);
                        return;
                }

                // This runs only when no valid ID was found in a recipient, and mirrors the ID
                // branch above.
                replyTargetId = MATCH_FQID_IN_RECIPIENT.getMatched(context, med.getEmailHeaders());
                if (replyTargetId.isValid())
                {
                        ret.setReplyTarget(getNormalizedReplyTarget(context, replyTargetId));
                        Project moderationProject = IdDirective.getModerationProject(replyTargetId.getProject());
                        ret.setPostProjectFromDirective(moderationProject);
                        Debug.mail.println(" - Setting default by-standard-routing-rule to the target's project's moderation project -> ",
                                moderationProject);
                        return;
                }
        }

        public static final void applyCatchAllProject(Context context, MailEntryData med, DirectiveData ret)
        {
                // The catch-all project number is read from the journal properties, with -1 used
                // when the property is absent.
                @SuppressWarnings("deprecation")
                Project catchAll = Engine.atoms.getProject(
                    SimpleProperties.loadInt(
                        ServerAdmin.getJournalInfo().getJournalDataInterpreter().getPropertiesNoDefaults(),
                        "mail_catch_all_project",
                        /*defaultVal*/ -1));
                
                // If no valid project results, the post project is left as it was and only a
                // warning is logged.
                if (catchAll.isValid())
                {
                        Debug.mail.println(" - Using catch-all project ", catchAll);
                        ret.setPostProjectFromCatchAll(catchAll);
                }
                else
                {
                        Debug.mail.println(" - WARNING: No catch-all project specified.");
                }
        }

        /**
         * <p>
         *  Applies label changes requested in the mail body.
         * </p>
         * 
         * <ul>
         *  <li>If the mail has a reply target and the first line of its body
         *      starts with <tt><b>Done</b></tt> (or its localized form),
         *      the journal's done action is applied to the reply target.</li>
         * </ul>
         * 
         * @param ret must not be null.
         * 
         * @param med the mail data whose body is checked for <i>Done</i>.
         */
        public static final void applyStandardLabelChanges(Context context, MailEntryData med, DirectiveData ret)
        {
                TractionId replyTarget = ret.getReplyTarget();
        
                // Without a reply target there is nothing to label, so the body is not even
                // examined.
                if (replyTarget == null)
                {
                        return;
                }

                String body = med.parts.getBody();

                if (hasDoneDirective(body) == true)
                {
                        applyDoneAction(context, med, ret, replyTarget);
                }
        }

        public static final boolean hasDoneDirective(String messageBody)
        {
                // Null, empty and whitespace-only bodies never carry the directive.
                if (StringUtils.isBlank(messageBody)) return false;

                try
                {
                        // HTML is reduced to text first, so markup cannot hide the word. If the
                        // conversion fails, the body is treated as having no directive.
                        messageBody = Transformer.htmlToTextOnly().transform(messageBody);
                }
                catch (TransformationException e)
                {
                        Debug.logWarning(Debug.mail, e, "Failed to down-sample body to plain text");
                        return false;
                }

                // Only the first trimmed non-empty line counts. "Done" on the second line, or "Not
                // done" on the first, does not trigger the action.
                Iterator<String> lines = StringUtil.getTrimmedNonEmptyLines(messageBody).iterator();
                String firstLine;
                
                if (lines.hasNext())
                {
                        firstLine = lines.next();
        
                        if (DONE_START_PATTERN.matcher(firstLine).matches() == true)
                        {
                                return true;
                        }
                        else
                        {
                                // The localized pattern is tried only after the English one fails.
                                Pattern localizedDoneStart = localizedDoneStartPattern();
                                if (   (localizedDoneStart != null)
                                    && localizedDoneStart.matcher(firstLine).matches() == true)
                                {
                                        return true;
                                }
                        }
                }
                
                return false;
        }

        public static final void applyDoneAction(Context context, MailEntryData med, DirectiveData ret, TractionId replyTarget)
        {
                // The done action comes from the journal's custom label action set. A null action
                // means none is configured, so no change is queued.
                CustomLabelActionSet actions = context.getJournal().getJournalProperties().getCustomLabelActionSet(context);
                CustomLabelAction action = actions.getDoneAction();
                if (action == null) return;
                
                try
                {
                        Entry entry = context.getJournal().getEntry(replyTarget, context.getDefaultJournalRequest());
                        // The reclassification is built against the target entry's title item.
                        NewSingleReclassify labelChangeOperation
                            = action.getReclassification(entry, entry.getTitleItem());
                        // Skip the done action if it would neither add nor remove a label.
                        if (   (labelChangeOperation.getAddedLabels(0).length <= 0)
                               &&
                               (labelChangeOperation.getRemovedLabels(0).length <= 0))
                        {
                                Debug.mail.println(" - Skipping done action for ",
                                                replyTarget,
                                                " because the reclassification is a no-op.");
                        }
                        else
                        {
                                // The label change is only queued on ret; this method does not
                                // apply it to the entry.
                                ret.addLabelChangeOperation(labelChangeOperation);
                                Debug.mail.println(" - Applying done action to ", replyTarget);
                        }
                }
                catch (Exception e)
                {
                        Debug.mail.println(" - WARNING: Encountered exception attempting to apply done action.");
                        e.printStackTrace(Debug.log);
                }
        }

        private StandardDirectiveDriver(Project singleProject)
        {
                // May be null; applyDirectives uses that to choose the routing path.
                this.singleProject = singleProject;
        }

        @Override
        public DirectiveData applyDirectives(Context context, MailEntryData med)
        throws MessagingException
        {
                DirectiveData ret;
            if (singleProject == null)
            {
                ret= applyForAnyProject(context, med);
            }
            else
            {
                ret= applyForSingleProject(context, med);
            }
                // This runs after routing because it reads the reply target that the recipient
                // matchers or subject directives may have set.
                applyStandardLabelChanges(context, med, ret);
                return ret;
        }

        private final DirectiveData applyForAnyProject(Context context, MailEntryData med)
        {
                DirectiveData ret = DirectiveData.forAnyProject();
            // Routing rules and recipient IDs run before subject directives, so a subject
            // directive can still change what they set.
            applyStandardMailEntryRoutingRules(context, med, ret);
            Debug.mail.println("Standard routing for message -> ", ret.getPostProject() == null ? "(none)" : ret.getPostProject());

            DirectiveUtil.applyDirectivesToSubject(context, med, ret);
            if (ret.getReplyTarget() != null)
            {
                Debug.mail.println("Subject reply target for message -> ", ret.getReplyTarget());
            }
            Debug.mail.println("Subject routing for message -> ", ret.getPostProject() == null ? "(none)" : ret.getPostProject());

            // Thread headers are consulted only when neither a directive nor a recipient routed
            // the mail. If either did, the result is returned at once and the catch-all is never
            // used.
            if (! ret.postProjectWasRoutedByDirective() && ! ret.postProjectWasRoutedByRecipient())
            {
                ThreadReplyRouter.route(med.getEmailHeaders(), ret);
                Debug.mail.println("Reply chain header routing for message -> ", ret.getPostProject() == null ? "(none)" : ret.getPostProject());
                // A project found through the reply chain ends routing here; otherwise the
                // catch-all is tried.
                if (ret.getPostProject() != null) return ret;
            }
            else
            {
                return ret;
            }

            // Reached only when thread routing left no post project.
            applyCatchAllProject(context, med, ret);
            Debug.mail.println("Catch-all routing for message -> ", ret.getPostProject() == null ? "(none)" : ret.getPostProject());
            return ret;
        }

        private DirectiveData applyForSingleProject(Context context, MailEntryData med)
        {
                // On this path there are no routing rules, no FQID recipient match, no
                // thread-header routing and no catch-all; only a recipient ID and the subject are
                // examined.
                DirectiveData ret = DirectiveData.forSingleProject(singleProject);

                // Look for reply target id directives in the recipient, like ~+abc002.0000000003@mail.example
                TractionId replyTargetId = MATCH_ID_IN_RECIPIENT.getMatched(context, med.getEmailHeaders());
                if (replyTargetId.isValid())
                {
                    ret.setReplyTarget(getNormalizedReplyTarget(context, replyTargetId));
                }

            // Then let's take a peek at the subject.
            DirectiveUtil.applyDirectivesToSubject(context, med, ret);
                return ret;
        }

        public static final TractionId getNormalizedReplyTarget(Context context, TractionId replyTarget)
        {
                // The ID is reduced with getOriginal before any check, so the result is based on
                // that form.
                replyTarget = replyTarget.getOriginal();
            // If the moderation-mode read check fails, the target is returned without looking into
            // its entry.
            if (!((Context_) context).security().checkReadQ(replyTarget, PermissionsTestModerationMode.PERMISSION))
                {
                        return replyTarget;
                }

                try
                {
                        EntryInfo<?,?,?,?,?,?,?> targetEntry = Engine.meta.getEntryInfo(replyTarget.getFqid());
                        // Entry type 2 is a single reclassification.
                        if (targetEntry.getType() == 2)
            {
                            // A single reclassification is replaced by the entry or item it
                            // changed, when that can be resolved; a null result keeps the reply
                            // target as it was.
                            TractionId otherId = getNormalizedReplyTargetForSingleReclassify(context, targetEntry);
                                if (otherId == null) return replyTarget; else return otherId;
                        }
                        else
                        {
                                return replyTarget;
                        }
                }
                catch (EntryOutOfRangeException e)
                {
                        // An out-of-range FQID is logged, and the reply target is kept unchanged.
                        e.logForAlreadyValidatedId();
                        return replyTarget;
                }
        }

        private static final TractionId getNormalizedReplyTargetForSingleReclassify(
                Context context,
                EntryInfo<?,?,?,?,?,?,?> targetEntry)
        {
                // Only the first reclassification record is used. With none, null tells the caller
                // to keep its own target.
                List<? extends ReclassificationInfo> recatInfo = targetEntry.getReclassificationInfo();
                if (recatInfo.isEmpty())
                {
                        return null;
                }
        
                TractionId_ recatTargetId = (TractionId_) Engine.atoms.getEntryId(recatInfo.getFirst().getTargetFqid()).getOriginal();
                // Null is returned when the changed entry cannot be read or is itself a
                // reclassification, so at most one step is followed and no chain is chased.
                if ((!context.getSecurityManager().checkReadQ(recatTargetId))
                    || isReclassification(recatTargetId))
                {
                        return null;
                }
                else
                {
                    SingleReclassifyDetails recatDetails = targetEntry.getSingleReclassifyDetails(((Context_)context).getUrlspec());
                        // Only a change to exactly one item resolves to a target. Zero or several
                        // item changes return null.
                        if (recatDetails.itemChangesList.size() == 1)
                        {
                            SingleReclassifyDetails.ItemChanges change = recatDetails.itemChangesList.getFirst();
                                // A negative itemId yields the entry's own ID. Otherwise the
                                // item's ID is returned; for example, itemId 4 gives
                                // recatTargetId.getItemId(4).
                                if (change.itemId < 0)
                                {
                                        return recatTargetId;
                                }
                                else
                                {
                                        return recatTargetId.getItemId(change.itemId);
                                }
                        }
                        else
                        {
                                return null;
                        }
                }
        }

        private static final boolean isReclassification(TractionId id)
        {
                try
                {
                        // An FQID out of range counts as not a reclassification after logging.
                        return isReclassification(Engine.meta.getEntryInfo(id.getFqid()));
                }
                catch (EntryOutOfRangeException e)
                {
                        e.logForAlreadyValidatedId();
                        return false;
                }
        }

        private static final boolean isReclassification(EntryInfo<?,?,?,?,?,?,?> entryInfo)
        {
            int entryType = entryInfo.getType();
            // Entry types 2 and 3 are both treated as reclassifications; every other type is not.
            switch (entryType)
            {
                        case 2:
                        case 3:
                                return true;
                        default:
                            return false;
                }
        }
}
