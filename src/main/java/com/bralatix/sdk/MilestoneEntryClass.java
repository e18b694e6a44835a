/*
 * Entry class that keeps PMEntryClass's project-management authoring check unchanged.
 */
package com.bralatix.sdk;

public class MilestoneEntryClass extends PMEntryClass
{

	public MilestoneEntryClass(Configuration config)
	{
		super(config);
	}

}
