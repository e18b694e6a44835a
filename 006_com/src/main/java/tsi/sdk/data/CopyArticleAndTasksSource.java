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
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.data.FormDefinition;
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

/** Allows you to copy an article and its tasks. */
public final class CopyArticleAndTasksSource extends EntrySource {
	private TractionId newArticleId;
	
	/** We map the id of each existing article to the new id we copied it to. */
	private final ConcurrentMap<TractionId,TractionId> existingId2copyId = new ConcurrentHashMap<TractionId,TractionId>();

	/* We use just one journal request while making our copies; callers get copies of it. */
	private CJournalRequest jrequest;
	
	/**
	 * Construct.
	 * @param context The context in which this instance will run.
	 * @param sourceFactoryConfig The config of the caller.
	 * @param definition The form we edit.
	 * @param formSourceConfig The configuration of this instance.
	 * @param params A value object representing dependencies moved into this class so that we can version its interface easily.
	 */
	public CopyArticleAndTasksSource(final Context context, final Configuration sourceFactoryConfig, final FormDefinition definition, final GetProperty formSourceConfig, final AbstractEntrySource.Parameters params) {
		super(context, sourceFactoryConfig, definition, formSourceConfig, params);
	}
	
	@Override protected final Project getPostProjectForGetValuesNewEntry(final GetProperty baseValues) {
		final Project defaultProject = super.getPostProjectForGetValuesNewEntry(baseValues);
		if ((defaultProject != null) && defaultProject.isValid() && getFormDefinition().getExpectedEntryClass(context).canAuthor(context, defaultProject)) {
			
			/* The default project is valid and the user can author there, so we use that one. */
			return defaultProject;
		}
		
		/* Else fall back to the project of the entry being copied. */
		final Target sourceEntryTarget = operation.getTemplate();
		if (sourceEntryTarget != null) {
			final TractionId sourceEntryId = sourceEntryTarget.getId();
			// Falls back to the source entry's project only if the user passes both the security
			// manager's author check and the entry class's author check there.
			if ((sourceEntryId != null) && sourceEntryId.isValid()
					&& context.getSecurityManager().checkAuthorQ(sourceEntryId.getProject())
					&& getFormDefinition().getExpectedEntryClass(context).canAuthor(context, sourceEntryId.getProject())) {
				return sourceEntryId.getProject();
			}
		}
		
		// Null means neither the default project nor the source entry's project can be used for
		// posting.
		return null;
	}
	
	@Override protected void onSuccessfulSubmission(final GetProperty values, final NewEntry entry, final GetPutProperty errors) {
		super.onSuccessfulSubmission(values, entry, errors);
		
		/* Get the new article's id, which allows us to associate the appropriate tasks with its
		 * items... */
		final String newGoalIdSpec = this.formProperties().getProperty("new_entry_id");
		if (newGoalIdSpec == null) {
			
			/* The new_entry_id property is apparently optional... */
			return;
		}
		
		this.newArticleId = context.getRapidSelector().parseTractionId(newGoalIdSpec);
		if ((this.newArticleId == null) || !this.newArticleId.isValid()) {
			return;
		}

		/* Map the id of the existing article to the newly created one. */
		final TractionId templateId = this.operation.getTemplate().getId();
		this.existingId2copyId.put(templateId, this.newArticleId);
			
		// Must run before copyTasks, because getJournalRequest copies this field.
		this.jrequest = createJournalRequest();
		
		/* Then copy each of the tasks of the existing article's items onto the new article. */
		try {
			this.copyTasks(templateId);
		} catch (final Exception e) {
			e.printStackTrace(Debug.err);
			errors.putProperty("_entry", e.getMessage());
		}
	}
	
	/** Return a journal request appropriate to use for this source. */
	private final CJournalRequest createJournalRequest() {
		final JournalRequest jreq = context.getDefaultJournalRequest().copy();
		// Turns off chunking so the get returns every item of the article at once.
		QueryBuilder.modifyJournalRequestForNoChunking(jreq, -1, -1);
		jreq.setSearchActive(false);
		jreq.setSortOrder(1);
		jreq.setVolume('n');
		return jreq;
	}

	/** Return a copy, allowing caller to modify the request. */
	private final CJournalRequest getJournalRequest() {
		return this.jrequest.copy();
	}
	
	/** Does an explicit get of the article identified by the given id, then copies each of its items' tasks. */
	private final void copyTasks(final TractionId existingArticleId) {
		try {
			final Entry existing = context.getJournal().getEntry(existingArticleId, this.getJournalRequest());
			final ItemIterator items = existing.getItems();
			
			while (items.hasNext()) {
				final Item item = (Item) items.next();
				copyItemTasks(item);
			}
		} catch (final AuthenticationException | JournalException e) {
			throw new TractionRuntimeException(e);
		}
	}
	
	/** For all the tasks of the given item, creates new ones associated with the new item we'll
	 * create for the entry we're copying. */
	private final void copyItemTasks(final Item item) {
		// Only the first level of "tasks" references is followed, because of the depth argument of
		// 1.
		final ReferenceIterator itemTasks = item.getReferences().getReferences("tasks", 1);
		if (!itemTasks.hasNext()) {
			/* No tasks..so easypeasy. */
			return;
		}
		
		/* Use the item number to refer to the item we're copying it to. */
		final List<NewRelationship> relationships = this.getNewRelationships(item.getItemNum());
		while (itemTasks.hasNext()) {
			final Reference itemTask = (Reference) itemTasks.next();
			
			final TractionId taskId = itemTask.getTractionId();
			this.copyTask(taskId, relationships);
		}
	}
	
	/** @param oldItemNumberNewItemId Use the item number of the existing item to point to the new item. */
	private final List<NewRelationship> getNewRelationships(final int oldItemNumberNewItemId) {
		/* Target the new article's item having the same item number. */
		final String newTargetIdStr = this.newArticleId.toString() + ".0" + oldItemNumberNewItemId;
		return Collections.singletonList(context.getSdkFactory().createNewRelationship(":response:tasks", newTargetIdStr));
	}
	
	/** Copies the given task, associating it with the new entry through the given relationships. */
	private final void copyTask(final TractionId taskId, final List<NewRelationship> relationships) {
		// Copied tasks are always created in the new article's project, whatever project the
		// original task was in.
		final Project taskProject = this.newArticleId.getProject();
		
		final RequestedTemplate rt = RequestedTemplate.getInstance(taskId, false,
				context.getUser().getUserPreferences(context).getDefaultContentFormat());
		
		final NewEntry entry;
		try {
			entry = context.getSdkFactory().createNewEntryFromEntry(taskProject, context, rt);
		} catch (JournalException | AuthenticationException e) {
			// A task that cannot be read is skipped with a warning, so the remaining tasks are
			// still copied.
			Debug.logWarning(Debug.forms, e, "Failed to copy task " + taskId);
			return;
		}
		
		try {
			entry.setLabels(this.getNewTaskLabels(entry.getLabels(), taskId.getProject()));
			entry.setRelationships(relationships);
			entry.submit();
		} catch (final SubmitException e) {
			Debug.logWarning(Debug.forms, e, "Failed to copy task " + taskId);
		}
		
		// Still reached after a SubmitException, since that catch only logs; the success line
		// prints only when a new record id came back.
		final TractionId newTaskId = entry.getNewRecordId();
		if (newTaskId != null) {
			Debug.log.println("Successfully created a new copy of the task " + taskId + " as " + newTaskId + " via " + "forms interface as " + context.getUser().getName() + ".");
		}
	}
	
	private final List<String> getNewTaskLabels(final List<String> existingLabels, final Project project) {
		final List<String> ret = new ArrayList<String>();
		boolean sawTodo = false;
		for (final String label : existingLabels) {
			final LabelName parsed;
			try {
				parsed = context.getRapidSelector().parseLabelName(label, project);
				if (this.keepLabel(parsed, project)) {
					ret.add(label);
					
					if (this.isTodo(parsed, project)) {
						sawTodo = true;
					}
				}
			} catch (UnrecognizedLabelException e) {
				Debug.logWarning(e, "Not copying label " + label);
			}
		}
		
		if (!sawTodo) {
			ret.add(":todo");
		}
		
		return ret;
	}
	
	private final boolean keepLabel(final LabelName parsed, final Project project) {
		// Labels from other projects are always kept; only a label in the task's own project whose
		// short name normalizes to "done" is dropped.
		if (!parsed.getProject().equals(project)) {
			
			/* Not our project, it doesn't matter. */
			return true;
		}

		if ("done".equals(this.getNormalizedShortName(parsed))) {
			return false;
		}
		
		return true;
	}
	
	private final boolean isTodo(final LabelName parsed, final Project project) {
		if (!parsed.getProject().equals(project)) {
			return false;
		}
		
		if ("todo".equals(this.getNormalizedShortName(parsed))) {
			return true;
		}

		return false;
	}
	
	private final String getNormalizedShortName(final LabelName parsed) {
		return parsed.getShortName().toLowerCase().replaceAll("(\\s+|\")", "");
	}
}
