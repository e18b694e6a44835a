/*
 * Supplies the projects tag with IOIPUtil's template projects for one entry class, named by the
 * tag's entry_class configuration property.
 */
package com.bralatix.cisystem.sdl.tag;

import com.bralatix.cisystem.IOIPUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectsTag;

public final class IPTemplateProjects extends AbstractProjectsTag
{
	private static final String PROP_NAME_ENTRY_CLASS = "entry_class";
	
	
	public IPTemplateProjects(final Configuration config)
	{
		super(config);
	}

	@Override
	public final ProjectIterator getProjectIterator(final Scope scope)
	{
		return IOIPUtil.getIPTemplateProjects(scope.getContext(), getEntryClass());
	}
	
	private final EntryClass getEntryClass()
	{
		// The class is looked up in the server's entry class factory on every call; without the
		// property, the class named "ip" is used.
		final String entryClassName = SimpleProperties.loadString(getConfiguration(), PROP_NAME_ENTRY_CLASS, "ip");
		return ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass(entryClassName);
	}
}
