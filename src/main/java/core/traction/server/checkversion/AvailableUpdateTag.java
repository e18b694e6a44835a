/*
 * Boolean SDL tag that is true only for a server admin when a description of an update that is
 * neither skipped nor hidden exists; in that case it also sets the scope variable "description" to
 * that HTML.
 */
package core.traction.server.checkversion;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class AvailableUpdateTag extends BooleanTag
{
	public AvailableUpdateTag(final Configuration config)
	{
		super(config);
	}


	@Override
	public final boolean isTrue(final Scope scope)
	{
		if(!scope.getContext().getSecurityManager().checkServerAdminQ())
		{
			return(false);
		}
		final String descHtml= CheckVersionUtil.getAvailableUpdateVersionDescriptionHtml(scope.getContext().getTodaysDate());
		if(descHtml==null)
		{
			return(false);
		}
		scope.setVariable("description", descHtml);
		return(true);
	}

}
