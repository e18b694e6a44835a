package com.bralatix.sdk.sdl.tag;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.config.EntryClassFactory;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.form.EditFormData;
import com.bralatix.sdk.form.EditFormParser;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.live.Activity;
import com.bralatix.sdk.live.Operation;
import com.bralatix.sdk.live.State;
import com.bralatix.sdk.live.Target;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.StringUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Base class for tags representing entry create/edit/copy view-assemblies.
 * <p>
 * The tag always sets the following variables:
 * <pre>
 *   edit.type
 *   edit.help (boolean)
 *   edit.help.url
 *   edit.icon
 *   edit.processed
 *   edit.serverreadonly (boolean)
 *   edit.serverreadonly.reason
 * </pre>
 * <p>
 * When the new entry could not be loaded, edit.error.message and
 * edit.unauthorized (boolean) are set.
 * <p>
 * When the new entry was loaded, the following variables are set as well:
 * <pre>
 *   edit.viewtitle
 *   edit.entryclass
 *   edit.format
 *   edit.title
 *   edit.labels
 *   edit.projectname
 *   edit.relationships.verbs
 *   edit.relationships.targets
 *   edit.relationships.count
 *   edit.attachments.encoded
 *   edit.attachments.count
 *   edit.attachments.nextnumber
 *   edit.attachments.startnumber
 *   edit.linkbynames
 *   edit.linkbynames.locked
 *   edit.linkbynames.conflicts
 *   edit.forwardlink.name
 *   edit.forwardlink.projectname
 *   edit.publishonsubmit
 *   edit.publishonsubmit.locked
 *   edit.nameconflict.errors
 *   edit.sections.encoded
 *   edit.sections.count
 *   edit.children.encoded
 *   edit.children.count
 *   edit.names.encoded
 *   edit.names.count
 *   edit.entrystyle
 *   edit.customentrytype
 *   edit.headervolume
 *   edit.plaintext
 *   edit.entrylabels
 *   edit.workingdraft.id
 *   edit.workingtemplate.id
 *   edit.personaldraft.supported (boolean)
 *   edit.personaldraft.autosave.supported (boolean)
 *   edit.error (boolean)
 *   edit.warning (boolean)
 *   edit.confirmation (boolean)
 * </pre>
 */
abstract public class EntryOperationTag<N extends NewEntry> extends BooleanScopeTag {
    protected EntryOperationTag(Configuration config) {
        super(config);
    }


    public final static String VAR_EDIT_TYPE                         = "edit.type";
    public final static String VAR_EDIT_HELP                         = "edit.help";
    public final static String VAR_EDIT_HELP_URL                     = "edit.help.url";
    public final static String VAR_EDIT_ENTRY_CLASS                  = "edit.entryclass";
    public final static String VAR_EDIT_PROCESSED                    = "edit.processed";
    public final static String VAR_EDIT_FORMAT                       = "edit.format";
    public final static String VAR_EDIT_TITLE                        = "edit.title";
    public final static String VAR_EDIT_LABELS                       = "edit.labels";
    public final static String VAR_EDIT_PROJECT_NAME                 = "edit.projectname";
    public final static String VAR_EDIT_RELATIONSHIPS_VERBS          = "edit.relationships.verbs";
    public final static String VAR_EDIT_RELATIONSHIPS_TARGETS        = "edit.relationships.targets";
    public final static String VAR_EDIT_RELATIONSHIPS_COUNT          = "edit.relationships.count";
    public final static String VAR_EDIT_ATTACHMENTS_ENCODED          = "edit.attachments.encoded";
    public final static String VAR_EDIT_ATTACHMENTS_NEXT_NUMBER      = "edit.attachments.nextnumber";
    public final static String VAR_EDIT_ATTACHMENTS_START_NUMBER     = "edit.attachments.startnumber";
    public final static String VAR_EDIT_ATTACHMENTS_COUNT            = "edit.attachments.count";
    public final static String VAR_EDIT_SECTIONS_ENCODED             = "edit.sections.encoded";
    public final static String VAR_EDIT_SECTIONS_COUNT               = "edit.sections.count";
    public final static String VAR_EDIT_CHILDREN_ENCODED             = "edit.children.encoded";
    public final static String VAR_EDIT_CHILDREN_COUNT               = "edit.children.count";
    public final static String VAR_EDIT_NAMES_ENCODED                = "edit.names.encoded";
    public final static String VAR_EDIT_NAMES_COUNT                  = "edit.names.count";
    public final static String VAR_EDIT_LINK_BY_NAMES                = "edit.linkbynames";
    public final static String VAR_EDIT_LINK_BY_NAMES_LOCKED         = "edit.linkbynames.locked";
    public final static String VAR_EDIT_LINK_BY_NAMES_CONFLICTS      = "edit.linkbynames.conflicts";
    public final static String VAR_EDIT_FORWARD_LINK_NAME            = "edit.forwardlink.name";
    public final static String VAR_EDIT_FORWARD_LINK_PROJECT_NAME    = "edit.forwardlink.projectname";
    public final static String VAR_EDIT_PUBLISH_ON_SUBMIT            = "edit.publishonsubmit";
    public final static String VAR_EDIT_PUBLISH_ON_SUBMIT_LOCKED     = "edit.publishonsubmit.locked";
    public final static String VAR_EDIT_ENTRY_STYLE             = "edit.entrystyle";
    public final static String VAR_EDIT_CUSTOM_ENTRY_TYPE            = "edit.customentrytype";
    public final static String VAR_EDIT_EMAIL_HEADER_VOLUME   = "edit.headervolume";
    public final static String VAR_EDIT_PLAINTEXT             = "edit.plaintext";
    public final static String VAR_EDIT_WORKING_DRAFT_NAME           = "edit.workingdraft.name";
    public final static String VAR_EDIT_WORKING_DRAFT_ID             = "edit.workingdraft.id";
    public final static String VAR_EDIT_WORKING_TEMPLATE_ID          = "edit.workingtemplate.id";
    public final static String VAR_EDIT_ICON                         = "edit.icon";
    public final static String VAR_EDIT_VIEW_TITLE                   = "edit.viewtitle";
    public final static String VAR_EDIT_ENTRY_LABELS                 = "edit.entrylabels";
    public final static String VAR_EDIT_SERVER_READ_ONLY             = "edit.serverreadonly";
    public final static String VAR_EDIT_SERVER_READ_ONLY_REASON      = "edit.serverreadonly.reason";
    public final static String VAR_EDIT_ERASED                       = "edit.erased";
    public final static String VAR_EDIT_INVALID_TARGET               = "edit.invalidtarget";
    public final static String VAR_EDIT_INELIGIBLE_TARGET            = "edit.ineligibletarget";
    public final static String VAR_EDIT_UNAUTHORIZED                 = "edit.unauthorized";
    public final static String VAR_EDIT_NO_TARGET                    = "edit.notarget";
    public final static String VAR_EDIT_ERROR                        = "edit.error";
    public final static String VAR_EDIT_ERROR_MESSAGE                = "edit.error.message";
    public final static String VAR_EDIT_WARNING                      = "edit.warning";
    public final static String VAR_EDIT_WARNING_MESSAGE              = "edit.warning.message";
    public final static String VAR_EDIT_CONFIRMATION                 = "edit.confirmation";
    public final static String VAR_EDIT_CONFIRMATION_MESSAGE         = "edit.confirmation.message";
    public final static String VAR_EDIT_NAME_CONFLICT_ERRORS         = "edit.nameconflict.errors";
    public final static String VAR_EDIT_ACTIVITIES                   = "edit.activities";
    public final static String VAR_EDIT_PERSONAL_DRAFT_SUPPORTED     = "edit.personaldraft.supported";
    public final static String VAR_EDIT_PERSONAL_DRAFT_AUTOSAVE_SUPPORTED = "edit.personaldraft.autosave.supported";


    public static final String ATTR_TRACTIONID = "tractionid";

    public static final String VIEW_PROPERTY_NAME_ICON = "icon";
    public static final String VIEW_PROPERTY_NAME_ENTRY_CLASS = "entryclass";
    public static final String VIEW_PROPERTY_NAME_TITLE = "title";
    public static final String VIEW_PROPERTY_NAME_PERSONAL_DRAFT_SUPPORTED = "personal_draft_supported";

    public final static String DEFAULT_ICON = "/images/modern/icons/ic_newentry.gif";

    /**
     * @return the server's configured EntryClassFactory
     */
    protected final static EntryClassFactory entryClassFactory() {
        return ServerConfiguration.getInstance().getEntryClassFactory();
    }



    /**
     * Holds the results of our attempt to create or load a NewEntry
     * object. If successful it holds the NewEntry, otherwise the
     * caught Exception.
     */
    abstract public class NewEntryLoadAttempt {

        /**
         * Gets the NewEntry if it was loaded successfully.
         *
         * @return the loaded NewEntry, or null if loading failed
         */
        public abstract N getNewEntry();

        /**
         * Gets the error which made loading the NewEntry fail.
         *
         * @return the Exception caught, or null
         */
        public abstract Exception getError();
    }



    public final class SuccessfulNewEntryLoadAttempt extends NewEntryLoadAttempt {

        private final N newEntry;

        public SuccessfulNewEntryLoadAttempt (final N newEntryX) {
            newEntry = newEntryX;
        }

        @Override
        public final N getNewEntry() {
            return newEntry;
        }

        @Override
        public final Exception getError() {
            return null;
        }
    }



    public final class FailedNewEntryLoadAttempt extends NewEntryLoadAttempt {

        private final Exception error;

        public FailedNewEntryLoadAttempt (final Exception errorX) {
            error = errorX;
        }

        @Override
        public final N getNewEntry() {
            return null;
        }

        @Override
        public final Exception getError() {
            return error;
        }

    }



    /**
     * This class encapsulates the operation state which is transferred to the
     * parent view-assembly's scope.
     */
    private final class OperationData {
        private final EditFormData formData;
        private final NewEntryLoadAttempt newEntryLoad;

        public OperationData(final EditFormData formData, final NewEntryLoadAttempt newEntryLoad) {
            this.formData = formData;
            this.newEntryLoad = newEntryLoad;
        }

        /**
         * Modifies the scope with data from our operation data.
         *
         * @param scope the Scope object to modify
         * @return true if the new entry was loaded
         */
        public final boolean modifyScope(final Scope scope) {

            scope.setCurrent(EditFormData.class, this.formData);

            final N entry = this.newEntryLoad.getNewEntry();
            scope.setCurrent(NewEntry.class, entry);

            final Configuration config = getConfiguration();

            scope.setVariable(
                VAR_EDIT_TYPE,
                SimpleProperties.loadString(config, VAR_EDIT_TYPE, config.getName()));

            final Configuration viewConfig = scope.getContext().getViewAssembly().getConfiguration();
            String helpUrl = viewConfig.getProperty("help");
            if (helpUrl == null) {
               // The view's own "help" property wins; otherwise the view-specific help link is
               // looked up with the generic new-entry link as its fallback, and a blank result
               // becomes null so edit.help ends up false.
               helpUrl = StringUtils.trimToNull(i18n.msg("@helplinks",
                                                    "help_view_" + viewConfig.getName(),
                                                    i18n.msg("@helplinks", "help_view_newentry", "")));
            }
            setConditionWithMessage(
                scope,
                helpUrl,
                VAR_EDIT_HELP,
                VAR_EDIT_HELP_URL);

            scope.setVariable(
                VAR_EDIT_ICON,
                SimpleProperties.loadString(
                    viewConfig,
                    VIEW_PROPERTY_NAME_ICON,
                    DEFAULT_ICON));

            scope.putBooleanProperty(VAR_EDIT_PROCESSED, formData.processed);

            if (entry == null) {
                // Only a failed load leaves the entry null, so the error is expected to be
                // non-null here; a failed attempt built with a null error would throw at this
                // call.
                scope.setVariable(VAR_EDIT_ERROR_MESSAGE, this.newEntryLoad.getError().getMessage());
            }

            // The error message above is set before the failure branch so the subclass failure
            // handler can overwrite or rely on it; success returns true and makes the tag body
            // render.
            if (entry == null) {
                this.modifyScopeForFailure(scope);
                return false;
            }

            this.modifyScopeForSuccess(scope);
            return true;
        }

        @SuppressWarnings("deprecation")
        private final void modifyScopeForFailure(final Scope scope) {
            scope.putBooleanProperty(
                VAR_EDIT_UNAUTHORIZED,
                this.newEntryLoad.getError() instanceof AuthenticationException);

            EntryOperationTag.this.modifyScopeForFailure(
                scope,
                formData,
                this.newEntryLoad.getError());
        }

        @SuppressWarnings("deprecation")
        private final void modifyScopeForSuccess(final Scope scope) {
            final N entry = this.newEntryLoad.getNewEntry();
            final Configuration viewConfig = scope.getContext().getViewAssembly().getConfiguration();

            final String pageTitle = i18n.core(viewConfig.getName() + "_view_title", new String[] { getDisplayTargetText(entry) });
            scope.setVariable(VAR_EDIT_VIEW_TITLE, SimpleProperties.loadString(viewConfig, VIEW_PROPERTY_NAME_TITLE, pageTitle));

            if (entry.getProject() != null) {
                scope.setVariable(
                     VAR_EDIT_PROJECT_NAME,
                     entry.getProject().getName());
            }

            else {
                scope.setVariable(
                     VAR_EDIT_PROJECT_NAME,
                     "");
            }

            String title = entry.getTitle();

            scope.setVariable(VAR_EDIT_TITLE, StringUtils.trimToEmpty(title));
            scope.setVariable(VAR_EDIT_LABELS, FormUtil.join(entry.getLabels(), ' '));
            scope.setVariable(
                VAR_EDIT_FORMAT,
                EditFormParser.getEditMode(entry.getContentFormat()));

            scope.setVariable(
                VAR_EDIT_WORKING_DRAFT_ID,
                StringUtils.defaultString(formData.workingDraftId));
            scope.setVariable(
                VAR_EDIT_WORKING_TEMPLATE_ID,
                Objects.toString(formData.workingTemplateId, ""));

            final List<String> verbs = entry.getVerbs();
            scope.setVariable(VAR_EDIT_RELATIONSHIPS_VERBS, FormUtil.join(verbs, ' '));
            scope.setVariable(VAR_EDIT_RELATIONSHIPS_TARGETS, FormUtil.join(entry.getObjects(), ' '));
            // The count comes from the verbs list alone, so verbs and targets are expected to be
            // paired one to one.
            scope.setVariable(VAR_EDIT_RELATIONSHIPS_COUNT, String.valueOf(verbs.size()));

            scope.setVariable(VAR_EDIT_SECTIONS_ENCODED, StringUtils.defaultString(entry.getSectionsEncoded()));
            scope.setVariable(VAR_EDIT_SECTIONS_COUNT, entry.getSectionsCount());

            scope.setVariable(VAR_EDIT_CHILDREN_ENCODED, StringUtils.defaultString(entry.getChildrenEncoded()));
            scope.setVariable(VAR_EDIT_CHILDREN_COUNT, entry.getChildrenCount());

            scope.setVariable(VAR_EDIT_ENTRY_STYLE, entry.getEntryStyle());
            scope.setVariable(VAR_EDIT_CUSTOM_ENTRY_TYPE, entry.getEntryClass().getCustomEntryTypeName());

            final List<FileData> attachments = entry.getAttachments();
            final String attachmentList = ComplexPropertyList.getSerializationFromList(attachments);

            scope.setVariable(VAR_EDIT_ATTACHMENTS_ENCODED, attachmentList);
            scope.putIntProperty(VAR_EDIT_ATTACHMENTS_COUNT, attachments.size());
            scope.putIntProperty(VAR_EDIT_ATTACHMENTS_NEXT_NUMBER, entry.getNextAttachmentNumber());
            scope.putIntProperty(VAR_EDIT_ATTACHMENTS_START_NUMBER, entry.getStartAttachmentNumber());

            // The header volume is exposed as its enum ordinal, so reordering that enum's
            // constants changes what the view receives.
            scope.putIntProperty(VAR_EDIT_EMAIL_HEADER_VOLUME, entry.getHeaderVolume().ordinal());

            scope.putBooleanProperty(VAR_EDIT_PLAINTEXT, entry.getTextOnly());

            setConditionWithMessage(scope, formData.error, VAR_EDIT_ERROR, VAR_EDIT_ERROR_MESSAGE);
            setConditionWithMessage(scope, formData.warning, VAR_EDIT_WARNING, VAR_EDIT_WARNING_MESSAGE);
            setConditionWithMessage(scope, formData.confirmation, VAR_EDIT_CONFIRMATION, VAR_EDIT_CONFIRMATION_MESSAGE);

            final EntryClass entryClass = entry.getEntryClass();
            scope.setCurrent(EntryClass.class, entryClass);
            scope.setVariable(VAR_EDIT_ENTRY_CLASS, entryClass.getName());
            final boolean linkByNames = entry.getLinkByNames();
            final boolean linkByNamesLocked = entry.getLinkByNamesLocked();
            final List<PageNameState> nameStates = entry.getPageNameStates();
            int keptAndNewNameCount = 0;
            /* always false unless there's a reason to set it true */
            boolean hasConflicts = false;

            // Only names still kept count: removed names are skipped both for the count and for
            // conflict detection, and when link-by-names is off the count stays 0 and conflicts
            // stay false even if name states exist.
            if (linkByNames) {
                for (final PageNameState ns : nameStates) {
                    if (!ns.removed) {
                        // Once one kept name is already in use the flag stays true; later names
                        // cannot clear it.
                        if(!hasConflicts) {
                           hasConflicts = ns.alreadyUsed;
                        }
                        keptAndNewNameCount++;
                    }
                }
            }

            scope.putBooleanProperty(VAR_EDIT_LINK_BY_NAMES_CONFLICTS, hasConflicts);
            scope.putBooleanProperty(VAR_EDIT_LINK_BY_NAMES, linkByNames);
            scope.putBooleanProperty(VAR_EDIT_LINK_BY_NAMES_LOCKED, linkByNamesLocked);
            scope.setVariable(VAR_EDIT_NAMES_ENCODED, ComplexPropertyList.getSerializationFromList(nameStates));
            scope.putIntProperty(VAR_EDIT_NAMES_COUNT, keptAndNewNameCount);
            final PageNameState fwdLinkPNS = entry.getForwardLinkNameState();
            // The forward-link variables are only set when a forward-link name state exists;
            // otherwise they are left as they were in the scope.
            if (fwdLinkPNS != null) {
                scope.setVariable(VAR_EDIT_FORWARD_LINK_NAME, fwdLinkPNS.curname);
                scope.setVariable(VAR_EDIT_FORWARD_LINK_PROJECT_NAME, fwdLinkPNS.projectName);
            }

            scope.putBooleanProperty(VAR_EDIT_PUBLISH_ON_SUBMIT, entry.getPublishOnSubmit());
            scope.putBooleanProperty(VAR_EDIT_PUBLISH_ON_SUBMIT_LOCKED, entry.getPublishOnSubmitLocked());
            scope.setVariable(VAR_EDIT_NAME_CONFLICT_ERRORS, entry.getNameConflictErrorMessages());

            final Collection<TractionId> labels = entry.getEntryLabels();
            // A null label collection leaves edit.entrylabels unset rather than empty, unlike the
            // title and labels above.
            if (labels != null) {
                scope.setVariable(VAR_EDIT_ENTRY_LABELS, FormUtil.join(labels, ','));
            }

            final Target activityTarget = entry.getActivityTarget();
            if (activityTarget != null) {
                final Operation activityOperation = entry.getActivityOperation();
                if (activityOperation != null) {
                    scope.setVariable("current.Activity",
                            Activity.getInstance(scope.getContext().getUser(), activityTarget, activityOperation, State.Ongoing));
                }
            }

            // Autosave is only offered when personal drafts are supported and the browser can do
            // XmlHttpRequest; both flags are always written so the view never sees a stale value.
            if (isPersonalDraftSupported(scope, formData, entry)) {
                scope.putBooleanProperty(VAR_EDIT_PERSONAL_DRAFT_SUPPORTED, true);
                scope.putBooleanProperty(VAR_EDIT_PERSONAL_DRAFT_AUTOSAVE_SUPPORTED, scope.getContext().getUserAgent().supportsXmlHttpRequest());
            } else {
                scope.putBooleanProperty(VAR_EDIT_PERSONAL_DRAFT_SUPPORTED, false);
                scope.putBooleanProperty(VAR_EDIT_PERSONAL_DRAFT_AUTOSAVE_SUPPORTED, false);
            }

            // The subclass hook runs last so it can override any variable set above.
            EntryOperationTag.this.modifyScopeForSuccess(
                scope,
                formData,
                this.newEntryLoad.getNewEntry());
        }
    }

    @Override
    public final boolean isTrue(final Scope scope) {
        // The read-only condition is set after loading but before modifyScope, so it is present on
        // both the success and failure paths.
        final EditFormData formData = new EditFormData(scope.getContext());
        final NewEntryLoadAttempt loaded = this.tryToSetUpNewEntry(scope, formData);
        final OperationData operationData = new OperationData(formData, loaded);

        Context context = scope.getContext();
        setConditionWithMessage(
            scope,
            context.getServer().getReadOnlyReason(context),
            VAR_EDIT_SERVER_READ_ONLY,
            VAR_EDIT_SERVER_READ_ONLY_REASON);

        // The tag is true only when the new entry loaded; a failed load still fills the error
        // variables but makes the tag false.
        if (operationData.modifyScope(scope)) {
            return true;
        }
        return false;
    }

    /**
     * Creates and loads the NewEntry object for the subclass.
     *
     * @param scope the parent Scope
     * @param formData the EditFormData which has captured form parameters
     *
     * @return the NewEntryLoadAttempt, which holds either the NewEntry
     * or the Exception that prevented loading it
     */
    abstract protected NewEntryLoadAttempt tryToSetUpNewEntry(Scope scope, EditFormData formData);

    /**
     * By default passes the AuthenticationException it receives to the
     * default onDenied handling.
     */
    @SuppressWarnings("deprecation")
    protected void onDenied(final Scope scope, final AuthenticationException e) {
        defaultOnDenied(scope, e);
    }

    /**
     * Applies the submitted form data to the NewEntry; common to all NewEntry commits.
     *
     * @param scope the Scope for the operation
     * @param formData the EditFormData read from the form
     * @param newEntry an instance of a concrete NewEntry type fit for this purpose
     */
    protected final void modifyNewEntryCommon(final Scope scope, final EditFormData formData, final N newEntry) {

        // Text-only is decided first and always set, unlike the fields below, which are only
        // changed when the form sent a value.
        newEntry.setTextOnly(this.getTextOnly(scope, formData));

        applyEntryClass(scope, formData, newEntry);

        if (formData.title != null) {
            newEntry.setTitle(formData.title);
        }

        if (formData.content != null)
            newEntry.setContent(StringUtils.defaultString(formData.content));

        if (formData.labels != null) {
            newEntry.setLabels(formData.labels);
        }

        // Templates never take submitted relationships.
        if (!newEntry.isTemplate() && formData.relationships != null) {
            newEntry.setRelationships(formData.relationships);
        }

        if (formData.headerVolume != null) {
            newEntry.setHeaderVolume(formData.headerVolume);
        }

        if (formData.attachmentsSerialization != null) {
            final List<FileData> attachments = ComplexPropertyList.getListFromSerialization(formData.attachmentsSerialization, FileData.class);
            newEntry.setAttachments(attachments);
        }

        if (formData.sectionsEncoded != null)
            newEntry.setSectionsEncoded(formData.sectionsEncoded);

        if (formData.childrenEncoded != null)
            newEntry.setChildrenEncoded(formData.childrenEncoded);


        if (formData.entryStyle != null)
            newEntry.setEntryStyle(formData.entryStyle);

        if (formData.format != null)
            newEntry.setContentFormat(formData.format);

        // A working draft id may be given before the draft has been saved, so only use it if the draft exists.
        if (formData.workingDraftId != null) {
            // The draft lookup is done with the second argument false, and the id is only attached
            // when a draft is found.
            final PersonalDraft workingDraft = scope.getContext().getPersonal().getPersonalDrafts().getDraft(formData.workingDraftId, false);
            if (workingDraft != null) {
                newEntry.setDraftID(formData.workingDraftId);
            }
        }

        final GetPutProperty auxstore = newEntry.getProperties();
        // "_class" is excluded here because the entry class is applied through applyEntryClass
        // above, not copied as a plain property.
        auxstore.copyFrom(formData.entryProperties, ImmutableSet.of("_class"));
        // Use the explicit link-by-names flag if the form sent one.
        final Boolean linkByNames = formData.linkByNames;
        // With an explicit flag, missing submitted names keep the entry's current name states.
        // Without a flag, an empty name list turns linking off and drops the forward link, and a
        // non-empty list turns it on.
        if (linkByNames != null) {
            if (formData.nameStates != null)
                newEntry.setNameLinkData(linkByNames, formData.nameStates, formData.forwardLinkNameState);
            else
                newEntry.setNameLinkData(linkByNames, newEntry.getPageNameStates(), formData.forwardLinkNameState);
        }
        else if (formData.nameStates != null) {
            // Without the flag, link by names only when names were submitted.
            if (formData.nameStates.isEmpty())
                newEntry.setNameLinkData(false, formData.nameStates, null);
            else
                newEntry.setNameLinkData(true, formData.nameStates, formData.forwardLinkNameState);
        }
        // Publish-on-submit is always overwritten from the form, with no null check.
        newEntry.setPublishOnSubmit(formData.publishOnSubmit);
        if (formData.entryLabels != null) {
            newEntry.setEntryLabels(formData.entryLabels);
        }
    }

    /**
     * Sets the EntryClass on the NewEntry instance from the submitted
     * entry class property and custom entry type.
     */
    protected void applyEntryClass(final Scope scope, final EditFormData formData, final N entry) {
        final String entryClassStr = formData.entryProperties.get("_class");
        // Changing the custom entry type takes priority over the "_class" property, which then
        // only serves as input to the effective class; a blank "_class" with no type change leaves
        // the entry class alone.
        if (formData.customEntryType == null) {
            /*
             *  If not changing entry type then use the submitted "_class" property, if any
             */
            if (StringUtils.isNotBlank(entryClassStr)) {
                entry.setEntryClass(entryClassFactory().getEntryClass(entryClassStr));
            }
        } else {
            /*
             *  Get the effective EntryClass from the custom entry type factory
             */
            entry.setEntryClass(entryClassFactory().getEffectiveEntryClass(formData.customEntryType, entryClassStr));
        }
    }

    private final boolean getTextOnly(final Scope scope, final EditFormData formData) {
        // The order matters: an explicit text-only form field beats the processed flag, and the
        // processed flag beats the user's "plaintextpost" preference, which defaults to false.
        if (scope.getContext().getUrl().hasProperty("edit_textonly"))
            /* the form carries the user's text-only choice */
            return formData.plainTextContent;

        /* if it's marked as processed, the user has already made any changes they decided to make */
        if (formData.processed)
            return false;

        /* otherwise return according to the user's preference */
        return SimpleProperties.loadBoolean(scope.getContext().getPersonal().getPreferences().getProperties(), "plaintextpost", false);
    }

    protected abstract String getDisplayTargetText(N entry);

    /**
     * Gets the entry class name for the operation from the ViewAssembly
     * configuration.
     *
     * @param scope the current Scope
     * @return the entry class name used for this tag operation, or null
     */
    protected String getEntryClassName(final Scope scope) {
        return SimpleProperties.loadString(scope.getContext().getViewAssembly().getConfiguration(), VIEW_PROPERTY_NAME_ENTRY_CLASS);
    }

   /**
    * Determines which entry the entry-editing tag should operate on:
    * the tag attribute, then the form value, then the request.
    *
    * @param scope the current Scope
    * @param fromFormData the entry reference that might be provided on the
    * form itself during a processed==true scenario
    * @param itemLevel true if the tag's return value is expected to be at
    * item-level, or false if it expects entry-level references only
    *
    * @return the entry reference the tag should work on, or null if there is
    * no such entry
    */
    protected TractionId getTarget(final Scope scope, final TractionId fromFormData, final boolean itemLevel) {

        Context context = scope.getContext();

        // check for the attribute
        String tractionId = this.getAttributeValue(ATTR_TRACTIONID, scope);
        if (tractionId != null) {
            // An attribute that parses to no ids returns null at once; it does not fall through to
            // the form or URL, so an empty attribute means "no target".
            TractionId[] tractionIds = context.getRapidSelector().parseTractionIds(tractionId);
            if (ArrayUtils.getLength(tractionIds) >= 1) {
                return tractionIds[0];
            }
            else {
                return null;
            }
        }

        // check for the form value
        if (fromFormData != null) {
            // The form value is returned as given and is not reduced to entry level, even when
            // itemLevel is false.
            return fromFormData;
        }

        // check the rapidselection
        CTractionUrl url = context.getUrl();
        // "curentry" is checked before "curitem", and then the URL's entry list; only the first id
        // of the first source that yields one is used.
        TractionId[] tractionIds = context.getRapidSelector().parseTractionIds(url.getParameter("curentry"));
        if (ArrayUtils.getLength(tractionIds) >= 1) {
            if (itemLevel)
                return tractionIds[0];
            // For entry-level callers the item part is dropped, so an item reference resolves to
            // its entry.
            return tractionIds[0].removeItem();
        }

        tractionIds = context.getRapidSelector().parseTractionIds(url.getParameter("curitem"));
        if (ArrayUtils.getLength(tractionIds) >= 1) {
            if (itemLevel)
                return tractionIds[0];
            return tractionIds[0].removeItem();
        }

        // then check entries
        tractionIds = url.getEntries();
        if (ArrayUtils.getLength(tractionIds) >= 1) {
            if (itemLevel)
                return tractionIds[0];
            return tractionIds[0].removeItem();
        }

        return null;
    }


   /**
    * Determines which entries the entry-editing tag should operate
    * on.
    *
    * @param scope the current Scope
    * @param fromFormData the entry reference that might be provided on
    * the form itself during a processed==true scenario
    * @param itemLevel true if the tag's return value is expected to be
    * at item-level
    *
    * @return the entry references the tag should work on, or null if none is provided
    */
    protected Set<TractionId> getTargets(final Scope scope, final TractionId fromFormData, final boolean itemLevel) {
        // A null form reference stays null so the form step is skipped, instead of becoming an
        // empty set that would end the search.
        return this.getTargets(scope, fromFormData == null ? null : ImmutableSet.of(fromFormData), itemLevel);
    }

   /**
    * Determines which entries the entry-editing tag should operate on.
    *
    * @param scope the current Scope
    * @param fromFormData the entry references that might be provided on the
    * form itself during a processed==true scenario
    * @param itemLevel true if the tag's return value is expected to be at
    * item-level
    *
    * @return the entry references the tag should work on, or null if none
    * are found
    */
    protected Set<TractionId> getTargets(final Scope scope, final Set<TractionId> fromFormData, final boolean itemLevel) {


        Context context = scope.getContext();

        // check for the attribute
        String value = this.getAttributeValue(ATTR_TRACTIONID, scope);
        if (value != null) {
            TractionId[] ids = context.getRapidSelector().parseTractionIds(value);
            if (ArrayUtils.getLength(ids) >= 1) {
                // Null ids are filtered out, but unlike getTargetSet the attribute ids are kept at
                // item level whatever itemLevel says.
                return ImmutableSet.copyOf(Arrays.stream(ids).filter(Objects::nonNull).iterator());
            }
            else {
                return null;
            }
        }

        // check for formvalues
        if (fromFormData != null) {
            // A non-null form set, even an empty one, ends the search and is returned unchanged.
            return fromFormData;
        }

        CTractionUrl url = context.getUrl();
        // check the rapidselection
        TractionId[] ids = context.getRapidSelector().parseTractionIds(url.getParameter("curentry"));
        int len = ArrayUtils.getLength(ids);
        if (len >= 1) {
            return getTargetSet(ids, itemLevel);
        }

        ids = context.getRapidSelector().parseTractionIds(url.getParameter("curitem"));
        len = ArrayUtils.getLength(ids);
        if (len >= 1) {
            return getTargetSet(ids, itemLevel);
        }

        // then check entries or entriesdisplayed
        ids = url.getEntries();
        len = ArrayUtils.getLength(ids);
        if (len >= 1) {
            return getTargetSet(ids, itemLevel);
        }

        // The displayed entries are the last fallback, a source getTarget does not consult.
        ids =url.getEntriesDisplayed();
        len = ArrayUtils.getLength(ids);
        if (len >= 1) {
            return getTargetSet(ids, itemLevel);
        }

        return null;
    }

    /**
     * Returns an immutable set with nulls removed and duplicates collapsed; for example two ids
     * differing only in their item become one entry when itemLevel is false. A null array gives an
     * empty set, not null.
     */
    protected final Set<TractionId> getTargetSet(final TractionId[] targets, final boolean itemLevel) {
        if (targets == null) {
            return ImmutableSet.of();
        }
        Stream<TractionId> tidStream = Arrays.stream(targets).filter(Objects::nonNull);
        if (! itemLevel) {
            tidStream = tidStream.map(TractionId::removeItem);
        }
        return ImmutableSet.copyOf(tidStream.iterator());
    }

    private final boolean isPersonalDraftSupported(final Scope scope, final EditFormData formData, final N entry) {
        final Context context = scope.getContext();
        // Invalid users and built-in accounts never get personal drafts, whatever the view
        // configures.
        if (!context.getUser().isValid() || context.getUser().isBuiltInAccount()) {
            return false;
        }
        final Configuration config = context.getViewAssembly().getConfiguration();
        // The view property defaults to true, so personal drafts are on unless a view turns them
        // off.
        boolean property = config.getBooleanProperty(VIEW_PROPERTY_NAME_PERSONAL_DRAFT_SUPPORTED, true);
        if (property) {
            return true;
        }

        return false;
    }

    /**
     * Sets subclass-specific variables on the scope once the new entry was
     * loaded successfully.
     *
     * @param scope the Scope for the operation
     * @param formData the submitted form data
     * @param entry the loaded new entry
     */
    protected abstract void modifyScopeForSuccess (Scope scope, EditFormData formData, N entry);

    /**
     * Sets this failure up on the scope.
     */
    protected abstract void modifyScopeForFailure (Scope scope, EditFormData formData, Exception e);

    /**
     * Sets the boolean variable to whether the message is non-null and,
     * if it is, stores the message in the message variable.
     */
    protected static final void setConditionWithMessage (final Scope scope, final String messageKey, final String varName, final String msgName) {
        // A null message clears the condition but leaves any earlier message variable in place; an
        // empty string still counts as set.
        if (messageKey != null) {
            scope.putBooleanProperty(varName, true);
            scope.setVariable(msgName, messageKey);
        }
        else {
            scope.putBooleanProperty(varName, false);
        }
    }

    protected final static String getDefaultDisplayTargetText(final Iterable<TractionId> targets) {
        // Targets are joined with ", " and cut at 50 by the tokenized truncation, with "..."
        // marking that something was left out.
        return StringUtil.truncateTokenized(FormUtil.join(targets.iterator(), ", "), 50, "...");
    }

}
