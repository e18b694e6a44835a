/*
 * Exposes the state of a running document-tracker operation to the admin button's template. After
 * the base class has set up the button, it reads the tracker operation state from scope and, if
 * that state has a type, publishes the operation name, one flag per known operation type, whether
 * it is paused or running, and its status message.
 */
package com.bralatix.search.shared.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.DocumentTrackerOperations;

/**
 * <p>Search engine admin button.  Used to carry out both reset and verify
 * operations.</p>
 */
public final class IndexUpdateSearchAdminButton
		extends SearchAdminButton
{
	//****************
	//*  CONSTRUCTOR
	//****************

	public IndexUpdateSearchAdminButton(Configuration config)
	{
		super(config);
	}

	//********************************
	//*  FIELDS AND OVERRIDDEN FIELDS
	//********************************

	@Override
	protected final void modifyScope(Scope scope, Operation op)
	{
		DocumentTrackerOperations.State currentOpState = scope.getCurrent(DocumentTrackerOperations.State.class);
		// With no state or no type, none of these variables are set.
		if (currentOpState != null)
		{
			DocumentTrackerOperations.Type currentOpType = currentOpState.getType();
			if (currentOpType != null)
			{
				// The enum name is lowercased, so RESET_ADD becomes reset_add.
				scope.setVariable("currentOperation", currentOpType.name().toLowerCase());
				// At most one of the three flags is true; a type other than these three leaves all
				// of them false.
				SimpleProperties.saveBoolean(scope, "resetRunning", currentOpType == DocumentTrackerOperations.Type.RESET_ADD);
				SimpleProperties.saveBoolean(scope, "updateRunning", currentOpType == DocumentTrackerOperations.Type.RESET_UPDATE);
				SimpleProperties.saveBoolean(scope, "verifyRunning", currentOpType == DocumentTrackerOperations.Type.VERIFY);
				scope.setVariable("currentOperationState", currentOpState.isPaused() ? "paused" : "running");
				scope.setVariable("currentOperationStatusMessage", currentOpState.getStatusMessage());
			}
		}
	}
}
