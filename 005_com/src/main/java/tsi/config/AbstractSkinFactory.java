package tsi.config;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ProjectSettings;
import com.bralatix.sdk.UserAgent;
import com.bralatix.sdk.config.SkinFactory;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.util.log.Debug;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

import tsi.admin.CookieProperties;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;
import tsi.sdk.Context_;
import tsi.sdk.props.MasterPropStore;
import tsi.util.ThreadLocalData_;

public abstract class AbstractSkinFactory
extends AbstractConfiguredElementFactory
implements SkinFactory
{
	/**
	 * {@code PROP_NAME_SKIN_CONFIG} SkinConfig skinconfig
	 */
	private static final String PROP_NAME_SKIN_CONFIG = "skinconfig";

	/**
	 * Get an override skin name, if it's specified.
	 *
	 * @param ctx
	 *            The context within which the skin is overridden.
	 * @return The name of the skin that was specified, if one was, null otherwise.
	 */
	public static final String getSkinOverrideByUserAgent(
		final Context_
		ctx
	)
	{
		return getSkinOverrideByUserAgent(ctx.req, ctx.res, ctx.getUserAgent());
	}

	/**
	 * Get an override skin name, if it's specified.
	 *
	 * @param req The servlet request.
	 * @param res The servlet response.
	 * @return The name of the skin that was specified, if one was, null otherwise.
	 */
	public static final String getSkinOverrideByUserAgent(
		final TsiServletRequest
		req,
		final TsiServletResponse
		res
	)
	{
		return getSkinOverrideByUserAgent(req, res, null);
	}

	private static final String getSkinOverrideByUserAgent(
		final TsiServletRequest
		req,
		final TsiServletResponse
		res,
		UserAgent
		ua
	)
	{
		// A caller without a context passes null, so the user agent is looked up from the request
		// here.
		if (ua == null)
		{
			ua = ConfigurationManager.getUserAgentManager().getUserAgent(req);
		}

		String specialUserAgentSkin = ua.getSkin();

		if (specialUserAgentSkin != null)
		{
			// A skin chosen by cookie wins over the user-agent skin, so the override is dropped
			// and null returned.
			if (CookieProperties.isSkinFromCookie(req, res))
			{
				specialUserAgentSkin = null;
			} 
		}

		return specialUserAgentSkin;
	}

	/**
	 * Get the skin for a {@code Context_}.
	 *
	 * @param view
	 *            The view to render.
	 * @param ctx
	 *            The context within which the skin is used.
	 * @return The skin for the context or none if none was found.
	 */
	public static final Skin getSkin(
		String
		view,
		final Context_
		ctx
	)
	{
		// Precedence: explicit "skin" URL parameter, then "digest" parameter, then a "digest_"
		// view, then the user-agent override; only if all yield nothing are cookie and project
		// settings consulted.
		String skinName = ctx.req.getUrlspec().getParam("skin");

		Skin newSkin = null;
		boolean wasLoaded = false;
		boolean isDigest = false;

		if (skinName != null)
		{
			newSkin = ConfigurationManager.getNormalSkinFactory().getSkinOrDefault(skinName);
		} else
		{
			String digest_name = ctx.req.getUrlspec().getParam("digest");

			if (digest_name != null)
			{
				newSkin = ConfigurationManager.getDigestSkinFactory().getSkinOrDefault(digest_name);
				isDigest = true;
			} else if (view != null && view.startsWith("digest_"))
			{
				// Views named with the "digest_" prefix take the user's own digest skin rather
				// than a named one.
				newSkin = ctx.user().getUserDataInterpreter().getDigest();
				isDigest = true;
			} else
			{
				// Override skin based on User-Agent header.
				String specialUserAgentSkin = getSkinOverrideByUserAgent(ctx);

				if (specialUserAgentSkin != null)
				{
					newSkin = ConfigurationManager.getNormalSkinFactory().getSkinOrDefault(specialUserAgentSkin);
				}
			}
		}

		// Skins from the cookie or project settings come already loaded, so wasLoaded skips the
		// property load below.
		if (newSkin == null)
		{
			// Skin override cookie.
			Skin cookieOverride = null;
			CookieProperties cp = ctx.getCookieProperties();

			if (cp.isSkinOverride())
			{
				cookieOverride = cp.getSkin();
			}

			CJournalRequest jreq = ctx.getDefaultJournalRequest();
			final Project project = jreq.getOnlyProject();

			// A single-project request uses that project's skin settings, except for all-projects
			// views, which fall through to the cookie skin.
			if (project != null && !ConfigurationManager.getViewFactory().isAllProjectsView(view))
			{
				final ProjectSettings settings = project.getSettings();

				if (settings.isSkinOverride())
				{
					newSkin = settings.getSkin(ctx);

					if (newSkin != null)
					{
						// Project skin and cookie skin are compared by name; the cookie wins only
						// when the names differ.
						if ((cookieOverride != null) && (isDifferentSkin(newSkin, cookieOverride)))
						{
							newSkin = cookieOverride;    // The cookie overrides a differing project skin.
						}
					} else
					{
						// The project allows a skin override but supplies none, so the cookie
						// override (possibly null) is used.
						newSkin = cookieOverride;
					}
				} else
				{
					newSkin = cp.getSkin();
				}
			} else
			{
				newSkin = cp.getSkin();
			}

			wasLoaded = true;
		}


		// None is the fallback skin.
		if (newSkin == null)
		{
			// Reaching here means no source supplied a skin; SkinNone still honours whether a
			// digest was requested.
			newSkin = new SkinNone(isDigest);
		}

		// URL, digest and user-agent skins are bare instances and need their per-user properties
		// from the skin or digest subtree.
		if (!wasLoaded)
		{
			final GetProperty
			userstore =
				ctx.user().getUserDataInterpreter().getPropertiesWithDefaults();
			final GetProperty
			skinstore =
				isDigest
				? MasterPropStore.getDigestSubtreeReadOnly(
																					userstore,
																					newSkin.getName())
				: MasterPropStore.getSkinSubtreeReadOnly(userstore,
				newSkin.getName());
			newSkin.loadInstance(skinstore);
		}

		newSkin.init(ctx);

		// Clients whose user agent does not report supports_proteus (default true) fall back to
		// "mexico", then "simple" if "mexico" resolves to SkinNone; the rejected skin name is
		// recorded on the replacement.
		if (newSkin.isGwtSkin())
		{
			UserAgent ua = ConfigurationManager.getUserAgentManager().getUserAgent(ctx.req);

			if (!SimpleProperties.loadBoolean(ua, "supports_proteus", true))
			{
				String unsupportedSkin = newSkin.getName();

				newSkin = getSkinByName("mexico", ctx);

				if (newSkin instanceof SkinNone)
					newSkin = getSkinByName("simple", ctx);

				newSkin.setUnsupportedSkin(unsupportedSkin);
			}
		}

		return newSkin;
	}

	/**
	 * Both arguments must be non-null; only names are compared, not instances.
	 */
	private static final boolean isDifferentSkin(
		final Skin first,
		final Skin second
	)
	{
		assert first != null &&
			second != null;

		return !first.getName().equals(second.getName());
	}

	/**
	 * Get the skin for a given skin name.
	 *
	 * @param name The name of the skin.
	 * @param ctx The context within which the skin is used.
	 * @return The named skin.
	 */
	public static final Skin getSkinByName(
		final String
		name,
		final Context_
		ctx
	)
	{
		final Skin newSkin = ConfigurationManager.getNormalSkinFactory().getSkinOrDefault(name);
		final GetProperty skinProps =
			MasterPropStore.getSkinSubtreeReadOnly(ctx.user().getUserDataInterpreter().getPropertiesWithDefaults(),
																							newSkin.getName());
		newSkin.loadInstance(skinProps);
		newSkin.init(ctx);
		return newSkin;
	}



	protected abstract BootstrapConfiguration_ getChainedBootstrapConfiguration(BootstrapConfiguration_ current);

	/**
	 *
	 * NOTE: For NORMAL skins, ensure that a "none" skin is configured.
	 *
	 */
	private final class SkinConfigInstanceParameters
	extends ForwardingInstanceParameters<SkinConfig>
	{
		private static final InstanceParameters<SkinConfig> baseSkinConfigInstanceParameters()
		{
			return SimplestInstanceParameters.createInstance(PROP_NAME_SKIN_CONFIG,
			SkinConfig.class);
		}

		private SkinConfigInstanceParameters()
		{
			base = baseSkinConfigInstanceParameters();
		}

		@Override
		@SuppressWarnings("unchecked")
		public final <T extends SkinConfig> T createInstance(
			final Class<T>
			ofType,
			final Configuration
			config
		)
		throws
			InvocationTargetException,
			InstantiationException,
			IllegalAccessException,
			NoSuchMethodException
		{
			// Every SkinConfig subclass must declare a public (boolean) constructor, or
			// NoSuchMethodException is thrown.
			return (T) ofType.getConstructor(boolean.class).newInstance(AbstractSkinFactory.this.isDigestFactory());
		}

		@Override
		protected final InstanceParameters<SkinConfig> delegate()
		{
			return base;
		}

		private final InstanceParameters<SkinConfig> base;
	}

	/**
	 * Create a new {@code AbstractSkinFactory}.
	 *
	 * @param skinsDir
	 *            The name of the directory, within the Traction configuration
	 *            directory, that contains configuration for this type of skin.
	 */
	protected AbstractSkinFactory(
		String
		skinsDir
	)
	{
		this.skinsDir = skinsDir;
	}

	/**
	 * Swaps in a chained bootstrap configuration for this thread while loading, and restores the
	 * previous one even if loading fails.
	 */
	public final void init(
			String
			configurationDirectoryPath
		)
		{
			BootstrapConfiguration_ current = BootstrapConfiguration_.getInternalInstance();

			ThreadLocalData_
			.setBootstrapConfiguration(getChainedBootstrapConfiguration(current));

			try
			{
				init_(configurationDirectoryPath);
			} finally
			{
				ThreadLocalData_
				.setBootstrapConfiguration(current);
			}
	}

	@Override
	public final List<Skin>
	getAllSkins()
	{
		// Throws if any configured skin fails to build; getSelectableSkins skips such skins
		// instead.
		return name2skinconfig
				.keySet()
				.stream()
				.map(this::getSkin)
				.collect(Collectors.toList());
	}

	@Override
	public final List<Skin>
	getSelectableSkins()
	{
		return name2skinconfig
				.keySet()
				.stream()
				.map(this::getSkinSafe)
				.filter(Objects::nonNull)
				.filter(ConfiguredElement::isSelectable)
				.collect(Collectors.toList());
	}

	@Override
	public final boolean
	isValidSkin(
		final String
		name
	)
	{
		return name2skinconfig.containsKey(name);
	}

	@Override
	public final Skin getSkin(
		final String
		name
	)
	{
		final SkinConfig sc = name2skinconfig.get(name);
		return sc == null
						? null
						: sc.createSkin(name);
	}

	/**
	 * Logs and returns null on a runtime failure so one broken skin does not abort listing.
	 */
	public final Skin getSkinSafe(String name)
	{
		try
		{
			return getSkin(name);
		} catch (final RuntimeException e)
		{
			Debug.logError(e, "Failed to load skin " + name);
			return null;
		}
	}

	/**
	 * Unknown names fall back to the "none" config; only when that too is absent does this throw.
	 */
	@Override
	public final Skin getSkinOrDefault(
		final String
		name
	)
	{
			SkinConfig skinConfig = name2skinconfig.get(name);

			if (skinConfig == null)
			{
				skinConfig = none;
			}

			if (skinConfig == null)
			{
				throw new ConfigurationException(
					"Can't find the " +
						name +
						" skin, and no default skin is available.");
			}

		// The requested name is passed even when the "none" config is used, so the skin keeps the
		// asked-for name.
		return skinConfig.createSkin(name);
	}


	public boolean
	isDigestFactory()
	{
		return false;
	}


	/**
	 * Load the skin configurations of this {@code AbstractSkinFactory} from the
	 * skins subdirectory of the given configuration directory.
	 *
	 * @param configurationDirectoryPath
	 *            The path the directory where skin configuration files can
	 *            be.
	 *            Note that this does <i>not</i> include the name of the
	 *            configuration subdirectory that is appended to this path.
	 */
	protected final void init_(
		final String
		configurationDirectoryPath
	)
	{
		loader()
		.createConfiguredElements(
			SimplestConfigurationSearchParameters.withDefaultOptions(
				getSkinsDirectoryPath(configurationDirectoryPath)),
			NormalConfigurationCreator.withNoDefaults(),
			new SkinConfigInstanceParameters(),
			name2skinconfig);

		// Read after loading; stays null when no "none" skin is configured, making
		// getSkinOrDefault throw for unknown names.
		none = name2skinconfig.get("none");
	}


	final private String getSkinsDirectoryPath(
		final String
		configurationDirectoryPath
	)
	{
		return configurationDirectoryPath + File.separator + skinsDir;
	}

	/**
	 * The name of the directory, within the Traction configuration directory,
	 * that contains configuration for this type of skin.
	 */
	private final String
	skinsDir;

	/**
	 * TreeMap keeps skin lists ordered by name.
	 */
	private final Map<String, SkinConfig>
	name2skinconfig = new TreeMap<String, SkinConfig>();

	private volatile SkinConfig
	none;
}
