/*
 * Wraps a project suggest box built by a shared factory and registers itself as that box's
 * selection listener. The selection callback itself is left to subclasses, since the class is
 * abstract.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.user.client.ui.Composite;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.controls.ProjectSearch;
import com.bralatix.gwt.traction.client.controls.SimpleSuggestBoxFactory;

public abstract class AbstractProjectSearchBox extends Composite implements SelectionHandler<Project>
{
	private final ProjectSearch box;

	public AbstractProjectSearchBox()
	{
		this.box = SimpleSuggestBoxFactory.createForProject();
		this.box.setPopupStyleName("search-popup-users");
		// The box's selections reach this object's onSelection, which a subclass must implement.
		this.box.addSelectionHandler(this);
		initWidget(this.box);
	}

	/**
	 * Delegates clearing to the wrapped box.
	 */
	public void reset()
	{
		this.box.reset();
	}

	public ProjectSearch getBox()
	{
		return this.box;
	}
}
