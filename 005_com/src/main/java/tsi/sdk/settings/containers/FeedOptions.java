package tsi.sdk.settings.containers;

import core.traction.sdk.feed.FeedManager_;

/**
 * Journal-level feed options. Applying changes resets the feed manager.
 *
 */
public class FeedOptions extends JournalSettings
{
    /**
     * Any journal-level feed option change discards the feed manager so the new options take
     * effect.
     */
    @Override
    public void notifyApplyChanges(com.bralatix.sdk.props.GetProperty result)
    {
        // Reset the feed manager.
        FeedManager_.reset();
    }
}
