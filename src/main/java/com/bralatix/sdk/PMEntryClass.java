package com.bralatix.sdk;

public class PMEntryClass extends EntryClass
{

	public PMEntryClass(Configuration config)
	{
		super(config);
	}

	/**
	 * Require the project management features.
	 *
	 * @see EntryClass#canAuthor(Context, Project)
	 */
	@Override
	public boolean canAuthor(Context context, Project project)
	{
		// Authoring depends only on the project-management permission; the project argument is
		// ignored.
		return context.getSecurityManager().checkUseProjectManagementFeaturesQ();
	}
}
