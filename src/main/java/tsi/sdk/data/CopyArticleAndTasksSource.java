/*
 * Copies the tasks linked from an article's items, after a form submission has already copied the
 * article itself. onSuccessfulSubmission reads the new article's id from the "new_entry_id" form
 * property and builds the journal request. It then walks every item of the template article, and
 * every "tasks" reference on each item becomes a new entry in the new article's project. Each new
 * entry is linked to the item with the same number in the copy and relabelled. copyTasks and its
 * helpers depend on newArticleId and jrequest being set first. The posting project falls back to
 * the template's project when the inherited one cannot be authored in.
 */
package tsi.sdk.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.NewRelationship;
import com.bralatix.sdk.edit.RequestedTemplate;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.iter.ItemIterator;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.query.QueryBuilder;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import tsi.sdk.data.entry.Target;

public final class CopyArticleAndTasksSource extends EntrySource {

    private TractionId newArticleId;
    /**
     * Receives the template article id mapped to its copy's id once the copy's id parses as valid.
     */
    private final ConcurrentMap<TractionId, TractionId> existingId2copyId = new ConcurrentHashMap<TractionId, TractionId>();
    /**
     * Built once per successful submission; getJournalRequest hands out copies so lookups never
     * alter this prototype.
     */
    private CJournalRequest jrequest;

    public CopyArticleAndTasksSource(Context context,
                                     Configuration sourceFactoryConfig,
                                     FormDefinition definition,
                                     GetProperty formSourceConfig,
                                     AbstractEntrySource.Parameters params) {
        super(context, sourceFactoryConfig, definition, formSourceConfig, params);
    }

    @Override
    protected final Project getPostProjectForGetValuesNewEntry(GetProperty baseValues) {
        Project ret;
        ret = super.getPostProjectForGetValuesNewEntry(baseValues);
        // The inherited project wins only if it is valid and the form's entry class may author
        // there; otherwise the template's project is tried.
        if (ret != null && ret.isValid() && getFormDefinition().getExpectedEntryClass(ctx).canAuthor(ctx, ret)) {
            return ret;
        }
        Target sourceEntryTarget = this.operation.getTemplate();
        if (sourceEntryTarget != null) {
            TractionId sourceEntryId = sourceEntryTarget.getId();
            // The template's project needs both the security manager's author check and the entry
            // class's permission; if either fails, null is returned.
            if (sourceEntryId != null
                    && sourceEntryId.isValid()
                    && ctx.getSecurityManager().checkAuthorQ(sourceEntryId.getProject())
                    && getFormDefinition().getExpectedEntryClass(ctx).canAuthor(ctx, sourceEntryId.getProject())) {
                return sourceEntryId.getProject();
            }
        }
        return null;
    }
    
    @Override
    protected void onSuccessfulSubmission(GetProperty values, 
                                          NewContentEntry entry, 
                                          GetPutProperty errors) {
        super.onSuccessfulSubmission(values, entry, errors);
        
        // Without a new entry id there is no copy to attach tasks to, so nothing more happens.
        String newGoalIdSpec = this.formProperties().getProperty("new_entry_id");
        if (newGoalIdSpec == null) {
            return;
        }
        this.newArticleId = ctx.getRapidSelector().parseTractionId(newGoalIdSpec);
        if (newArticleId != null && newArticleId.isValid()) {
            TractionId templateId = this.operation.getTemplate().getId();
            this.existingId2copyId.put(templateId, newArticleId);
            // Must come before copyTasks, which copies this request for its entry lookup.
            this.jrequest = createJournalRequest();
            // A failure here is reported under "_entry" in errors, but the article already
            // submitted stays, as do any tasks copied before the failure.
            try {
                copyTasks(templateId);
            } catch (Exception e) {
                e.printStackTrace(Debug.err);
                errors.putProperty("_entry", e.getMessage());
            }
            return;
        }
    }
    
    private final CJournalRequest createJournalRequest() {
        JournalRequest jreq = ctx.getDefaultJournalRequest().copy();
        QueryBuilder.modifyJournalRequestForNoChunking(jreq, -1, -1);
        jreq.setSearchActive(false);
        jreq.setSortOrder(CJournalRequest.SORT_OLDEST_FIRST);
        jreq.setVolume('n');
        return jreq;
    }
    
    private final CJournalRequest getJournalRequest() {
        return this.jrequest.copy();
    }
    
    private final void copyTasks(TractionId existingArticleId) {
        try {
            // Reads the original article, not the copy; the copy's items are reached later through
            // the same item numbers.
            Entry existing = ctx.getJournal().getEntry(existingArticleId, 
                                                       getJournalRequest());
            ItemIterator items = existing.getItems();
            while (items.hasNext()) {
                copyItemTasks(items.next());
            }
        } catch (AuthenticationException|JournalException x) {
            // Checked journal failures are rethrown unchecked so the catch in
            // onSuccessfulSubmission can report them.
            throw new TractionRuntimeException(x);
        }
    }
    
    /**
     * Every "tasks" reference in direction 1 is requested: the argument is a direction mask, not
     * a limit. An item with no tasks creates no relationship list.
     */
    private final void copyItemTasks(Item item) {
        ReferenceIterator itemTasks = item.getReferences()
                                        .getReferences("tasks", 
                                                       1);
        if (!itemTasks.hasNext()) {
            return;
        }
        // One list per item is shared by all its task copies, so each copy links to the same new
        // item.
        List<NewRelationship> relationships = getNewRelationships(item.getNumber());
        while (itemTasks.hasNext()) {
            copyTask(itemTasks.next().getTractionId(), 
                     relationships);
        }
    }
    
    // The new article keeps the old item numbers, so the item id is derived from the article id.
    private final List<NewRelationship> getNewRelationships(int oldItemNumberNewItemId) {
        // The id is the new article id, then ".0", then the item number. For example, item 3 gives
        // ".03" after the article id, and item 12 gives ".012".
        String newTargetIdStr = this.newArticleId.toString() + ".0"+oldItemNumberNewItemId;
        // The link uses the "tasks" label in response form, written in rapid-selector syntax, and
        // targets the matching item of the new article.
        return Collections.singletonList(ctx.getSdkFactory()
                                            .createNewRelationship(LabelType.RESPONSE.getRapidSelectorFormattedLocalLabelName("tasks",
                                                                                                                          true), 
                                                                   newTargetIdStr));
    }
    
    private final void copyTask(TractionId taskId, 
                                List<NewRelationship> relationships) {
        // Copies always land in the new article's project, even when the original task lived
        // elsewhere; its labels are still parsed against the original task's project.
        Project taskProject = this.newArticleId.getProject();
        // The old task is the template, in the user's default content format.
        RequestedTemplate template 
            = RequestedTemplate.getInstance(taskId,
                                            false,
                                            ctx.getUser()
                                               .getUserPreferences(ctx)
                                               .getDefaultContentFormat());
        NewEntry entry;
        try {
            entry 
                = ctx.getSdkFactory()
                     .createNewEntryFromEntry(taskProject, 
                                              template);
        } catch (JournalException | AuthenticationException x) {
            // An unreadable task is skipped with a warning, and the remaining tasks of the item
            // are still copied.
            Debug.logWarning(Debug.forms, x, "Failed to copy task "+taskId);
            return;
        }
        try {
            entry.setLabels(getNewTaskLabels(entry.getLabels(), 
                                             taskId.getProject()));
            entry.setRelationships(relationships);
            entry.submit();
        } catch (SubmitException e) {
            Debug.logWarning(Debug.forms, e, "Failed to copy task "+taskId);
        }
        // A failed submit is only logged above, so control still reaches this check.
        TractionId newTaskId = entry.getNewRecordId();
        if (newTaskId != null) {
            Debug.log.println("Successfully created a new copy of the task "+taskId+" as "+newTaskId+" via forms interface as "+ctx.getUser().getName()+".");
        }
    }

    private final List<String> getNewTaskLabels(List<String> existingLabels,
                                                Project project) {
        List<String> ret = new ArrayList<String>();
        boolean sawTodo = false;
        for (String label : existingLabels) {
            try {
                LabelName parsed = ctx.getRapidSelector().parseLabelName(label, project);
                if (keepLabel(parsed, project)) {
                    ret.add(label);
                    if (isTodo(parsed, project)) {
                        sawTodo = true;
                    }
                }
            } catch (UnrecognizedLabelException e) {
                Debug.logWarning(e, "Not copying label "+label);
            }
        }
        if (!sawTodo) {
            ret.add(":todo");
        }
        return ret;
    }

    private final boolean keepLabel(LabelName parsed, Project project) {
        // Labels from other projects are always kept, even one whose short name is done.
        if (!parsed.getProject().equals(project)) {
            return true;
        }
        if ("done".equals(getNormalizedShortName(parsed))) {
            return false;
        }
        return true;
    }

    private final boolean isTodo(LabelName parsed, Project project) {
        if (!parsed.getProject().equals(project)) {
            return false;
        }
        if ("todo".equals(getNormalizedShortName(parsed))) {
            return true;
        }
        return false;
    }

    private final String getNormalizedShortName(LabelName parsed) {
        return parsed.getShortName().toLowerCase().replaceAll("(\\s+|\")", "");
    }
}
