/*
 * Marks an edited label as a modification of an existing one; the one-argument constructor copies
 * the label's active flag, description and icon file as starting values.
 */
package tsi.sdk.gwt.traction.client;

import com.bralatix.gwt.traction.client.LabelName;

public class ExistingLabelName extends EditableLabelName
{
	public ExistingLabelName()
	{
	}

	public ExistingLabelName(LabelName labelName)
	{
		this(labelName, labelName.isActive(), labelName.getDescription(), labelName.getIconFileName());
	}
	
	public ExistingLabelName(LabelName labelName, boolean activeStatus, String description, String labelIconFileName)
	{
		super(labelName, activeStatus, description, labelIconFileName);
	}
}
