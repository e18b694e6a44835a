package tsi.sdk.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DraftNotVisibleException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ServerSettings;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.data.Form;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.RequestedTemplate;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.util.LabelNameUtil;
import com.bralatix.sdk.util.MailUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.view.action.AbstractNewEntryFormLauncherViewAction;

import core.traction.sdk.security.PermissionsTestModerationMode;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

import tsi.sdk.Context_;
import tsi.sdk.data.entry.EntryFormUtil;

/**
 * Provides default handling for creating entry forms and subclasses.
 */
public class EntryForm
        extends Form
{

    /**
     * Returns the "classic property name" of a "classic entry form field name" (i.e. "edit_" prefix).
     * This property name is used with Entry property methods.
     *
     * @param classicFormFieldName the "classic entry form field name" (i.e. "edit_" prefix)
     * @return the "classic property name" to use with Entry property methods
     */
    public static final String getPropertyNameFromClassicFormFieldName(String classicFormFieldName)
    {
        // Only a case-sensitive leading "edit_" is stripped, so "edit_email_to" becomes
        // "email_to"; a name without the prefix comes back unchanged.
        return Strings.CS.removeStart(classicFormFieldName, "edit_");
    }

    /** Appends a {@code "to do"} topic label to the {@code tags} property of the values */
    public static final void addToDoTag(GetPutProperty values)
    {
        // The label is passed with its own quotes so the multi-word "to do" stays a single topic
        // label; appending with a space separator keeps any existing tags.
        String value = LabelNameUtil.getViewFormattedLabelName(null, LabelType.TOPIC, "\"to do\"", true);
        values.appendToProperty("tags", value, " ");
    }
    
    public EntryForm(Context context, FormDefinition definition)
    {
        super(context, definition);
    }

    @Override
    public void onBeforeCreateSources(GetPutProperty values)
    {
        // Project properties are moved into the defaults first, so every later branch (edit, read
        // or new) sees the same project handling.
        this.translateProjectProperties(values);
        
        // The first branch that applies wins: a valid edit target, then a readable read= entry,
        // then the URL's current entry. Only when none applies is the form filled as a new entry.
        if (this.hasValidAndSupportedEditTarget())
        {
            return;
        }
        
        if (this.hasValidAllowedReadFqid())
        {
            return;
        }
        
        if (this.setEditFqidFromCurrentEntry())
        {
            return;
        }
        
        this.defaultSetValuesForNewEntry(values);
    }
    
    /**
     * Performs default handling to set values for "new" entries (not edits).
     */
    protected final void defaultSetValuesForNewEntry(GetPutProperty values)
    {
        // Relationships run first because a single target may set the default projid. Comment and
        // email-reply handling may then overwrite it, and setDefaultProject fills it in only if no
        // project was found by then.
        this.setRelationships(values);
        
        this.setCommentProperties(values);
        
        this.setEmailReplyProperties(values);
        
        // The forward link name is read from the form properties as they are now, after
        // translateProjectProperties has moved the project keys out of them.
        final PageName forwardLinkName = EntryFormUtil.getForwardLinkPageName(this.context, this.formProperties());
        
        // only a missing or global forward link gets a default project
        if (forwardLinkName == null || forwardLinkName.isGlobal())
        {
            this.setDefaultProject(values);
        }
        
        // The list context goes last. It only writes its own default key and does not depend on
        // the project.
        this.setDefaultListContext(values);
    }
    
    protected final Context_ ctx()
    {
        // This cast throws ClassCastException if the form was built with a context that is not a
        // Context_.
        return (Context_)this.context;
    }
    
    protected final void translateProjectProperties(GetPutProperty values)
    {
        // Each key is moved out of the form properties into the defaults, so later lookups find
        // these project values only through getFormPropertyDefaults.
        this.moveFormPropertyToDefault("projid");
        this.moveFormPropertyToDefault("proj");
        this.moveFormPropertyToDefault("project");
        
        // project_required is used only when values has no explicit project; an existing project
        // value is never overwritten here.
        if ( ! values.hasProperty("project"))
        {
            final String requiredProject = this.formProperties().getProperty("project_required");
            if (requiredProject != null)
            {
                values.putProperty("project", requiredProject);
            }
        }
    }
    
    private final void moveFormPropertyToDefault(String propName)
    {
        final String propValue = this.formProperties().getProperty(propName);
        if (propValue != null)
        {
            // The property is removed before it is re-added under the defaults, so the value lives
            // in only one place afterwards.
            this.formProperties().removeProperty(propName);
            this.getFormPropertyDefaults().putProperty(propName, propValue);
        }
    }
    
    /**
     * Same as {@link #hasValidAndSupportedEditTarget()}.
     * 
     * @see #hasValidAndSupportedEditTarget()
     */
    @Deprecated
    protected final boolean hasValidAllowedEditFqid()
    {
        return this.hasValidAndSupportedEditTarget();
    }
    
    /**
     * Checks that the edit target exists and refers to a supported
     * {@link TractionId} (with permission).
     * 
     * @return {@code true} if the edit target is valid, passes the edit (or exact edit)
     *         permission check and {@link #checkSupportedEditTargetX(TractionId, boolean)}
     */
    protected final boolean hasValidAndSupportedEditTarget()
    {
        final TractionId edit = this.getEditTargetId();
        if (edit == null || ! edit.isValid())
        {
            return false;
        }
        
        // exact= selects the stricter exact-edit permission check; when the property is missing it
        // is treated as false.
        final boolean exact = SimpleProperties.loadBoolean(this.formProperties(), "exact", false);
        
        // 1. check basic permissions
        if (exact)
        {
            if ( ! this.context.getSecurityManager().checkEditExactQ(edit))
            {
                return false;
            }
        }
        else
        {
            if ( ! this.context.getSecurityManager().checkEditQ(edit))
            {
                return false;
            }
        }
        
        // 2. check entry type
        this.checkSupportedEditTargetX(edit, exact);
        
        return true;
    }
    
    /**
     * Performs more checks on edit entry targets.
     * 
     * <p>
     * It is within this method that forms validate that the target entry is valid for the
     * kind of form.
     *
     * @param id the edit fqid target
     * @param exact {@code true} when the form is an exact edit form
     * 
     * @see #checkValidEditTargetDefaultQ()
     */
    protected void checkSupportedEditTargetX(TractionId id, boolean exact)
    {
        // sub-class method for specific permitted entry class checks
    }
    
    /**
     * Default check for valid plain "edit" target fqid.
     * 
     * @return {@code true} when there is a valid edit target and its entry class was checked
     * 
     * @see #checkSupportedEditTargetX(TractionId, boolean)
     * @see #getEditTargetId()
     * @see #checkEditTargetEntryClassX(TractionId)
     */
    protected final boolean checkValidEditTargetDefaultQ()
    {
        final TractionId editId = this.getEditTargetId();
        if (editId == null || ! editId.isValid())
        {
            return false;
        }
        
        this.checkEditTargetEntryClassX(editId);
        
        return true;
    }
    
    /**
     * Checks the edit ID's {@link EntryClass}.
     * 
     * @throws ConfigurationException when the EntryClass does not match the
     *         {@link FormDefinition#getExpectedEntryClass(Context)}
     *         
     * @see #getEditTargetId()
     */
    protected final void checkEditTargetEntryClassX(TractionId editId)
    {
        final EntryClass actual;
        try
        {
            // The entry is loaded at details volume ('d') so that its EntryClass is available.
            actual = this.context.getJournal().getEntry(editId, this.getDetailsJournalRequest()).getEntryClass();
        }
        catch (AuthenticationException | DraftNotVisibleException e)
        {
            // An authentication or draft-visibility failure is reported as a configuration
            // problem. Any other journal failure is logged and rethrown as a runtime error.
            throw new ConfigurationException(e);
        }
        catch (JournalException e)
        {
            Debug.logError(e, "Unable to load the edit target " + editId);
            throw new TractionRuntimeException(e);
        }
        
        final EntryClass expected = this.definition.getExpectedEntryClass(this.context);
        // This throws NullPointerException if the definition has no expected entry class.
        if ( ! expected.equals(actual))
        {
            throw new ConfigurationException("Cannot edit an entry of EntryClass " + actual + " with this form (must be " + expected + ").");
        }
    }
    
    /**
     * Loads the required entry named by a form property, with no checks beyond loading it.
     * 
     * @param formPropName the form property (e.g. {@code fqid}, {@code fqid_of_relationships_target})
     * @param nameDescription used in error messages as the name of the entry target
     * @return the loaded non-null entry
     * @throws MessageException when the ID is missing or invalid, or the entry can't be accessed
     */
    protected final Entry getRequiredEntryFromFormProperties(String formPropName, String nameDescription)
    {
        // Long.MIN_VALUE marks the property as absent, so a real fqid of that value is also
        // reported as missing.
        final long fqid = this.formProperties().getLongProperty(formPropName, Long.MIN_VALUE);
        if (fqid == Long.MIN_VALUE)
        {
            throw new MessageException("Missing " + nameDescription + ".");
        }
        
        final TractionId id = this.context.getSdkFactory().createTractionId(fqid);
        if ( ! id.isValid())
        {
            throw new MessageException("Invalid " + nameDescription + " ID.");
        }
        
        try
        {
            // A clean journal request is used, so the load does not depend on the current default
            // request's filters.
            return this.context.getJournal().getEntry(id, this.context.createCleanJournalRequest());
        }
        catch (AuthenticationException | DraftNotVisibleException e)
        {
            throw new MessageException("Failed to load the requested " + nameDescription + ". (" + e.getMessage() + ")");
        }
        catch (JournalException e)
        {
            throw new TractionRuntimeException("Failed to load the requested " + nameDescription + ". (" + e.getMessage() + ")");
        }
    }

    /**
     * Checks that the {@code read=} form property refers to an entry the user may read.
     * 
     * @return {@code true} when the {@code read=} entry passes the read permission checks
     */
    @Deprecated
    protected final boolean hasValidAllowedReadFqid()
    {
        // The fqid comes from the "read" namespace. When it is absent, the id built from it is
        // expected to fail the read check.
        final TractionId readId = this.context.getSdkFactory().createTractionId(SimpleProperties.loadLong(this.formProperties().getNamespace("read"), "fqid"));
        if ( ! this.ctx().security().checkReadQ(readId, PermissionsTestModerationMode.PERMISSION))
        {
            return false;
        }
        
        // exact forms also require permission to read the history
        if (SimpleProperties.loadBoolean(this.formProperties(), "exact", false))
        {
            return this.context.getSecurityManager().checkReadHistoryQ(readId);
        }
        else
        {
            return true;
        }
    }
    
    /**
     * Sets the {@code fqid} form property from the current entry of the URL, if permission
     * checks pass.
     * 
     * @return {@code true} only when there is a current entry and the entry passes edit checks
     */
    protected final boolean setEditFqidFromCurrentEntry()
    {
        // Only the URL's current entry is tried here. An edit check that fails leaves the fqid
        // form property untouched.
        final TractionId edit = this.context.getUrl().getCurrentEntry();
        
        if (edit == null)
        {
            return false;
        }
        
        // check edit target permissions
        if (SimpleProperties.loadBoolean(this.formProperties(), "exact", false))
        {
            if ( ! this.context.getSecurityManager().checkEditExactQ(edit))
            {
                return false;
            }
        }
        else
        {
            if ( ! this.context.getSecurityManager().checkEditQ(edit))
            {
                return false;
            }
        }
        
        // Writing fqid is what makes this entry the edit target that later code sees.
        SimpleProperties.saveLong(this.formProperties(), "fqid", edit.getFqid());
        
        return true;
    }
    
    /**
     * Pre-sets up relationships.  {@code edit_targets} and {@code edit_verbs} are sent to
     * the form.
     */
    protected final void setRelationships(GetPutProperty values)
    {
        final String verbs = SimpleProperties.loadTrimmedOrEmpty(this.formProperties(), "edit_verbs");
        final String targets = SimpleProperties.loadTrimmedOrEmpty(this.formProperties(), "edit_targets");
        
        // Verbs and targets are sent to the form only as a pair; if either is blank, neither is
        // sent.
        if (! verbs.isEmpty() && ! targets.isEmpty())
        {
            SimpleProperties.saveString(values, "relationships_verbs", verbs);
            SimpleProperties.saveString(values, "relationships_targets", targets);
        }
        
        // Only a single target (no comma) can pick a default project. A target without verbs still
        // gets here, with an empty verb.
        if ( ! targets.isEmpty() && ! StringUtils.contains(targets, ','))
        {
            this.setDefaultProjectBySingleTarget(targets, verbs);
        }
    }
    
    /**
     * Used to determine whether {@link #setDefaultProject} has anything to do.
     */
    protected final boolean hasProject(GetPutProperty values)
    {
		// project_required is read from the form properties, but projid and proj are read from the
		// defaults, because translateProjectProperties has already moved them there.
		if (this.formProperties().hasProperty("project_required"))
		{
		    return true;
		}
		
		final GetProperty defaultsFromFormProps = this.getFormPropertyDefaults().toReadOnly();
		if (defaultsFromFormProps.hasProperty("projid") || defaultsFromFormProps.hasProperty("proj"))
		{
			return true;
		}
        
		if (values.hasProperty("project"))
		{
		    return true;
		}
		
        return false;
    }
    
    /**
     * Retrieves the project from {@code values}, falling back to the form property defaults.
     */
    protected final Project getProject(GetPutProperty values)
    {
        // Explicit values win over the form property defaults, and the forward link page name is
        // passed for resolving the project.
        return EntryFormUtil.getProject(values.toReadOnly().withDefaults(this.getFormPropertyDefaults()), EntryFormUtil.getForwardLinkPageName(this.context, this.formProperties().toReadOnly()));
    }
    
    /**
     * Retrieves the default project, trying various fallbacks as needed.
     */
    protected final Project getDefaultProject()
    {
        // An unparseable or missing definition projid becomes -1, which is expected to yield an
        // invalid project so the next fallback is tried.
        int projectId = NativeTypeConversion.stringToInt(this.definition.getDefaultValues().get("projid"), -1);
        
        // form definition "projid="
        Project project = this.context.getSdkFactory().createProject(projectId);
        if (project.isValid())
        {
            return project;
        }
        
        final GetProperty defaultsFromFormProps = this.getFormPropertyDefaults().toReadOnly();
        
        // form properties "projid="
        projectId = SimpleProperties.loadInt(defaultsFromFormProps, "projid", -1);
        project = this.context.getSdkFactory().createProject(projectId);
        if (project.isValid())
        {
            return project;
        }
        
		// form properties "proj="
        final String projectName = SimpleProperties.loadTrimmedOrEmpty(defaultsFromFormProps, "proj");
        project = this.context.getSdkFactory().createProject(projectName);
        if (project.isValid())
        {
            return project;
        }
        
        return null;
    }
    
    /**
     * Sets the default project based on a single relationship target and verb.
     * 
     * @param target a single fqid node (there is no handling of multiple targets)
     * @param verb the target relationship label (a leading '+' is ignored)
     */
    protected final void setDefaultProjectBySingleTarget(String target, String verb)
    {
        // ensure target is a TractionId
        final TractionId id = this.context.getRapidSelector().parseTractionId(target);
        if (id == null || ! id.isValid())
        {
            return;
        }
        
        // Only a leading '+' is removed, and only once, so "+comments" is treated like "comments".
        if (verb.indexOf('+') == 0)
        {
            verb = verb.substring(1);
        }
        
        if (LabelType.RESPONSE.hasTypePrefix(verb))
        {
            verb = LabelType.RESPONSE.getLabelNameWithNoTypePrefix(verb);
        }
        
        final GetPutProperty defaultsFromFormProps = this.getFormPropertyDefaults();
        
        // copy pm entry tag defaults
        if (("tasks".equals(verb) || "schedules".equals(verb))
            && ! defaultsFromFormProps.hasProperty("goal")
            && ! defaultsFromFormProps.hasProperty("milestone"))
        {
            this.copyPMEntryTagDefaults(id);
        }
        
        final TractionId rootId = id;
        final Project moderationProject = rootId.getProject().getDefaultProjectForComments(this.context);
        // For comments, the moderation project needs comment permission on the root and the method
        // stops there. Otherwise author permission in that project is enough to set projid.
        if ("comments".equals(verb) && (moderationProject != null && this.context.getSecurityManager().checkCommentQ(rootId, moderationProject)))
        {
            SimpleProperties.saveInt(defaultsFromFormProps, "projid", moderationProject.getId());
            return;
        }
        
        if (moderationProject != null && this.context.getSecurityManager().checkAuthorQ(moderationProject))
        {
            SimpleProperties.saveInt(defaultsFromFormProps, "projid", moderationProject.getId());
        }
    }
    
    /**
     * Sets comment properties.
     * 
     * <p>
     * {@code projid} is only set when the commentor has permission to comment.
     */
    protected final void setCommentProperties(GetPutProperty values)
    {
        // The reply target comes from the comment namespace fqid. Without read permission in the
        // current mode, nothing is changed.
        final TractionId replyTargetId = this.context.getSdkFactory().createTractionId(SimpleProperties.loadLong(this.formProperties().getNamespace("comment"), "fqid"));
        // require read permission
        if ( ! this.context.getSecurityManager().checkReadInModeQ(replyTargetId))
        {
            return;
        }
        
        final Project project = this.getCommentPostProject(replyTargetId);
        if (project != null)
        {
            // This can overwrite a projid set earlier from a relationship target.
            SimpleProperties.saveInt(this.getFormPropertyDefaults(), "projid", project.getId());
            return;
        }
    }
    
    // the target's comment project if permitted, else the current journal request project if permitted
    protected final Project getCommentPostProject(TractionId replyTargetId)
    {
        final TractionId rootId = replyTargetId;
        
        final Project moderationProject = rootId.getProject().getDefaultProjectForComments(this.context);
        if (moderationProject != null && this.context.getSecurityManager().checkCommentQ(rootId, moderationProject))
        {
            return moderationProject;
        }
        
        final CJournalRequest jreq = this.context.getDefaultJournalRequest();
        // A journal request that spans all projects has no single project to fall back on.
        if ( ! jreq.includesAllProjects())
        {
            final Project jreqProject = jreq.getProject();
            if (jreqProject != null && this.context.getSecurityManager().checkCommentQ(rootId, jreqProject))
            {
                return jreqProject;
            }
        }
        
        return null;
    }
    
    /**
     * Set email reply-to and to properties.
     */
    protected final void setEmailReplyProperties(GetPutProperty values)
    {
        final TractionId replyTargetId = this.context.getSdkFactory().createTractionId(SimpleProperties.loadLong(this.formProperties(), SimplePropertyNameMapper.ns("emailreply", "fqid")));
        if ( ! this.context.getSecurityManager().checkReadInModeQ(replyTargetId))
        {
            return;
        }
        
        // The moderation project is applied only when no project has been chosen yet, unlike
        // setCommentProperties, which always writes it.
        if ( ! this.hasProject(values))
        {
            final Project moderationProject = replyTargetId.getProject().getDefaultProjectForComments(this.context);
            if (moderationProject != null && this.context.getSecurityManager().checkCommentQ(replyTargetId, moderationProject))
            {
                SimpleProperties.saveInt(this.getFormPropertyDefaults(), "projid", moderationProject.getId());
            }
        }
        
        this.setReplyTo(values);
        this.setTo(values, replyTargetId);
        
        // From, cc and bcc are copied from the classic edit_ fields only; no default is computed
        // for them.
        this.hasExistingPropertyOrTranslateFromClassicProperty(values, "edit_email_from");
        this.hasExistingPropertyOrTranslateFromClassicProperty(values, "edit_email_cc");
        this.hasExistingPropertyOrTranslateFromClassicProperty(values, "edit_email_bcc");
        
        final ServerSettings serverSettings = this.context.getServer().getSettings();
        // The server defaults and their locked flags are applied only when the form gives no email
        // format of its own. The same holds for include-links below.
        if ( ! this.hasExistingPropertyOrTranslateFromClassicProperty(values, "edit_email_format"))
        {
            // The enum name is lowercased, for example HTML becomes "html".
            values.putProperty("email_format", serverSettings.getDefaultEmailMessageFormat().name().toLowerCase());
            values.putBooleanProperty("email_format_locked", serverSettings.isDefaultEmailMessageFormatLocked());
        }
        if ( ! this.hasExistingPropertyOrTranslateFromClassicProperty(values, "edit_email_include_links"))
        {
            values.putBooleanProperty("email_include_links", serverSettings.getDefaultEmailMessageIncludeLinks());
            values.putBooleanProperty("email_include_links_locked", serverSettings.isDefaultEmailMessageIncludeLinksLocked());
        }
    }
    
    /**
     * Sets the default project when the form has no project yet, using the default journal
     * request project if the user may author in it.
     */
    protected final void setDefaultProject(GetPutProperty values)
    {
        if (this.hasProject(values))
        {
            return;
        }
        
        final Project defaultJreqProj = this.getDefaultProjectAuthorPermission();
        if (defaultJreqProj != null)
        {
            SimpleProperties.saveInt(this.getFormPropertyDefaults(), "projid", defaultJreqProj.getId());
        }
    }
    
    /**
     * If the default journal request has a single project and the user may author in it,
     * gives back this {@link Project}.
     */
    protected final Project getDefaultProjectAuthorPermission()
    {
        final CJournalRequest jreq = this.context.getDefaultJournalRequest();
        if ( ! jreq.includesAllProjects())
        {
            final Project defaultProject = jreq.getProject();
            // The journal request's single project must allow authoring; otherwise null is
            // returned and no default is set.
            if (this.context.getSecurityManager().checkAuthorQ(defaultProject))
            {
                return defaultProject;
            }
        }
        return null;
    }
    
    protected final boolean hasExistingPropertyOrTranslateFromClassicProperty(GetPutProperty values, String classicFormFieldName)
    {
        return this.hasExistingPropertyOrTranslateFromClassicProperty(values, classicFormFieldName, EntryForm.getPropertyNameFromClassicFormFieldName(classicFormFieldName));
    }
    
    /**
     * Sets the {@code fieldName} to the value of {@code classicFormFieldName} when not otherwise
     * set through the form.
     * 
     * @param classicFormFieldName the "classic" field name in the form properties
     */
    protected final boolean hasExistingPropertyOrTranslateFromClassicProperty(GetPutProperty values, String classicFormFieldName, String fieldName)
    {
        if (values.hasProperty(fieldName))
        {
            return true;
        }
        
        // A default from the definition or from the form property defaults counts as already set,
        // so the classic value does not overwrite it.
        if (this.definition.getDefaultValues().get(fieldName) != null || this.getFormPropertyDefaults().hasProperty(fieldName))
        {
            return true;
        }
        
        // A blank classic value is treated as absent because it is loaded trimmed-or-null.
        final String value = SimpleProperties.loadTrimmedOrNull(this.formProperties(), classicFormFieldName);
        if (value != null)
        {
            values.putProperty(fieldName, value);
            return true;
        }
        
        return false;
    }
    
    /**
     * Sets email reply-to address
     */
    protected final void setReplyTo(GetPutProperty values)
    {
        if (this.hasExistingPropertyOrTranslateFromClassicProperty(values, "edit_email_replyto"))
        {
            return;
        }
        // A non-blank definition default also stops the fallback to the user's own address.
        if (StringUtils.isNotBlank(this.definition.getDefaultValues().get("email_replyto")))
        {
            return;
        }
        
        final String replyTo = MailUtil.getPreferredEmailAddressWithFriendlyName(this.context, this.context.getUser());
        if (replyTo != null)
        {
            values.putProperty("email_replyto", replyTo);
        }
    }
    
    /**
     * Sets email to address
     */
    protected final void setTo(GetPutProperty values, TractionId replyTargetId)
    {
        if (this.hasExistingPropertyOrTranslateFromClassicProperty(values, "edit_email_to"))
        {
            return;
        }
        
        final String to = this.getEmailReplyAddress(replyTargetId);
        if (to != null)
        {
            values.putProperty("email_to", to);
        }
    }
    
    /**
     * Returns the email reply address of the entry, or {@code null} when it can't be loaded.
     */
    protected final String getEmailReplyAddress(TractionId replyTargetId)
    {
        try
        {
            // This uses the default journal request, so the entry must be visible under the
            // current request. A failure to load gives null instead of an error.
            return this.context.getJournal().getEntry(replyTargetId, this.context.getDefaultJournalRequest()).getEmailReplyAddress().getAddressWithFriendlyName();
        }
        catch (JournalException | AuthenticationException e)
        {
            Debug.logWarning(e, "Unable to get email reply address from entry " + replyTargetId);
            return null;
        }
    }
    
    /**
     * Copies "pm entry" properties from an entry into the mutable form properties "default" namespace.
     * 
     * @see AbstractNewEntryFormLauncherViewAction#copyPMEntryTagDefaults(Entry, GetPutProperty)
     * @see Form#getFormPropertyDefaults()
     */
    protected final void copyPMEntryTagDefaults(TractionId id)
    {
        // The default request is copied so turning off search-active does not change the shared
        // request.
        final JournalRequest jrequest = this.context.getDefaultJournalRequest().copy();
        jrequest.setSearchActive(false);
        try
        {
            // Defaults are written into the "default" namespace of the form properties, the same
            // place getFormPropertyDefaults reads from.
            AbstractNewEntryFormLauncherViewAction.copyPMEntryTagDefaults(this.context.getJournal().getEntry(id, jrequest), this.formProperties().getNamespace("default"));
        }
        catch (JournalException | AuthenticationException e)
        {
            Debug.logWarning(Debug.forms, e, "Failed to load entry " + id);
        }
    }
    
    /** calls {@link FormDefinition#getExpectedEditTarget(Context)} */
    @Override
    public TractionId getEditTargetId()
    {
        return this.definition.getExpectedEditTarget(this.context);
    }
    
    /**
     * Provides default handling for the {@code listctx=} form property, if and only if
     * {@code params[property][_list_context]} field is defined, the {@code listctx=} is not
     * blank, and neither the field nor its default are already in the values.
     *
     * @param values the form values
     */
    protected void setDefaultListContext(GetPutProperty values)
    {
        final String defaultListCtx = this.formProperties().getProperty("listctx");
        
        if (StringUtils.isBlank(defaultListCtx))
        {
            return;
        }
        
        // The field name is namespaced under "property", for example property._list_context, and
        // its default key is derived from that name.
        final String fieldName = SimplePropertyNameMapper.ns("property", "_list_context");
        if (this.definition.getField(fieldName) == null)
        {
            return;
        }
        
        final String defaultPropName = SimplePropertyNameMapper.defaultNs(fieldName);
        if (values.hasProperty(fieldName) || values.hasProperty(defaultPropName))
        {
            return;
        }
        
        SimpleProperties.saveString(values, defaultPropName, defaultListCtx);
    }
    
    /**
     * Returns {@code true} when content or attachments have a value or default.
     */
    protected final boolean hasContentOrAttachments(GetPutProperty values)
    {
        // Returns false only when neither content nor attachments has a value or a default.
        if ( ! this.hasValueOrDefault(values, "content") && ! this.hasValueOrDefault(values, "attachments"))
        {
            return false;
        }
        
        return true;
    }
    
    /**
     * Sets <code>content</code> and <code>attachments</code> properties in {@code values} from an entry template.
     *
     * @param values a property store under construction
     * @param templateId must be a template
     * @return {@code true} when a template was loaded and used successfully
     */
    protected final boolean setContentAndAttachmentsFromTemplate(GetPutProperty values, TractionId templateId)
    {
        if (templateId == null)
        {
            return false;
        }
        
        try
        {
            // Passing false to RequestedTemplate, and null as the first argument, leaves those
            // choices to the SDK. Runtime exceptions are also caught, so a bad template id logs
            // and returns false instead of failing the form.
            final NewEntry entry = this.context.getSdkFactory().createNewEntryFromEntry(null, RequestedTemplate.getInstance(this.context, templateId, false));
            this.setContentAndAttachmentsFromTemplate(values, entry);
            
            return true;
        }
        catch (AuthenticationException | DraftNotVisibleException e)
        {
            Debug.logWarning(Debug.forms, e, "Failed to load target template " + templateId);
        }
        catch (JournalException | RuntimeException e)
        {
            Debug.logError(e, "Failed to load template " + templateId);
        }
        
        return false;
    }
    
    /**
     * Sets <code>content</code> and <code>attachments</code> properties in {@code values} from an entry template.
     *
     * @param values a property store under construction
     * @param templateNewEntry must use a template, but the template must have already loaded
     */
    protected final void setContentAndAttachmentsFromTemplate(GetPutProperty values, NewEntry templateNewEntry)
    {
        values.putProperty("content", templateNewEntry.getContent());

        final List<FileData> attachments = templateNewEntry.getAttachments();
        final GetPutProperty attachmentsNs = values.getNamespace("attachments");
        
        // The null key stores the serialized list as the value of the attachments namespace
        // itself, next to its count, next_number and allowed entries.
        SimpleProperties.saveString(attachmentsNs, null, ComplexPropertyList.getSerializationFromList(attachments));
        SimpleProperties.saveString(attachmentsNs, "count", String.valueOf(attachments.size()));
        // next_number comes from the template, so new attachments do not reuse numbers already in
        // use.
        SimpleProperties.saveString(attachmentsNs, "next_number", String.valueOf(templateNewEntry.getNextAttachmentNumber()));
        SimpleProperties.saveString(attachmentsNs, "allowed", String.valueOf(templateNewEntry.attachmentsAllowed()));
    }
    
    /** Returns a JournalRequest to load the target edit. */
    protected CJournalRequest getDetailsJournalRequest()
    {
        final JournalRequest jrequest = this.context.createCleanJournalRequest();
        // Volume 'd' requests details, which the entry class check needs.
        jrequest.setVolume('d');
        return jrequest;
    }
    
}
