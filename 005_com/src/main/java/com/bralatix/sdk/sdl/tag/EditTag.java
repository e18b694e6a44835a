/*
 * Abstract boolean tag that is true when a subclass can produce a NewEntry to edit. isTrue builds
 * a new EditTagDataWrapper on every call, and its constructor does all the work in a fixed order.
 * It checks whether the server is read-only, reads the form data, lets the subclass obtain the
 * entry in tryInit, copies the form data into the entry, publishes the shared and
 * subclass-specific SDL variables, and records an activity. Error variables are published last,
 * whether or not an entry was found. Subclasses supply the wrapper and its abstract hooks.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.form.EditFormData;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.live.Activity;
import com.bralatix.sdk.live.Operation;
import com.bralatix.sdk.live.State;
import com.bralatix.sdk.live.Target;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.PropStore2;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.FormUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class EditTag extends BooleanScopeTag {
    protected EditTag(Configuration config) {
        super(config);
    }


    @Override
    public boolean isTrue(final Scope scope) {
        // Each call builds a fresh wrapper, so every evaluation repeats the form parsing and all
        // of the scope variable writes.
        return createEditTagDataWrapper(scope).getNewEntry() != null;
    }

    /**
     * isTrue dereferences the returned wrapper without a null check, so implementations must
     * return one built for this tag and scope.
     */
    public abstract EditTagDataWrapper createEditTagDataWrapper(final Scope scope);

    /**
     * As an inner class, each wrapper belongs to an enclosing EditTag instance. It also keeps a
     * tag in edittag, which it uses to read attributes and configuration.
     */
    public abstract class EditTagDataWrapper {

        // SDK state variables made available to the SDL
        public static final String VAR_EDIT = "edit";
        public static final String VAR_EDIT_TYPE = "edit.type";
        public static final String VAR_EDIT_ENTRY_CLASS = "edit.entryclass";
        public static final String VAR_EDIT_PROCESSED = "edit.processed";
        public static final String VAR_EDIT_FORMAT = "edit.format";
        public static final String VAR_EDIT_TITLE = "edit.title";
        public static final String VAR_EDIT_LABELS = "edit.labels";
        public static final String VAR_EDIT_PROJECT_NAME = "edit.projectname";
        public static final String VAR_EDIT_RELATIONSHIPS_VERBS = "edit.relationships.verbs";
        public static final String VAR_EDIT_RELATIONSHIPS_TARGETS = "edit.relationships.targets";
        public static final String VAR_EDIT_RELATIONSHIPS_COUNT = "edit.relationships.count";
        public static final String VAR_EDIT_ATTACHMENTS_ENCODED = "edit.attachments.encoded";
        public static final String VAR_EDIT_ATTACHMENTS_NEXT_NUMBER = "edit.attachments.nextnumber";
        public static final String VAR_EDIT_ATTACHMENTS_START_NUMBER = "edit.attachments.startnumber";
        public static final String VAR_EDIT_ATTACHMENTS_COUNT = "edit.attachments.count";
        public static final String VAR_EDIT_SECTIONS_ENCODED = "edit.sections.encoded";
        public static final String VAR_EDIT_SECTIONS_COUNT = "edit.sections.count";
        public static final String VAR_EDIT_CHILDREN_ENCODED = "edit.children.encoded";
        public static final String VAR_EDIT_CHILDREN_COUNT = "edit.children.count";
        public static final String VAR_EDIT_NAMES_ENCODED = "edit.names.encoded";
        public static final String VAR_EDIT_NAMES_COUNT = "edit.names.count";
        public static final String VAR_EDIT_LINK_BY_NAMES = "edit.linkbynames";
        public static final String VAR_EDIT_LINK_BY_NAMES_LOCKED = "edit.linkbynames.locked";
        public static final String VAR_EDIT_LINK_BY_NAMES_CONFLICTS = "edit.linkbynames.conflicts";
        public static final String VAR_EDIT_FORWARD_LINK_NAME = "edit.forwardlink.name";
        public static final String VAR_EDIT_FORWARD_LINK_PROJECT_NAME = "edit.forwardlink.projectname";
        public static final String VAR_EDIT_PUBLISH_ON_SUBMIT = "edit.publishonsubmit";
        public static final String VAR_EDIT_PUBLISH_ON_SUBMIT_LOCKED = "edit.publishonsubmit.locked";
        public static final String VAR_EDIT_ENTRY_STYLE = "edit.entrystyle";
        public static final String VAR_EDIT_CUSTOM_ENTRY_TYPE = "edit.customentrytype";
        public static final String VAR_EDIT_EMAIL_HEADER_VOLUME = "edit.headervolume";
        public static final String VAR_EDIT_PLAINTEXT = "edit.plaintext";
        public static final String VAR_EDIT_WORKING_DRAFT_NAME = "edit.workingdraft.name";
        public static final String VAR_EDIT_WORKING_DRAFT_ID = "edit.workingdraft.id";
        public static final String VAR_EDIT_WORKING_TEMPLATE_ID = "edit.workingtemplate.id";
        public static final String VAR_EDIT_ICON = "edit.icon";
        public static final String VAR_EDIT_ENTRY_LABELS = "edit.entrylabels";

        // Error, warning and status variables made available to the SDL
        public static final String VAR_EDIT_SERVER_READ_ONLY = "edit.serverreadonly";
        public static final String VAR_EDIT_SERVER_READ_ONLY_REASON = "edit.serverreadonly.reason";
        public static final String VAR_EDIT_ERASED = "edit.erased";
        public static final String VAR_EDIT_INVALID_TARGET = "edit.invalidtarget";
        public static final String VAR_EDIT_UNAUTHORIZED = "edit.unauthorized";
        public static final String VAR_EDIT_NO_TARGET = "edit.notarget";
        public static final String VAR_EDIT_ERROR = "edit.error";
        public static final String VAR_EDIT_ERROR_MESSAGE = "edit.error.message";
        public static final String VAR_EDIT_WARNING = "edit.warning";
        public static final String VAR_EDIT_WARNING_MESSAGE = "edit.warning.message";
        public static final String VAR_EDIT_CONFIRMATION = "edit.confirmation";
        public static final String VAR_EDIT_CONFIRMATION_MESSAGE = "edit.confirmation.message";
        public static final String VAR_EDIT_NAME_CONFLICT_ERRORS = "edit.nameconflict.errors";
        public static final String VAR_EDIT_ACTIVITIES = "edit.activities";

        // Attribute holding the target traction ids
        public static final String ATTR_TRACTIONID     = "tractionid";

        /**
         * The context attribute for a denied notice.
         */
        public static final String ATTR_DENIED = "denied";
        /**
         * The value for the {@link #ATTR_DENIED} attribute indicating that the
         * user needs to login to proceed.
         */
        public static final String DENIED_VALUE_LOGIN = "login";
        /**
         * The value for the {@link #ATTR_DENIED} attribute indicating that an
         * error occured.
         */
        public static final String DENIED_VALUE_ERROR = "error";
        /**
         * The property name for the icon of the entry style.
         */
        public static final String ICON_VIEW_PROPERTY_NAME = "icon";
        /**
         * The default icon for the entry style.
         */
        public static final String DEFAULT_ICON = "/images/modern/icons/ic_newentry.gif";
        /**
         * The property name for the entry class of the entry style.
         */
        public static final String ENTRY_CLASS_VIEW_PROPERTY_NAME = "entryclass";

        /**
         * Taken from the scope in the constructor and used for server state, URL parameters,
         * journal lookups and view configuration.
         */
        protected Context context;
        /**
         * Filled by setTargets; setCommonVariables checks only the first element for an erased
         * entry.
         */
        protected TractionId[] targets;
        /**
         * Stays null until tryInit assigns it; a null value makes the tag false and skips all
         * variable setup except the error conditions.
         */
        protected NewEntry ne;
        /**
         * Created only when the server is not read-only, so it remains null in the read-only case,
         * including while setCustomErrorConditions runs.
         */
        protected EditFormData formdata;
        protected EditTag edittag;
        /**
         * Read once in the constructor and reported by setStandardErrorConditions.
         */
        private boolean serverreadonly;

        protected boolean unauthorized;
        protected boolean notarget;
        protected boolean invalidtarget;
        protected boolean targeterased;

        /**
         * Construct a new instance of EditTagDataWrapper to process the SDL
         * given the Context and the Scope, delegating to the EditTag for
         * further processing.
         *
         * @param edittag
         *            the EditTag being processed
         * @param scope
         *            the Scope of the current evaluation
         */
        public EditTagDataWrapper(final EditTag edittag, final Scope scope) {
            this.edittag = edittag;

            // Reset so that ne is non-null only if tryInit assigns it.
            this.ne = null;
            this.context = scope.getContext();
            // A read-only server skips form parsing and entry setup entirely; only the error
            // variables below are written.
            this.serverreadonly = this.context.getServer().isReadOnly();
            if (!this.serverreadonly) {
                this.formdata = new EditFormData(this.context);
                // Overrides called from this constructor run before any field initializers of the
                // subclass, so tryInit and the later hooks must not depend on them.
                this.tryInit(scope);
                if (this.ne != null) {
                    // Order matters: setCommonVariables reads values back from the entry after
                    // setupNewEntryData has copied the form data into it.
                    this.setupNewEntryData();
                    this.setCommonVariables(scope);
                    this.setCustomVariables(scope);
                    this.startOrRenewActivity(scope);
                }
            }
            // Runs on every path, including a read-only server and a null entry, so the error
            // flags are written for the SDL.
            this.setStandardErrorConditions(scope);
            this.setCustomErrorConditions(scope);
        }

        /**
         * Return the NewEntry as set during construction.
         *
         * @return the new entry as set during the construction of the data
         * wrapper, or null if a new entry could not be constructed
         */
        public final NewEntry getNewEntry() {
            // Final, so subclasses cannot change the null-means-no-entry test that isTrue depends
            // on.
            return this.ne;
        }

        /** Attempt to initialize and obtain the NewEntry. */
        protected abstract void tryInit(final Scope scope);

        /** Set the targets for the EditTag. */
        protected void setTargets(final Scope scope) {
            // Target sources are tried in this order: the tractionid attribute, the subclass's
            // getTargets, the curentry URL parameter, the curitem parameter, then the URL's
            // entries. The attribute result is used even if it parses to an empty array.
            String id = this.edittag.getAttributeValue(ATTR_TRACTIONID, scope, null);
            if (id != null) {
                this.targets = this.context.getRapidSelector().parseTractionIds(id);
                return;
            }

            // The default getTargets returns null, so subclasses that do not override it fall
            // through to the URL parameters.
            this.targets = getTargets(scope);
            if (this.targetsOkay()) return;

            CTractionUrl url = this.context.getUrl();
            id = url.getParameter("curentry");
            this.targets = this.context.getRapidSelector().parseTractionIds( id );
            if (this.targetsOkay()) {
                // tagged items: default to the entries involved
                for (int t = 0; t < this.targets.length; t++) {
                    this.targets[t] = this.targets[t].removeItem();
                }
                return;
            }

            id = url.getParameter("curitem");
            this.targets = this.context.getRapidSelector().parseTractionIds( id );
            if (targetsOkay()) return;

            // Last fallback, stored without the emptiness check applied to the earlier sources.
            this.targets = url.getEntries();
        }

        /** Returns true if the targets array is set and is not empty. */
        private final boolean targetsOkay() { return this.targets != null && this.targets.length > 0; }

        /**
         * Get the targets for the EditTag. This need not be overridden by
         * subclasses that are not based on existing entries in the journal.
         *
         * @param scope the current scope of evaluation
         * @return an array containing the targets for the EditTag
         */
        protected TractionId[] getTargets(final Scope scope) {
            return null;
        }

        /**
         * Setup the NewEntry as a function of the form data.
         */
        protected void setupNewEntryData() {
            // A null form title leaves the entry's existing title, while content, labels and
            // relationships are always overwritten, with empty defaults.
            if (formdata.title != null) {
                this.ne.setTitle(formdata.title);
            }
            this.ne.setContent(formdata.content != null ? formdata.content : "");
            this.ne.setLabels(formdata.labels != null
                              ? formdata.labels
                              : new ArrayList<>());
            this.ne.setRelationships(formdata.relationships != null
                                     ? formdata.relationships
                                     : new ArrayList<>());
            // Only volumes 0 to 3 are accepted; for example, -1 or 4 leaves the entry's existing
            // header volume unchanged.
            if (formdata.headervolume >= 0 && formdata.headervolume <= 3) {
                this.ne.setHeaderVolume(formdata.headervolume);
            }
            // Attachments are replaced only when the form carried a serialized list, which is
            // decoded as FileData records.
            if (formdata.attachments_serialization != null) {
                List<FileData> attachments =
                    ComplexPropertyList.getListFromSerialization(
                        formdata.attachments_serialization, FileData.class, "FileData");
                this.ne.setAttachments(attachments);
            }
            if (formdata.sections_encoded != null) {
                this.ne.setSectionsEncoded(formdata.sections_encoded);
            }
            if (formdata.children_encoded != null) {
                this.ne.setChildrenEncoded(formdata.children_encoded);
            }
            if (formdata.entrystyle != null) {
                this.ne.setEntryStyle(formdata.entrystyle);
            }
            this.ne.setEditMode(formdata.format);
            // The draft id is applied only when the current user's personal drafts contain a draft
            // with that id; an unknown id is dropped without notice.
            if (formdata.workingdraftid != null) {
                PersonalDraft workingDraft = this.context
                    .getPersonal().getPersonalDrafts().
                    getDraft(formdata.workingdraftid);
                if (workingDraft != null) {
                    this.ne.setDraftID(formdata.workingdraftid);
                }
            }

            // Custom form parameters are stored in the entry's property store by name.
            PropStore2 auxstore = this.ne.getPropertyStore();
            // customparams and customvalues are parallel lists read by the same index, so
            // customvalues must have at least as many elements as customparams.
            int customcount = formdata.customparams.size();
            for (int i = 0; i < customcount; i++) {
                String name = formdata.customparams.get(i);
                String value = formdata.customvalues.get(i);
                auxstore.putProperty(name, value);
            }

            // A null form value means no choice was submitted, so the entry's current
            // link-by-names setting is kept.
            boolean linkByNames = formdata.linkbynames == null
                                    ? this.ne.getLinkByNames()
                                    : formdata.linkbynames.booleanValue();
            // The submitted name states and forward link state are passed in together with the
            // chosen flag, even when linking by names is off.
            this.ne.setNameLinkData(linkByNames,
                                    formdata.namestates,
                                    formdata.forwardlinknamestate);
            this.ne.setPublishOnSubmit(formdata.publishonsubmit);
            // A null array stays null rather than becoming an empty list, and setCommonVariables
            // then omits edit.entrylabels.
            this.ne.setEntryLabels(
                formdata.entryLabels == null
                    ? null
                    : Arrays.asList(formdata.entryLabels));
        }

        /**
         * Put variables used by the edit sdl files into the scope for
         * rendering.
         *
         * @param scope
         */
        protected final void setCommonVariables(final Scope scope) {
            // The entry itself is exposed under edit, the variable that EditTitle and
            // EditRelationships read back.
            scope.setVariable(VAR_EDIT, ne);
            // The edit type is read from this tag's configuration under the key edit.type,
            // defaulting to the configuration's name.
            scope.setVariable(VAR_EDIT_TYPE,
                              SimpleProperties.loadString(this.edittag.getConfiguration(),
                                                          VAR_EDIT_TYPE,
                                                          this.edittag.getConfiguration().getName()));
            // Reported as the string true or false, like the other boolean variables below.
            scope.setVariable(VAR_EDIT_PROCESSED,
                              Boolean.toString(this.formdata.processed));

            String title = ne.getTitle();
            // The title is trimmed for display, and a missing title becomes an empty string.
            scope.setVariable(VAR_EDIT_TITLE, null != title ? title.trim() : "");
            scope.setVariable(VAR_EDIT_LABELS,
                              FormUtil.join(this.ne.getLabels(), ' '));
            scope.setVariable(VAR_EDIT_FORMAT, this.ne.getEditMode());
            // Missing draft and template ids become empty strings, so the SDL does not see null
            // for them.
            scope.setVariable(VAR_EDIT_WORKING_DRAFT_ID,
                              this.formdata.workingdraftid != null
                                  ? this.formdata.workingdraftid
                                  : "");
            scope.setVariable(VAR_EDIT_WORKING_TEMPLATE_ID,
                              this.formdata.workingtemplateid != null
                                  ? this.formdata.workingtemplateid.toString()
                                  : "");
            // The relationship count is the number of verbs, and verbs and objects are each joined
            // with single spaces, so the SDL sees parallel space-separated lists.
            List<String> verbs = this.ne.getVerbs();
            scope.setVariable(VAR_EDIT_RELATIONSHIPS_VERBS,
                              FormUtil.join(verbs, ' ') );
            scope.setVariable(VAR_EDIT_RELATIONSHIPS_TARGETS,
                              FormUtil.join(this.ne.getObjects(), ' '));
            scope.setVariable(VAR_EDIT_RELATIONSHIPS_COUNT,
                              String.valueOf(verbs.size()));
            // Missing encoded sections and children become empty strings through defaultString;
            // their counts are stored as the entry returns them.
            scope.setVariable(VAR_EDIT_SECTIONS_ENCODED,
                              StringUtils.defaultString(this.ne.getSectionsEncoded()));
            scope.setVariable(VAR_EDIT_SECTIONS_COUNT,
                              this.ne.getSectionsCount());
            scope.setVariable(VAR_EDIT_CHILDREN_ENCODED,
                              StringUtils.defaultString(this.ne.getChildrenEncoded()));
            scope.setVariable(VAR_EDIT_CHILDREN_COUNT,
                              this.ne.getChildrenCount());
            scope.setVariable(VAR_EDIT_ENTRY_STYLE, this.ne.getEntryStyle());
            scope.setVariable(VAR_EDIT_CUSTOM_ENTRY_TYPE, this.ne.getCustomEntryType());
            List<FileData> attachments = this.ne.getAttachments();
            // The raw submitted serialization is preferred, so a form round-trip echoes exactly
            // what was posted; only without it is the entry's attachment list serialized.
            scope.setVariable(VAR_EDIT_ATTACHMENTS_ENCODED,
                              this.formdata.attachments_serialization != null
                                  ? this.formdata.attachments_serialization
                                  : ComplexPropertyList
                                      .getSerializationFromList(attachments, "FileData"));
            // Count, next number and start number are stored as decimal strings.
            scope.setVariable(VAR_EDIT_ATTACHMENTS_COUNT,
                              Integer.toString(attachments.size()));
            scope.setVariable(VAR_EDIT_ATTACHMENTS_NEXT_NUMBER,
                              Integer.toString(this.ne.getNextAttachmentNumber()));
            scope.setVariable(VAR_EDIT_ATTACHMENTS_START_NUMBER,
                              Integer.toString(this.ne.getStartAttachmentNumber()));
            scope.setVariable(VAR_EDIT_EMAIL_HEADER_VOLUME,
                              Integer.toString(this.ne.getHeaderVolume()));
            scope.setVariable(VAR_EDIT_PLAINTEXT,
                              Boolean.toString(this.ne.getTextOnly()));
            // Only the first target is checked; if the lookup fails with an authentication or
            // journal exception, edit.erased is left unset.
            if (this.targets != null && this.targets.length > 0) {
                try {
                    if (this.context.getJournal().getEntry(
                            this.targets[0],
                            this.context.getDefaultJournalRequest()).wasErased()) {
                        scope.setVariable(VAR_EDIT_ERASED, "true");
                    }
                } catch (AuthenticationException ae) {
                } catch (JournalException je) {

                }
            }

            // Error, warning and confirmation each get a true or false flag, and the matching
            // message variable is set only when the flag is true.
            if (null != formdata.error) {
                scope.setVariable(VAR_EDIT_ERROR, "true");
                scope.setVariable(VAR_EDIT_ERROR_MESSAGE, formdata.error);
            } else {
                scope.setVariable(VAR_EDIT_ERROR, "false");
            }
            if (null != formdata.warning) {
                scope.setVariable(VAR_EDIT_WARNING, "true");
                scope.setVariable(VAR_EDIT_WARNING_MESSAGE, formdata.warning);
            } else {
                scope.setVariable(VAR_EDIT_WARNING, "false");
            }
            if (null != formdata.confirmation) {
                scope.setVariable(VAR_EDIT_CONFIRMATION, "true");
                scope.setVariable(VAR_EDIT_CONFIRMATION_MESSAGE, formdata.confirmation);
            } else {
                scope.setVariable(VAR_EDIT_CONFIRMATION, "false");
            }

            //Make the icon and entryclass available for the given entrystyle
            Configuration viewconfig =
                this.context.getViewAssembly().getConfiguration();
            String icon = SimpleProperties.loadString(
                viewconfig,
                ICON_VIEW_PROPERTY_NAME,
                DEFAULT_ICON);
            scope.setVariable(VAR_EDIT_ICON, icon);
            String entryclass = SimpleProperties.loadString(
                viewconfig,
                ENTRY_CLASS_VIEW_PROPERTY_NAME,
                null);
            scope.setVariable(VAR_EDIT_ENTRY_CLASS, entryclass);

            // Page name state handling
            boolean linkByNames = this.ne.getLinkByNames();
            boolean linkByNamesLocked = this.ne.getLinkByNamesLocked();
            List<PageNameState> nameStates = this.ne.getPageNameStates();
            int keptAndNewNameCount = 0;
            boolean hasConflicts = false;
            // Names are counted only when linking by names is on, and removed names are skipped.
            // For example, states [kept unused, removed used, kept used] give a count of 2 and
            // conflicts true, while with linking off the values stay 0 and false.
            if (linkByNames) {
                for (PageNameState ns : nameStates) {
                    if (!ns.removed) {
                        // once a conflict is found, keep it
                        if (!hasConflicts) {
                           hasConflicts = ((ns).alreadyUsed);
                        }
                        keptAndNewNameCount++;
                    }
                }
            }
            scope.setVariable( VAR_EDIT_LINK_BY_NAMES_CONFLICTS,
                               Boolean.toString(hasConflicts));
            scope.setVariable(VAR_EDIT_LINK_BY_NAMES, Boolean.toString(linkByNames));
            scope.setVariable(VAR_EDIT_LINK_BY_NAMES_LOCKED, Boolean.toString(linkByNamesLocked));
            // The encoded list holds every name state, including removed ones, whatever
            // linkByNames is.
            scope.setVariable(VAR_EDIT_NAMES_ENCODED,
                              ComplexPropertyList.getSerializationFromList(nameStates, "PageNameState"));
            scope.setVariable(VAR_EDIT_NAMES_COUNT, Integer.toString(keptAndNewNameCount));
            PageNameState fwdLinkPNS = this.ne.getForwardLinkNameState();
            // The forward link variables are written only when the entry has a forward link name
            // state.
            if (null != fwdLinkPNS) {
                scope.setVariable(VAR_EDIT_FORWARD_LINK_NAME, fwdLinkPNS.curname);
                scope.setVariable(VAR_EDIT_FORWARD_LINK_PROJECT_NAME, fwdLinkPNS.projectName);
            }

            scope.setVariable(VAR_EDIT_PUBLISH_ON_SUBMIT,
                              Boolean.toString(this.ne.getPublishOnSubmit()));
            scope.setVariable( VAR_EDIT_PUBLISH_ON_SUBMIT_LOCKED,
                               Boolean.toString(this.ne.getPublishOnSubmitLocked()));
            // The conflict messages are stored as returned, without conversion to a string.
            scope.setVariable( VAR_EDIT_NAME_CONFLICT_ERRORS,
                               this.ne.getNameConflictErrorMessages());
            Collection<TractionId> entryLabels = ne.getEntryLabels();
            // Omitted when the entry has no entry labels; otherwise the ids are joined with commas
            // rather than spaces.
            if (entryLabels != null){
                scope.setVariable(VAR_EDIT_ENTRY_LABELS, FormUtil.join(entryLabels, ','));
            }
        }

        /**
         * Put variables in the scope that are unique to a specific edit
         * operation.
         *
         * @param scope
         */
        protected abstract void setCustomVariables(final Scope scope);

        /**
         * Put error variables into the scope that are applicable for all edit
         * operations.
         *
         * @param scope
         */
        protected final void setStandardErrorConditions(final Scope scope) {
            // The flag is written on every call, while the reason variable is set only on a
            // read-only server, falling back to a localized general message when the server gives
            // no reason.
            scope.setVariable( VAR_EDIT_SERVER_READ_ONLY,
                               Boolean.toString(this.serverreadonly));
            if (this.serverreadonly) {
                String reason = scope.getContext().getServer().getReadOnlyReason();
                if (reason == null) {
                    reason = i18n.core("edit_unavailable_reason_restricted_journal_general");
                }
                scope.setVariable(VAR_EDIT_SERVER_READ_ONLY_REASON, reason);
            }
        }

        /**
         * Put error variables into the scope if they apply, depending on the
         * type of edit operation.
         *
         * @param scope
         */
        protected abstract void setCustomErrorConditions(final Scope scope);

        /**
         * Tries to retrieve the target and operation that are stored into the
         * {@link NewEntry} and makes a new activity for it if both are not
         * null. This activity will be put in the variable
         * <code>current.Activity</code> of the <code>scope</code>.
         *
         * @param scope
         */
        private final void startOrRenewActivity(final Scope scope) {
            // Both target and operation must be present; if either is missing, the activity
            // variable in the scope is left as it was.
            Target target = this.ne.getActivityTarget();
            if (target == null) return;
            Operation operation = this.ne.getActivityOperation();
            if (operation == null) return;
            scope.setVariable("current.Activity",
                              Activity.getInstance(
                                  scope.getContext().getUser(),
                                  target,
                                  operation,
                                  State.Ongoing));
        }
    }
}
