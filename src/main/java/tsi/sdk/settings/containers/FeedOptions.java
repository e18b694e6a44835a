/*
 * A journal settings container whose apply step resets the feed manager instead of running the
 * parent's apply logic.
 */
package tsi.sdk.settings.containers;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;

import core.traction.sdk.feed.FeedManager_;

public class FeedOptions extends JournalSettings
{
	public FeedOptions( Context context, Configuration config )
	{
		super( context, config );
	}
	
	@Override
	public void notifyApplyChanges( GetProperty result )
	{
		FeedManager_.reset( );
	}
}
