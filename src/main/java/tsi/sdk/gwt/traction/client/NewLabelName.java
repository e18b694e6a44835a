/*
 * Marks an edited label as a creation; the one-argument constructor copies the label's active
 * flag, description and icon file as starting values.
 */
package tsi.sdk.gwt.traction.client;

import com.bralatix.gwt.traction.client.LabelName;

public class NewLabelName extends EditableLabelName
{
	public NewLabelName()
	{
	}

	public NewLabelName(LabelName newLabelName)
	{
		this(newLabelName, newLabelName.isActive(), newLabelName.getDescription(), newLabelName.getIconFileName());
	}
	
	public NewLabelName(LabelName newLabelName, boolean activeStatus, String description, String labelIconFileName)
	{
		super(newLabelName, activeStatus, description, labelIconFileName);
	}
}
