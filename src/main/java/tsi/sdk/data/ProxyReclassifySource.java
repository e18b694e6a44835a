/*
 * Reads and writes the labels on the proxy entries of a form. On read, getValues gathers the
 * entries that share the validated proxy and fills in the defaults. It then writes each label the
 * user may reclassify into the store, under its bucket's form namespace. On write, setValues
 * compares those existing editable labels with the labels in the submitted values and groups the
 * differences by project into adds and removes. For each project it finds or creates the proxy
 * entry and submits one reclassify. A failure in one project is recorded in errors under that
 * project's id, and the loop goes on to the next project.
 */
package tsi.sdk.data;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.LabelGrouper;
import com.bralatix.sdk.edit.NewSingleReclassify;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.iter.CollectionEntryIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.Project_;
import core.traction.sdk.util.ProxyEntryUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.SequencedSet;
import java.util.Set;
import java.util.stream.Collectors;

public class ProxyReclassifySource extends ProxyEntrySource {
	
	
	/**
	 * Pending label changes for one project. getProjectToOpsMap builds these through
	 * computeIfAbsent, so each project gets at most one.
	 */
	private static final class Ops {

		public final ArrayList<LabelName> adds, removes;
		
		private final Project_ project;
		
		private Ops(Project_ project) {
			this.project = project;
			this.adds = new ArrayList<>();
			this.removes = new ArrayList<>();
		}

		@Override
		public final String toString() {
			
			return(project + ":{add: " + StringUtil.join(adds, ", ") + ", remove: " + StringUtil.join(removes, ", ") + "}");
		}
	}
	
	private static abstract class Data {

		final ProxyEntryUtil.ValidatedProxyData proxyData;
		
		Data(ProxyEntryUtil.ValidatedProxyData proxyData) {
			
			this.proxyData = proxyData;
		}
	}
	
	/**
	 * Snapshot for the read side. applyLabels works only from sameProxyEntries.
	 */
	private final class ReadData extends Data {

		public final Collection<Entry> sameProxyEntries;
		
		ReadData(ProxyEntryUtil.ValidatedProxyData proxyData, Collection<Entry> sameProxyEntries) {
			super(proxyData);
		
			this.sameProxyEntries = sameProxyEntries;
		}
		
		public final boolean hasOriginalTarget() {

			if(proxyData.getProxy().getOwningEntry() == null) {
				
				return(false);
			}
			
			//else
			return(true);
		}
		
		public final boolean hasExistingProxyEntries() {
			
			if(sameProxyEntries.isEmpty()) {
				
				return(false);
			}
			
			//else
			return(true);
		}
		
		public final void applyLabels(GetPutProperty store) {
			
			// With no entries sharing the proxy there are no labels to show, so the store keeps
			// only what getValues set before this call.
			if(sameProxyEntries.isEmpty()) {
				
				return;
			}
			
			LabelGrouper grouper = getLabelGrouper();
		
			grouper.addLabels(getEditableLabelNames(grouper), store, ProxyReclassifySource.this::getFormFieldNamespaceForLabelNameBucket);
		}
		
		private final LabelGrouper_ getLabelGrouper() {

			return(new LabelGrouper_(ctx, getLabelNameBucketsForGrouper(definition), null));
		}
		
		private final SequencedSet<LabelName> getEditableLabelNames(LabelGrouper grouper) {
			
			// Labels found on the entries are kept only if the security manager allows
			// reclassifying in the label's project. The LinkedHashSet keeps the grouper's order
			// and drops duplicates.
			return(grouper.getLabelsFromEntries(getEntries(), ProxyReclassifySource.this)
					.stream()
					.filter((LabelName labelName) -> {
					
						return(ctx.getSecurityManager().checkReclassifyQ(labelName.getProject()));
					}) // filter editable labels
					.collect(Collectors.toCollection(LinkedHashSet::new)));
		}
		
		private final EntryIterator getEntries() {

			return(new CollectionEntryIterator(sameProxyEntries, 0));
		}
	}

	private final class WriteData extends Data {

		/**
		 * Proxy entry id per project, taken from the entries already sharing the proxy. A project
		 * missing here has its entry found or created on demand.
		 */
		private final Map<Project_, TractionId> proj2proxyEntryId;
		private final Map<Project_, Ops> proj2ops;
		
		WriteData(ProxyEntryUtil.ValidatedProxyData proxyData, Map<Project_, TractionId> proj2proxyEntryId, Map<Project_, Ops> proj2ops) {
			super(proxyData);
			
			this.proj2proxyEntryId = proj2proxyEntryId;
			this.proj2ops = proj2ops;
		}

		public final Iterator<Project_> getProjects() {
			
			// Iterates over a copy of the key set, so the loop in setValues does not walk the live
			// map.
			return(ImmutableSet.copyOf(proj2ops.keySet()).iterator());
		}
		
		public final TractionId getProxyEntryId(final Project_ forProject) throws SubmitException {
			
			// Known ids are reused. Otherwise ProxyEntryUtil finds or creates one for the project,
			// which can throw SubmitException.
			TractionId alreadyKnown = proj2proxyEntryId.get(forProject);
			
			if(alreadyKnown != null) {
				
				return(alreadyKnown);
			}
			//else
			
			return(ProxyEntryUtil.getOrCreateProxyEntry(ctx, proxyData, forProject));
		}
		
		public final void performReclassification(TractionId proxyEntryId) throws EntryOutOfRangeException, AuthenticationException, SubmitException {

			final NewSingleReclassify recat = ctx.getSdkFactory().createNewSingleReclassify(proxyEntryId);
			
			// Ops are looked up by the project of the id itself. The id returned by
			// getProxyEntryId must therefore belong to the same project that keyed proj2ops, or
			// ops is null.
			final Ops ops = proj2ops.get((Project_) proxyEntryId.getProject());
			
			for(LabelName ln : ops.adds) {
				
				// All adds are queued and then all removes, each at index 0, and the whole set
				// goes out in a single submit.
				recat.add(0, ln);
			}
			
			for(LabelName ln : ops.removes) {
				
				recat.remove(0, ln);
			}
			
			recat.submit();
		}
	}
	
	public ProxyReclassifySource(Context context, Configuration sourceFactoryConfig, GetProperty formSourceConfig, String fqidKey, FormDefinition form) throws AuthenticationException {
		super(context, sourceFactoryConfig, formSourceConfig, fqidKey, form);
	}
	
	@Override
	protected final void getValues(Map<String, String> defaultValues, GetPutProperty store, ProxyEntryUtil.ValidatedProxyData proxyData) {
		
		ReadData data = new ReadData(proxyData, ProxyEntryUtil.getEntriesWithSameProxy(ctx, proxyData));
		// Defaults go in first and labels after, so a key set by both ends with the label value.
		applyDefaults(defaultValues, store);
		data.applyLabels(store);
	}

	@Override
	protected final void setValues(GetProperty values, GetPutProperty errors, ProxyEntryUtil.ValidatedProxyData proxyData) {
		
		setCookieValues(values);
		
		WriteData data = createWriteData(values, proxyData);
				
		Iterator<Project_> projects = data.getProjects();
	
		// When the submitted labels match the existing editable ones, proj2ops is empty, and
		// nothing is submitted or stored.
		if( ! projects.hasNext()) {
			
			/* no reclassify ops; no proxies to modify */
			
			return;
		}
		//else
		
		TractionId firstId = null;
	
		Project_ project;
		TractionId proxyEntryId;
		while(projects.hasNext()) {

			project = projects.next();
			
			try {
				// Each project needs read access. On failure its message is recorded under the
				// project id and that project is skipped.
				ctx.getSecurityManager().checkReadX(project);
				
			} catch(AuthenticationException e) {
				
				errors.putProperty(NativeTypeConversion.intToString(project.getId()), e.getMessage());
				
				continue;
			}
			//else
	
			try {
				proxyEntryId = data.getProxyEntryId(project);
				
			} catch (SubmitException e) {
				
				Debug.logWarning(Debug.forms, e, "Proxy entry creation failed for " + project);
				
				errors.putProperty(NativeTypeConversion.intToString(project.getId()), e.getMessage());
				
				continue;
			}
			//else
			
			try {
						
				data.performReclassification(proxyEntryId);
				
				// Only a successful reclassify sets firstId. Projects come in HashMap key order,
				// so which one counts as first depends on that order.
				if(firstId == null) {
					
					firstId = proxyEntryId;
				}
				
			} catch (AuthenticationException | SubmitException | EntryOutOfRangeException e) {
				
				Debug.logWarning(Debug.forms, e, "Proxy reclassify operation failed");
				
				errors.putProperty(NativeTypeConversion.intToString(project.getId()), e.getMessage());
			}
		}
		
		// If every project failed, no entry data is stored.
		if(firstId != null) {
			
			storeEntryDataInProperties(ctx, firstId, false);
		}
	}

	private final WriteData createWriteData(GetProperty values, ProxyEntryUtil.ValidatedProxyData proxyData) {
		
		// Entries are fetched again at submit time, so the diff is made against the labels as they
		// are now, not as they were when the form was read.
		Collection<Entry> sameProxyEntries = ProxyEntryUtil.getEntriesWithSameProxy(ctx, proxyData);
		
		Map<Project_, TractionId> proj2proxyEntryId = getProjectToProxyIdMap(sameProxyEntries);
		
		Map<Project_, Ops> proj2ops = getProjectToOpsMap(sameProxyEntries, values);
		
		return new WriteData(proxyData, proj2proxyEntryId, proj2ops);
	}
	
	private final LinkedHashSet<LabelName> getExistingEditableLabels(Collection<Entry> proxies) {
		
		LabelGrouper grouper = new LabelGrouper_(ctx, getLabelNameBucketsForGrouper(definition), null);
		
		return(grouper.getLabelsFromEntries(new CollectionEntryIterator(proxies, 0), this)
				.stream()
				.filter(ln -> ctx.getSecurityManager().checkReclassifyQ(ln.getProject()))
				.collect(Collectors.toCollection(LinkedHashSet::new)));
	}
	
	private final SequencedSet<LabelName> getNewEditableLabels(GetProperty values) {
		
		return(new LabelGrouper_(ctx, getLabelNameBucketsForGrouper(definition), null)
				.getLabelsFromValues(values, this::getFormFieldNamespaceForLabelNameBucket, null));
	}

	private final Map<Project_, TractionId> getProjectToProxyIdMap(Collection<Entry> sameProxyEntries) {

		Map<Project_, TractionId> proj2proxyEntryId = new LinkedHashMap<>();

		Project_ forProject;
		TractionId proxyId;
		for(Entry proxy : sameProxyEntries) {
			
			proxyId = proxy.getTractionId();
			
			forProject = (Project_) (proxyId.getProject());
			
			// If two entries share a project, the later one in collection order replaces the
			// earlier.
			proj2proxyEntryId.put(forProject, proxyId);
		}
		
		return(proj2proxyEntryId);
	}
	
	private final Map<Project_, Ops> getProjectToOpsMap(Collection<Entry> proxies, GetProperty values) {

		final Map<Project_, Ops> proj2ops = new HashMap<>();
		
		final LinkedHashSet<LabelName> existingEditableLabels = getExistingEditableLabels(proxies);
		
		final Set<LabelName> newEditableLabels = getNewEditableLabels(values);
		
		// Example: existing {A, B} and submitted {B, C}. B is removed from the existing set and
		// left unchanged, C becomes an add, and A remains in the set to become a remove. The local
		// set is mutated here, which is what turns it into the remove list.
		for(LabelName labelName : newEditableLabels) {
			
			// labels already present stay; only the ones not present yet are added
			if( ! existingEditableLabels.remove(labelName)) {
				
				proj2ops.computeIfAbsent((Project_) labelName.getProject(), Ops::new).adds.add(labelName);
			}
		}
		
		for(LabelName labelName : existingEditableLabels) {
	
			// The labels left over were editable and present but absent from the submission.
			// Because only editable existing labels are candidates, a label the user cannot
			// reclassify is never removed.
			proj2ops.computeIfAbsent((Project_) labelName.getProject(), Ops::new).removes.add(labelName);
		}
		
		return(proj2ops);
	}
}
