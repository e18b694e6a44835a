package core.traction.sdk.edit;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.edit.NoLabelChangesException;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.ReclassificationIterator;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.LabelName_;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;
import core.traction.journal.record.EntryRecord;
import core.traction.journal.record.LabelNameField;
import core.traction.sdk.event.EntryNotifier_;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tsi.sdk.Context_;
import tsi.sdk.RapidSelector_;
import tsi.sdk.edit.ReclassifyOperation;
import tsi.view.URLspec;

/**
 * Base for reclassification records. Most lifecycle hooks are empty and final. Submission fails
 * when no real label change is left.
 */
public abstract class NewReclassify_<R extends EntryRecord> extends NewRecord_<R> {

    protected NewReclassify_(Context ctx, User user, Project proj) {
        super((Context_)ctx, (User_) user, (Project_) proj);
    }

    @Override
    protected final void preProcess() {
    }

    @Override
    protected final void postProcess() {
    }

    @Override
    protected final void cleanup() {
    }

    @Override
    public final void checkPermissions() throws AuthenticationException, LicenseException, ConfigurationException, MessageException {
    }

    @Override
    protected final void setupOperations() throws SubmitException {
    }

    @Override
    protected final boolean publishOnSubmit() {
        return true;
    }

    @Override
    protected final void onBeforeStartProcessing() throws SubmitException {
        super.onBeforeStartProcessing();
        // No-ops are dropped before the emptiness check, so a request that changes no labels is
        // rejected.
        this.removeNoOps();
        if ( this.getReclassifyOperations().isEmpty() ) {
            throw new NoLabelChangesException( i18n.core("reclassify_error_message_no_label_changes") );
        }
    }

    @Override
    protected final EntryNotifier_ getEntryNotifier() {
        return EntryNotifier_.reclassify;
    }

    /**
     * Remove all operations that are no-ops.
     */
    protected abstract void removeNoOps();

    protected abstract List<? extends ReclassifyOperation> getReclassifyOperations();

    protected URLspec urlspec = null;

    private final URLspec getURLspec() {
        if (urlspec==null) {
            urlspec = new URLspec();
            urlspec.setUserContext(ctx.getUserContext());
        }
        return urlspec;
    }

    // Cache of parsed label names, keyed by label string.
    private final HashMap<String,LabelName_> labelStr2labelName =
            new HashMap<>();

    /**
     * Convert a String to an label name.  Might return null instead of throwing an error if
     * the label string doesn't convert to a valid LabelName.  Generates Debug output on failure.
     */
    protected final LabelName_ label_name( String label ) {

        // Names without a leading ":" or "+" are treated as ":" labels. For example, "foo" is
        // parsed and cached as ":foo".
        if ( !label.startsWith(":") && !label.startsWith("+") )
            label = ":" + label;

        LabelName_ ret = labelStr2labelName.get( label );
        if ( ret==null ) {
            try {
                // add the title for parsing
                ret = RapidSelector_.parse_label_name("It3y3It " + label, proj, getURLspec(), 272);

                if ( ret!=null ) {
                    if ( ret.isValid() ) {
                        // Only valid results are cached. Invalid or failed names are parsed again
                        // on every call and give null.
                        labelStr2labelName.put(label,ret);
                    } else {
                        Debug.edit.println("Invalid label name: ",label);
                        ret = null;
                    }
                }
            } catch (Exception e) {
                Debug.logWarning(Debug.edit, e, "Exception parsing label " + label);
                ret = null;
            }
        }
        return ret;
    }

    /**
     * Search a list of labels for the given LabelName ln.
     * @param list list of labels to search.
     * @param ln label name to search for
     * @return 0 based index where the LabelName was found in the list, or -1 if not present.
     */
    protected final int indexOfLabel(List<String> list, LabelName ln) {
        if ( ln==null || list==null )
            return -1;

        final int sz = list.size();
        for (int i=0; i<sz; i++) {
            // Each entry in the list is parsed through the cache. Entries that cannot be parsed
            // give null and never match.
            LabelName cur = label_name(list.get(i));
            if ( ln.equals(cur) )
                return i;
        }
        return -1;
    }


    /**
     * Convert a list of label names to the list of POJO SDK objects.
     */
    protected final List<LabelNameField> labelNames2Fields(List<? extends LabelName> lns) {
        ArrayList<LabelNameField> ret = new ArrayList<>(lns.size());
        for (LabelName ln : lns) {
            ret.add(LabelNameField.fromLabelName(ln));
        }
        return ret;
    }

    @Override
    protected final Set<String> getAssociatedNotificationDocumentIds(Entry justPosted) {
        // remove the item from all reclassified entries...
        Set<String> ret = new HashSet<>();
        ReclassificationIterator refs = justPosted.getReferences().getReclassifications( 2 );
        while (refs.hasNext()) {
            // The item part is removed from each reclassified id, so the documents of the whole
            // entry are collected.
            ret.addAll(getDocumentIdsForEntry(getEntry(refs.next().getTractionId().removeItem())));
        }
        return ret;
    }
}
