/*
 * Picks the server-level project list for the projects tag. When the tag's "innovations"
 * configuration flag is true it returns IOIPUtil's innovation projects; otherwise, including when
 * the flag is unset, it returns the IP projects.
 */
package com.bralatix.cisystem.sdl.tag;

import com.bralatix.cisystem.IOIPUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectsTag;

public final class IPProjectsServerLevel extends AbstractProjectsTag
{
	
	public IPProjectsServerLevel(final Configuration config)
	{
		super(config);
	}

	@Override
	public final ProjectIterator getProjectIterator(final Scope scope)
	{
		if (getConfiguration().getBooleanProperty("innovations", false))
			return IOIPUtil.getServerLevelInnovationProjects(scope.getContext());
		return IOIPUtil.getServerLevelIPProjects(scope.getContext());
	}
}
