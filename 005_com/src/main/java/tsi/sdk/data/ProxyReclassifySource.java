/*
 * Shows the labels of all entries that share a proxy as form fields, and writes edited labels back
 * as reclassifications. On read, getValues applies defaults and then fills the store with the
 * labels the user may reclassify. On write, setValues diffs the submitted labels against those
 * same editable labels, and WriteData holds the resulting additions and removals as one Ops per
 * project. Each such project is checked for read access, given a proxy entry (known, looked up or
 * created) and reclassified. A failure is recorded under the project id in errors and does not
 * stop the loop, and entry data is stored from the first proxy entry reclassified successfully.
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
import java.util.List;
import java.util.Map;

/**
 * A writable Data Source that edits the labels of the entries sharing a proxy.
 *
 * Reading shows the labels of those entries that the user may reclassify.
 * Writing compares the submitted labels with the existing ones and, for each
 * project with label changes, reclassifies that project's proxy entry,
 * creating the proxy entry if there is none yet.
 */
@SuppressWarnings("javadoc")
public class ProxyReclassifySource extends ProxyEntrySource
{
    /**
     * Basic constructor
     *
     * @param baseContext The context
     * @param sourceFactoryConfig The factory's primary configuration
     * @param sourceConfig The form's Source section
     * @param fqidKey The fqid key
     * @param form The Form using this Source
     * @throws AuthenticationException
     */
    public ProxyReclassifySource(final Context baseContext, final Configuration sourceFactoryConfig, final GetProperty sourceConfig,
            final String fqidKey, final FormDefinition form) throws AuthenticationException
    {
        super(baseContext, sourceFactoryConfig, sourceConfig, fqidKey, form);
    }

    @Override
    public boolean isReadOnly()
    {
        // Returning false makes the source writable, so submitted values reach setValues.
        return false;
    }

    @Override
    protected final void getValues(final Map<String, String> defaultValues, final GetPutProperty store, final ProxyEntryUtil.ValidatedProxyData proxyData)
    {
        // The same-proxy entries are fetched fresh on each read, and ReadData only holds them for
        // applyLabels.
        final ReadData data = new ReadData(proxyData, ProxyEntryUtil.getEntriesWithSameProxy(context, proxyData));
        this.applyDefaults(defaultValues, store);
        data.applyLabels(store);
    }

    @Override
    protected final void setValues(final GetProperty values, final GetPutProperty errors, final ProxyEntryUtil.ValidatedProxyData proxyData)
    {
        // Cookie values are stored before the early return below, so they are kept even when no
        // label changed.
        this.setCookieValues(values);

        // Building WriteData reads the current same-proxy entries and computes the per-project add
        // and remove lists before any reclassification is submitted.
        final WriteData data = this.createWriteData(values, proxyData);

        // the projects that have label operations
        final Iterator<Project_> projects = data.getProjects();
        // There are no projects when the submitted labels match the existing editable ones; then
        // nothing is reclassified and no entry data is stored.
        if (!projects.hasNext()) return;

        // first proxy entry that was reclassified successfully
        TractionId firstId = null;

        while (projects.hasNext())
        {
            final Project_ project = projects.next();

            // A project the user may not read is reported under its numeric id as a string
            // (project 42 gives key "42"). It is then skipped without creating or changing a proxy
            // entry.
            try
            {
                // throws if the project may not be read
                this.context.getSecurityManager().checkReadX(project);
            }
            catch (final AuthenticationException e)
            {
                errors.putProperty(NativeTypeConversion.intToString(project.getId()), e.getMessage());
                continue;
            }

            final TractionId proxyEntryId;

            try
            {
                // This may create a proxy entry for a project that has operations but no entry
                // among the same-proxy entries; a failed creation is logged and reported under the
                // project id.
                proxyEntryId = data.getProxyEntryId(project);
            }
            catch (final SubmitException e)
            {
                Debug.logWarning(Debug.forms, e, "Proxy entry creation failed for " + project);
                errors.putProperty(NativeTypeConversion.intToString(project.getId()), e.getMessage());
                continue;
            }

            try
            {
                data.performReclassification(proxyEntryId);
                // firstId is set only after submit succeeds, so it is the proxy entry of the first
                // project, in getProjects order, whose reclassification went through.
                if (null == firstId) firstId = proxyEntryId;
            }
            catch (AuthenticationException | SubmitException | EntryOutOfRangeException e)
            {
                Debug.logWarning(Debug.forms, e, "Proxy reclassify operation failed");
                errors.putProperty(NativeTypeConversion.intToString(project.getId()), e.getMessage());
                // continue to next
            }
        }

        // When every project failed, nothing is stored here, and errors holds one message for each
        // failed project.
        if (null != firstId) this.storeEntryDataInProperties(this.context, firstId, false);
    }

    private final WriteData createWriteData(final GetProperty values, final ProxyEntryUtil.ValidatedProxyData proxyData)
    {
        // The diff is computed against the same-proxy entries as they are when the form is
        // submitted.
        final Collection<Entry> sameProxyEntries = ProxyEntryUtil.getEntriesWithSameProxy(context, proxyData);
        final Map<Project_, TractionId> proj2proxyEntryId = this.getProjectToProxyIdMap(sameProxyEntries);
        final Map<Project_, Ops> proj2ops = this.getProjectToOpsMap(sameProxyEntries, values);
        return new WriteData(proxyData, proj2proxyEntryId, proj2ops);
    }

    /**
     * Only labels whose project passes checkReclassifyQ are kept. Labels in projects the user may
     * not reclassify never enter the diff, so they are never removed.
     */
    private final ArrayList<LabelName> getExistingEditableLabels(final Collection<Entry> proxies)
    {
        final LabelGrouper grouper = new LabelGrouper_(this.context, AbstractEntrySource.getLabelNameBucketsForGrouper(this.definition), null);

        final Collection<LabelName> labelNames = grouper.getLabelsFromEntries(new CollectionEntryIterator(proxies, 0),
                this);

        final ArrayList<LabelName> editableLabelNames = new ArrayList<>();

        for (final LabelName ln : labelNames)
        {
            if (this.context.getSecurityManager().checkReclassifyQ(ln.getProject()))
            {
                editableLabelNames.add(ln);
            }
        }

        return editableLabelNames;
    }

    /**
     * Uses the same bucket-to-namespace mapping as applyLabels, so fields written on read are
     * parsed back under the same names.
     */
    private final List<LabelName> getNewEditableLabels(final GetProperty values)
    {
        final LabelGrouper grouper = new LabelGrouper_(this.context, AbstractEntrySource.getLabelNameBucketsForGrouper(this.definition), null);

        return grouper.getLabelsFromValues(values, this::getFormFieldNamespaceForLabelNameBucket, null);
    }

    /**
     * Maps each project to the id of its same-proxy entry in entry order. If two entries lie in
     * one project, the later id replaces the earlier one.
     */
    private final Map<Project_, TractionId> getProjectToProxyIdMap(final Collection<Entry> sameProxyEntries)
    {
        final Map<Project_, TractionId> proj2proxyEntryId = new LinkedHashMap<>();
        for (final Entry proxy : sameProxyEntries)
        {
            final TractionId proxyId = proxy.getTractionId();
            proj2proxyEntryId.put((Project_) proxyId.getProject(), proxyId);
        }

        return proj2proxyEntryId;
    }

    private final Map<Project_, Ops> getProjectToOpsMap(final Collection<Entry> proxies, final GetProperty values)
    {
        final Map<Project_, Ops> proj2ops = new HashMap<>();

        final List<LabelName> existingEditableLabels = this.getExistingEditableLabels(proxies);
        final List<LabelName> newEditableLabels = this.getNewEditableLabels(values);

        // Example: existing [A, B] and submitted [B, C]. B is removed from the existing list and
        // skipped, C becomes an add in its project, and the leftover A becomes a remove below.
        // List.remove drops one equal element only, so a label submitted twice but existing once
        // yields one add.
        for (final Iterator<LabelName> newEditableLabelsIter = newEditableLabels.iterator(); newEditableLabelsIter.hasNext();)
        {
            final LabelName ln = newEditableLabelsIter.next();
            // .remove will return true if it was removed because the existing label exists in the 'set' version and is "equal" to the newer one
            if (existingEditableLabels.remove(ln)) continue;
            final Project_ lnProj = (Project_) ln.getProject();
            // Ops are created lazily, so a project whose labels are unchanged gets no entry and is
            // not visited by setValues.
            proj2ops.computeIfAbsent(lnProj, Ops::new).adds.add(ln);
        }

        // Each existing editable label that was not matched by a submitted one is queued for
        // removal in its own project.
        for (final LabelName ln : existingEditableLabels)
        {
            final Project_ lnProj = (Project_) ln.getProject();
            proj2ops.computeIfAbsent(lnProj, Ops::new).removes.add(ln);
        }

        return proj2ops;
    }

    /** A set of add/remove operations associated with a parenting project. */
    private static final class Ops
    {
        private final Project_ project;
        /**
         * Filled by getProjectToOpsMap. A label is placed only in the lists of the Ops for its own
         * project.
         */
        public final ArrayList<LabelName> adds = new ArrayList<>(),
                removes = new ArrayList<>();

        private Ops(final Project_ project)
        {
            super();
            this.project = project;
        }

        @Override
        public final String toString()
        {
            return this.project + ":{add: " + StringUtil.join(this.adds, ", ") + ", remove: " + StringUtil.join(this.removes, ", ") + "}";
        }
    }

    /**
     * An inner class, not static, so subclasses reach the enclosing source's context and
     * definition.
     */
    private abstract class Data
    {
        final ProxyEntryUtil.ValidatedProxyData proxyData;

        Data(final ProxyEntryUtil.ValidatedProxyData proxyData)
        {
            this.proxyData = proxyData;
        }
    }

    private final class ReadData extends Data
    {
        public final Collection<Entry> sameProxyEntries;

        ReadData(final ProxyEntryUtil.ValidatedProxyData proxyData, final Collection<Entry> sameProxyEntries)
        {
            super(proxyData);
            this.sameProxyEntries = sameProxyEntries;
        }

        public final boolean hasOriginalTarget()
        {
            if (null == this.proxyData.getProxy().getOwningEntry())
            {
                return false;
            }
            else
            {
                return true;
            }
        }

        public final boolean hasExistingProxyEntries()
        {
            if (this.sameProxyEntries.isEmpty())
            {
                return false;
            }
            else
            {
                return true;
            }
        }

        /**
         * Repeats the editable-label filter of getExistingEditableLabels, so the form shows
         * exactly the labels that the write diff may remove.
         */
        public final void applyLabels(final GetPutProperty store)
        {
            final LabelGrouper grouper = new LabelGrouper_(context, AbstractEntrySource.getLabelNameBucketsForGrouper(definition), null);

            final Collection<LabelName> labelNames = grouper.getLabelsFromEntries(
                    new CollectionEntryIterator(this.sameProxyEntries, 0), ProxyReclassifySource.this);

            final ArrayList<LabelName> editableLabelNames = new ArrayList<>();

            for (final LabelName ln : labelNames)
            {
                if (context.getSecurityManager().checkReclassifyQ(ln.getProject()))
                {
                    editableLabelNames.add(ln);
                }
            }

            // Each label is written under the form field namespace of its bucket, which
            // getNewEditableLabels reads back on submit.
            grouper.addLabels(editableLabelNames, store, ProxyReclassifySource.this::getFormFieldNamespaceForLabelNameBucket);
        }
    }

    /**
     * Both maps are built once in createWriteData and are not changed afterwards.
     */
    private final class WriteData extends Data
    {
        private final Map<Project_, TractionId> proj2proxyEntryId;
        private final Map<Project_, Ops> proj2ops;

        WriteData(final ProxyEntryUtil.ValidatedProxyData proxyData, final Map<Project_, TractionId> proj2proxyEntryId, final Map<Project_, Ops> proj2ops)
        {
            super(proxyData);
            this.proj2proxyEntryId = proj2proxyEntryId;
            this.proj2ops = proj2ops;
        }

        /** All projects that have label operations. */
        public final Iterator<Project_> getProjects()
        {
            // Copies the key set so iteration does not depend on the map. The order follows
            // HashMap iteration, which also decides which project supplies firstId.
            return ImmutableSet.copyOf(this.proj2ops.keySet()).iterator();
        }

        /**
         * Get a proxy entry ID to operate on: the known proxy entry of the
         * project, or else one that is looked up or created.
         */
        public final TractionId getProxyEntryId(final Project_ forProject) throws SubmitException
        {
            // A newly created proxy entry is not added to proj2proxyEntryId, so each call for a
            // project without a known entry goes to getOrCreateProxyEntry.
            final TractionId alreadyKnown = this.proj2proxyEntryId.get(forProject);
            if (null != alreadyKnown) return alreadyKnown;
            return ProxyEntryUtil.getOrCreateProxyEntry(context, this.proxyData, forProject);
        }

        /** Apply the label operations of its project to a proxy entry. */
        public final void performReclassification(final TractionId proxyEntryId)
                throws EntryOutOfRangeException, AuthenticationException, SubmitException
        {
            final NewSingleReclassify recat = context.getSdkFactory().createNewSingleReclassify(proxyEntryId, context);

            // Ops are found through the project of the given id, so the id must belong to a
            // project that has operations, as the known ids in proj2proxyEntryId do.
            final Ops ops = this.proj2ops.get(proxyEntryId.getProject());

            // All adds are queued before all removes, each with 0 as its first argument, and the
            // whole batch is sent by the single submit call below.
            for (final LabelName ln : ops.adds) recat.add(0, ln);
            for (final LabelName ln : ops.removes) recat.remove(0, ln);

            recat.submit();
        }
    }
}
