package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropStore2;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.util.List;

/**
 * Supports updating existing entries.
 * Supports displaying, in an html form, the fields of an entry.
 */
public class Edit extends EditTag{
    public Edit(Configuration config) {
        super(config);
    }


    public EditTagDataWrapper createEditTagDataWrapper(Scope scope) {
        // Each evaluation gets a new wrapper bound to this tag and scope, so per-request edit
        // state is kept out of the tag itself.
        return new EditDataWrapper(this, scope);
    }
    
    public class EditDataWrapper
    extends EditTagDataWrapper {

        /**
         * Variable "edit.target" set by the tag if the editing action is not a new
         * entry, but the modification of an existing entry. It holds a string containing 
         * the project name followed by the entry number.
         */
        public static final String VAR_EDIT_TARGET = "edit.target";

        /**
         * Variable "edit.target.original" set by the tag if the editing action is not a new
         * entry, but the modification of an existing entry. It holds a string containing 
         * the project name followed by the entry number of the original of the target entry.
         */
        public static final String VAR_EDIT_TARGET_ORIGINAL = "edit.target.original";

        /**
         * Variable "edit.rec" set by the tag if the editing action is not a new
         * entry, but the modification of an existing entry. It holds the entry
         * number of the targeted entry.
         */
        public static final String VAR_EDIT_RECORD_NUMBER = "edit.rec";

        /**
         * Variable "edit.editdesc" holds the description of the edit. If an older
         * revision is being edited and no description was given, a default
         * exact entry description is used.
         */
        public static final String VAR_EDIT_EDIT_DESC = "edit.editdesc";

        /**
         * Variable "edit.exactentry" set by the tag if the editing action is not a new
         * entry, but the editing of a revision that is not the current one.
         * The value is set to "true" so it can be evaluated directly with the choose tag.
         */
        public static final String VAR_EDIT_EXACT_ENTRY = "edit.exactentry";

        /**
         * Variable "edit.targetlocked" set by the tag if the editing action makes
         * changes to an existing entry. The value "true" is set if the original
         * of the entry being edited is locked. The value "false" is set
         * otherwise.
         */
        public static final String VAR_EDIT_TARGET_LOCKED = "edit.targetlocked";

        /**
         * Variable "edit.latestpublishedwithlaterinvisibledrafts" set by the tag if the
         * editing action makes changes to an existing entry. The value "true" is set if the 
         * current revision of the entry being edited is published but there are later
         * drafts that the user cannot see. The value "false" is set otherwise.
         */
        public static final String VAR_EDIT_LATEST_PUBLISHED_WITH_LATER_INVISIBLE_DRAFTS =
            "edit.latestpublishedwithlaterinvisibledrafts";

        /**
         * Variable "edit.linkbynames.initial" will contain "true" if there were any page name
         * references included.
         */
        public static final String VAR_EDIT_LINK_BY_NAMES_INITIAL = "edit.linkbynames.initial";

        /**
         * Variable "edit.inactivetarget" set by the tag if the editing action failed because
         * the target of the edit is an entry in a project which is no longer active.
         */
        public static final String VAR_EDIT_INACTIVE_TARGET = "edit.inactivetarget";

        /**
         * The format attribute controls which format will be selected
         * to edit the content of the entry or file. The default is the
         * format from the form data.
         */
        public static final String ATTR_FORMAT = "format";

        /**
         * The exact attribute, if true, only edits the exact entry specified.
         */
        public static final String ATTR_EXACT = "exact";

        /**
         * Constructor. 
         */
        public EditDataWrapper(EditTag edittag, Scope scope) {
            super(edittag, scope);
        }
        
        protected String format = null;
        protected boolean inactivetarget;
        
        /**
         * Error flags are cleared after targets are resolved and before each check, so a failed
         * check leaves exactly one reason set.
         */
        protected void tryInit(Scope scope){
            // resolve the edit targets
            setTargets(scope);
            
            // clear any errors conditions
            this.inactivetarget = false;
            this.notarget = false;
            this.unauthorized = false;
            this.invalidtarget = false;
            
            // With no target the wrapper stops before creating an edit object, and notarget drives
            // the error variables instead.
            if (this.targets == null || this.targets.length == 0) {
                this.notarget = true;
                return;
            }

            // check to see if the project is active
            if(!this.targets[0].getProject().isActive()) {
                inactivetarget = true;
                // if the target is inactive,
                // then it is not possible to do the edit
                return;
            }
            
            try {
                // The format attribute falls back to the format submitted in the form data.
                this.format = Edit.this.getAttributeValue(ATTR_FORMAT, scope, formdata.format);
                
                // default of whether or not this entry is an exact entry edit
                boolean exactRequested = NativeTypeConversion.stringToBoolean(
                        Edit.this.getAttributeValue(ATTR_EXACT,
                        scope, null),
                        this.formdata.editexactentry);
                
                this.ne = this.context.getSdkFactory().createNewEntryEdit(
                                                                          this.targets[0],
                                                                          this.context,
                                                                          this.format,
                                                                          exactRequested);
            }
            catch(AuthenticationException ae) {
                // With denied set to login, bail is called on the context; the unauthorized flag
                // is still set afterwards.
                String denied = Edit.this.getAttributeValue("denied", scope, "error");
                if(denied.equals("login")) {
                    try {
                        ae.bail(scope.getContext());
                    }
                    catch(IOException e) {
                        // ignore the return... the above is just to bail
                    }
                }
                this.unauthorized = true;
            } catch (EntryOutOfRangeException eore) {
                this.invalidtarget = true;
            }
        }
        
        /**
         * Only the edit id from form data becomes a target; without it the result is null, which
         * tryInit reports as no target.
         */
        protected TractionId[] getTargets(Scope scope){
            if (this.formdata.editid != null){
                return new TractionId[]{this.formdata.editid};
            }else{
                return null;
            }
        }
        
        protected void setupNewEntryData(){
            // Once the form has been processed, the parent class fills in the entry data instead
            // of the fields below.
            if (this.formdata.processed){
                super.setupNewEntryData();
                return;
            }
            if(this.formdata.title != null) {
                this.ne.setTitle(this.formdata.title);
            }

            if(formdata.content != null) {
                this.ne.setContent(this.formdata.content);
            }

            if(this.formdata.labels != null) {
                this.ne.setLabels(this.formdata.labels);
            }

            if(this.formdata.relationships != null) {
                this.ne.setRelationships(this.formdata.relationships);
            }

            // Header volume is applied only within 0 to 3; any other value leaves the entry's
            // current setting.
            if(this.formdata.headervolume >= 0 && this.formdata.headervolume <= 3) {
                this.ne.setHeaderVolume(this.formdata.headervolume);
            }

            if(this.formdata.attachments_serialization != null) {
                List<FileData> attachments = 
                    ComplexPropertyList.getListFromSerialization(
                                                                 this.formdata.attachments_serialization,
                                                                 com.bralatix.sdk.file.FileData.class,
                                                                 "FileData");
                this.ne.setAttachments(attachments);
            }

            if(formdata.sections_encoded != null) {
                this.ne.setSectionsEncoded(this.formdata.sections_encoded);
            }

            if(this.formdata.children_encoded != null) {
                this.ne.setChildrenEncoded(this.formdata.children_encoded);
            }

            if(formdata.entrystyle != null) {
                this.ne.setEntryStyle(this.formdata.entrystyle);
            }

            if(this.ne.getTextOnly() == true) {
                this.ne.setEditMode("text");
            }
            else {
                if(this.format != null) {
                    this.ne.setEditMode(this.format);
                }
                else {
                    this.ne.setEditMode(this.format);
                }
            }

            PropStore2 auxstore = this.ne.getPropertyStore();
            int customcount = this.formdata.customparams.size();
            // Custom parameter names and values are paired by index, so both lists must have the
            // same length.
            for(int i = 0; i < customcount; i++){
                String name = this.formdata.customparams.get(i);
                String value = this.formdata.customvalues.get(i);
                auxstore.putProperty(name, value);
            }

            // Text-only content is applied only when the edit_textonly property is present on the
            // request url.
            if(SimpleProperties.loadString(this.context.getUrl(), "edit_textonly", null) != null) {
                this.ne.setTextOnly(this.formdata.plaintextcontent);
            }
        }
        
        private NewEdit newEdit(){
            return (NewEdit)this.ne;
        }
        
        /**
         * This runs only for a resolved target, so targets[0] is assumed to exist here.
         */
        protected void setCustomVariables(Scope scope){
            scope.setVariable("edit.notarget", "false");

            String projectname = this.targets[0].getProject().getName();
            int rec = this.targets[0].getEntry();
            TractionId targetHead = this.targets[0].getOriginal();
            // Targets are rendered as project name followed by entry number, for example a project
            // named Dev and entry 12 gives Dev12.
            scope.setVariable(VAR_EDIT_TARGET, projectname + rec);
            scope.setVariable(VAR_EDIT_TARGET_ORIGINAL, 
                              targetHead.getProject().getName() + targetHead.getEntry());
            scope.setVariable("edit.projectname", projectname);
            scope.setVariable(VAR_EDIT_RECORD_NUMBER, String.valueOf(rec));

            scope.setVariable(VAR_EDIT_TARGET_LOCKED, String.valueOf(targetHead.isEntryLocked(scope.getContext())));

            NewEdit ned = newEdit();
            // if we are editing an older version of the entry,
            // set the edit.exactentry flag
            boolean isCurrent = ned.isCurrent();
            // When an older revision is edited and no description was given, a localized default
            // naming that revision is stored before the description variable is set below.
            if(isCurrent == false) {
                if(this.formdata.editdesc == null || this.formdata.editdesc.length() == 0) {
                    this.formdata.editdesc = i18n.core("edit_default_edit_exact_entry_description",
                                                       new String[] { projectname + rec });
                }

                scope.setVariable(VAR_EDIT_EXACT_ENTRY, "true");
            }
            else {
                scope.setVariable(VAR_EDIT_EXACT_ENTRY, "false");
            }

            if(ned.isCurrentPublishedWithLaterInvisibleDrafts() == true) {
                scope.setVariable(VAR_EDIT_LATEST_PUBLISHED_WITH_LATER_INVISIBLE_DRAFTS, "true");
            }
            else {
                scope.setVariable(VAR_EDIT_LATEST_PUBLISHED_WITH_LATER_INVISIBLE_DRAFTS, "false");
            }

            // set the edit description
            scope.setVariable(VAR_EDIT_EDIT_DESC, this.formdata.editdesc);

            // does this entry have any initial goto page names?
            boolean hasInitialNames = false;
            for(PageNameState name : ne.getPageNameStates()) {
                // A page name state with number -1 has no entry number; any other value counts as
                // an initial link by name.
                if(name.number != -1) {
                    hasInitialNames = true;
                    break;
                }
            }

            SimpleProperties.saveBoolean(scope, VAR_EDIT_LINK_BY_NAMES_INITIAL, hasInitialNames);
        }
        
        protected void setCustomErrorConditions(Scope scope){
            scope.setVariable(VAR_EDIT_INACTIVE_TARGET,
                              Boolean.toString(this.inactivetarget));
            scope.setVariable("edit.unauthorized", 
                              Boolean.toString(this.unauthorized));
            scope.setVariable("edit.invalidtarget", 
                              Boolean.toString(this.invalidtarget));
            scope.setVariable("edit.notarget", 
                              Boolean.toString(this.notarget));
            
            
            // With no target, the target variables are set to empty strings so templates see
            // defined values.
            if (this.notarget) {
                scope.setVariable(VAR_EDIT_TARGET, "");
                scope.setVariable("edit.projectname", "");
                scope.setVariable(VAR_EDIT_RECORD_NUMBER, "");
            } else if (this.invalidtarget || this.inactivetarget) {
                if (this.targets != null && this.targets.length > 0) {
                    String projectname = this.targets[0].getProject().getName();
                    int rec = this.targets[0].getEntry();
                    scope.setVariable(VAR_EDIT_TARGET, projectname + rec);
                    scope.setVariable("edit.projectname", projectname);
                    scope.setVariable(VAR_EDIT_RECORD_NUMBER, String.valueOf(rec));
                }
            }
            
            scope.setVariable("edit.erased",
                              Boolean.toString(this.targeterased));
        }
    }

}
