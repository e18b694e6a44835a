/*
 * Status-change view action that applies UNLOCK. All display, permission, submission and redirect
 * logic is inherited, and since UNLOCK has no Destination case, execute redirects back here.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.NewStatusChange;

public final class Unlock extends StatusChangeViewAction
{

	// +-------------------------------+
	// | Constructor                   |
	// +-------------------------------+

	public Unlock(Configuration config)
	{
		super(config);
	}

	// +---------------------------------+
	// | Abstract method implementation  |
	// +---------------------------------+

	@Override
	protected final NewStatusChange.StatusChangeAction getStatusChangeAction()
	{ return NewStatusChange.StatusChangeAction.UNLOCK; }
}
