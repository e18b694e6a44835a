/*
 * Builds admin URLs for a settings page. A context key is paired with a URL parameter chosen by
 * the master setting type. The incoming generator is swapped for a clean one when its URL type
 * differs from this page's view type. A subclass then wraps the generator before it produces the
 * final view URL. Subclasses also supply the view type and the popup window name, features and
 * size.
 */
package tsi.config;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.AdminObject;
import com.bralatix.sdk.settings.AdminObjectCollection;
import com.bralatix.sdk.settings.AdminPage;
import com.bralatix.sdk.settings.SettingType;

/**
 *
 * Admin settings page whose URLs are generated for a view of its own type.
 *
 */
public abstract class AdminViewPage
extends AdminPage
{
	/**
	 * Holds a URL parameter name and its value; either may be null.
	 */
	protected static final class KeyValuePair
	{
		public KeyValuePair(final String key, final String value)
		{
			this.key = key;
			this.value = value;
		}

		public final String
		key;

		public final String
		value;
	}

	/**
	 * A null name yields null without asking the provider.
	 */
	protected static final SettingType getSettingTypeFromTypeName(final String
	typeName)
	{
		if (typeName == null)
		{
			return null;
		}

		return SettingFactory.getSettingTypeProvider().getSettingType(typeName);
	}

	/**
	 * Views the container properties as a configuration with the base config's name, where the
	 * base config supplies any missing values.
	 */
	protected final Configuration getEffectiveConfiguration(
		final
		Configuration
		baseConfig
	,
		final
		GetProperty
		containerProperties
	)
	{
		return
			containerProperties
			.asConfiguration()
			.withNewName(
				baseConfig
				.getName())
			.withDefaults(
				baseConfig);
	}

	/**
	 * Project pages use "proj", with "*" when no key is given. User pages read the parameter name
	 * from "userurlparam", defaulting to "userid". Other types get both fields null. Example: a
	 * user page with no override and key "42" gives ("userid", "42"). The context argument is not
	 * used.
	 */
	protected final KeyValuePair getKeyValuePair(final Context context, final String key)
	{
		if ("project".equals(getMasterSettingType().getName()))
		{
			if (key == null)
			{
				return
					new KeyValuePair("proj", "*");
			} else
			{
				return
					new KeyValuePair("proj", key);
			}
		} else if ("user".equals(getMasterSettingType().getName()))
		{
			String userUrlParamName =
				SimpleProperties
				.loadString(this.getConfiguration(), "userurlparam", "userid");

			if (key == null)
			{
				return new KeyValuePair(userUrlParamName, null);
			} else
			{
				return new KeyValuePair(userUrlParamName, key);
			}
		} else
		{
			return new KeyValuePair(null, null);
		}
	}

	@Override
	public String
	getLocationDisplayName
	(
	)
	{
		return
			getDisplayName
			(
			);
	}

	/**
	 * Any URL whose type differs from the view type needs a clean generator; getViewType must not
	 * return null.
	 */
	private final boolean requiresCleanUrlGen(CTractionUrl url)
	{
		if(getViewType().equals(url.getType()))
		{
			return false;
		}
		return true;
	}

	/**
	 * The clean swap happens before base wrapping, so the subclass wraps whichever generator
	 * survives.
	 */
	@Override
	public final String
	getUrl(
		final Context
		context,
		TractionUrlGenerator
		urlgen,
		final String
		key
	)
	{
		KeyValuePair
		pair =
			getKeyValuePair(
				context,
				key);

		if(requiresCleanUrlGen(urlgen.getUrl(context)))
		{
			urlgen = getCleanUrlGenerator(context, urlgen);
		}

		urlgen = getBaseUrlGenerator(context, urlgen);

		return
			urlgen
			.viewAdmin(
				context,
				pair.key,
				pair.value,
				getViewType());
	}

	/**
	 * Same flow as getUrl, adding the container alias prefix and the object's name.
	 */
	@Override
	public final String
	getUrlForAdminObject(
		final Context
		context,
		TractionUrlGenerator
		urlgen,
		final String
		key,
		final String
		containerAliasPrefix,
		final AdminObject
		adminObject
	)
	{
		KeyValuePair
		pair =
			getKeyValuePair(
				context,
				key);

		if(requiresCleanUrlGen(urlgen.getUrl(context)))
		{
			urlgen = getCleanUrlGenerator(context, urlgen);
		}

		urlgen = getBaseUrlGenerator(context, urlgen);

		return
			urlgen
			.viewAdminObject(
				context,
				pair.key,
				pair.value,
				getViewType(),
				containerAliasPrefix,
				adminObject.getName()
				);
	}

	/**
	 * Same flow as getUrl, adding the container alias prefix and the collection's name.
	 */
	@Override
	public final String
	getUrlForAdminObjectCollection(
		final Context
		context,
		TractionUrlGenerator
		urlgen,
		final String
		key,
		final String
		containerAliasPrefix,
		final AdminObjectCollection
		collection
	)
	{
		KeyValuePair
		pair =
			getKeyValuePair(
				context,
				key);

		if(requiresCleanUrlGen(urlgen.getUrl(context)))
		{
			urlgen = getCleanUrlGenerator(context, urlgen);
		}

		urlgen = getBaseUrlGenerator(context, urlgen);

		return
			urlgen
			.viewAdminObjectCollection(
				context,
				pair.key,
				pair.value,
				getViewType(),
				containerAliasPrefix,
				collection.getName()
				);
	}

	/**
	 * Called on every URL request after any clean-generator swap.
	 */
	protected abstract TractionUrlGenerator getBaseUrlGenerator(
		final Context
		context,
		final TractionUrlGenerator
		base
	);

	public abstract String
	getWindowName(
		final Context
		context
	);

	public abstract String
	getWindowFeatures(
		final Context
		context
	);

	public abstract int
	getWindowWidth(
		final Context
		context
	);

	public abstract int
	getWindowHeight(
		final Context
		context
	);

	/**
	 * Compared with the current URL's type and passed to the generator.
	 */
	protected abstract String
	getViewType();
}
