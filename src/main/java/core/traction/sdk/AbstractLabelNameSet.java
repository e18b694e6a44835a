/*
 * Serves as the base for label-name sets identified by a project and a type prefix, with the
 * context held for subclasses but kept out of identity. equals and hashCode use only the project
 * and the prefix, so sets of different subclasses with the same pair compare equal.
 */
package core.traction.sdk;

import com.bralatix.sdk.LabelNameSet;

import core.traction.journal.atom.Project_;

import java.util.Objects;

import tsi.sdk.Context_;

public abstract class AbstractLabelNameSet implements LabelNameSet
{
    protected final Context_ ctx;
    protected final Project_ project;
    protected final String typePrefix;

    public AbstractLabelNameSet(final Context_ ctx, final Project_ project, final String typePrefix)
    {
        this.ctx = ctx;
        this.project = project;
        this.typePrefix = typePrefix;
    }

    /**
     * Output has the form ClassName[::project:prefix:*], where the project part is the project's
     * own toString.
     */
    @Override
	public final String toString()
	{
		final StringBuilder ret = new StringBuilder();
		ret.append(getClass().getName());
		ret.append("[::");
		ret.append(project.toString());
		ret.append(':');
		ret.append(typePrefix);
		ret.append(":*]");
		
		return ret.toString();
	}
	
	@Override
	public final boolean equals(Object other)
	{
		if (!(other instanceof AbstractLabelNameSet))
			return false;

		final AbstractLabelNameSet otherSet = (AbstractLabelNameSet) other;
		
		if (project.equals(otherSet.project) && typePrefix.equals(otherSet.typePrefix))
			return true;

		return false;
	}

	@Override
	public final int hashCode() {
		return Objects.hash(project, typePrefix);
	}
}
