/*
 * Edits feed settings either for the whole server or for one project, chosen once in init from the
 * "project" url parameter. init first checks that the licence allows feeds, then builds a Target
 * that the setting type, property store and feed set calls all delegate to, so those calls need
 * init to have run. Feed set operations are queued on a FeedListSetting as Runnables that fetch
 * the feed set only when run.
 */
package tsi.sdk.settings.containers;

import com.bralatix.sdk.feed.input.FeedSet;

import core.traction.sdk.feed.FeedListSetting;
import core.traction.sdk.feed.FeedSet_;

/**
 * Special container for all settings pages related to acting on the current set of feeds.
 *
 */
public final class FeedEdit extends com.bralatix.sdk.settings.SettingContainer
{
    /**
     * Fetched from the server configuration on every call, not held in a field.
     */
    private final static com.bralatix.sdk.feed.input.FeedManager feedManager(){
        return com.bralatix.sdk.config.ServerConfiguration.getInstance().getFeedManager();
    }

    /**
     * The url parameter naming the project whose feeds are edited. Without it the server feeds are edited.
     */
    public static final String KEY_PROJECT = "project";

    /**
     * Strategy for the edited scope: subclasses supply the raw feed set, the property store and
     * the setting type.
     */
    private abstract static class Target{
        /**
         * Casts the result to FeedSet_, and rethrows an authentication failure wrapped in a
         * MessageException.
         */
        public final FeedSet_ getFeedSet() throws com.bralatix.sdk.MessageException{
            try{
                return (FeedSet_) tryToGetFeedSet();
            }catch (com.bralatix.sdk.AuthenticationException e){
                throw new com.bralatix.sdk.MessageException(e);
            }
        }

        // setting stuff...

        public abstract com.bralatix.sdk.props.PropStore getPropertyStore() throws com.bralatix.sdk.AuthenticationException,
                                                                  com.bralatix.sdk.MessageException;


        public abstract com.bralatix.sdk.settings.SettingType getDefaultSettingType();

        protected abstract FeedSet tryToGetFeedSet() throws com.bralatix.sdk.AuthenticationException,
                                                            com.bralatix.sdk.MessageException;
    }

    private final class ServerTarget extends Target{
        protected final FeedSet tryToGetFeedSet() throws com.bralatix.sdk.AuthenticationException, com.bralatix.sdk.MessageException{
            return feedManager().getFeeds(context);
        }

        public final com.bralatix.sdk.props.PropStore getPropertyStore() throws com.bralatix.sdk.AuthenticationException{
            // Server feed settings are stored as journal settings, matching the JOURNAL setting
            // type below.
            return context.getSdkFactory().createJournalSettingsChange(context).getPropStore();
        }

        public final com.bralatix.sdk.settings.SettingType getDefaultSettingType(){
            return com.bralatix.sdk.settings.SettingType.JOURNAL;
        }
    }

    /**
     * Holds the project resolved from the url at init time; feeds and settings are looked up for
     * that project.
     */
    private final class ProjectTarget extends Target{
        public final FeedSet tryToGetFeedSet() throws com.bralatix.sdk.AuthenticationException, com.bralatix.sdk.MessageException{
            return feedManager().getFeeds(context,project);
        }

        public final com.bralatix.sdk.props.PropStore getPropertyStore() throws com.bralatix.sdk.AuthenticationException{
            return context.getSdkFactory().createProjectSettingsChange(context, project).getPropStore();
        }

        public final com.bralatix.sdk.settings.SettingType getDefaultSettingType(){
            return com.bralatix.sdk.settings.SettingType.PROJECT;
        }

        private ProjectTarget(com.bralatix.sdk.Project project){
            this.project = project;
        }

        private final com.bralatix.sdk.Project project;

    }

    /**
     * Adapts a feed set consumer to Runnable so it can be registered as an apply-changes action;
     * the feed set is fetched only when run, from the current target.
     */
    private final class FeedSetOperation implements Runnable
    {
        @Override
        public final void run()
        {
            operation.accept(getFeedSet());
        }
        private final java.util.function.Consumer<FeedSet_> operation;
        private FeedSetOperation( java.util.function.Consumer<FeedSet_> operation)
        {
            this.operation = operation;
        }
    }

    @Override
    public void init(com.bralatix.sdk.Context context, com.bralatix.sdk.props.GetProperty config, String name)
    {
        super.init(context, config, name);

        // Runs after super.init so the context is set, and before the target is built, so an
        // unlicensed server fails before any project lookup.
        checkFeedsAllowedX();
        this.target = getTarget();
    }

    @Override
    public final com.bralatix.sdk.settings.SettingType getDefaultSettingType()
    {
        return target.getDefaultSettingType();
    }

    @Override
    public final com.bralatix.sdk.props.PropStore getPropertyStore() throws com.bralatix.sdk.AuthenticationException, com.bralatix.sdk.MessageException, com.bralatix.sdk.LicenseException
    {
        return target.getPropertyStore();
    }

    @Override
    public final void notifyApplyChanges(com.bralatix.sdk.props.GetProperty result)
    {
        // No settings are written here; only the context's temporary files are deleted.
        com.bralatix.sdk.util.FileUtil.deleteTemporaryFiles(context);
    }


    /**
     * Gets the feed set of the current target (server or project).
     * @return
     */
    public final FeedSet_ getFeedSet()
    {
        return target.getFeedSet();
    }



    /**
     * Registers an operation on the feed set to be run when the setting's changes are applied.
     * @param operation
     * @param setting
     * @see FeedListSetting#addContainerProcessorApplyChangesAction(com.bralatix.sdk.Context, String, Runnable)
     */
    public final void addFeedSetOperation(java.util.function.Consumer<FeedSet_> operation, FeedListSetting setting)
    {
        // The action is registered under this container's name; the operation sees the feed set of
        // this container's target at the time it runs.
        setting.addContainerProcessorApplyChangesAction(context, name, new FeedSetOperation(operation));
    }

    private final Target getTarget()
    {
        // Example: a url with project=docs yields a ProjectTarget for the project created from
        // id-or-name "docs"; with no such parameter the server feeds are edited.
        final String projectIdOrNameSpec = context.getUrl().getParameter(KEY_PROJECT);

        if (projectIdOrNameSpec == null)
            return new ServerTarget();
        else
            return new ProjectTarget(context.getSdkFactory().createProjectFromIdOrName(context, projectIdOrNameSpec));
    }

    private static final void checkFeedsAllowedX()
    {
        if(!tsi.admin.ServerAdmin.getLicenseInfo().allowFeeds()){
            throw new com.bralatix.sdk.LicenseException(com.bralatix.sdk.i18n.core("feedmanager_disabled_message"));
        }
    }


    private Target target;

}
