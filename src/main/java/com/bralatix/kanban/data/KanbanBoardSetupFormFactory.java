/*
 * Creates a KanbanBoardSetupForm for each form request, passing the context and layout through
 * unchanged, while the factory configuration is handed to the FormFactory superclass.
 */
package com.bralatix.kanban.data;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.FormFactory;

public final class KanbanBoardSetupFormFactory extends FormFactory {
	public KanbanBoardSetupFormFactory(Configuration config) {
		super(config);
	}


	@Override
	public KanbanBoardSetupForm createForm(Context context, FormDefinition layout) {
		return new KanbanBoardSetupForm(context, layout);
	}
}
