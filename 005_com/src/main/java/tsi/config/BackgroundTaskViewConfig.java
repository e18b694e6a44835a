/*
 * View configuration for background-task views: it assembles them with BackgroundTaskViewAssembly,
 * passing itself along, and offers no view actions.
 */
package tsi.config;

import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.view.TitleProvider;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewActionDisplayCollection;

import tsi.sdk.Context_;
import tsi.sdk.view.BackgroundTaskViewAssembly;

public abstract
class
BackgroundTaskViewConfig
extends
ViewConfig
{
	protected
	BackgroundTaskViewConfig
	(
	)
	{
	}

	@Override
	protected
	BackgroundTaskViewAssembly
	createViewAssembly
	(
		final Skin
		skin,
		final TractionView
		view,
		final TitleProvider
		titles
	)
	{
		return
			new BackgroundTaskViewAssembly(
				skin,
				view,
				titles,
				this);
	}

	@Override
	public final ViewActionDisplayCollection
	getViewActionDisplayCollection
	(
		final Context_
		ctx
	)
	{
		// The same empty collection is returned for every context, so these views show no action
		// displays.
		return ViewActionDisplayCollection.EMPTY;
	}

}
