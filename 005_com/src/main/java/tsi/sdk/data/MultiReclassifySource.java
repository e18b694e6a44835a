/*
 * Bulk-relabels a set of entries through one NewMultiReclassify edit built from form values.
 * getValues applies defaults and, when no "project" is given, takes it from the single project of
 * the listed entries or else from the "singleProj" form property. setValues turns the tag add,
 * remove and change fields into LabelName arrays with parseTagValue and queues them on the edit.
 * It then replaces any existing goal or milestone labels and submits only when there is at least
 * one operation and at least one target id. A failed submit is reported under the "entries" error
 * key.
 */
package tsi.sdk.data;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.RapidSelector;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.edit.NewMultiReclassify;
import com.bralatix.sdk.edit.NoLabelChangesException;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.Context_;

public class MultiReclassifySource extends ClassicEntrySource {

	public MultiReclassifySource(Context context, Configuration sourceFactoryConfig, GetProperty formSourceConfig, String fqidKey, FormDefinition definition) throws AuthenticationException {
		super(context, sourceFactoryConfig, formSourceConfig, fqidKey, definition);
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	@Override
	public void getValues(Map<String, String> defaultValues, GetPutProperty store) {
		applyDefaults(defaultValues, store);
		// Get the "project" property.  If not provided, we may need to figure it out
		if (!store.hasProperty("project")) {
			// Null when "entries" is blank or parses to no ids; otherwise this is whatever
			// getOnlyProject returns for them.
			Project singleProjectForAllTargetEntries = getSingleProjectForAllTargetEntries(store.getProperty("entries"));
			if (singleProjectForAllTargetEntries != null) {
				store.putProperty("project", singleProjectForAllTargetEntries.getName());
			} else {
				String singleProj = formProperties().getProperty("singleProj");
				// A blank "singleProj" leaves "project" unset.
				if (StringUtils.isNotBlank(singleProj)) {
					store.putProperty("project", singleProj);
				}
			}
		}
	}
	
	@Override
	public void setValues(GetProperty values, GetPutProperty errors) {
		setCookieValues(values);
		Project project = getProject(values);
		
		try {
			// The edit is built for the project from getProject, and the same project is used to
			// resolve every label name below.
			NewMultiReclassify recat = context.getSdkFactory().createNewMultiReclassify(project, context);
			// tags add
			LabelName[] adds = parseTagValue(context, "tags_add", values, null, project);
			addLabels(recat, adds);
			LabelName[] removes = parseTagValue(context, "tags_remove", values, null, project);
			removeLabels(recat, removes);
			LabelName[] change_froms = parseTagValue(context, "tags_change_from", values, null, project);
			LabelName[] change_tos = parseTagValue(context, "tags_change_to", values, null, project);
			// A "to" list with no "from" acts as a plain add, and a "from" with no "to" acts as a
			// removal. With both, each from label is changed to the whole to list: from {a,b} and
			// to {c} give changeLabel(a,[c]) and changeLabel(b,[c]).
			if (change_froms.length == 0) {
				addLabels(recat, change_tos);
			} else {
				if (change_tos.length == 0) {
					removeLabels(recat, change_froms);
				} else {
					changeLabels(recat, change_froms, change_tos);
				}
			}
			String entries = values.getProperty("entries");
			// Without an "entries" value nothing is submitted, even if labels were queued above.
			if (entries != null) {
				RapidSelector rs = context.getRapidSelector();
				TractionId[] ids = rs.parseTractionIds(entries);
				boolean hasOperations = adds.length > 0 || removes.length > 0 || change_froms.length > 0 || change_tos.length > 0;
				// The non-short-circuit |= makes both the goal and the milestone calls run
				// whatever the earlier result was.
				hasOperations |= setSystemLabel(context, recat, "goal", values, ids, project);
				hasOperations |= setSystemLabel(context, recat, "milestone", values, ids, project);
				// An entries string that parses to no ids skips the submit.
				if (hasOperations && ids.length > 0) {
					recat.addTargets(ids);
					recat.submit();
				}
			}
		} catch (NoLabelChangesException e) {
			// Only logged; no error is recorded for this case.
			Debug.logWarning(Debug.forms, e, "No label changes to be performed.");
		} catch (AuthenticationException | SubmitException e) {
			Debug.logWarning(Debug.forms, e, "Multi-reclassify operation failed");
			// The error goes under the "entries" key, with a fixed message when the exception
			// message is blank.
			errors.putProperty("entries",
					StringUtils.defaultIfBlank(e.getMessage(), "Multi-reclassify operation failed"));
		}
	}
	
	/**
	 * Finds a single project that all the provided Entry IDs belong to, or null.
	 */
	private final Project getSingleProjectForAllTargetEntries(String entryIdSpecs) {
		if (StringUtils.isBlank(entryIdSpecs)) {
			return null;
		}
		List<TractionId> entryIds = Arrays.asList(context.getRapidSelector().parseTractionIds(entryIdSpecs));
		// An empty id list returns null without calling getOnlyProject.
		return entryIds.isEmpty() ? null : TractionId.getOnlyProject(entryIds);
	}

	/**
	 * Reads one label of the given system type from the field named after that type. If one is
	 * found, it loads the target entries, queues removal of every existing label of that type on
	 * them and then queues the new label, returning true. When no label is found, the edit is left
	 * untouched and false is returned.
	 */
	protected static final boolean setSystemLabel(Context_ context, NewMultiReclassify recat, String systemType, GetProperty values, TractionId[] ids, Project contextProject) throws AuthenticationException {
		LabelName label = parseSingleTagValue(context, systemType, values, systemType, contextProject);
		if (label != null) {
			//we need to remove the old label
			CJournalRequest jreq = context.getDefaultJournalRequest();
			// The entries are read with the default journal request, not a clean one.
			EntryIterator entries = context.getJournal().getEntries(ids, jreq);
			LabelName[] existingLabels = findAllLabelsByType(entries, systemType);
			removeLabels(recat, existingLabels);
			recat.addLabel(label.getRapidSelectorFormat());
			return true;
		}
		return false;
	}

	private void addLabels(NewMultiReclassify recat, LabelName[] adds) throws AuthenticationException {
		for (LabelName add : adds) {
			recat.addLabel(add.getRapidSelectorFormat());
		}
	}

	private static final void removeLabels(NewMultiReclassify recat, LabelName[] removes) throws AuthenticationException {
		for (LabelName remove : removes) {
			recat.removeLabel(remove.getRapidSelectorFormat());
		}
	}

	private static final void changeLabels(NewMultiReclassify recat, LabelName[] change_froms, LabelName[] change_tos) throws AuthenticationException {
		for (LabelName from : change_froms) {
			// The to list is rebuilt for each from label, so each changeLabel call gets its own
			// list.
			ArrayList<String> tos = new ArrayList<>();
			for (LabelName to : change_tos) {
				tos.add(to.getRapidSelectorFormat());
			}
			recat.changeLabel(from.getRapidSelectorFormat(), tos);
		}
	}

	protected static final LabelName[] findAllLabelsByType(EntryIterator entries, String systemType) {
		// A set, so a label shared by several entries is removed once; the order of the returned
		// array is unspecified.
		final HashSet<LabelName> ret = new HashSet<>();
		while (entries.hasNext()) {
			addEntryLabelsByType(entries.nextEntry(), systemType, ret);
		}
		return ret.toArray(new LabelName[ret.size()]);
	}

	private static  void addEntryLabelsByType(Entry nextEntry, String systemType, final Set<LabelName> ret) {
		// Only system labels whose type is the given one are collected.
		nextEntry.getTitleItem().getLabels().getSystem(ImmutableSet.of(systemType)).stream()
			.map(Label::getLabelName)
			.forEach(ret::add);
	}

	protected static final LabelName parseSingleTagValue(Context_ context, String name, GetProperty values, String systemType, Project contextProject) {
		LabelName[] ret = parseTagValue(context, name, values, systemType, contextProject);
		// Only the first parsed label is kept and any others are dropped; parseTagValue never
		// returns null, so only the length test matters.
		return ret != null && ret.length > 0 ? ret[0] : null;
	}

	/**
	 * Splits the property with string2list and resolves each part through a system-type bucket
	 * when systemType is given, or a plain bucket otherwise. The results are joined in part order,
	 * duplicates included.
	 */
	protected static final LabelName[] parseTagValue(Context_ context, String name, GetProperty values, String systemType, Project contextProject) {
		String property = values.getProperty(name);
		if (property == null) {
			return new LabelName[0];
		}
		ArrayList<LabelName> ret = new ArrayList<>();
		ArrayList<String> parts = new ArrayList<>();
		NativeTypeConversion.string2list(property, parts);
		LabelNameBucket_ bucket;
		if (systemType != null) {
			bucket = LabelNameBucket_.createSystemTypeInstance(name, null, systemType);
		} else {
			bucket = LabelNameBucket_.createOtherInstance(name, null);
		}
		for (String part : parts) {
			ret.addAll(bucket.getLabelNames(context, part, contextProject));
		}
		return ret.toArray(new LabelName[ret.size()]);
	}
}
