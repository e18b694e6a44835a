/*
 * Edits feed settings for either the whole server or one project. The scope is chosen at
 * construction: a "project" URL parameter selects one project, and its absence selects the server.
 * A license check runs first and throws if feeds are not allowed. The chosen Target supplies the
 * property store, the setting type and the feed set, so the rest of the class never branches on
 * scope. Feed-set changes are queued on a FeedListSetting and run against the target's feed set
 * when the container processor applies changes.
 */
package tsi.sdk.settings.containers;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.feed.input.FeedManager;
import com.bralatix.sdk.feed.input.FeedSet;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingType;
import com.bralatix.sdk.util.FileUtil;

import core.traction.sdk.feed.FeedListSetting;
import core.traction.sdk.feed.FeedSet_;

import java.util.function.Consumer;

import tsi.admin.ServerAdmin;

public final class FeedEdit extends SettingContainer
{
	private static final FeedManager feedManager()
	{
		return ServerConfiguration.getInstance( ).getFeedManager( );
	}
	
	public final static String KEY_PROJECT = "project";
	
	/**
	 * Target holds the behaviour for one scope. Its getFeedSet casts the result to FeedSet_ and
	 * converts an AuthenticationException into a MessageException.
	 */
	private abstract static class Target
	{
		public final FeedSet_ getFeedSet() throws MessageException
		{
			try
			{
				return (FeedSet_) tryToGetFeedSet();
			}
			catch (AuthenticationException e)
			{ throw new MessageException(e); }
		}
		
		public abstract PropStore getPropertyStore()
		throws AuthenticationException, MessageException;
		
		public abstract SettingType getDefaultSettingType();
	
		
		protected abstract FeedSet tryToGetFeedSet()
		throws AuthenticationException, MessageException;
	}
	
	private final Target target;
	
	/**
	 * ServerTarget handles server-wide feeds, with settings stored through a journal settings
	 * change.
	 */
	private final class ServerTarget extends Target
	{
		@Override
		protected final FeedSet tryToGetFeedSet()
		throws AuthenticationException, MessageException
		{
			return feedManager().getFeeds(context);
		}
		
		@Override
		public final PropStore getPropertyStore()
		throws AuthenticationException, MessageException
		{
			return context.getSdkFactory().createJournalSettingsChange().getPropStore();
		}
	
		@Override
		public final SettingType getDefaultSettingType()
		{
			return ServerConfiguration.getInstance().getSettingFactory().getJournalSettingType();
		}
	}
	
	/**
	 * ProjectTarget handles the feeds of a single project, with settings stored through that
	 * project's settings change.
	 */
	private final class ProjectTarget extends Target
	{
		private final Project project;
		
		private ProjectTarget(Project project)
		{ this.project = project; }
		
		@Override
		public final FeedSet tryToGetFeedSet()
		throws AuthenticationException, MessageException
		{
			return feedManager().getFeeds(context, project);
		}
		
		@Override
		public final PropStore getPropertyStore()
		throws AuthenticationException, MessageException
		{
			return context.getSdkFactory().createProjectSettingsChange(project).getPropStore();
		}
	
		@Override
		public final SettingType getDefaultSettingType()
		{
			return ServerConfiguration.getInstance().getSettingFactory().getProjectSettingType();
		}
	}
	
	public FeedEdit(Context context, Configuration config)
	{
		super(context, config);
		// The license is checked before the target is resolved, so an unlicensed server fails
		// before any project is looked up.
		checkFeedsAllowedX();
		this.target = getTarget();
	}
	
	@Override
	public final SettingType getDefaultSettingType()
	{
		return target.getDefaultSettingType();
	}
	
	@Override
	public final PropStore getPropertyStore()
	throws AuthenticationException, MessageException, LicenseException
	{
		return target.getPropertyStore();
	}
	
	@Override
	public final void notifyApplyChanges(GetProperty result)
	{
		// Applying changes here only deletes temporary files. Feed changes are made by the queued
		// FeedSetOperation actions.
		FileUtil.deleteTemporaryFiles(context);
	}
	
	public final FeedSet_ getFeedSet()
	{
		return target.getFeedSet();
	}
	
	/**
	 * The operation does not run now. It is registered under this container's name, to run later
	 * when the setting's changes are applied.
	 */
	public final void addFeedSetOperation(final Consumer<FeedSet_> operation,
		final FeedListSetting setting)
	{
		setting.addContainerProcessorApplyChangesAction(context, getName(),
				new FeedSetOperation(operation));
	}

	/**
	 * The feed set is fetched when run is called, not when the operation is queued, so the
	 * operation works on the target's feed set at apply time.
	 */
	private final class FeedSetOperation implements Runnable
	{
		private final Consumer<FeedSet_> operation;
		
		private FeedSetOperation(final Consumer<FeedSet_> operation)
		{ this.operation = operation; }
		
		@Override
		public final void run()
		{ operation.accept(target.getFeedSet()); }
	}
	
	private final Target getTarget()
	{
		// The parameter can be a project id or a project name. If it is absent, the server scope
		// is used.
		final String projectIdOrNameSpec = context.getUrl().getParameter(KEY_PROJECT);
		if (projectIdOrNameSpec == null)
		{ return new ServerTarget(); }
		
		return new ProjectTarget(context.getSdkFactory()
				.createProjectFromIdOrName(projectIdOrNameSpec));
	}
	
	private static final void checkFeedsAllowedX()
	{
		if (!ServerAdmin.getLicenseInfo().allowFeeds())
		{ throw new LicenseException(i18n.core("feedmanager_disabled_message")); }
	}
}
