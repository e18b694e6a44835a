package tsi.sdk.gwt.traction.client;

import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.ViewContent;

import java.util.ArrayList;

/**
 * Collects label edits for manageLabelNames in two lists, modifications of existing labels and
 * creations of new ones.
 */
public class LabelNameManagementRequest implements ViewContent
{
	public Project project;
	private ArrayList<ExistingLabelName> modifications = new ArrayList<>();
	private ArrayList<NewLabelName> creations = new ArrayList<>();

	/**
	 * Duplicates are dropped by EditableLabelName.equals, which matches existing labels by id, so
	 * the first object added for an id stays and later ones are ignored.
	 */
	public final void add(ExistingLabelName editingLabelName)
	{
		if (!modifications.contains(editingLabelName))
		{
			modifications.add(editingLabelName);
		}
	}

	/**
	 * New labels match by unique name key, so "My Label" and "mylabel" count as one creation.
	 */
	public final void add(NewLabelName editingLabelName)
	{
		if (!creations.contains(editingLabelName))
		{
			creations.add(editingLabelName);
		}
	}
	
	public final NewLabelName getCreation(int i)
	{
		return creations.get(i);
	}

	public final int creationsCount()
	{
		return creations.size();
	}

	/**
	 * Returns the internal list itself, so changes to it alter the request.
	 */
	public final ArrayList<ExistingLabelName> getModifications()
	{
		return modifications;
	}

	public final ArrayList<NewLabelName> getCreations()
	{
		return creations;
	}
}
