/*
 * Lets an admin or user view and edit the settings of one skin (a look-and-feel configuration) at
 * a chosen scope: server defaults, project defaults, one project, a user's defaults, or the user's
 * own cookie settings. During init, TargetSkin reads the container config and the request URL to
 * pick a Skin and a TargetScope. Each later getPropertyStore call asks that scope for a base
 * store, checking admin rights when writable. It then narrows the store to the skin's subtree and
 * layers in the skin's defaults. SkinSettingsProvider builds the setting list from a "settings"
 * string plus selectors generated from the skin's customcss namespace. init must run before any
 * other instance method, since they all go through targetSkin.
 */
package tsi.sdk.settings.containers;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.admin.AdminRecord;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.props.StaticForwardingPropStore;
import com.bralatix.sdk.settings.ConfigSettingProvider;
import com.bralatix.sdk.settings.ForwardingSettingProvider;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingProvider;
import com.bralatix.sdk.settings.SettingType;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.settings.special.DynamicSelect;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.config.AbstractSkinFactory;
import tsi.config.ConfigurationManager;
import tsi.sdk.Context_;
import tsi.sdk.props.MasterPropStore;

@SuppressWarnings({"unchecked","rawtypes","javadoc"})
public class SkinEdit
	extends SettingContainer
{
	// Parameter names read from the container config or the request URL when choosing the target
	// skin and scope.
	public static final String KEY_USER = "user";
	public static final String KEY_SKIN = "curskin";
	public static final String KEY_COOKIE = "cookie";
	public static final String KEY_MODE = "mode";
	public static final String KEY_SCOPE = "scope";
	public static final String KEY_PROJECTDEFAULTS = "projectdefaults";
	/**
	 * Settings for the current project
	 */
	public static final String KEY_PROJECTSETTINGS = "projectsettings";

	// Accepted values of the "scope" key; any other value, or none, falls through to URL-driven
	// selection.
	public static final String SCOPE_PROJECTDEFAULTS = "projectdefaults";
	public static final String SCOPE_SERVER = "server";
	public static final String SCOPE_USER = "user";
	public static final String SCOPE_PROJECT = "project";

	public static final String CUSTOMCSS = "customcss";

	// Yields the base property store for one storage scope; when readOnly is false the
	// implementation must first check that the caller may write there.
	private interface TargetScope
	{
		public PropStore getPropertyStore(Context_ ctx, boolean readOnly)
			throws AuthenticationException;
	}

	// Server-wide skin defaults, stored in the default cookie properties; writing requires server
	// admin rights.
	private static final TargetScope TARGET_SCOPE_SERVER = new TargetScope()
	{
		@Override
		public final PropStore getPropertyStore(Context_ ctx, boolean readOnly)
			throws AuthenticationException
		{
			if (!readOnly)
			{
				ctx.getSecurityManager().checkServerAdminX();
			}
			return MasterPropStore.DEFAULT_COOKIE_PROPERTIES.getPropStore(ctx.getUserContext());
		}
	};

	// Defaults inherited by projects, read from the server journal data; writing also requires
	// server admin rights.
	private static final TargetScope TARGET_SCOPE_PROJECT_DEFAULTS = new TargetScope()
	{
		@SuppressWarnings("restriction")
		@Override
		public final PropStore getPropertyStore(Context_ ctx, boolean readOnly)
			throws AuthenticationException
		{
			if (!readOnly)
			{
				ctx.getSecurityManager().checkServerAdminX();
			}
			return MasterPropStore.getProjectDefaultsReadWrite(
				ServerAdmin.getJournalInfo().getJournalData(),
				ctx.getUserContext());
		}
	};

	// Settings stored in one project's data; writing requires admin rights on that project.
	private static final class ProjectTargetScope
		implements TargetScope
	{
		private final Project_ project;

		private ProjectTargetScope(Project_ project)
		{
			this.project = project;
		}

		@Override
		public final PropStore getPropertyStore(Context_ ctx, boolean readOnly)
			throws AuthenticationException
		{
			if (!readOnly)
			{
				ctx.getSecurityManager().checkAdminX(project);
			}
			return project.getProjectDataInterpreter().getPropStoreForReadWrite(
				ctx.getUserContext());
		}
	}

	// Holds the user whose settings are edited, which need not be the current user.
	private static abstract class AbstractUserTargetScope
		implements TargetScope
	{
		final User_ user;

		private AbstractUserTargetScope(User_ user)
		{
			super();
			this.user = user;
		}
	}

	// A user's skin defaults; writing requires a named (non-anonymous) account and user-admin
	// rights over the target user, checked in that order.
	private static final class UserTargetScope
		extends AbstractUserTargetScope
	{
		private UserTargetScope(User_ user)
		{
			super(user);
		}

		@SuppressWarnings("restriction")
		@Override
		public final PropStore getPropertyStore(Context_ ctx, boolean readOnly)
			throws AuthenticationException
		{
			if (!readOnly)
			{
				ctx.getSecurityManager().checkNamedAccountX();
				ctx.getSecurityManager().checkUserAdminX(user);
			}
			// Note that this is in the cookie scope / category, not under 'user'
			return user.getUserDataInterpreter().getCookieDefaults().getPropStore(
				ctx.getUserContext());
		}
	}

	// Cookie settings of a user, read through the current context with a user context built for
	// that user; writing needs only user-admin rights over that user.
	private static final class UserCookieTargetScope
		extends AbstractUserTargetScope
	{
		private UserCookieTargetScope(User_ user)
		{
			super(user);
		}

		@Override
		public final PropStore getPropertyStore(Context_ ctx, boolean readOnly)
			throws AuthenticationException
		{
			if (!readOnly)
			{
				ctx.getSecurityManager().checkUserAdminX(user);
			}
			// Note that this is in the cookie scope / category, not under 'user'
			return ctx.getCookieProperties().getPropStore(ctx.getUserContext(user));
		}
	}

	private static final class TargetSkin
	{
		public static final TargetSkin createInstance(Context_ ctx, GetProperty config)
		{
			// An explicit scope in the config wins; a null scope reaches the combined null/default
			// case rather than throwing, so it is treated like an unknown value.
			switch (SimpleProperties.loadString(config, SkinEdit.KEY_SCOPE))
			{
				case SkinEdit.SCOPE_SERVER:
					return createInstanceForServer(ctx, config);
				case SCOPE_PROJECTDEFAULTS:
					return createInstanceForProjectDefaults(ctx, config);
				case SCOPE_PROJECT:
					return createInstanceForProject(ctx, config);
				case SCOPE_USER:
					return createInstanceForCurrentUser(ctx, config);
				case null, default:
					return createInstanceForUnspecified(ctx, config);
			}
		}

		/**
		 * Explicit-scope variants take the skin name and digest mode from the config; a missing
		 * skin name is later replaced by the URL parameter.
		 */
		private static final TargetSkin createInstanceForServer(Context_ ctx, GetProperty config)
		{
			return createInstanceImpl(ctx, config, TARGET_SCOPE_SERVER,
				SimpleProperties.loadString(config, SkinEdit.KEY_SKIN), isDigest(config));
		}

		private static final TargetSkin createInstanceForProjectDefaults(Context_ ctx,
			GetProperty config)
		{
			return createInstanceImpl(ctx, config, TARGET_SCOPE_PROJECT_DEFAULTS,
				SimpleProperties.loadString(config, SkinEdit.KEY_SKIN), isDigest(config));
		}

		private static final TargetSkin createInstanceForCurrentUser(Context_ ctx,
			GetProperty config)
		{
			return createInstanceImpl(ctx, config, new UserTargetScope(ctx.user()),
				SimpleProperties.loadString(config, SkinEdit.KEY_SKIN), isDigest(config));
		}

		private static final TargetSkin createInstanceForProject(Context_ ctx, GetProperty config)
		{
			// Uses the project of the request's default journal, so the project scope follows the
			// page being viewed.
			return createInstanceImpl(ctx, config,
				new ProjectTargetScope((Project_)ctx.getDefaultJournalRequest().getProject()),
				SimpleProperties.loadString(config, SkinEdit.KEY_SKIN), isDigest(config));
		}

		private static final TargetSkin createInstanceForUnspecified(Context_ ctx,
			GetProperty config)
		{
			// With no configured scope, the URL decides; unlike the explicit branches, digest mode
			// here comes from the URL "mode" parameter.
			CTractionUrl url = ctx.getUrl();
			// Distinguish between modifying cookie settings and skin defaults
			if (url.hasProperty(KEY_COOKIE))
			{
				// A user parameter naming another valid user is rejected; one naming no valid user
				// is ignored, and the current user's cookies are edited.
				String userName = url.getParameter(KEY_USER);
				if (StringUtils.isNotBlank(userName))
				{
					User_ user = Engine.atoms.getUser(userName);
					if (user.isValid() && !user.equals(ctx.user()))
					{
						throw new MessageException(
							"Can only modify your own cookie settings.");
					}
				}
				return createInstanceImpl(ctx, config, new UserCookieTargetScope(ctx.user()), null,
					isDigest(url));
			}
			else
			{
				String userName = url.getParameter(KEY_USER);
				if (StringUtils.isNotBlank(userName))
				{
					User_ user = Engine.atoms.getUser(userName);
					if (!user.isValid())
					{
						// Only server admins learn that the user does not exist; everyone else
						// gets a bare message, so user names cannot be probed.
						if (ctx.getSecurityManager().checkServerAdminQ())
						{
							throw new GenericNotFoundMessageException(
								"The '" + userName + "' user could not be found.");
						}
						else
						{
							throw new MessageException();
						}
					}
					else if (user.isBuiltInAccount())
					{
						throw new MessageException(
							"Skin settings are not editable for built-in user accounts.");
					}
					return createInstanceImpl(ctx, config, new UserTargetScope(user), null,
						isDigest(url));
				}
				else if (SimpleProperties.loadBoolean(url, KEY_PROJECTDEFAULTS))
				{
					return createInstanceImpl(ctx, config, TARGET_SCOPE_PROJECT_DEFAULTS, null,
						isDigest(url));
				}
				else if (SimpleProperties.loadBoolean(url, KEY_PROJECTSETTINGS, false))
				{
					// Like the other URL branches, digest mode is read from the URL.
					return createInstanceImpl(ctx, config,
						new ProjectTargetScope((Project_)ctx.getDefaultJournalRequest().getProject()),
						null, isDigest(url));
				}
				else
				{
					// Without any selecting parameter, the server scope is edited.
					return createInstanceImpl(ctx, config, TARGET_SCOPE_SERVER, null, isDigest(url));
				}
			}
		}

		private static final TargetSkin createInstanceImpl(Context_ ctx, GetProperty config,
			TargetScope targetScope, String skinName, boolean digest)
		{
			// A null name means the caller left the choice to the URL "curskin" parameter; if that
			// is also absent, getSkin falls back to the current view's skin.
			if (skinName == null)
			{
				skinName = ctx.getUrl().getParameter(KEY_SKIN);
			}
			return new TargetSkin(getSkin(ctx, skinName, digest), targetScope);
		}

		private static final Skin getSkin(Context_ ctx, String skinName, boolean digest)
		{
			if (skinName != null)
			{
				// The requested mode only picks the factory; which subtree is edited later depends
				// on the loaded skin's own isDigest flag.
				AbstractSkinFactory factory =
					digest ? ConfigurationManager.getDigestSkinFactory()
						: ConfigurationManager.getNormalSkinFactory();
				if (factory.isValidSkin(skinName))
				{
					return factory.getSkinOrDefault(skinName);
				}
				else
				{
					// An unknown name fails here, before the OrDefault lookup could substitute
					// another skin.
					throw new GenericNotFoundMessageException("The '" + skinName
						+ "' skin could not be found.");
				}
			}
			else
			{
				return ctx.getViewAssembly().getSkin();
			}
		}

		@SuppressWarnings("restriction")
		private static final boolean isDigest(GetProperty configOrUrl)
		{
			return "digest".equals(SimpleProperties.loadString(
				configOrUrl, SkinEdit.KEY_MODE));
		}

		private final Skin skin;
		private final TargetScope targetScope;

		private TargetSkin(Skin skin, TargetScope targetScope)
		{
			super();
			this.skin = skin;
			this.targetScope = targetScope;
		}

		public final Skin getSkin()
		{
			return skin;
		}

		public final PropStore getPropertyStore(Context_ ctx, boolean readOnly)
			throws AuthenticationException
		{
			// Combines the scope's base store, the read-only wrapper and the skin subtree, then
			// supplies the skin's default configuration for keys that are unset; for example,
			// readOnly=true skips the permission check and leaves commits inert.
			return getSkinStore(targetScope.getPropertyStore(ctx, readOnly), readOnly).withDefaults(
				skin.getDefaultConfiguration());
		}

		private final PropStore getSkinStore(PropStore baseStore, boolean readOnly)
		{
			// Wrapping happens before narrowing to the subtree, so the subtree store's commits
			// also pass through the no-op wrapper.
			if (readOnly)
			{
				baseStore = new NoOpOnCommitPropStore(baseStore);
			}
			if (skin.isDigest())
			{
				// Digest and normal skins are kept under separate subtrees keyed by the skin name,
				// so two skins with the same name but different modes do not collide.
				return MasterPropStore.getDigestSubtreeReadWrite(baseStore, skin.getName());
			}
			else
			{
				return MasterPropStore.getSkinSubtreeReadWrite(baseStore, skin.getName());
			}
		}
	}

	// Forwards every read and write to the wrapped store but overrides commitChanges to return a
	// fixed value without calling the wrapped store, so pending changes are never written through
	// it.
	@SuppressWarnings({"javadoc"})
	private static final class NoOpOnCommitPropStore
		extends StaticForwardingPropStore
	{
		private NoOpOnCommitPropStore(PropStore baseProps)
		{
			super(baseProps);
		}

		@Override
		public final int commitChanges(AdminRecord adminRec)
		{
			return 2;
		}
	}

	// Supplies the settings shown for the skin: dynamic style selectors first, then the settings
	// parsed from a "settings" string. Other provider calls go to a ConfigSettingProvider.
	@SuppressWarnings("javadoc")
	private static final class SkinSettingsProvider
		extends ForwardingSettingProvider
	{
		private final GetProperty config;
		/**
		 * Looked up on each use rather than captured, so settings reflect the skin chosen during
		 * init even if this provider is created earlier.
		 */
		private final Supplier<Skin> skin;
		private final ConfigSettingProvider defaultProvider;

		private SkinSettingsProvider(GetProperty config, Supplier<Skin> skin)
		{
			super();
			this.config = config;
			this.skin = skin;
			this.defaultProvider = new ConfigSettingProvider();
		}

		@SuppressWarnings("null")
		@Override
		@Nonnull
		protected final SettingProvider delegate()
		{
			return defaultProvider;
		}

		@Override
		public final List<? extends Setting> getSettings(SettingContainer container)
		{
			// A "settings" value in the container config overrides the one in the skin's own
			// configuration.
			String settings = SimpleProperties.loadString(config, "settings");
			if (settings == null)
			{
				settings = SimpleProperties.loadString(skin.get().getConfiguration(), "settings",
					null);
			}
			ArrayList<Setting> ret = new ArrayList<Setting>();
			// Dynamic selectors are added before the parsed settings, which fixes their order in
			// the returned list.
			load_dynamic_settings(ret);
			string2settings(container, settings, ret);
			return ret;
		}

		/**
		 * Adds any dynamic settings to the list passed in.
		 *
		 * @param fill the list that will be returned
		 */
		private void load_dynamic_settings(ArrayList<Setting> fill)
		{
			Configuration config = skin.get().getConfiguration();
			ArrayList<String> customStyleSets = new ArrayList<String>();
			Configuration customCssConfig = config.getNamespace(SkinEdit.CUSTOMCSS);
			// Loads the names of the style sets listed under the customcss namespace; each name is
			// then a sub-namespace describing one selector.
			SimpleProperties.loadList(customCssConfig, null, customStyleSets, 1);

			for (String curStyleSet : customStyleSets)
			{
				Configuration styleSetConfig = customCssConfig.getNamespace(curStyleSet);

				// Option lists are read from the whole skin configuration, not from the style set,
				// so propFileField names a key at the skin's top level.
				add_style_selector(config, fill,
					SimpleProperties.loadString(styleSetConfig, "select"),
					SimpleProperties.loadString(styleSetConfig, "desc"),
					SimpleProperties.loadString(styleSetConfig, "tip"),
					SimpleProperties.loadString(styleSetConfig, "propFileField"),
					SimpleProperties.loadString(styleSetConfig, "propName"));
			}
		}

		/**
		 * Create a setting for a stylesheet selector in an object model. The passed config object
		 * should contain a comma separated list of names (listed under the propFileField) along
		 * with any display names for the options. The passed fill list is used to collect any new
		 * settings.
		 *
		 * @param config configuration which may contain everything needed
		 * @param fill collection of settings
		 * @param selectName label
		 * @param selectDescription description
		 * @param selectTip tip
		 * @param propFileField field name of style sets in config
		 * @param propName field name of setting
		 */
		private void add_style_selector(Configuration config, ArrayList<Setting> fill,
			String selectName, String selectDescription, String selectTip, String propFileField,
			String propName)
		{
			// A style set missing its label, option field or target property name yields no
			// setting rather than an error; a missing description or tip is stored as null.
			if (((selectName == null) || (propFileField == null) || (propName == null))
				|| ((config == null) || (fill == null)))
			{
				return;
			}

			HashMap<String, String> map = new HashMap<String, String>();
			map.put("display_name", selectName);
			map.put("description", selectDescription);
			map.put("tip", selectTip);
			map.put("editor", "com.bralatix.sdl.admin.settings#singleselect");

			ArrayList<String> styles = new ArrayList<String>();
			SimpleProperties.loadList(config, propFileField, styles, 1);
			// Keeps the raw option string, for example "dark,light", alongside the per-option
			// labels added below.
			map.put("options", SimpleProperties.loadString(config, propFileField));

			// With no options there is nothing to select, so the partly built map is discarded.
			if (styles.isEmpty())
			{
				return;
			}

			for (String value : styles)
			{
				// Each option gets a label key built from "option", the value and "label"; for
				// value "dark" the label is the "desc" under the propFileField/dark namespace, or
				// "dark" itself if that is absent.
				map.put(
					SimplePropertyNameMapper.ns(ImmutableList.of("option", value, "label")),
					SimpleProperties.loadString(
						config.getNamespace(
							SimplePropertyNameMapper.ns(propFileField, value)),
						"desc", value));
			}

			// The map becomes the property store of a select setting that edits propName.
			fill.add(new DynamicSelect(propName, new MapPropertyStore(propFileField, map)));
		}
	}

	private TargetSkin targetSkin;

	@Override
	public void init(Context context, GetProperty config, String name)
	{
		super.init(context, config, name);

		// Runs after super.init so that context is set before ctx() casts it; the skin and scope
		// are resolved once here and reused for the container's lifetime.
		targetSkin = TargetSkin.createInstance(ctx(), config);
	}

	@Override
	public final SettingType getDefaultSettingType()
	{
		return SettingType.SKIN;
	}

	@Override
	public final PropStore getPropertyStore()
		throws AuthenticationException
	{
		// Read-only mode comes from the container config, so a read-only container skips the write
		// permission checks and never commits.
		return targetSkin.getPropertyStore(ctx(), isReadOnly());
	}

	@Override
	public void notifyApplyChanges(GetProperty result)
	{
		// Reloads the live skin from the applied values so changes take effect without rebuilding
		// the container.
		targetSkin.getSkin().loadInstance(result);
	}

	public final Skin getSkin()
	{
		return targetSkin.getSkin();
	}

	@Override
	protected final SettingProvider createSettingProvider()
	{
		return new SkinSettingsProvider(config, this::getSkin);
	}

	protected final Context_ ctx()
	{
		return (Context_)context;
	}

	protected boolean isReadOnly()
	{
		// Reads the "readonly" flag from the container configuration; subclasses may override this
		// to force a mode.
		return SimpleProperties.loadBoolean(getConfiguration(), "readonly");
	}
}
