/*
 * Handles the browser-side edit calls: creating, editing, reclassifying and erasing entries,
 * managing personal drafts, reordering lists and worklists, and running custom label actions. Each
 * call builds its own Context, parses the client's string ids and millisecond timestamps, builds
 * an SDK edit object, submits it, and packs the outcome into a ViewData. The date-changing calls
 * all go through updateEntry, which creates a NewEdit, lets a lambda change it, submits it, and
 * converts the outcome with getEntryOperationResult. addEntry and saveDraft both build their entry
 * with getNewEntry, and deleteEntries uses getErasePostProject to choose the space for the erasure
 * record. A failure is either thrown as a GwtTractionException or written into the returned
 * ViewData by setError.
 */
package com.bralatix.gwt.view.server;

import com.bralatix.gwt.forms.client.FormOperationException;
import com.bralatix.gwt.forms.server.FormsServiceUtil;
import com.bralatix.gwt.forms.server.GetCompatibleTemplatesFormOperation;
import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.gwt.traction.client.EntryDetails;
import com.bralatix.gwt.traction.client.GwtTractionException;
import com.bralatix.gwt.traction.client.LabelName;
import com.bralatix.gwt.traction.client.MoveListItemOperation;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.view.client.rpc.Deletion;
import com.bralatix.gwt.view.client.rpc.EditService;
import com.bralatix.gwt.view.client.rpc.NewEntry;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.CustomLabelAction;
import com.bralatix.sdk.CustomLabelActionExecuteException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.RapidSelector;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.UTCCalendarDateRange;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.AdminOperationException;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.edit.NamingCollisionException;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.NewErasure;
import com.bralatix.sdk.edit.NewSingleReclassify;
import com.bralatix.sdk.edit.NoLabelChangesException;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.edit.PersonalDraftDataModificationException;
import com.bralatix.sdk.edit.SubmitAuthenticationException;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.gwt.TractionServiceServlet;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.sdl.VariableUtil;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.DateUtil;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.OrderedListUtil;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.list.ListMessageService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.gwt.GwtConnector;
import tsi.sdk.gwt.GwtServiceUtil;

/**
 * Apart from two static constants, the servlet keeps no fields, so every call works only from its
 * arguments and the Context it obtains for itself.
 */
public class EditServiceImpl extends TractionServiceServlet
                             implements EditService
{
    private static final long serialVersionUID = -1297646307658194435L;


    /**
     * Turns the outcome of a submitted edit into a result: success yields a ViewData carrying the
     * new record's FQID, and anything else is thrown.
     */
    private static final ViewData getEntryOperationResult(NewContentEntry entry,Exception error)
        throws  GwtTractionException
    {
        ViewData result;
        // Success is decided only by wasSuccessful, so an exception that was captured for a
        // successful edit is dropped here.
        if (entry!=null && entry.wasSuccessful()) {
            result = new ViewData();
            SimpleProperties.saveLong(RpcFactory.fromPutProperty(result),"newfqid",entry.getNewRecordId().getFqid());
        }
        else {
            // A failure with no captured exception, such as an edit that submitted without error
            // but did not succeed, gets the generic message instead.
            if (error!=null) {
                throw RpcFactory.convertToGwtTractionException(error);
            }
            else {
                throw new GwtTractionException("Operation failed");
            }
        }
        return result;
    }




    /**
     * Shared path for the single-entry date edits: the callback only changes the edit, and this
     * method submits it and turns the outcome into a ViewData or an exception.
     */
    private static final ViewData updateEntry(Context context,TractionId id,Consumer<NewEdit> callback)
        throws GwtTractionException
    {
        NewEdit edit = null;
        Exception error = null;
        try {
            // If the edit cannot be created, edit stays null and the captured exception is what
            // getEntryOperationResult throws.
            edit = context.getSdkFactory().createNewEntryEdit(id,context);
            // The callback runs before submit, so an exception it throws skips the submit and is
            // reported like a failed submit.
            callback.accept(edit);
            edit.submit();
        }
        catch (Exception e) {
            // Every exception is captured rather than thrown here, so one place,
            // getEntryOperationResult, decides between success and failure.
            error = e;
        }
        finally {
            if (edit!=null && edit.wasSuccessful()) Debug.logInfo("Successfully submitted "+edit+" received via classic web forms interface.");
        }

        final ViewData result = getEntryOperationResult(edit,error);

        return result;
    }




    /**
     * Matches "years-months-days" with optional spaces around each number and dash, for example "
     * 1 - 0 - 15 ", which gives groups 1, 0 and 15; a spec with fewer than three parts does not
     * match.
     */
    private static final Pattern DURATION_INTERVAL_SPECIFICATION = Pattern.compile("\\s*([0-9]+)\\s*-\\s*([0-9]+)\\s*-\\s*([0-9]+)\\s*");




    /**
     * Lists the labels on the target as client LabelName objects, each built with the context's
     * default journal request.
     */
    @Override
    public ArrayList<LabelName> getItemLabels(String targetTractionId)
        throws GwtTractionException
    {
        Context context = getContext();
        RapidSelector rs = context.getRapidSelector();
        // The spec is parsed with the request's RapidSelector, and the result goes straight into
        // the label lookup without a null check.
        TractionId target = rs.parseTractionId(targetTractionId);
        ArrayList<LabelName> ret = new ArrayList<>();
        for (Label l : SdkServiceUtil.getItemLabelsSafe(context,target,Debug.gwt)) {
            ret.add(RpcFactory.createLabelName(context.getDefaultJournalRequest(),l.getLabelName()));
        }
        return ret;
    }




    /**
     * Changes the labels on one entry. It uses the skin-aware context, checks read access, submits
     * the reclassification, and returns its id together with the re-rendered label markup.
     */
    @Override
    public ViewData reclassify(String targetTractionIdSpec,String removeLabels,String addLabels,ViewState state,String forSkin)
        throws GwtTractionException
    {
        Context context = GwtServiceUtil.getNormallyInitializedContext(this,state,forSkin,null);

        TractionId target = context.getRapidSelector().parseTractionId(targetTractionIdSpec);
        // A spec that does not parse stops the call before any security check or edit is
        // attempted.
        if (target==null) throw new GwtTractionException("No target specified.");

        try {
            // Read access to the target is the only permission checked before the label lookup; a
            // denial is logged and passed to sendLoginPrompt.
            context.getSecurityManager().checkReadX(target);
        }
        catch (AuthenticationException e) {
            Debug.logWarning(Debug.gwt,e,"User attempted to changes tags on the entry "+target+
                " which they are not allowed to read.");

            TractionSecurityException.sendLoginPrompt(e,context);
        }

        // A null id here means there were no label changes to make, and getReclassifyResult
        // reports that as an empty id.
        TractionId result = getSubmittedReclassificationId(context,target,removeLabels,addLabels);
        return getReclassifyResult(context,targetTractionIdSpec,result);
    }




    /**
     * Builds and submits the label change. It returns the new reclassification record id, returns
     * null when there is nothing to change, or throws.
     */
    private final TractionId getSubmittedReclassificationId(Context context,TractionId target,String removeLabels,String addLabels)
        throws  GwtTractionException
    {
        NewSingleReclassify reclassify;
        Exception error;

        try {
            reclassify = SdkServiceUtil.getReclassify(context,target,removeLabels,addLabels);
            error = null;
        }
        catch (UnrecognizedLabelException e) {
            // Unknown label names are reported with code 3, so the client can tell them apart from
            // other failures, which are wrapped without a code.
            throw new GwtTractionException(e.getMessage(),3);
        }
        catch (AuthenticationException | JournalException | RuntimeException e) {
            throw new GwtTractionException(e);
        }

        try {
            // If submit throws, the exception is kept and the outcome is decided by whether a
            // record id exists, not by the exception.
            reclassify.submit();
        }
        catch (NoLabelChangesException e) {   // TODO add a message
            Debug.logWarning(Debug.gwt,e,"No label changes to be performed");   //$NON-NLS-1$
            return null;
        }
        catch (SubmitException|RuntimeException e) {
            error = e;
        }
        TractionId reclassifyId = reclassify.getNewRecordId();
        // A record id that exists wins over a captured submit exception, so a submit that threw
        // but still created its record counts as a success.
        if (reclassifyId==null) {
            throw new GwtTractionException(error);
        }

        Debug.log.println("Successfully performed tag changes on "+
                             target.getOriginal()+
                             " (reclassification record "+reclassifyId+")"
                + " via EditService.reclassify as "+context.getUser().getName()+".");
        return reclassifyId;
    }




    /**
     * Packs the reclassification id, or an empty string when there were no changes, with label
     * markup rendered by a fixed SDL template for the original target spec.
     */
    private final ViewData getReclassifyResult(Context context,String targetTractionId,TractionId result)
    {
        ViewData ret = new ViewData();

        if (result==null) {
            ret.putProperty("id","");
        }
        else {
            ret.putProperty("id",result.getName());
        }

        // The template receives the caller's raw target spec string under "tractionid", not the
        // parsed id.
        final SdlEvaluator sdlEval = GwtServiceUtil.getSdlEvaluator(context,"com.bralatix.sdl.gwtrpc.itemlabels_",Collections.singletonMap("tractionid",targetTractionId));
        if (sdlEval.isValid()) {
            // If the template cannot be found, the output stays unset and the caller receives only
            // the id property.
            ret.setOutput(sdlEval.eval());
        }
        else {
            Debug.logWarning("Unable to locate the SDL template com.bralatix.sdl.gwtrpc.itemlabels_.");
        }

        return ret;
    }




    /**
     * @param sdlTemplateSpec     If non-null, the output is rendered by this SDL template, which receives the view data
     *                            under the name {@link VariableUtil#getVariableNameForCurrentTypeInstance(Class)}
     */
    @Override
    public ViewData addEntry(NewEntry newentry,String sdlTemplateSpec,ViewState state,String forSkin)
        throws  GwtTractionException
    {
        // Creates and submits a new entry. The outcome goes into the returned ViewData, not an
        // exception: an "id" property on success and error text on failure, optionally rendered
        // through an SDL template.
        final ViewData ret = new ViewData();

        // The context is set up for the request's view state and skin, which the SDL rendering
        // below relies on.
        final Context   context = GwtServiceUtil.getNormallyInitializedContext(this,state,forSkin,null);

        Exception error = null;
        com.bralatix.sdk.edit.NewEntry entry = null;
        try {
            // getNewEntry can throw before entry is assigned; the "entry==null" branch below
            // reports such failures.
            entry = getNewEntry(context,newentry);
            entry.submit();
        }
        catch (TractionSecurityException e) {
            error = e;
        }
        catch (Exception e) {
            error = e;
            // An exception thrown after a successful submit is logged as a warning against the new
            // record rather than as a failed creation.
            if (entry!=null && entry.wasSuccessful()) {
                Debug.logWarning(Debug.gwt,e,"Warning while creating new entry "+entry.getNewRecordId());
            }
            else {
                Debug.logWarning(Debug.gwt,e,"Failed to create new entry");
            }
        }
        finally {
            // Runs whether or not submit threw; logNewRecord itself ignores entries that did not
            // succeed.
            logNewRecord(entry);
        }

        // entry is null only when getNewEntry failed, so there is no record id and the error is
        // the whole result.
        if (entry==null) {
            setError(ret,error);
        }
        else {
            TractionId newId = entry.getNewRecordId();

            if (newId!=null) {
                // The id is sent as the decimal FQID string; for example, FQID 4711 becomes
                // "4711".
                ret.putProperty("id",String.valueOf(newId.getFqid()));
            }
            if (error!=null) {
                // With an error, the presence of a new record id decides the outcome: no id means
                // the entry failed, and an id means it was created despite the exception.
                if (newId==null) {
                    setError(ret,error);
                }
                else {
                    setWarning(ret,error);
                }
            }

            // The template renders after setError, so its output replaces the error markup that
            // setError put in the output.
            if (sdlTemplateSpec!=null) {
                final SdlEvaluator sdlEval = GwtServiceUtil.getSdlEvaluator(context,sdlTemplateSpec,
                                                                            Collections.singletonMap(VariableUtil.getVariableNameForCurrentTypeInstance(ViewData.class),ret));
                if (sdlEval.isValid()) {
                    ret.setOutput(sdlEval.eval());
                }
                else {
                    Debug.logWarning("Unable to locate the SDL template "+sdlTemplateSpec+".");
                }
            }
        }

        return ret;
    }



    /**
     * Builds an unsubmitted SDK entry from the client form. It chooses the space and the kind of
     * entry, then applies class, title, content, draft link, attachments and context labels.
     */
    private com.bralatix.sdk.edit.NewEntry getNewEntry(Context context,NewEntry newentry)
        throws AuthenticationException,NamingCollisionException
    {
        final SdkFactory    sdk = context.getSdkFactory();

        // A missing, unparsable or "-1" project id all fall back to the current user's status
        // project.
        final int           projid  = NativeTypeConversion.string2int(newentry.projectId,-1);
        Project             project;
        if (projid!=-1) {
            project  = Engine.atoms.getProject(projid);
        }
        else {
            project = context.getUser().getStatusProject(context);
        }

        com.bralatix.sdk.edit.NewEntry entry    = null;
        // The kinds are tried in order: comment, mail reply, named page, then a plain entry. A
        // target FQID that does not parse is skipped, so the next kind is tried.
        if (newentry.commentTargetFqid!=null) {
            long fqid     = NativeTypeConversion.string2long(newentry.commentTargetFqid,-1);
            if (fqid!=-1) {
                TractionId target = Engine.atoms.getEntryId(fqid);
                entry = sdk.createNewComment(project,target,context);
            }
        }

        if (entry==null && newentry.emailReplyTargetFqid!=null) {
            long fqid     = NativeTypeConversion.string2long(newentry.emailReplyTargetFqid,-1);
            if (fqid!=-1) {
                TractionId  target  = Engine.atoms.getEntryId(fqid);
                entry               = sdk.createMailReply(target,project,context);
            }
        }

        if (entry==null && newentry.forwardLinkName!=null) {
            Project forwardLinkNameSpace;
            // With no namespace project given, null is passed to getPageName as the namespace.
            if (newentry.forwardLinkNameProject==null) {
                forwardLinkNameSpace = null;
            }
            else {
                forwardLinkNameSpace = sdk.createProject(context,newentry.forwardLinkNameProject);
            }

            final PageName  targetName  = context.getJournal().getPageName(forwardLinkNameSpace,newentry.forwardLinkName,context.getDefaultJournalRequest());
            entry = sdk.createNewNamedPage(project,targetName,context);
        }

        // Whichever kind was chosen, it then receives the same class, title, content and optional
        // draft, attachment and label settings below.
        if (entry==null) entry = sdk.createNewEntry(project,context);

        entry.setEntryClass(ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass(newentry.entryClass));
        entry.setTitle(newentry.title);
        entry.setContent(newentry.content);

        // The draft id is copied only when that draft is found in the user's personal drafts, so a
        // stale id from the client is ignored.
        if (newentry.workingDraft!=null) {
            PersonalDraft workingDraft  = context.getPersonal().getPersonalDrafts().getDraft(newentry.workingDraft.id,false);
            if (workingDraft!=null) {
                entry.setDraftID(newentry.workingDraft.id);
            }
        }

        if (newentry.attachmentsEncoding!=null) {
            // Attachments arrive as a serialized FileData list and are decoded here before being
            // attached.
            List<FileData> attachments = ComplexPropertyList.getListFromSerialization(newentry.attachmentsEncoding,FileData.class);
            entry.setAttachments(attachments);
        }

        // A context FQID makes the context entry a label of the new entry. If the context is a
        // milestone, its owning goal is added too; for example, a milestone context yields two
        // label ids.
        final long contextFqid = NativeTypeConversion.stringToLong(newentry.contextFqid,-1);
        if (contextFqid>=0) {
            TractionId contextId = context.getSdkFactory().createTractionId(context,contextFqid);
            if (contextId.isValid()) {
                // Labels point at the original of the context id, so the lookup below and the
                // labels use that id rather than the one the client sent.
                contextId = contextId.getOriginal();
                List<TractionId>    entryLabelIds = new ArrayList<>();
                try {
                    Entry contextEntry = context.getJournal().getEntry(contextId,context.getDefaultJournalRequest());
                    // The id is added only after getEntry succeeds, so a failed lookup leaves the
                    // list empty and no labels are set.
                    entryLabelIds.add(contextId);
                    if (contextEntry.isMilestone()) {
                        Entry milestoneGoal = contextEntry.getOwningGoal(context.getDefaultJournalRequest());
                        if (milestoneGoal!=null) {
                            entryLabelIds.add(milestoneGoal.getTractionId());
                        }
                    }
                }
                catch (JournalException e) {
                    Debug.logWarning(Debug.gwt,e,"Failed to load "+contextId);
                }
                if (!entryLabelIds.isEmpty()) {
                    entry.setEntryLabels(entryLabelIds);
                }
            }
        }

        return entry;
    }




    /**
     * Logs a success line only for entries that exist and submitted successfully, so addEntry can
     * call it unconditionally from its finally block.
     */
    private final void  logNewRecord(com.bralatix.sdk.edit.NewEntry entry)
    {
        if (entry==null || !entry.wasSuccessful()) return;

        Debug.logInfo("Successfully submitted "+entry+" received via GWT EditService interface.");
    }




    /**
     * Saves the form as a personal draft without submitting an entry: getNewEntry builds the
     * entry, FormsServiceUtil stores it into the working draft, and the stored draft is returned
     * in client form.
     */
    @Override
    public com.bralatix.gwt.traction.client.PersonalDraft saveDraft(NewEntry newEntry, boolean forAutoSave)
      throws GwtTractionException
    {
        final Context context = getContext();

        final com.bralatix.sdk.edit.NewEntry sdkNewEntry;
        try {
            // The draft is built with the same getNewEntry path as addEntry, so project choice,
            // entry kind and labels match what would be submitted.
            sdkNewEntry = getNewEntry(context,newEntry);
            // the draft content is saved as HTML
            sdkNewEntry.setContentFormat(NewContentEntry.ContentFormat.HTML);
        }
        catch (AuthenticationException | NamingCollisionException e) {
            throw GwtTractionException.wrap(e);
        }

        final PersonalDraft sdkDraft;
        try {
            // getOrCreateWorkingDraft supplies the client draft record that the SDK draft is saved
            // into.
            sdkDraft = FormsServiceUtil.saveDraft(newEntry.getOrCreateWorkingDraft(), sdkNewEntry);
        }
        catch (FormOperationException | PersonalDraftDataModificationException | AuthenticationException | TractionRuntimeException e) {
            throw GwtTractionException.wrap(e);
        }

        Debug.forms.println("EditServiceImpl.saveDraft saved personal draft ", sdkDraft.getId(), " for ", context.getUser());

        // The stored SDK draft is converted to its client form so the browser can track its id.
        final com.bralatix.gwt.traction.client.PersonalDraft ret = RpcFactory.createPersonalDraft(context, sdkDraft);
        return ret;
    }




    /**
     * Cancels an edit form: it deletes the working draft, if any, reports a confirmation or an
     * error property, and deletes the form's temporary attachment files.
     */
    @Override
    public ViewData cancelDraft(NewEntry newEntry)
        throws  GwtTractionException
    {
        final Context   context = getContext();
        final ViewData  ret     = new ViewData();

        if (newEntry.workingDraft!=null) {
            String error;
            try {
                // A false return from deleteDraft becomes a localized error naming the draft's
                // display title.
                boolean okay = context.getPersonal().getPersonalDrafts().deleteDraft(newEntry.workingDraft.id);
                if (okay) {
                    error = null;
                }
                else {
                    error = i18n.core("editformparser_error_message_could_not_delete_draft",new String[] {newEntry.workingDraft.displayTitle});
                }
            }
            catch (PersonalDraftDataModificationException|TractionRuntimeException e) {
                // Deletion exceptions are reported as the error property, not thrown, so the
                // temporary file cleanup below still runs.
                error = e.getMessage();
            }

            if (error==null) {
                final String message = i18n.core("editformparser_delete_draft_confirmation_message",new String[] {newEntry.workingDraft.displayTitle});
                ret.putProperty("confirmation",message);
            }
            else {
                ret.putProperty("error",error);
            }
        }

        // Runs in every case, with or without a working draft and whether or not the delete
        // worked, so uploaded temporary files are removed whenever a form is cancelled.
        FileUtil.deleteTemporaryFiles(context,newEntry.attachmentsEncoding);

        return ret;
    }




    /**
     * @see GwtConnector#handlePostInlineComment(HttpServlet, ViewState,String)
     */
    @Deprecated
    @Override
    public ViewData postInlineComment(ViewState state,String forSkin)
        throws GwtTractionException
    {
        return GwtConnector.handlePostInlineComment(this,state,forSkin);
    }



    /**
     * Deletes one draft by id. Any failure is thrown, and on success the confirmation message uses
     * the raw id where cancelDraft uses the title.
     */
    @Override
    public ViewData deleteDraft(String draftId)
        throws GwtTractionException
    {
        final Context context = getContext();
        try {
            context.getPersonal().getPersonalDrafts().deleteDraft(draftId);
        }
        catch (Exception e) {
            throw new GwtTractionException(e);
        }

        final ViewData ret = new ViewData();
        final String message = i18n.core("editformparser_delete_draft_confirmation_message",new String[] {String.valueOf(draftId)});
        ret.putProperty("confirmation",message);
        return ret;
    }




    /**
     * Deletes all of the user's drafts. It returns an empty ViewData on success and throws on any
     * failure.
     */
    @Override
    public ViewData deleteAllDrafts()
        throws GwtTractionException
    {
        final Context context = getContext();
        try {
            context.getPersonal().getPersonalDrafts().deleteAllDrafts();
        }
        catch (Exception e) {
            throw new GwtTractionException(e);
        }

        final ViewData ret = new ViewData();
        return ret;
    }




    /**
     * Deletes drafts older than the given date, with the same empty-result and throw-on-failure
     * behaviour as deleteAllDrafts.
     */
    @Override
    public ViewData deleteDraftsOlderThan(Date cutOffDate)
        throws GwtTractionException
    {
        final Context context = getContext();
        try {
            context.getPersonal().getPersonalDrafts().deleteDraftsOlderThan(cutOffDate);
        }
        catch (Exception e) {
            throw new GwtTractionException(e);
        }

        final ViewData ret = new ViewData();
        return ret;
    }




    /**
     * @param durationSpecification   <tt>years-months-days</tt>
     */
    @Override
    public ViewData deleteDraftsOlderThan(String durationSpecification)
        throws GwtTractionException
    {
        // The whole string must match, so extra parts such as "1-2-3-4" are rejected before any
        // context is touched.
        final Matcher matcher = DURATION_INTERVAL_SPECIFICATION.matcher(durationSpecification);
        if (!matcher.matches()) {
            throw new GwtTractionException(new IllegalArgumentException("Could not parse interval duration specification '"+durationSpecification+"'."));
        }

        final Context context = getContext();
        // Each group is made only of digits, so the defaults of 0 apply only if conversion fails;
        // "0-1-0" gives a cutoff one month before today.
        final Date cutoffDate = getCutOffDate(context,NativeTypeConversion.stringToInt(matcher.group(1),0),
                                                      NativeTypeConversion.stringToInt(matcher.group(2),0),
                                                      NativeTypeConversion.stringToInt(matcher.group(3),0));

        try {
            context.getPersonal().getPersonalDrafts().deleteDraftsOlderThan(cutoffDate);
        }
        catch (Exception e) {
            throw new GwtTractionException(e);
        }

        final ViewData ret = new ViewData();
        return ret;
    }




    /**
     * Moves an event to a new start time through updateEntry; DateUtil.moveDates applies the move
     * using the entry class configuration.
     */
    @Override
    public ViewData moveEvent(String fqidString,String startTimeInMillisecondsString,boolean useExactTime)
        throws GwtTractionException
    {
        // Unparsable ids and times become -1, so both a missing value and a negative value are
        // rejected here; a start of "0" is accepted.
        long fqid = NativeTypeConversion.string2long(fqidString,-1);
        if (fqid<0) throw new GwtTractionException("Invalid or missing entry FQID ("+fqidString+")");

        long startTimeInMs = NativeTypeConversion.string2long(startTimeInMillisecondsString,-1);
        if (startTimeInMs<0) throw new GwtTractionException("Invalid or missing start time ("+startTimeInMillisecondsString+")");

        final Context context = getContext();
        final TractionId id = context.getSdkFactory().createTractionId(context,fqid);

        // The Date is built inside the callback, which runs only after the edit has been created
        // successfully.
        return updateEntry(context,id,(NewEdit edit)->{
        	final Date newStartDate = new Date(startTimeInMs);
            Debug.gwt.println("EditServiceImpl moveEvent(",id,"; end=",Objects.toString(newStartDate,"[none]"),useExactTime?"(exact time)":"(all day)",")");
            DateUtil.moveDates(newStartDate,edit.getEntryClass().getConfiguration(),edit.getProperties(),useExactTime);
        });
    }




    /**
     * Sets an event's start, end and all-day flag in one edit, through the entry class's
     * setCalendarDateRange.
     */
    @Override
    public ViewData setEventProperties(String fqidString,String startTimeInMillisecondsString,String endTimeInMillisecondsString,boolean allDay)
        throws GwtTractionException
    {
        long fqid = NativeTypeConversion.string2long(fqidString,-1);
        if (fqid<0) throw new GwtTractionException("Invalid or missing entry FQID ("+fqidString+")");

        long startTimeInMs = NativeTypeConversion.string2long(startTimeInMillisecondsString,-1);
        if (startTimeInMs<0) throw new GwtTractionException("Invalid or missing start time ("+startTimeInMillisecondsString+")");

        // Unlike the start time, the end time is not validated, so a missing or bad value reaches
        // getEventNewCalendarDateRange as -1.
        long endTimeInMs = NativeTypeConversion.string2long(endTimeInMillisecondsString,-1);

        final Context   context = getContext();
        final TractionId id = context.getSdkFactory().createTractionId(context,fqid);

        return updateEntry(context,id,(NewEdit edit)->{
            final UTCCalendarDateRange newDateRange = DateUtil.getEventNewCalendarDateRange(startTimeInMs,endTimeInMs,allDay);
            Debug.gwt.println("EditServiceImpl setEventProperties for ",id,": ",newDateRange);
            edit.getEntryClass().setCalendarDateRange(edit,newDateRange);
        });
    }




    /**
     * Changes only the event's end time; DateUtil.changeEndDate uses the entry class configuration
     * and the exact-time flag.
     */
    @Override
    public ViewData changeEventEnd(String  fqidSpec,String endTimeInMillisecondsString,boolean useExactTime)
        throws GwtTractionException
    {
        final Context     context = getContext();
        // An unparsable spec becomes FQID -1, and the resulting id is then rejected through
        // isValid rather than a sign check.
        final TractionId  id      = context.getSdkFactory().createTractionId(context,NativeTypeConversion.string2long(fqidSpec,-1));
        if (!id.isValid()) throw new GwtTractionException("Invalid or missing entry FQID ("+fqidSpec+")");

        long endTimeInMs = NativeTypeConversion.string2long(endTimeInMillisecondsString,-1);
        // A negative or unparsable end time is rejected; unlike changeStart, there is no way here
        // to clear the value.
        if (endTimeInMs<0) throw new GwtTractionException("Invalid or missing end time ("+endTimeInMillisecondsString+")");

        final Date newEndDate = new Date(endTimeInMs);

        return updateEntry(context,id,(NewEdit edit)->{
            Debug.gwt.println("EditServiceImpl changeEventEnd(",id,"; end=",Objects.toString(newEndDate,"[none]"),useExactTime?"(exact time)":"(all day)",")");
            DateUtil.changeEndDate(newEndDate,edit.getEntryClass().getConfiguration(),edit.getProperties(),useExactTime);
        });
    }




    /**
     * @param fqidSpec                         identifies the calendarable or task entry to modify
     * @param newStartDateInMillisecondsSpec   may be <code>null</code>, in which case any previous start date will be cleared
     */
    @Override
    public final ViewData changeStart(String fqidSpec,String newStartDateInMillisecondsSpec, boolean useExactTime)
        throws GwtTractionException
    {
        final Context     context = getContext();
        final TractionId  id = context.getSdkFactory().createTractionId(context,NativeTypeConversion.string2long(fqidSpec,-1));
        if (!id.isValid()) throw new GwtTractionException("Invalid or missing entry FQID ("+fqidSpec+")");

        // Any unparsable or negative value, not only null, becomes a null date, which is passed on
        // to DateUtil.changeStartDate.
        long startTimeInMs = NativeTypeConversion.string2long(newStartDateInMillisecondsSpec,-1);
        final Date newStartDate;
        if (startTimeInMs>=0) {
            newStartDate = new Date(startTimeInMs);
        }
        else {
            newStartDate = null;
        }

        return updateEntry(context,id,(NewEdit edit)->{
            Debug.gwt.println("EditServiceImpl changeDue(",id,"; due=",Objects.toString(newStartDate,"[none]"),useExactTime?"(exact time)":"(all day)",")");
            DateUtil.changeStartDate(edit,newStartDate,useExactTime);
        });
    }




    /**
     * @param fqidSpec                      identifies the calendarable or task entry to modify
     * @param newDueDateInMillisecondsSpec  may be <code>null</code>, in which case any previous due date will be cleared
     */
    @Override
    public final ViewData changeDue(String fqidSpec,String newDueDateInMillisecondsSpec,boolean useExactTime)
        throws GwtTractionException
    {
        final Context     context = getContext();
        final TractionId  id      = context.getSdkFactory().createTractionId(context,NativeTypeConversion.string2long(fqidSpec,-1));
        if (!id.isValid()) throw new GwtTractionException("Invalid or missing entry FQID ("+fqidSpec+")");

        // As in changeStart, a negative or unparsable value becomes a null due date.
        long dueTimeInMs = NativeTypeConversion.string2long(newDueDateInMillisecondsSpec,-1);
        final Date newDueDate;
        if (dueTimeInMs>=0) {
            newDueDate = new Date(dueTimeInMs);
        }
        else {
            newDueDate = null;
        }

        return updateEntry(context,id,(NewEdit edit)->{
            Debug.gwt.println("EditServiceImpl changeDue(",id,"; due=",Objects.toString(newDueDate,"[none]"),useExactTime?"(exact time)":"(all day)",")");
            DateUtil.changeDueDate(edit,newDueDate,useExactTime);
        });
    }




    /**
     * @param fqidSpec                      identifies the calendarable or task entry to modify
     * @param newStartDateInMillisecondsSpec may be <code>null</code>, in which case any previous start date will be cleared
     * @param newDueDateInMillisecondsSpec  may be <code>null</code>, in which case any previous due date will be cleared
     */
    @Override
    public final ViewData setTaskProperties(String fqidSpec,String newStartDateInMillisecondsSpec,boolean startAllDay,String newDueDateInMillisecondsSpec,boolean dueAllDay)
        throws GwtTractionException
    {
        // Sets the start and due dates together in one edit, so both changes are submitted as one
        // record or neither is.
        final Context     context = getContext();
        final TractionId  id = context.getSdkFactory().createTractionId(context,NativeTypeConversion.string2long(fqidSpec,-1));
        if (!id.isValid()) throw new GwtTractionException("Invalid or missing entry FQID ("+fqidSpec+")");

        long startTimeInMs = NativeTypeConversion.string2long(newStartDateInMillisecondsSpec,-1);
        final Date newStartDate;
        if (startTimeInMs>=0) {
            newStartDate = new Date(startTimeInMs);
        }
        else {
            newStartDate = null;
        }

        long dueTimeInMs = NativeTypeConversion.string2long(newDueDateInMillisecondsSpec,-1);
        final Date newDueDate;
        if (dueTimeInMs>=0) {
            newDueDate = new Date(dueTimeInMs);
        }
        else {
            newDueDate = null;
        }

        // Each date follows the same rule as in changeStart and changeDue: a negative or
        // unparsable value becomes null.
        return updateEntry(context,id,(NewEdit edit)->{
            Debug.gwt.println("EditServiceImpl setTaskProperties(",id,": start=",Objects.toString(newStartDate,"[none]"),startAllDay?"(all day)":"(exact)",
                                "; due=",Objects.toString(newDueDate,"[none]"),dueAllDay?"(all day)":"(exact)",")");
            // The all-day flags are inverted because DateUtil takes a use-exact-time flag; for
            // example, startAllDay=true passes false.
            DateUtil.changeStartDate(edit,newStartDate,!startAllDay);
            DateUtil.changeDueDate(edit,newDueDate,!dueAllDay);
        });
    }




    /**
     * Forwards a list reorder to ListMessageService. Each listed exception is logged as an error
     * and rethrown in friendly form, and success returns null.
     */
    @Override
    public ViewData moveListItem(MoveListItemOperation move)
        throws  GwtTractionException
    {
        try {
            ListMessageService.getInstance().moveListItem(getContext(),move);
        }
        catch (AuthenticationException|SubmitException|AdminOperationException|LicenseException|MessageException  e) {
            Debug.logError(e,"Unexpected error in moveListItem. We don't present the move UI if you don't have permission.");
            throw GwtTractionException.wrapFriendly(e);
        }

        return null;
    }




    /**
     * Resets the custom order of a list context, with the same error handling as moveListItem.
     */
    @Override
    public void resetListOrder(String listContext)
        throws  GwtTractionException
    {
        try {
            ListMessageService.getInstance().resetListOrder(getContext(),listContext);
        }
        catch (AuthenticationException | SubmitException | AdminOperationException | LicenseException | MessageException  e) {
            Debug.logError(e,"Unexpected error in resetListOrder. We don't present the move UI if you don't have permission.");
            throw GwtTractionException.wrapFriendly(e);
        }
    }




    /**
     * Lists the templates compatible with the given form properties, converted to client
     * EntryDetails.
     */
    @Override
    public final ArrayList<EntryDetails> getTemplates(HashMap<String,String> properties)
        throws GwtTractionException
    {
        final Context context = getContext();
        try {
            final GetCompatibleTemplatesFormOperation operation = new GetCompatibleTemplatesFormOperation(context,properties);
            // run must come before getTemplates, which reads the operation's result.
            operation.run();
            final EntryIterator templates = operation.getTemplates();
            final ArrayList<EntryDetails> ret = new ArrayList<>();
            while (templates.hasNext()) {
                ret.add(RpcFactory.createEntryDetails(templates.nextEntry()));
            }
            return ret;

        }
        catch (Exception e) {
            // Every failure, including one while iterating the templates, is wrapped into a single
            // GwtTractionException.
            throw new GwtTractionException(e);
        }
    }




    /**
     * Erases the given entries through one erasure record. Permission problems come back as error
     * properties, while other failures are thrown or become warnings depending on whether the
     * erasure succeeded.
     */
    @Override
    public final ViewData deleteEntries(Deletion deletion)
        throws GwtTractionException
    {
        final Context context = getContext();
        final ViewData result = new ViewData();

        // Both getErasePostProject and the loop below iterate targets, so a null list is replaced
        // with an empty one first.
        if (deletion.targets==null) deletion.targets = new ArrayList<Deletion.Target>(0);

        final NewErasure erasure;
        try {
            // getErasePostProject can throw; only AuthenticationException is caught here, so its
            // other exceptions reach the caller.
            erasure = context.getSdkFactory().createNewErasure(getErasePostProject(context,deletion),context);
        }
        catch (AuthenticationException e) {
            setError(result,e);
            return result;
        }

        // The first target that cannot be marked stops the whole request with an error, and the
        // erasure is never submitted.
        for (Deletion.Target target : deletion.targets) {
            TractionId target2 = context.getSdkFactory().createTractionId(context,NativeTypeConversion.stringToLong(target.fqidSpec,-1));
            try {
                // exactVersion erases only the addressed version; otherwise every version of the
                // target is erased.
                if (target.exactVersion) {
                    erasure.eraseExactVersion(target2);
                }
                else {
                    erasure.eraseAllVersions(target2);
                }
            }
            catch (AuthenticationException|TractionRuntimeException e) {
                setError(result,e);
                return result;
            }
        }

        // An optional description becomes the erasure record's content; getErasePostProject has
        // already chosen a space with this in mind.
        if (deletion.description!=null) {
            erasure.setContent(deletion.description);
        }

        try {
            erasure.submit();
        }
        catch (final SubmitAuthenticationException e) {
            setError(result,e);
            return result;
        }
        catch (final SubmitException e) {
            // A SubmitException after a successful erasure is only a warning; before success it is
            // thrown.
            if (!erasure.wasSuccessful()) {
                Debug.logWarning(Debug.gwt,e,"Erasure failed");
                throw new GwtTractionException(e);
            }
            setWarning(result,e);
            Debug.logWarning(Debug.gwt,e,"Erasure completed successfully, but with a warning");
            return result;
        }
        catch (final TractionRuntimeException e) {
            if (erasure.wasSuccessful()) {
                Debug.logWarning(Debug.gwt,e,"Erasure completed successfully, but with a warning");
                setWarning(result,e);
                return result;
            }
            else if (e.isFriendlyMessage()) {
                throw GwtTractionException.wrapFriendly(e);
            }
            throw new GwtTractionException(e);
        }
        finally {
            // The finally block runs before any of the returns above, so a successful erasure
            // always reports its new FQID, even alongside a warning.
            if (erasure.wasSuccessful()) {
                Debug.logInfo("Successfully submitted erasure received via GWT EditService interface: "+erasure);
                result.putProperty("newfqid",String.valueOf(erasure.getNewRecordId().getFqid()));
            }
        }

        return result;
    }




    /**
     * Chooses the space that will hold the erasure record. An explicit project id wins; otherwise
     * the targets' spaces are tried in order, with tighter checks when a description will be
     * posted.
     */
    private static final Project getErasePostProject(Context context,Deletion deletion)
        throws GwtTractionException
    {
        // An unparsable project id falls through to choosing from the targets, but a parsed id
        // that names an invalid project is an error.
        if (deletion.projectIdSpec!=null) {
            final int projId = NativeTypeConversion.string2int(deletion.projectIdSpec,-1);
            if (projId!=-1) {
                final Project project = context.getSdkFactory().createProject(context,projId);
                if (!project.isValid()) {
                    throw new GwtTractionException("Invalid space ID? "+projId);
                }
                return project;
            }
        }

        final boolean hasContent = StringUtils.isNotBlank(deletion.description);
        // Targets whose id is invalid are skipped. For example, with a blank description and
        // targets in spaces 5 and 7, space 5 is chosen with no permission check.
        for (Deletion.Target target : deletion.targets) {
            final TractionId target2 = context.getSdkFactory().createTractionId(context,NativeTypeConversion.stringToLong(target.fqidSpec,-1));
            if (!target2.isValid()) continue;

            final Project project = target2.getProject();
            if (!hasContent) return project;

            // With a description, the user must have AUTHOR or COMMENT in the space; otherwise
            // that space's default comment space is tried, as long as it differs and is permitted.
            if (context.getSecurityManager().checkAnyPermissionQ(project,eraseWithDescriptionPostProjectPermissions())) {
                return project;
            }

            final Project moderationProject = context.getJournal().getProjects(context).getDefaultProjectForComments(project);
            if (moderationProject.isValid() &&
                !moderationProject.equals(target2.getProject()) &&
                context.getSecurityManager().checkAnyPermissionQ(moderationProject,eraseWithDescriptionPostProjectPermissions())) {
                return moderationProject;
            }
        }

        // Reached only when no explicit project was used and no valid target offered a permitted
        // space, including when there are no valid targets at all.
        throw new MessageException("Failed to find a space in which to create the deletion record. Try omitting a description "+
                                     "if you don't have author permission in any of the target entries' spaces.");
    }




    /**
     * The permissions that allow posting a described erasure record in a space; any one of them is
     * enough for checkAnyPermissionQ.
     */
    private static final Set<Permission> eraseWithDescriptionPostProjectPermissions()
    {
        return EnumSet.of(Permission.AUTHOR,Permission.COMMENT);
    }




    /**
     * Records a failure three ways: as an HTML error div in the output, as the raw message under
     * "error", and as plain text under "errorText".
     */
    private static final void setError(ViewData data,Throwable e)
    {
        final String error = e.getMessage();
        data.setOutput("<div class=\"error\">"+error+"</div>");
        data.putProperty("error",error);
        data.putProperty("errorText",HtmlUtil.getLiteralText(error));
    }




    private static final void setWarning(ViewData data,Throwable e)
    {
        //TODO
    }




    /**
     * Returns today, in the thread's time zone, moved back by the given years, months and days;
     * deleteDraftsOlderThan(String) uses it as its cutoff.
     */
    public static final Date getCutOffDate(Context context,int years,int months,int days)
    {
        final Calendar cal = DateFormats.getGregorianCalendarForDayInGMT(ThreadLocalData.getTimeZone(),context.getTodaysDate());
        // Calendar.add is applied days first, then months, then years; because each step clamps to
        // real month lengths, changing this order can shift the result by a day near month ends.
        cal.add(Calendar.DAY_OF_MONTH,-days);
        cal.add(Calendar.MONTH,-months);
        cal.add(Calendar.YEAR,-years);
        return cal.getTime();
    }




    /**
     * Applies a worklist change named by method to one user and entry, both taken from the
     * variables map.
     */
    @Override
    public void modifyWorklist(String method,HashMap<String,String> variables)
        throws GwtTractionException
    {
        final Context context = getContext();
        // A missing or unparsable "userid" means the change applies to the current user.
        final int userId = NativeTypeConversion.stringToInt(variables.get("userid"),Integer.MIN_VALUE);
        final User user;
        if (userId==Integer.MIN_VALUE) {
            user = context.getUser();
        }
        else {
            user = context.getSdkFactory().createUser(userId);
        }
        // A missing "fqid" is passed on to ListMessageService as Long.MIN_VALUE without being
        // checked here.
        final long fqid = NativeTypeConversion.stringToLong(variables.get("fqid"),Long.MIN_VALUE);
        ListMessageService.getInstance().modifyWorklist(context,method,user,fqid,true,true);
    }




    /**
     * Only worklist managers may see which users have an entry on their worklist.
     */
    @Override
    public ArrayList<com.bralatix.gwt.traction.client.User> getWorklistUsers(String fqid)
        throws GwtTractionException
    {
        final Context context = getContext();
        if (!context.getServer().getPermissions(context).isWorklistManager()) {
            throw new MessageException("You can only edit your own worklist.");
        }

        return RpcFactory.createUsers(context,OrderedListUtil.getWorklistUsersForEntry(context,fqid));
    }




    /**
     * Makes the entry's worklist users match the given list by adding the users who are missing
     * and removing the extra ones.
     */
    @Override
    public void setWorklistUsers(String fqidString,ArrayList<com.bralatix.gwt.traction.client.User> users)
        throws GwtTractionException
    {
        final Context context = getContext();
        if (!context.getServer().getPermissions(context).isWorklistManager()) {
            throw new MessageException("You can only edit your own worklist.");
        }
        final ListMessageService service = ListMessageService.getInstance();
        // An unparsable FQID string becomes -1 and is passed to every add and remove call below.
        final long fqid = NativeTypeConversion.string2long(fqidString,-1L);

        // This goes through getWorklistUsers, so the manager check runs again and the current
        // users are compared in client form.
        final ArrayList<com.bralatix.gwt.traction.client.User> existing = getWorklistUsers(fqidString);

        // Membership is decided by List.contains, so it relies on the client User type's equals;
        // users present in both lists are left alone.
        for (com.bralatix.gwt.traction.client.User cur : users) {
            if (!existing.contains(cur)) {
                service.addToWorklist(context,context.getSdkFactory().createUser(cur.id),fqid,true,true);
            }
        }

        for (com.bralatix.gwt.traction.client.User cur : existing) {
            if (!users.contains(cur)) {
                service.removeFromWorklist(context,context.getSdkFactory().createUser(cur.id),fqid,true);
            }
        }
    }




    /**
     * Runs one configured custom label action against the entry item named by the traction id
     * spec.
     */
    @Override
    public void processCustomLabelAction(String actionId,String tractionIdSpec)
        throws GwtTractionException
    {
        final Context context = getContext();
        // The action is looked up in the journal's custom label action set; an unknown id fails
        // before the spec is parsed.
        final CustomLabelAction action = context.getJournal().getJournalProperties().getCustomLabelActionSet(context).findCustomLabelAction(actionId);
        if (action==null) {
            throw new GwtTractionException("Failed to find action id = "+actionId+"'.");
        }

        try {
            TractionId itemId = context.getRapidSelector().parseTractionId(tractionIdSpec);
            // The entry is loaded from the id with its item part removed, using a clean journal
            // request, and the item is then looked up in that entry.
            Entry entry = context.getJournal().getEntry(itemId.removeItem(),context.createCleanJournalRequest());
            Item item   = entry.getItem(itemId);
            action.execute(entry,item);
        }
        catch (AuthenticationException|JournalException|CustomLabelActionExecuteException e) {
            throw new GwtTractionException(e);
        }
    }
}
