/*
 * Supplies the projects tag with the IP department projects that IOIPUtil returns for the current
 * context, requested with Permission.ACCESS.
 */
package com.bralatix.cisystem.sdl.tag;

import com.bralatix.cisystem.IOIPUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectsTag;

public final class IPDepartmentProjects extends AbstractProjectsTag
{
	
	public IPDepartmentProjects(final Configuration config)
	{
		super(config);
	}

	@Override
	public final ProjectIterator getProjectIterator(final Scope scope)
	{
		return IOIPUtil.getIPDepartmentProjects(scope.getContext(), Permission.ACCESS);
	}
}
