/*
 * Fills in defaults for an entry-posting form before its sources are created, working from the
 * form's own properties and the request context. onBeforeCreateSources first moves the legacy
 * project keys to default keys. It then stops early if fqid names an entry the user may edit, if
 * read.fqid passes the read checks, or if the current URL entry is editable, in which case that
 * entry's id is saved as fqid. Otherwise the relationship, comment and email-reply steps run, then
 * a journal-request project fallback and a list context default. Helpers check rights through the
 * context's security manager and write either to the inherited properties or to the values store
 * passed in.
 */
package tsi.sdk.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.Form;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropNamespace;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.MailUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewGenUtil;
import com.bralatix.view.action.NewArticle;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.data.entry.EntryFormUtil;

public class EntryForm extends Form
{
    public EntryForm(Context context, FormDefinition layout, PropStore properties)
    {
        super(context, layout, properties);
    }

    /**
     * Adds default properties based on current state and posting conditions like
     * project availability.
     */
    @Override
    public void onBeforeCreateSources(PropStore values)
    {
        // Runs first so that the later checks of default_projid and default_proj see values moved
        // from the legacy projid and proj keys.
        translateProjectProperties();

        // The three early returns are tried in order; when any one succeeds, no relationship,
        // reply, project or list context defaults are added.
        if (hasValidAllowedEditFqid())
        {
            return;
        }
        if (hasValidAllowedReadFqid())
        {
            return;
        }
        if (setEditFqidFromCurrentEntry())
        {
            return;
        }
        // The relationship and comment steps save default_projid whenever they find a project, so
        // a comment project replaces one from a single target; the email step only fills it when
        // hasProject finds none.
        setRelationships(values);
        setCommentProperties(values);
        setEmailReplyProperties(values);
        // A non-global forward link page skips setDefaultProject; with no forward link or a global
        // one, the journal-request project may be used.
        PageName forwardLinkName = EntryFormUtil.getForwardLinkPageName(context, properties);
        if (forwardLinkName != null && !forwardLinkName.isGlobal())
        {
            // avoid setting a default project for form that explicitly per-form context
            // forms intended for global use should not have a per-form property context
        } else
        {
            setDefaultProject(values);
        }
        setDefaultListContext(values);
    }

    // This is useful if you are trying to modify an existing layout that desginated
    // projid and proj as the settings key of values and you would like to use them
    // as defaults instead
    protected final void translateProjectProperties()
	{
		// Moves the value and clears the old key, e.g. projid=12 becomes default_projid=12 with
		// projid set to null; proj is handled the same way.
		String projId = properties.getProperty("projid");
		if (projId != null)
		{
			properties.putProperty("projid", null);
			properties.putProperty("default_projid", projId);
		}
		String projName = properties.getProperty("proj");
		if (projName != null)
		{
			properties.putProperty("proj", null);
			properties.putProperty("default_proj", projName);
		}
	}

    protected final boolean hasValidAllowedEditFqid()
    {
        // True only when fqid names a valid entry and the user passes the edit check; with
        // exact=true the stricter checkEditExactQ decides instead of checkEditQ.
        TractionId edit = getEditTargetId();
        if (!edit.isValid())
        {
            return false;
        }
        if (SimpleProperties.loadBoolean(properties, "exact", false))
        {
            return context.getSecurityManager().checkEditExactQ(edit);
        } else
        {
            return context.getSecurityManager().checkEditQ(edit);
        }
    }

    @Deprecated
    protected final boolean hasValidAllowedReadFqid()
    {
        // An unset read.fqid loads as -1, and the id built from it goes through the read check
        // before anything else.
        TractionId readId = context.getSdkFactory().createTractionId(context, SimpleProperties.loadLong(properties, PropNamespace.ns("read", "fqid"), -1));
        if (!context.getSecurityManager().checkReadQ(readId))
        {
            return false;
        }
        // With exact=true the result comes from the history read check; otherwise the plain read
        // check is asked again and decides.
        if (SimpleProperties.loadBoolean(properties, "exact", false))
        {
            return context.getSecurityManager().checkReadHistoryQ(readId);
        } else
        {
            return context.getSecurityManager().checkReadQ(readId);
        }
    }

    protected final boolean setEditFqidFromCurrentEntry()
    {
        // Used only when fqid did not qualify; on success the entry's fqid is saved so
        // getEditTargetId returns it later.
        TractionId edit = context.getUrl().getCurrentEntry();
        if (edit == null)
        {
            return false;
        }
        if (SimpleProperties.loadBoolean(properties, "exact", false))
        {
            if (!context.getSecurityManager().checkEditExactQ(edit))
            {
                return false;
            }
        } else
        {
            if (!context.getSecurityManager().checkEditQ(edit))
            {
                return false;
            }
        }
        SimpleProperties.saveLong(properties, "fqid", edit.getFqid());
        return true;
    }

    protected final void setRelationships(PropStore values)
    {
        // Both keys default to empty and are trimmed, so blank values behave as absent.
        String verbs = SimpleProperties.loadString(properties, "edit_verbs", "").trim();
        String targets = SimpleProperties.loadString(properties, "edit_targets", "").trim();
        // Relationships are copied into values only when both verbs and targets are given.
        if (verbs.length() > 0 && targets.length() > 0)
        {
            SimpleProperties.saveString(values, "relationships_verbs", verbs);
            SimpleProperties.saveString(values, "relationships_targets", targets);
        }
        // A target list without a comma counts as one target, even when verbs is empty.
        if (targets.length() > 0 && targets.indexOf(',') < 0)
        {
            // a single target determines the default project
            setDefaultProjectBySingleTarget(targets, verbs);
        }
    }

    protected final boolean hasProject(PropStore values)
	{
		// A project counts as set if either default key is in properties or a project value is
		// already in values.
		return ((SimpleProperties.loadString(properties, "default_projid", null) != null) || (SimpleProperties.loadString(properties, "default_proj", null) != null) || (SimpleProperties.loadString(values, "project", null) != null));
	}

    protected final Project getDefaultProject()
    {
        // Tries the layout's projid default, then default_projid, then the default_proj name,
        // returning the first valid project or null; an absent layout projid is read as -1.
        int projectId = NativeTypeConversion.stringToInt((String) definition.getDefaultValues().get("projid"), -1);
        Project project = context.getSdkFactory().createProject(context, projectId);

        if (project.isValid())
        {
            return project;
        }
        projectId = SimpleProperties.loadInt(properties, "default_projid", -1);
        project = context.getSdkFactory().createProject(context, projectId);
        if (project.isValid())
        {
            return project;
        }
        String projectName = SimpleProperties.loadString(properties, "default_proj", "");
        project = context.getSdkFactory().createProject(context, projectName);
        if (project.isValid())
        {
            return project;
        }
        return null;
    }

    protected final void setDefaultProjectBySingleTarget(String target, String verb)
    {
        TractionId id = context.getRapidSelector().parseTractionId(target);
        // Returns without change when the target does not parse to a valid id.
        if (id == null || !id.isValid())
        {
            return;
        }
        // A leading plus is dropped before comparing, e.g. +:response:tasks is handled as
        // :response:tasks.
        if (verb.indexOf("+") == 0)
        {
            verb = verb.substring(1);
        }
        if (verb.equals(":response:tasks") || verb.equals(":response:schedules"))
        {
            // Tag defaults from the target entry are copied only when neither default_goal nor
            // default_milestone is set yet.
            if (SimpleProperties.loadString(properties, "default_goal", null) == null && SimpleProperties.loadString(properties, "default_milestone", null) == null)
            {
                copyPMEntryTagDefaults(id);
            }
        }
        // response to commends are always put into the special project for moderation
        // if you were granted comment rights in a different context, we respect that too
        Project moderationProject = id.getProject().getDefaultProjectForComments(context);
        // Comment verbs take the target project's comment project when the user may comment on the
        // target there.
        if (verb.endsWith(":response:comments") && context.getSecurityManager().checkCommentQ(id, moderationProject))
        {
            SimpleProperties.saveInt(properties, "default_projid", moderationProject.getId());
            return;
        }
        // This author check runs for every verb, so any single target still defaults to that
        // comment project when the user can author in it.
        if (context.getSecurityManager().checkAuthorQ(moderationProject))
        {
            SimpleProperties.saveInt(properties, "default_projid", moderationProject.getId());
            return;
        }
        // no permission to project or sub-tree for given verb/targets
    }

    protected final void setCommentProperties(PropStore values)
	{
		// comment.fqid loads as -1 when unset; the reply target must pass the read check before a
		// project is chosen.
		TractionId replyTargetId = context.getSdkFactory().createTractionId(context, SimpleProperties.loadLong(properties, PropNamespace.ns("comment", "fqid"), -1));
		if (!context.getSecurityManager().checkReadQ(replyTargetId))
		{
			// cannot see entry to reply to
			return;
		}

		Project project = getCommentPostProject(replyTargetId);
		if (project != null)
		{
			// Saves unconditionally, replacing any default_projid set from a single target.
			SimpleProperties.saveInt(properties, "default_projid", project.getId());
		}
	}

    protected final Project getCommentPostProject(TractionId replyTargetId)
    {
        // try global comments project first
        Project moderationProject = replyTargetId.getProject().getDefaultProjectForComments(context);
        if (context.getSecurityManager().checkCommentQ(replyTargetId, moderationProject))
        {
            return moderationProject;
        }
        // try default jrequest project
        CJournalRequest jreq = context.getDefaultJournalRequest();
        // A request covering all projects has no single project to offer, so that fallback is
        // skipped.
        if (!jreq.includesAllProjects())
        {
            Project jreqProject = jreq.getProject();
            if (jreqProject != null && context.getSecurityManager().checkCommentQ(replyTargetId, jreqProject))
            {
                return jreqProject;
            }
        }
        return null;
    }

    protected final void setEmailReplyProperties(PropStore values)
    {
        // emailreply.fqid loads as -1 when unset and must pass the read check before any reply
        // defaults are set.
        TractionId replyTargetId = context.getSdkFactory().createTractionId(context, SimpleProperties.loadLong(properties, PropNamespace.ns("emailreply", "fqid"), -1));
        if (!context.getSecurityManager().checkReadQ(replyTargetId))
        {
            // cannot see entry to reply to
            return;
        }
        // Unlike setCommentProperties, this fills the comment project only when no project is
        // configured yet.
        if (!hasProject(values))
        {
            // default to global project for comments
            Project moderationProject = replyTargetId.getProject().getDefaultProjectForComments(context);
            if (context.getSecurityManager().checkCommentQ(replyTargetId, moderationProject))
            {
                SimpleProperties.saveInt(properties, "default_projid", moderationProject.getId());
            }
        }
        // Reply-to and to are filled first; each keeps a value already in values, else copies the
        // classic edit_ property.
        setReplyTo(values);
        setTo(values, replyTargetId);
        // CC and BCC are optional, so the classic property may be empty,
        // but we copy it so that we always use the modern property
        hasExistingPropertyOrTranslateFromClassicProperty(values, "edit_email_from");
        hasExistingPropertyOrTranslateFromClassicProperty(values, "edit_email_cc");
        hasExistingPropertyOrTranslateFromClassicProperty(values, "edit_email_bcc");

        // set default format override properties from portal default
        ViewGenUtil vgu = context.getViewGenUtil();
        // Format and link options fall back to the portal's email reply settings, stored as
        // strings, when neither modern nor classic value exists.
        if (!hasExistingPropertyOrTranslateFromClassicProperty(values, "edit_email_format"))
        {
            values.putProperty("email_format", String.valueOf(vgu.getEmailReplyFormat()));
        }
        if (!hasExistingPropertyOrTranslateFromClassicProperty(values, "edit_email_include_links"))
        {
            values.putProperty("email_include_links", String.valueOf(vgu.getEmailReplyIncludeLinks()));
        }
    }

    protected final void setDefaultProject(PropStore values)
    {
        // an already configured project takes precedence
        if (hasProject(values))
        {
            return;
        }
        // Only a journal request limited to one project on which the user can author gives a
        // default; otherwise nothing is saved.
        Project defaultJreqProj = getDefaultProjectAuthorPermission();
        if (defaultJreqProj != null)
        {
            SimpleProperties.saveInt(properties, "default_projid", defaultJreqProj.getId());
        }
    }

    protected final Project getDefaultProjectAuthorPermission()
    {
        CJournalRequest jreq = context.getDefaultJournalRequest();
        if (!jreq.includesAllProjects())
        {
            Project defaultProject = jreq.getProject();
            if (context.getSecurityManager().checkAuthorQ(defaultProject))
            {
                return defaultProject;
            }
        }
        return null;
    }

    protected final boolean hasExistingPropertyOrTranslateFromClassicProperty(PropStore values, String sourcePropName)
    {
        // The modern key is the classic name without its edit_ prefix, e.g. edit_email_cc becomes
        // email_cc.
        return hasExistingPropertyOrTranslateFromClassicProperty(values, sourcePropName, getPropertyNameFromClassicFormFieldName(sourcePropName));
    }

    public static final String getPropertyNameFromClassicFormFieldName(String name)
    {
        // Removes the first five characters whatever they are; a name shorter than five characters
        // throws StringIndexOutOfBoundsException.
        return name.substring("edit_".length());
    }

    protected final boolean hasExistingPropertyOrTranslateFromClassicProperty(PropStore values, String sourcePropName, String key)
    {
        // A value already under key in values wins and nothing is copied.
        if (SimpleProperties.loadString(values, key, null) != null)
        {
            return true;
        }
        // The classic value is trimmed and copied only when non-blank; true means key now holds a
        // value.
        String value = SimpleProperties.loadString(properties, sourcePropName, "").trim();
        if (value.length() > 0)
        {
            values.putProperty(key, value);
            return true;
        }
        return false;
    }

    protected final void setReplyTo(PropStore values)
    {
        // classic layouts have the emailreplyto in the layout
        if (hasExistingPropertyOrTranslateFromClassicProperty(values, "edit_email_replyto"))
        {
            return;
        }
        // A non-blank layout default for email_replyto is left in charge, so no user address is
        // added.
        String defaultFromLayout = (String)(definition.getDefaultValues()).get("email_replyto");
        if (defaultFromLayout != null && defaultFromLayout.trim().length() > 0)
        {
            return;
        }
        // Otherwise the current user's preferred address with friendly name is used, skipped when
        // null or blank.
        String replyTo = MailUtil.getPreferredEmailAddressWithFriendlyName(context, context.getUser());
        if (replyTo == null)
        {
            return;
        }
        replyTo = replyTo.trim();
        if (replyTo.length() > 0)
        {
            values.putProperty("email_replyto", replyTo);
        }
    }

    protected final void setTo(PropStore values, TractionId replyTargetId)
    {
        // classic layouts have the to address in the layout
        if (hasExistingPropertyOrTranslateFromClassicProperty(values, "edit_email_to"))
        {
            return;
        }
        // The address comes from the reply target entry; null or blank leaves email_to unset.
        String to = getEmailReplyAddress(replyTargetId);
        if (to == null)
        {
            return;
        }
        to = to.trim();
        if (to.length() > 0)
        {
            values.putProperty("email_to", to);
        }
    }

    protected final String getEmailReplyAddress(TractionId replyTargetId)
    {
        try
        {
            // Any exception while loading the entry or its address is logged and turned into null.
            return context.getJournal().getEntry(replyTargetId, context.getDefaultJournalRequest()).getEmailReplyAddress().getAddressWithFriendlyName();
        } catch (Exception e)
        {
            Debug.logWarning(e, "Unable to get email reply address from entry " + replyTargetId);
            return null;
        }
    }

    protected final void copyPMEntryTagDefaults(TractionId id)
    {
        // Works on a copy so that turning off search active leaves the context's default request
        // unchanged.
        JournalRequest jrequest = context.getDefaultJournalRequest().copy();
        jrequest.setSearchActive(false);
        try
        {
            // Defaults are written into the default subspace of properties.
            NewArticle.copyPMEntryTagDefaults(context, context.getJournal().getEntry(id, jrequest), properties.getSubSpace("default"));
        } catch (JournalException e)
        {
            Debug.logWarning(Debug.forms, e, "Failed to load entry " + id);
        } catch (AuthenticationException e)
        {
            Debug.logWarning(Debug.forms, e, "Failed to load entry " + id);
        }
    }


    /**
     * Used to determine the parent entry in a post-style form (like Comments or NewArticle form).
     * @return The target entry a 'new' article or comment will be posted under (aka also referred to as "parent" in hierarchical terms). System id.
     */
    @Override
    public TractionId getEditTargetId()
    {
        // fqid may have been saved by setEditFqidFromCurrentEntry; when unset, -1 is used.
        return context.getSdkFactory().createTractionId(context, SimpleProperties.loadLong(properties, "fqid", -1));
    }

    protected void setDefaultListContext( PropStore values )
    {
        String defaultListCtx = properties.getProperty( "listctx" );
        // Nothing happens when listctx is null, empty or whitespace.
        if( StringUtils.isBlank( defaultListCtx ) )
        {
            return;
        }

        // only applies when the form has a list context field
        if( definition.getField( "property__list_context" ) == null )
        {
            return;
        }
        
        // maybe someone explicitly set the list context field for editing
        if( SimpleProperties.loadString( values, "property__list_context", null ) != null )
        {
            return;
        }
        
        // maybe someone explicitly set a default list context for editing
        if( SimpleProperties.loadString( values, "default_property__list_context", null ) != null )
        {
            return;
        }
        
        // ok, go with the property value in the url, if set
        SimpleProperties.saveString( values, "default_property__list_context", defaultListCtx );
    }

}
