/*
 * Provides a project's properties in two forms: getConfig returns a read view with defaults, and
 * getPropertyStore returns a read-write store after checkAdminX for that project. The project is
 * the scope's current project, or else the journal request's project. A null project yields a null
 * store.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.ConfigProvider;
import com.bralatix.sdk.tag.ProjectTag;
import com.bralatix.sdk.sdl.tag.PropStoreProvider;

import core.traction.journal.atom.Project_;

import tsi.sdk.Context_;

/** Gives Access to Project Configuration */
public class ProjectConfigProvider
	implements ConfigProvider, PropStoreProvider
{

	@Override
	public GetProperty getConfig(Tag parentTag, Scope scope) {
		return getPropertyStoreConfig(scope);
	}

	@Override
	public PropStore getPropertyStore(Tag t, Scope s)
		throws AuthenticationException
	{
		Project_ pr = getProject(s);
		s.getContext().getSecurityManager().checkAdminX(pr);
		// The context must be a Context_, since the cast fails for any other type.
		return(getProjectStore((Context_) s.getContext(), pr, true));
	}

	protected final PropStore getPropertyStoreConfig(Scope scope)
	{
		return(getProjectStore((Context_) scope.getContext(),
			getProject(scope), false));
	}

	protected final Project_ getProject(Scope scope)
	{
		Project_ ret = (Project_) scope.getCurrentProject();
		if(ret == null)
		{
			// Falls back to the project of the journal request when no enclosing tag has set a
			// current project.
			ret = (Project_) scope.getCurrentJournalRequest().getProject();
		}
		return(ret);
	}

	protected final PropStore getProjectStore(
		Context_ ctx, Project_ project, boolean saveOnCommit)
	{
		PropStore ret = null;
		if(project != null)
		{
			// Only the writable path passes the context; the read path returns a view that
			// includes defaults.
			if(saveOnCommit)
			{
				ret = project.getProjectDataInterpreter().getPropStoreForReadWrite(ctx);
			}
			else
			{
				ret = project.getProjectDataInterpreter().getPropertiesWithDefaults();
			}
		}
		return(ret);
	}

}
