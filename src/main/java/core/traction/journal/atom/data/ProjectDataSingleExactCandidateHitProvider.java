/*
 * Specializes NamedAtomDataSingleExactCandidateHitProvider for project candidates by picking which
 * project text the chosen ProjectQueryMatchField selects, while the factory and constructor just
 * forward their arguments to the superclass.
 */
package core.traction.journal.atom.data;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.search.ProjectQueryMatchField;

import core.traction.journal.atom.Project_;

import java.util.Set;

final class ProjectDataSingleExactCandidateHitProvider<D extends ProjectData>
    extends NamedAtomDataSingleExactCandidateHitProvider<D, Project_, ProjectQueryMatchField>
{
    static <D extends ProjectData> ProjectDataSingleExactCandidateHitProvider<D> createInstance
        (
            Context context,
            String text,
            String altText,
            ProjectQueryMatchField field
        )
	{
		return(new ProjectDataSingleExactCandidateHitProvider<>(context, text, altText, field));
	}
    
    ProjectDataSingleExactCandidateHitProvider(Context context, String text, String altText, ProjectQueryMatchField field)
	{
		super(context, text, altText, field);
	}

    @Override
    protected final Set<String> getMatchText(final DataWithAtom<D, Project_> candidate)
	{
		// With no default branch, this switch expression must cover every ProjectQueryMatchField
		// constant, and each case passes a single string to set.
		return(switch(field)
		{
			case NAME -> set(candidate.getData().getName());
			// Display name and long description come through ProjectDataUtil.dataInterpreter,
			// while NAME reads getName straight from the data.
			case DISPLAY_NAME -> set(ProjectDataUtil.dataInterpreter(candidate).getDisplayName());
			case DESCRIPTION -> set(ProjectDataUtil.dataInterpreter(candidate).getLongDescription());
		});
	}
}
