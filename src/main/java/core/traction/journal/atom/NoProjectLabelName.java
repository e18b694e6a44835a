package core.traction.journal.atom;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.util.IconFile;
import com.bralatix.sdk.util.LabelNameUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.UUID;
import java.util.function.BiFunction;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.Strings;

/**
 * A label name that belongs to no project. Project, id, uuid, TractionId and system type are
 * always absent, and every context-taking variant ignores its Project argument and answers as for
 * no project.
 */
public final class NoProjectLabelName implements LabelName
{
    private final String name;
    private final LabelType type;
    private final boolean active;
    private final boolean isNew;
    private final String desc;
    private final IconFile iconFile;

    private final BiFunction<String, CJournalRequest, String> displayNameProvider;

    /**
     * Creates a function that removes a given prefix from a value.
     * 
     * @param prefix The prefix to remove
     * @return a display name provider that strips the prefix, ignoring case
     */
    private static final BiFunction<String, CJournalRequest, String> getRemovePrefixDisplayNameProvider(String prefix)
    {
        // Case-insensitive, so a label named "Status:Open" with prefix "status:" displays as
        // "Open". A value that does not start with the prefix comes back unchanged.
        return (value, jrequest) -> Strings.CI.removeStart(value, prefix);
    }

    public static final NoProjectLabelName createInstanceWithOmittedPrefixForDisplayName(String name, LabelType type,
            boolean active, boolean isNew, String desc, IconFile iconFile, String prefix)
            throws IllegalLabelNameException
    {
        try
        {
            // Validation runs before construction so that no instance ever holds an illegal name.
            // Any runtime failure from the check is turned into the checked
            // IllegalLabelNameException, keeping its message.
            LabelNameUtil.checkLegalNameX(name);
        }
        catch(RuntimeException exc)
        {
            throw new IllegalLabelNameException(exc.getMessage());
        }

        return new NoProjectLabelName(name, type, active, isNew, desc, iconFile, getRemovePrefixDisplayNameProvider(prefix));
    }

    /**
     * Same checks as the prefix-stripping factory, but the caller supplies the display function. A
     * null provider is allowed, and then display names fall back to the plain name.
     */
    public static final NoProjectLabelName createInstance(String name, LabelType type, boolean active, boolean isNew, String desc, IconFile iconFile, BiFunction<String, CJournalRequest, String> displayNameProvider) throws IllegalLabelNameException
    {
        try
        {
            LabelNameUtil.checkLegalNameX(name);
        }
        catch(RuntimeException exc)
        {
            throw new IllegalLabelNameException(exc.getMessage());
        }

        return new NoProjectLabelName(name, type, active, isNew, desc, iconFile, displayNameProvider);
    }

    /**
     * Clients should use {@link #createInstance(String, LabelType, boolean, boolean, String, IconFile, BiFunction)} to
     * properly ensure that the name is valid.
     */
    private NoProjectLabelName(String name, LabelType type, boolean active, boolean isNew, String desc, IconFile iconFile, BiFunction<String, CJournalRequest, String> displayNameProvider)
    {
        this.name = name;
        // A null type defaults to TOPIC, so getType never returns null.
        this.type = ObjectUtils.getIfNull(type, LabelType.TOPIC);
        this.active = active;
        this.isNew = isNew;
        this.desc = desc;
        this.iconFile = iconFile;
        this.displayNameProvider = displayNameProvider;
    }

    @Override
    public final int compareTo(LabelName other)
    {
        // Compares names only, ignoring case and project. Two labels differing only in case
        // therefore sort as equal here.
        return String.CASE_INSENSITIVE_ORDER.compare(this.getName(), other.getName());
    }

    @Override
    public final Project getProject()
    {
        return null;
    }

    @Override
    public final String getRapidSelectorFormat()
    {
        // Passing no project name gives the unqualified selector form. The isNew flag is passed
        // through to the formatter.
        return LabelNameUtil.getRapidSelectorFormattedLabelName(null, this.getName(), this.isNew());
    }

    @Override
    public final String getRapidSelectorFormat(Project context)
    {
        // This is a label without a project, so we ignore the context.
        return this.getRapidSelectorFormat();
    }

    @Override
    public final String getCompactRapidSelectorFormat()
    {
        return this.getCompactRapidSelectorFormat(null);
    }

    @Override
    public final String getCompactRapidSelectorFormat(Project context)
    {
        // Uses the same null project as the no-argument form, so the context never changes the
        // result.
        return LabelNameUtil.getCompactRapidSelectorFormattedLabelName(null, this.getName(), this.isNew());
    }

    @Override
    public final String getName()
    {
        return this.name;
    }

    @Override
    public final long getId()
    {
        // An ID value less than zero indicates no ID.
        return -1;
    }

    @Override
    public final UUID getUuid()
    {
        return null;
    }

    @Override
    public final String getLocalName()
    {
        return this.getName();
    }

    @Override
    public final String getName(Project context)
    {
        // This is a label without a project, so we ignore the context.
        return this.getName();
    }

    @Override
    public final String getDisplayName(CJournalRequest jrequest)
    {
        if (this.displayNameProvider == null)
        {
            return this.getName();
        }

        return this.displayNameProvider.apply(this.getName(), jrequest);
    }

    @Override
    public final String getLocalDisplayName(CJournalRequest jrequest)
    {
        if (this.displayNameProvider == null)
        {
            return this.getLocalName();
        }

        // The provider is given the full name rather than the local name. This is equivalent here,
        // since getLocalName returns getName.
        return this.displayNameProvider.apply(this.getName(), jrequest);
    }

    @Override
    public final String getShortName()
    {
        return this.getName();
    }

    @Override
    public final String getShortName(Project context)
    {
        // This is a label without a project, so we ignore the context.
        return this.getName();
    }

    @Override
    public final boolean isSameShortName(String shortName)
    {
        return LabelNameUtil.hasSameShortName(this, shortName);
    }

    @Override
    public final boolean isActive()
    {
        return this.active;
    }

    @Override
    public final Icon getIcon(CJournalRequest jrequest)
    {
        // Without an icon file there is no icon, and null is returned instead of calling into
        // IconFile.
        if (this.iconFile == null)
        {
            return null;
        }

        return this.iconFile.getImage(jrequest);
    }

    @Override
    public final String getDescription(CJournalRequest jrequest)
    {
        return this.desc;
    }

    @Override
    public final boolean isValid()
    {
        // Always valid, since the factories reject illegal names before an instance exists.
        return true;
    }

    @Override
    public final boolean isNew()
    {
        return this.isNew;
    }

    @Override
    public final LabelType getType()
    {
        return this.type;
    }

    @Override
    public final String getSystemType()
    {
        // A non-null SystemType would indicate that this label has a specially
        // defined representation (i.e. default status)
        return null;
    }

    @Override
    public final boolean isSystem()
    {
        return false;
    }

    @Override
    public final TractionId getTractionId()
    {
        return null;
    }

    @Override
    public final String toString()
    {
        return this.getName();
    }

    /**
     * Return an equivalent of this label name in the specified Project, or
     * null if the labels of that project can't be seen or the name can't be
     * parsed there.
     */
    public LabelName getEquivalentInOtherProject(Context context, Project project)
    {
        // A null project means the project-less label itself is wanted, so this instance is
        // returned unchanged without any security check.
        if (project == null)
        {
            return this;
        }

        // Returns null before any lookup when the context may not see the target project's labels.
        if (!context.getSecurityManager().checkSeeLabelsQ(project))
        {
            return null;
        }

        // Builds the selector text qualified by the target project's name, so the parser resolves
        // the name inside that project.
        String lookupName = LabelNameUtil.getRapidSelectorFormattedLabelName(
                project.getName(),
                this.getName(),
                this.isNew());

        // Look up the label by its name in the other project
        try
        {
            return context.getRapidSelector().parseLabelName(lookupName, project);
        }
        catch(UnrecognizedLabelException e)
        {
            // An unparseable name is only logged, and the caller gets null, the same result as
            // "not visible".
            Debug.logWarning(Debug.sdk, e, "Failed to parse label name spec " + lookupName);
            return null;
        }
    }
}
