/*
 * Copies an opportunity entry when a form is saved. setValues builds the copy from the submitted
 * properties, sets its project and "desc", adds outgoing "advisedonby" and "participatedinby"
 * relationships read from the template entry, and submits it. Only when that submission yields a
 * new record id does it search for entries labelled with the template opportunity under the index
 * types "indication", "stage" and "activity". It copies each of those onto the new opportunity,
 * then stores the new entry's data in the destination properties. Errors in the main copy go to
 * the shared default handler; errors with connected entries become a warning or a log line.
 */
package com.bridabex.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.InvalidSearchException;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceSet;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.NewRelationship;
import com.bralatix.sdk.edit.RequestedTemplate;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import tsi.sdk.data.ClassicEntrySource;
import tsi.sdk.data.entry.EntryFormUtil;

/**
 * This source copies an opportunity entry together with its relationships
 * and its connected indication, stage and activity entries.
 */
public class CopyOpportunitySource extends ClassicEntrySource {

    public CopyOpportunitySource(final Context context, final Configuration sourceFactoryConfig, final GetProperty formSourceConfig, final String fqidKey, final FormDefinition definition) {
        super(context, sourceFactoryConfig, formSourceConfig, fqidKey, definition);
    }

    /**
     * Reads no entry data; the destination only receives the supplied defaults.
     */
    public void getValues(Map<String, String> defaultValues, GetPutProperty destProperties) {
        applyDefaults(defaultValues, destProperties);
    }

    @Override
    public void setValues(final GetProperty sourceProperties, final GetPutProperty destProperties) {
        final Project project = getProject(sourceProperties);
        // Declared before the try so the exception handler can receive it, possibly still null,
        // and so the record id can be read after the block.
        NewContentEntry copy = null;

        try {
            copy = getEntry(sourceProperties, false);
            copy.setProject(project);

            // update the property
            copy.getProperties().putProperty("desc", sourceProperties.getProperty("property_desc"));

            // Relationships are set before submit so they are saved with the new entry; if reading
            // the template fails, copyRelationships only logs, and the entry is submitted without
            // them.
            copyRelationships(getTemplateId(), copy);
            copy.submit();
        } catch (Exception e) {
            // When the shared handler reports the exception as handled, setValues stops; otherwise
            // execution falls through to read the record id.
            if (EntryFormUtil.defaultSetValuesException(this, copy, e, destProperties)) return;
        }

        final TractionId copyId = copy.getNewRecordId();
        // A null id means no new record came out of the submit, so connected entries are neither
        // copied nor stored.
        if (copyId != null) {
            // only for a newly created copy
            try {
                // The copy is already submitted here, so failures in this step do not undo it;
                // they are reported as a warning instead.
                copyConnectedEntries(getTemplateId(), copyId, project);
            } catch (Exception e) {
                saveWarning(e, destProperties);
                Debug.logWarning(Debug.forms, e, "Failure copying connected entries");
            }

            storeEntryDataInProperties(ctx, copyId,false);
        }
    }

    /**
     * Reads the template entry with the default journal request; on JournalException or
     * AuthenticationException the stack trace goes to the debug log and the entry keeps no copied
     * relationships.
     */
    private final void copyRelationships(final TractionId existingOpportunityId, final NewContentEntry entry) {
        try {
            // read the original fresh
            final Entry existingOpportunity = ctx.getJournal().getEntry(existingOpportunityId, ctx.getDefaultJournalRequest());
            final ReferenceSet references = existingOpportunity.getReferences();

            // copy the relevant references into new relationships
            final ArrayList<NewRelationship> copiedRelationships = new ArrayList<NewRelationship>();
            copyRelationships(references.getReferences("advisedonby", Reference.DIRECTION_OUTGOING), copiedRelationships);
            copyRelationships(references.getReferences("participatedinby", Reference.DIRECTION_OUTGOING), copiedRelationships);

            // wire them into the new entry
            entry.setRelationships(copiedRelationships);
        } catch (JournalException e) {
            e.printStackTrace(Debug.log);
        } catch (AuthenticationException e) {
            e.printStackTrace(Debug.log);
        }
    }

    /**
     * Each reference becomes a relationship spec made of "+:" plus its type's verb, aimed at the
     * referenced entry's name; for a verb "v" and target "n" this yields "+:v" to "n".
     */
    private final void copyRelationships(final ReferenceIterator refs, final Collection<NewRelationship> copiedRelationships) {
        while(refs.hasNext()) {
            final Reference ref = refs.next();
            copiedRelationships.add(ctx.getSdkFactory().createNewRelationship("+:" + ref.getType().getVerb(), ref.getTractionId().getName()));
        }
    }

    private final void copyConnectedEntries(final TractionId existingOpportunityId, final TractionId newOpportunityId, final Project destinationProject) {
        // A label that is still new has no entries filed under it, so there is nothing to search
        // for.
        if (existingOpportunityId.getLabelName().isNew()) return;

        // Runs in this fixed order; an unchecked exception, such as a failed search expression,
        // stops the later kinds from being copied.
        copyIndications(existingOpportunityId, newOpportunityId);
        copyStages(existingOpportunityId, newOpportunityId);
        copyActivities(existingOpportunityId, newOpportunityId);
    }

    private final void copyIndications(final TractionId existingOpportunityId, final TractionId newOpportunityId) {
        copyEntries(existingOpportunityId, getEntries("indication", existingOpportunityId), newOpportunityId);
    }

    private final void copyStages(final TractionId existingOpportunityId, final TractionId newOpportunityId) {
        copyEntries(existingOpportunityId, getEntries("stage", existingOpportunityId), newOpportunityId);
    }

    private final void copyActivities(final TractionId existingOpportunityId, final TractionId newOpportunityId) {
        copyEntries(existingOpportunityId, getEntries("activity", existingOpportunityId), newOpportunityId);
    }

    private final EntryIterator getEntries(final String indexEntryType, final TractionId existingOpportunityId) {
        return ctx.getJournal().getEntries(getJournalRequest(indexEntryType, existingOpportunityId));
    }

    /**
     * Works on a copy so the shared default request is not altered; clearing the projects lets the
     * search match entries in any project, limited to one index entry type.
     */
    private final CJournalRequest getJournalRequest(final String indexEntryType, final TractionId existingOpportunityId) {
        final JournalRequest jreq = ctx.getDefaultJournalRequest().copy();
        jreq.setProjects(null);
        jreq.setRequestedIndexEntryTypeNames(Collections.singletonList(indexEntryType));
        jreq.setSearch(getSearchExpression(existingOpportunityId));
        jreq.setSearchActive(true);

        return jreq;
    }

    private final SearchExpression getSearchExpression(final TractionId existingOpportunityId) {
        try {
            // Wraps the label's selector in parentheses; an invalid expression becomes an
            // unchecked exception, which copyConnectedEntries turns into a warning. The opportunity's
            // project is the context in which the search resolves the label.
            return ctx.getSdkFactory().createInfixExpression("(" + existingOpportunityId.getLabelName().getRapidSelectorFormat(null) + ")", 2, existingOpportunityId.getProject());
        } catch (InvalidSearchException e) {
            Debug.logError(e, "Opportunity search expression failed");
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies every matched entry independently; one failure does not stop the rest.
     */
    private final void copyEntries(final TractionId existingOpportunityId, final EntryIterator entries, final TractionId newOpportunityId) {
        while (entries.hasNext()) {
            final Entry source = entries.next();
            copyEntry(source, newOpportunityId);
        }
    }

    /**
     * Uses the source entry as a template in the new opportunity's project and replaces its labels
     * with the new opportunity id alone; submit or read failures are only logged.
     */
    private final void copyEntry(final Entry source, final TractionId newOpportunityId) {
        try {
            // build the copy from the source entry as a template
            final RequestedTemplate template = RequestedTemplate.getInstance(source.getTractionId(), false, ctx.getPersonal().getPreferences().getDefaultContentFormat());
            final NewEntry entry = ctx.getSdkFactory().createNewEntryFromEntry(newOpportunityId.getProject(), template);
            entry.setEntryLabels(Collections.singletonList(newOpportunityId));
            entry.submit();
        } catch (JournalException e) {
            Debug.logError(e, "Failed to copy " + source);
        } catch (AuthenticationException e) {
            Debug.logError(e, "Failed to copy " + source);
        } catch (SubmitException e) {
            Debug.logError(e, "Failed to copy " + source);
        }
    }
}
