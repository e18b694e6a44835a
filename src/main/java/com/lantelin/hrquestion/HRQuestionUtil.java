/*
 * Helper routines for HR question entries: they read the journal properties that list the posting
 * and SME project ids, find the "refer to" label and its project, and scan an entry's
 * reclassification history for who applied that label, when, and who added "done". The read-only
 * date type gets its value from getSmeProjectApplicationDate, which stamps its result with that
 * same date type. The mail helpers build From and Reply-To strings whose friendly name comes from
 * the SME project and the server name.
 */
package com.lantelin.hrquestion;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateType;
import com.bralatix.sdk.EmailHeaders;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Reclassification;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.User;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.iter.ReclassificationIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.MailUtil;
import com.bralatix.sdk.util.SimplestUTCDisplayDate;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public final class HRQuestionUtil {
	
	/**
	 * Never instantiated; every member is static.
	 */
	private HRQuestionUtil() {}
	
	public static final String DATE_TYPE_NAME_SME_PROJECT_APPLICATION = "sme_project_application";
	
	/**
	 * Date on which the SME "refer to" label was applied to an HR question task.
	 * Only available from an existing entry; it cannot be authored.
	 */
	public static final DateType DATE_TYPE_SME_PROJECT_APPLICATION = new DateType() {
		
		@Override
		public final String getName() {
			return HRQuestionUtil.DATE_TYPE_NAME_SME_PROJECT_APPLICATION;
		}
		
		@Override
		public final boolean canBeAuthored() {
			// The date can only be derived from an existing entry's history, so the authoring
			// paths below return null or throw.
			return false;
		}
		
		@Override
		public final UTCDisplayDate getDateFromEntry(Entry value) {
			// Null when no reclassification ever added a "refer to" label that is still on the
			// entry.
			return getSmeProjectApplicationDate(value);
		}
		
		@Override
		public final UTCDisplayDate getDateFromNewEntry(NewEntry value) {
			return null;
		}
		
		@Override
		public final UTCDisplayDate getDateFromProperties(EntryClass entryClass, GetProperty value) {
			return null;
		}
		
		@Override
		public final void applyToEntry(NewContentEntry value, UTCDisplayDate date) {throw new UnsupportedOperationException();}
		
		@Override
		public final void applyToProperties(EntryClass entryClass, GetPutProperty value, UTCDisplayDate date) {
			throw new UnsupportedOperationException();
		}
	};
	
	/**
	 * Both journal properties hold comma-separated integer project ids.
	 */
	private static final String JOURNAL_PROP_NAME_HRQUESTION_RECEIVED_PROJECTS = "hrquestion_received_projects";
	private static final String JOURNAL_PROP_NAME_HRQUESTION_PROJECTS = "hrquestion_projects";

	public static final Set<Integer> getHrQuestionPostingProjectIds(Context context) {
		Set<Integer> ret = new HashSet<Integer>();
		// Loaded with a null default, so an absent property reaches the parser as null.
		String projIdsListSpec = SimpleProperties.loadString(context.getJournal().getJournalProperties() , JOURNAL_PROP_NAME_HRQUESTION_RECEIVED_PROJECTS, null );
		// Parsed into a HashSet, so repeated ids collapse: "12,40,12" yields {12, 40}.
		NativeTypeConversion.stringToList(projIdsListSpec, ret, false, NativeTypeConversion.STRING2INTEGER, ",");
		return ret;
	}
	
	public static final Set<Integer> getHrQuestionSmeProjectIds(Context context) {
		Set<Integer> ret = new HashSet<Integer>();
		String projIdsListSpec = SimpleProperties.loadString(context.getJournal().getJournalProperties() , JOURNAL_PROP_NAME_HRQUESTION_PROJECTS, null );
		// Same parsing as the posting list, but it reads the SME project list.
		NativeTypeConversion.stringToList(projIdsListSpec, ret, false, NativeTypeConversion.STRING2INTEGER, ",");
		return ret;
	}

	public static boolean isHrQuestion(Entry entry) {
		// A null entry gives false rather than an exception, and the class name must match
		// exactly.
		if (entry != null && "hrquestion".equals(entry.getEntryClass().getName())) return true;
		else return false;
	}
	
	/**
	 * Returns the project of the first "refer to" title label whose project
	 * the entry may be commented into, or null if there is none.
	 */
	public static final Project getSmeProject(Context context, Entry hrQuestionTaskEntry) {
		if (hrQuestionTaskEntry == null) return null;
		TractionId entryId = hrQuestionTaskEntry.getTractionId();
		// Only labels on the title item are scanned, in iterator order, and they are matched by
		// short name.
		LabelIterator lit = hrQuestionTaskEntry.getTitleItem().getLabels().getNormal();
		while (lit.hasNext()) {
			Label l = lit.nextLabel();
			LabelName ln = l.getLabelName();
			String name = ln.getShortName();
			if (!"refer to".equals(name)) continue;
			Project lnProj = ln.getProject();
			// Projects the caller may not comment into are skipped, so a later "refer to" label
			// can still win.
			if (context.getSecurityManager().checkCommentQ(entryId, lnProj)) return ln.getProject();
		}
		return null;
	}
	

	
	/**
	 * Finds the reclassification that added a "refer to" label the entry still carries and keeps
	 * the one with the earliest date.
	 */
	private static final Reclassification getSmeRecat(Entry hrQuestion) {
		Set<LabelName> smeLabelNames = new HashSet<LabelName>();
		// First pass: collect the "refer to" label names present now, so history entries for
		// labels since removed are ignored.
		LabelIterator labels = hrQuestion.getAllLabels().getNormal();
		while (labels.hasNext()) {
			LabelName ln = labels.nextLabel().getLabelName();
			if (isSmeLabelName(ln)) smeLabelNames.add(ln);
		}
		
		Date newestRecatDate = null;
		Reclassification smeRecat = null;
		ReclassificationIterator recats = hrQuestion.getReferences().getReclassifications(Reference.DIRECTION_BOTH);
		while (recats.hasNext()) {
			Reclassification recat = recats.nextReclassification();
			
			LabelName smeLabelName = getAddedPresentSmeLabelName(recat, smeLabelNames);
			if (smeLabelName == null) continue;
			
			Date thisRecatDate = recat.getDate();
			// Strict before keeps the earliest date, and the first one seen on a tie: dates seen
			// as day 5, then day 2, then day 2 leave the first day 2 reclassification.
			if (newestRecatDate == null || thisRecatDate.before(newestRecatDate)) {
				newestRecatDate = thisRecatDate;
				smeRecat = recat;
			}
		}
		return smeRecat;
	}
	
	private static final boolean isSmeLabelName(LabelName ln) {
		// Matches the local name exactly and case-sensitively, unlike getSmeProject, which uses
		// the short name.
		String name = ln.getLocalName();
		if (name.equals("refer to")) return true;
		return false;
	}
	
	
	private static final LabelName getAddedPresentSmeLabelName(Reclassification recat, Set<LabelName> smeLabelNames) {
		// Returns the first added label that is both named "refer to" and still present; other
		// added labels are ignored.
		for (LabelName ln : recat.getAdded()) {
			if (isSmeLabelName(ln) && smeLabelNames.contains(ln)) return ln;
		}
		return null;
	}
	
	private static final boolean addsDoneLabel(Reclassification recat, Project project) {
		for (LabelName ln : recat.getAdded()) {
			// Only a "done" label from the given project counts; a "done" label from another
			// project is ignored.
			if (project.equals(ln.getProject()) && ln.getLocalName().equals("done")) return true;
		}
		return false;
	}
	
	private static final Reclassification getDoneReclassification(Entry hrQuestion) {
		// An incomplete question returns null without scanning the history.
		if (!hrQuestion.isComplete()) return null;
		
		Date newestRecatDate = null;
		Reclassification smeRecat = null;
		TractionId id = hrQuestion.getTractionId();
		ReclassificationIterator recats = hrQuestion.getReferences().getReclassifications(Reference.DIRECTION_BOTH);
		while (recats.hasNext()) {
			Reclassification recat = recats.nextReclassification();
			
			// The project comes from the entry's own id, so only that project's "done" label is
			// matched.
			if (addsDoneLabel(recat, id.getProject())) {
				Date thisRecatDate = recat.getDate();
				// The same earliest-date rule as in getSmeRecat applies here.
				if (newestRecatDate == null || thisRecatDate.before(newestRecatDate)) {
					newestRecatDate = thisRecatDate;
					smeRecat = recat;
				}
			}
		}
		return smeRecat;
	}
	
	/**
	 * @return author of the reclassification that applied the SME "refer to" label, null if there is none.
	 */
	public static final User getSmeProjectAssigner(Entry hrQuestion) {
		Reclassification smeRecat = getSmeRecat(hrQuestion);
		if (smeRecat == null) return null;
		else return smeRecat.getAuthor();
	}
	
	/**
	 * @return date of the reclassification that applied the SME "refer to" label, null if there is none.
	 */
	public static final UTCDisplayDate getSmeProjectApplicationDate(Entry hrQuestion) {
		Reclassification smeRecat = getSmeRecat(hrQuestion);
		if (smeRecat == null) return null;
		else return new SimplestUTCDisplayDate(DATE_TYPE_SME_PROJECT_APPLICATION, smeRecat.getDate(), false);
	}
	
	/**
	 * @return author of the reclassification that added the "done" label, null if the question is not complete or there is none.
	 */
	public static final User getHrQuestionClosingUser(Entry hrQuestion) {
		Reclassification doneRecat = getDoneReclassification(hrQuestion);
		if (doneRecat == null) return null;
		else return doneRecat.getAuthor();
	}
	
	public static final Label getHrQuestionSubjectLabel(Entry hrQuestion) {
		LabelIterator labels = hrQuestion.getAllLabels().getNormal();
		while (labels.hasNext()) {
			Label label = labels.nextLabel();
			String name = label.getLabelName().getLocalName();
			// The first label whose local name starts with "subject:" (case-sensitive) wins; none
			// gives null.
			if (name.startsWith("subject:")) return label;
		}
		return null;
	}
	
	private static final String ENTRY_PROP_NAME_REPLYTO = "hrquestion_replyto";
	
	/**
	 * The project display name and server name fill the slots in order: "Benefits via Intranet".
	 */
	private static final MessageFormat WITH_SPACE = new MessageFormat("{0} via {1}");
	private static final MessageFormat WITHOUT_SPACE = new MessageFormat("{0}");
	
	public static String getFriendlyName(Context context, Project smeProject) {
		// A null or invalid project falls back to the server name alone.
		if (smeProject == null || !smeProject.isValid()) return WITHOUT_SPACE.format(new String[]{context.getServer().getSettings().getServerName()});
		else return WITH_SPACE.format(new String[]{smeProject.getDisplayName(), context.getServer().getSettings().getServerName()});
	}
	
	/**
	 * @return the server's default from address, with a friendly name built from the SME project and server name
	 */
	public static final String getFromAddress(Context context, Project smeProject) {
		// Any friendly name on the configured default sender is stripped before the new one is
		// attached.
		String serverFrom = MailUtil.getRawAddressFromFriendlyEncoding(context.getServer().getSettings().getDefaultEmailFrom());
		String friendlyName = getFriendlyName(context, smeProject);
		return MailUtil.makeFriendlyNameAddress(serverFrom, friendlyName);
	}
	
	/**
	 * @return the journal's mailbox address, with a friendly name built from the SME project and server name
	 */
	public static final String getReplyToAddress(Context context, Project smeProject) {
		// Replies go to the journal's mailbox rather than the server's default sender.
		String serverAddress = context.getJournal().getJournalProperties().getMailboxAddress();
		String friendlyName = getFriendlyName(context, smeProject);
		return MailUtil.makeFriendlyNameAddress(serverAddress, friendlyName);
	}
	
	public static final String getReplyToAddressEntryProperty(Context context, CJournalRequest jrequest, TractionId id) {
		try {
			// Reloads the entry with the given request; an authentication or journal failure is
			// swallowed and yields null.
			return context.getJournal().getEntry(id, jrequest).getProperties().getProperty(ENTRY_PROP_NAME_REPLYTO);
		} catch (AuthenticationException e) {
		} catch (JournalException e) {}
		return null;
	}
	
	
	/**
	 * Reply address of an entry: the From header for mailed entries, otherwise the
	 * stored reply-to property, otherwise the entry's email reply address.
	 */
	public static final String getReplyToAddress(Entry entry) {
		EmailHeaders headers = entry.getEmailHeaders();
		// A mailed entry always answers with its From header, and the later sources are not
		// consulted.
		if (headers != null) return headers.getHeader("From");
		String fromEntryProp = SimpleProperties.loadString(entry.getProperties(), ENTRY_PROP_NAME_REPLYTO);
		
		// A null, empty or whitespace-only property falls through to the entry's email reply
		// address.
		if (!StringUtils.isBlank(fromEntryProp)) return fromEntryProp;
		else return entry.getEmailReplyAddress().getAddressWithFriendlyName();
		
	}
	
}
