package tsi.sdk.gwt.traction.client;

import com.bralatix.gwt.traction.client.LabelName;
import com.bralatix.gwt.traction.client.ViewContent;

import java.util.Objects;

/**
 * LabelName editor dialog gathers edits in this object until a commit operation 
 */
public abstract class EditableLabelName implements ViewContent
{
	/***
	 * In management of new label names we prefer to have the same uniqueness as applies to display
	 * so if two labels cannot be displayed at the same time we will not create both
	 */
	public static final String getUniqueNameKey(final String localName)
	{
		// Colons, double quotes and all whitespace are stripped and the rest lowercased, so "My
		// Label:" and "mylabel" give the same key "mylabel". A null name throws.
		return localName.replaceAll("[:\"\\s]", "").toLowerCase();		
	}

	private LabelName labelName;
	private boolean activeStatus;
	private String description;
	private String icon;

	public EditableLabelName()
	{
	}
	
	public EditableLabelName(LabelName labelName, boolean activeStatus, String description, String iconFileName)
	{
		this.labelName = labelName;
		this.activeStatus = activeStatus;
		this.description = description;
		this.icon = iconFileName;
	}

	/**
	 * New labels have no id yet, so they are equal only to other new labels with the same unique
	 * name key; saved labels compare by id. A new and a saved label are never equal.
	 */
	@Override public final boolean equals(final Object other)
	{
		if (!(other instanceof EditableLabelName)) { return false; }
		final EditableLabelName  otherOp = (EditableLabelName) other;
		if (isNew())
		{
			if (otherOp.isNew())
			{
				return getUniqueNameKey().equals(otherOp.getUniqueNameKey());
			}
			else
			{
				return false;
			}
		}
		else
		{
			// Assumes the other object also wraps a non-null label with an id.
			return labelName.getId().equals(otherOp.labelName.getId());
		}
	}

	/**
	 * Must use the same key as equals, so hashing stays consistent while the label is new.
	 */
	@Override public final int hashCode()
	{
		if (isNew())
		{
			return Objects.hash(getUniqueNameKey());
		}
		else
		{
			return Objects.hash(labelName.getId());
		}
	}

	public final LabelName getLabelName()
	{
		return labelName;
	}
	
	/**
	 * Requires a label to have been set; the no-argument constructor leaves it null and this then
	 * throws.
	 */
	public final boolean isNew()
	{
		return labelName.isNew();
	}

	public final String getUniqueNameKey()
	{
		return getUniqueNameKey(getLocalName());
	}

	public final String getLocalName()
	{
		return labelName.getLocalName();
	}
	
	public final boolean isActive()
	{
		return activeStatus;
	}

	public final void setActiveStatus(boolean s)
	{
		this.activeStatus = s;
	}
	
	public final String getDescription()
	{
		return description;
	}

	public final void setDescription(String s)
	{
		this.description = s;
	}

	public final String getIconFileName()
	{
		return icon;
	}

	public final void setIcon(String iconFileName)
	{
		this.icon = iconFileName;
	}
}
