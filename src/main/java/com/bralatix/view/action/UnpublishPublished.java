/*
 * Status-change view action that applies UNPUBLISH_PUBLISHED, which maps to the DRAFT destination
 * after execution. Unlike the exact variant, its display accepts any published entry that the
 * security manager allows to be unpublished. The base class's real-target and permission checks
 * still run afterwards.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.edit.NewStatusChange;
import com.bralatix.sdk.view.ViewActionDisplay;

public final class UnpublishPublished extends StatusChangeViewAction
{

	// +-------------------------------+
	// | Constructor                   |
	// +-------------------------------+

	public UnpublishPublished(Configuration config)
	{
		super(config);
	}

	// +---------------------------+
	// | Factory methods           |
	// +---------------------------+

	public ViewActionDisplay createActionDisplay(Context context)
	{ return new Display(context); }

	// +-------------------+
	// | Display           |
	// +-------------------+

	private final class Display extends StatusChangeDisplay
	{
		private Display(Context context)
		{
			super(context);
		}

		@Override
		public final boolean showForEntry(Entry entry)
		{
			// Unpublished entries are hidden without a security check.
			if (entry.isPublished())
				return context.getSecurityManager().checkUnpublishQ(entry.getTractionId());
			else return false;
		}
	}

	// +---------------------------------+
	// | Abstract method implementation  |
	// +---------------------------------+

	@Override
	protected final NewStatusChange.StatusChangeAction getStatusChangeAction()
	{ return NewStatusChange.StatusChangeAction.UNPUBLISH_PUBLISHED; }
}
