/*
 * Records where a mail message should be posted and what to attach to it as directives are
 * applied: the post project and how it was chosen, reply target, entry class, relationships,
 * labels, users and label changes. PostProjectSource decides whether routing may move the message.
 * Data built by forSingleProject stays pinned to its project, because setPostProject refuses
 * changes while the source is SINGLE_PROJECT. forAnyProject starts with no project and lets each
 * setPostProjectFrom method replace the project and its source. The list fields stay null until
 * their first add, and the label rule getters read the post project's settings, so a project must
 * be set before they are called.
 */
package core.traction.sdk.mail.input;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ProjectSettings;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.edit.NewRelationship;
import com.bralatix.sdk.edit.NewSingleReclassify;
import com.bralatix.sdk.mail.input.AliasLabelRule;
import com.bralatix.sdk.mail.input.HeaderLabelRule;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import tsi.admin.ServerAdmin;

/**
 * Contains the results of applying mail directives to a message.
 * @see DirectiveDriver
 */
public final class DirectiveData
{
    /**
     * Only SINGLE_PROJECT forbids routing; every other source allows it.
     */
    @VisibleForTesting
    public enum PostProjectSource
    {
        SINGLE_PROJECT,
        RECIPIENT,
        DIRECTIVE,
        THREAD,
        CATCH_ALL,
        NONE;

        public final boolean allowProjectRouting()
        {
            if (this == SINGLE_PROJECT)
            {
                return false;
            }
            
            return true;
        }
    }

    /**
     * A null or empty list appends ", no users"; otherwise it appends ", users: " followed by the
     * items joined with spaces by the null-skipping joiner.
     */
    private static final void appendList(StringBuilder sb, Collection<?> list, String name)
    {
        sb.append(", ");

        if (CollectionsUtil.isNullOrEmpty(list))
        {
            sb.append("no ").append(name);
        }
        else
        {
            sb.append(name).append(": ");
            StringUtil.getNullSkippingJoiner(' ').appendTo(sb, list);
        }
    }

    @Override
    public final boolean equals(Object o)
    {
        if (o instanceof DirectiveData)
        {
            DirectiveData d = (DirectiveData)o;

            // labelChangeOperations is not compared, and hashCode leaves it out too, so the two
            // stay consistent.
            if (Objects.equals(postProject, d.postProject)
            &&  Objects.equals(replyTarget, d.replyTarget)
            &&  Objects.equals(postProjectSource, d.postProjectSource)
            &&  Objects.equals(relationships, d.relationships)
            &&  Objects.equals(entryClass, d.entryClass)
            &&  Objects.equals(entryLabelIds, d.entryLabelIds)
            &&  Objects.equals(users, d.users))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    @Override
    public final int hashCode()
    {
        // Fields are folded in with the usual 31 multiplier, and a null field is skipped entirely;
        // with only postProjectSource set, the hash is 1 * 31 + postProjectSource.hashCode().
        int hash = 1;

        if (postProject != null)
        {
            hash = (hash * 31) + postProject.hashCode();
        }

        if (replyTarget != null)
        {
            hash = (hash * 31) + replyTarget.hashCode();
        }

        hash = (hash * 31) + postProjectSource.hashCode();

        if (relationships != null)
        {
            hash = (hash * 31) + relationships.hashCode();
        }

        if (entryClass != null)
        {
            hash = (hash * 31) + entryClass.hashCode();
        }

        if (entryLabelIds != null)
        {
            hash = (hash * 31) + entryLabelIds.hashCode();
        }

        if (users != null)
        {
            hash = (hash * 31) + users.hashCode();
        }

        return hash;
    }

    /**
     * Pins the data to singleProject; later routing requests are ignored with a warning.
     */
    public static final DirectiveData forSingleProject(Project singleProject)
    {
        return new DirectiveData(singleProject, PostProjectSource.SINGLE_PROJECT);
    }

    public static final DirectiveData forAnyProject()
    {
        return new DirectiveData(null, PostProjectSource.NONE);
    }

    public static final DirectiveData forTesting(
        Project project,
        TractionId replyTarget,
        PostProjectSource postProjectSource,
        List<NewRelationship> relationships,
        EntryClass entryClass,
        Collection<TractionId> entryLabelIds, // list of Entries or Labels
        List<User> users,
        List<NewSingleReclassify> labelChangeOperations)
    {
        // Picks the factory by whether the source allows routing, then assigns every field
        // directly, bypassing the guard in setPostProject, so any pairing of project and source
        // can be built.
        DirectiveData ret = postProjectSource.allowProjectRouting()? forAnyProject() : forSingleProject(project);

        ret.postProject = project;
        ret.replyTarget = replyTarget;
        ret.postProjectSource = postProjectSource;
        ret.relationships = relationships;
        ret.entryClass = entryClass;
        ret.entryLabelIds = entryLabelIds;
        ret.users = users;
        ret.labelChangeOperations = labelChangeOperations;

        return ret;
    }

    private DirectiveData(Project postProject, PostProjectSource postProjectSource)
    {
        this.postProject = postProject;
        this.postProjectSource = postProjectSource;
    }

    public final Project getPostProject()
    {
        return postProject;
    }

    public final TractionId getReplyTarget()
    {
        return replyTarget;
    }

    private final void setPostProject(Project postProject, PostProjectSource projectSource)
    {
        // The check uses the current source, not projectSource. After forSingleProject(p) and then
        // setPostProjectFromDirective(q), a warning is logged and both p and SINGLE_PROJECT
        // remain. Under any other source the new project replaces the old one, and the last call
        // wins.
        if (!postProjectSource.allowProjectRouting())
        {
            Debug.logWarning("Ignoring request to set post project " + postProject + " on DirectiveData for a single project mailbox " + this.postProject + ".");
            return;
        }

        this.postProject = postProject;
        this.postProjectSource = projectSource;
    }

    public final void setReplyTarget(TractionId replyTarget)
    {
        this.replyTarget = replyTarget;
    }

    public final List<HeaderLabelRule> getHeaderLabelRules()
    {
        // Combine server rules with project settings
        List<HeaderLabelRule> rules = new ArrayList<>();

        // Server-wide rules come first, and only for routable data; a single project mailbox gets
        // just its project's rules, which are appended after.
        if (postProjectSource.allowProjectRouting())
        {
            rules.addAll(ServerAdmin.getJournalInfo().getJournalDataInterpreter().getMailboxHeaderLabelRules());
        }

        rules.addAll(getProjectSettings().getHeaderLabelRules());

        return rules;
    }

    public final List<AliasLabelRule> getAliasLabelRules()
    {
        // Combine server rules with project settings
        List<AliasLabelRule> rules = new ArrayList<>();

        // Same order as the header rules: server rules first when routing is allowed, then the
        // post project's own rules.
        if (postProjectSource.allowProjectRouting())
        {
            rules.addAll(ServerAdmin.getJournalInfo().getJournalDataInterpreter().getMailboxAliasLabelRules());
        }

        rules.addAll(getProjectSettings().getAliasLabelRules());

        return rules;
    }

    public final EntryClass getEntryClass()
    {
        return entryClass;
    }

    public final List<NewRelationship> getRelationships()
    {
        return relationships;
    }

    public final void setEntryClass(EntryClass entryClass)
    {
        this.entryClass = entryClass;
    }

    public final void addRelationship(NewRelationship relationship)
    {
        if (relationships == null)
        {
            relationships = new ArrayList<>();
        }

        relationships.add(relationship);
    }

    public final void setPostProjectFromDirective(Project postProject)
    {
        setPostProject(postProject, PostProjectSource.DIRECTIVE);
    }

    public final void setPostProjectFromCatchAll(Project postProject)
    {
        setPostProject(postProject, PostProjectSource.CATCH_ALL);
    }

    public final void setPostProjectFromRecipient(Project postProject)
    {
        setPostProject(postProject, PostProjectSource.RECIPIENT);
    }

    public final void setPostProjectFromThread(Project postProject)
    {
        setPostProject(postProject, PostProjectSource.THREAD);
    }

    /**
     * True only when the last accepted routing came from a directive; pinned data always reports
     * false.
     */
    public final boolean postProjectWasRoutedByDirective()
    {
        if (postProjectSource.equals(PostProjectSource.DIRECTIVE))
        {
            return true;
        }

        return false;
    }

    public final boolean postProjectWasRoutedByRecipient()
    {
        if (postProjectSource.equals(PostProjectSource.RECIPIENT))
        {
            return true;
        }

        return false;
    }

    public final boolean allowProjectRouting()
    {
        return postProjectSource.allowProjectRouting();
    }

    public final Collection<TractionId> getEntryLabels()
    {
        return entryLabelIds;
    }

    public final void addEntryLabel(TractionId entryLabelId)
    {
        if (entryLabelIds == null)
        {
            entryLabelIds = new ArrayList<>();
        }

        // Duplicates are kept, since the collection created here is a list.
        entryLabelIds.add(entryLabelId);
    }

    public final ProjectSettings getProjectSettings()
    {
        return getPostProject().getSettings();
    }

    public final void addUser(User user)
    {
        if (users == null)
        {
            users = new ArrayList<>();
        }

        users.add(user);
    }

    public final List<User> getUsers()
    {
        return users;
    }

    public final void addLabelChangeOperation(NewSingleReclassify labelChangeOperation)
    {
        if (labelChangeOperations == null)
        {
            labelChangeOperations = new ArrayList<>();
        }

        labelChangeOperations.add(labelChangeOperation);
    }

    public final List<NewSingleReclassify> getLabelChangeOperations()
    {
        return labelChangeOperations;
    }

    @Override
    public final String toString()
    {
        StringBuilder sb = new StringBuilder();

        // For forAnyProject() with nothing added this yields "Post Project: (None) (routed by:
        // NONE), no relationships, no entry labels, no users"; label change operations are never
        // printed.
        sb.append("Post Project: ");

        if (postProject == null)
        {
            sb.append("(None)");
        }
        else
        {
            sb.append(postProject);
        }

        sb.append(" (routed by: ");
        sb.append(postProjectSource);
        sb.append(")");

        if (replyTarget != null)
        {
            sb.append(", in reply to ");
            sb.append(replyTarget.toString());
        }

        if (entryClass != null)
        {
            sb.append(", entry class ");
            sb.append(entryClass.getName());
        }

        appendList(sb, relationships, "relationships");
        appendList(sb, entryLabelIds, "entry labels");
        appendList(sb, users, "users");

        return sb.toString();
    }

    private Project postProject;
    private TractionId replyTarget;
    /**
     * Set by the constructor and changed only together with postProject, in setPostProject or
     * forTesting.
     */
    private PostProjectSource postProjectSource;
    private List<NewRelationship> relationships;
    private EntryClass entryClass;
    private Collection<TractionId> entryLabelIds;
    private List<User> users;
    private List<NewSingleReclassify> labelChangeOperations;
}
