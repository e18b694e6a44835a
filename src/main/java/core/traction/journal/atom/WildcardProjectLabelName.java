/*
 * Wraps one real label name so that it stands for the same label in every project. Names, type and
 * icon come from the wrapped label, read in its own project. Project, UUID, description, system
 * type and traction id are null, and the id is -1. Selector formats get a "::*" prefix, while
 * hashing and ordering use only the short name. getInstance rejects null or invalid labels, but
 * the public constructor accepts any label.
 */
package core.traction.journal.atom;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.i18n;

import java.util.Objects;
import java.util.UUID;

/**
 * A LabelName wrapper that stands for the same label in all projects.
 */
public final class WildcardProjectLabelName implements LabelName
{

    /**
     * A null label throws NullPointerException with the message "label name"; an invalid one
     * throws IllegalArgumentException.
     */
    public static final WildcardProjectLabelName getInstance(LabelName oneRealVersion)
    {
        Objects.requireNonNull(oneRealVersion, "label name");
        if (oneRealVersion.isValid())
        {
            return new WildcardProjectLabelName(oneRealVersion);
        }
        throw new IllegalArgumentException("Invalid label name.");
    }

    private final LabelName oneRealVersion;

    public WildcardProjectLabelName(LabelName oneRealVersion)
    {
        this.oneRealVersion = oneRealVersion;
    }

    @Override
    public final Project getProject()
    {
        // Not tied to a single project.
        return null;
    }

    @Override
    public final String getRapidSelectorFormat()
    {
        // Prefixes "::*" to the wrapped label's local selector format; the overloads that take a
        // project ignore it.
        return "::*" + oneRealVersion.getRapidSelectorFormatLocal();
    }

    @Override
    public final String getRapidSelectorFormat(Project context)
    {
        return getRapidSelectorFormat();
    }

    @Override
    public final String getCompactRapidSelectorFormat()
    {
        // The compact format is computed in the wrapped label's own project, not a caller's.
        return "::*" + oneRealVersion.getCompactRapidSelectorFormat(oneRealVersion.getProject());
    }

    @Override
    public final String getCompactRapidSelectorFormat(Project context)
    {
        return getCompactRapidSelectorFormat();
    }

    @Override
    public final String getName()
    {
        return getLocalName();
    }

    @Override
    public final long getId()
    {
        // A wildcard has no single stored id, so it reports -1 and a null UUID.
        return -1L;
    }

    @Override
    public final UUID getUuid()
    {
        return null;
    }

    @Override
    public final String getLocalName()
    {
        return getShortName();
    }

    @Override
    public final String getLocalNameWithoutType()
    {
        // Topic labels keep their local name; other types have their type prefix removed by
        // LabelType.
        LabelType type = getType();
        if (LabelType.TOPIC == type)
        {
            return getLocalName();
        }
        else
        {
            return type.getLabelNameWithNoTypePrefix(getLocalName());
        }
    }

    @Override
    public final String getName(Project context)
    {
        if (context == null)
        {
            // Although the WildcardProjectLabelName always has all the projects as the
            // context other labels will return their short name using this method in the
            // same way.
            return getShortName();
        }
        else
        {
            // A short name "release" with any non-null context becomes "release (" plus the
            // localized All_Projects text plus ")".
            return getShortName() + " (" + i18n.core("All_Projects") + ")";
        }
    }

    @Override
    public final String getDisplayName(CJournalRequest jreq)
    {
        // The request's only project decides the form: a null project gives the bare short name,
        // and any project adds the all-projects suffix.
        return getName(jreq.getOnlyProject());
    }

    @Override
    public final String getLocalDisplayName(CJournalRequest jreq)
    {
        return getLocalName();
    }


    @Override
    public final String getShortName()
    {
        // Always resolved in the wrapped label's own project, whatever context callers pass to the
        // overload.
        return oneRealVersion.getShortName(oneRealVersion.getProject());
    }

    @Override
    public final String getShortName(Project context)
    {
        return getShortName();
    }


    @Override
    public final boolean isSameShortName(String shortname)
    {
        if (shortname == null)
        {
            return false;
        }
        // Comparison ignores case and all whitespace, so a short name "Big Release" matches
        // "bigrelease".
        return getShortName().replaceAll("\\s+", "")
            .equalsIgnoreCase(shortname.replaceAll("\\s+", ""));
    }

    @Override
    public final boolean isActive()
    {
        return true;
    }

    @Override
    public final Icon getIcon(CJournalRequest jrequest)
    {
        return oneRealVersion.getIcon(jrequest);
    }


    @Override
    public final String getDescription(CJournalRequest jrequest)
    {
        return null;
    }

    /**
     * Hashcode is based on the short name so the label hashes the same
     * regardless of project.
     */
    @Override
    public final int hashCode()
    {
        return getShortName().hashCode();
    }


    @Override
    public final boolean isValid()
    {
        // Because the wrapper reports itself invalid, passing one wildcard to getInstance throws
        // IllegalArgumentException.
        return false;
    }

    @Override
    public final boolean isNew()
    {
        return false;
    }

    @Override
    public final LabelType getType()
    {
        return oneRealVersion.getType();
    }

    @Override
    public final String getSystemType()
    {
        return null;
    }

    @Override
    public final boolean isSystem()
    {
        return false;
    }

    @Override
    public final int compareTo(LabelName other)
    {
        // Ordering uses case-insensitive short names only, the same basis as hashCode.
        return String.CASE_INSENSITIVE_ORDER.compare(getShortName(), other.getShortName());
    }

    @Override
    public final TractionId getTractionId()
    {
        return null;
    }

}
