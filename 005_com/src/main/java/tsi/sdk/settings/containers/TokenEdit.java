package tsi.sdk.settings.containers;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.SettingProvider;
import com.bralatix.sdk.settings.StaticSettingListSpecSettingProvider;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.token.TokenRendererSet;

import org.apache.commons.lang3.StringUtils;

import tsi.config.ConfigurationManager;
import tsi.rs.RsProcessor;
import tsi.rs.RsResponse;
import tsi.sdk.JournalRequest_;
import tsi.sdk.TractionUrl_;

/**
 * Base container for token editing forms. FM_ACTION chooses both the init path and the apply path,
 * so both switches must stay in step.
 */
@SuppressWarnings("javadoc")
public abstract class TokenEdit
	extends MapContainer
{
	/**
	 * Form attribute holding the action to perform.
	 */
	public static final String FM_ACTION = "tokenedit_action";
	/** Form attribute holding the token expression to edit. */
	public static final String FM_RSTOKEN = "rstoken";
	/**
	 * Form attribute for renderer set type.
	 *
	 * @see ConfigurationManager#getTokenFactory()
	 */
	public static final String FM_RENDERER = "renderer";
	public static final String DEFAULT_RENDERER = "htmledit";

	// Values for FM_ACTION
	public static final String ACTION_NEW = "new";
	public static final String ACTION_EDIT = "edit";
	public static final String ACTION_RENDER = "render";
	public static final String ACTION_INIT = "init";

	protected TokenRenderer token = null;
	protected String tokentype = null;
	protected String expr = null;
	protected RsResponse rs = null;
	protected String action = null; // value of FM_ACTION
	protected String settingListSpec = null;
	protected CTractionUrl formdata = null; // url that contains the form properties
	protected String errors = "";

	@Override
	public void init(Context context, GetProperty config, String name)
	{
		super.init(context, config, name);
		formdata = context.getUrl();
		// A missing action is treated as "new".
		action = SimpleProperties.loadString(formdata, FM_ACTION, ACTION_NEW);
		switch (action)
		{
			case ACTION_NEW:
				initNew();
				return;
			case ACTION_EDIT:
				initEdit();
				return;
			case ACTION_RENDER:
				initRender();
				return;
			// "init" and any unknown action reach the custom hooks.
			default:
				initCustom();
		}
	}

	/**
	 * Prepares the object so that it is ready for new token data to be provided.
	 */
	protected void initNew()
	{
		prepareSettings();
	}

	/**
	 * Preparation steps taken to put the object into memory in a state where it is ready for
	 * existing token data to be able to be processed, shown, and modified.
	 */
	protected void initEdit()
	{
		parseExpression();
		prepareSettingsFromExpression();
	}

	/**
	 * Prepares the settings used to render an RS expression.
	 */
	protected void initRender()
	{
		prepareSettings();
	}

	protected void initCustom()
	{
	}

	protected void prepareSettings()
	{
		tokentype = getTokenType();
		initToken();

		// The map is cleared before wrapping, so values from an earlier preparation do not carry
		// over. Unset keys read from the token's "default" namespace.
		getMap().clear();

		// Requires initToken to have set token; otherwise getDefaultTokenProperties fails.
		setStore(SimpleProperties.asPropStore(getMap()).withDefaults(getDefaultTokenProperties()));
	}

	/**
	 * Get and process the settings data needed to create a token
	 */
	protected abstract String getTokenType();

	protected abstract void initToken();

	/**
	 * Get and process the expression that will have properties modified
	 */
	protected void parseExpression()
	{
		expr = SimpleProperties.loadString(formdata, FM_RSTOKEN, null);
		// A missing rstoken leaves expr null, and it is still passed to lookup.
		rs = RsProcessor.lookup(expr, ((TractionUrl_)formdata).getUrlspec(), 1, 1610612735);
	}

	/**
	 * Extract property settings that best suit being shown to a user based on the particulars of
	 * this class.
	 */
	protected abstract void prepareSettingsFromExpression();

	/**
	 * Obtain the type of UI tooling required to allow manipulating the properties of tokens of this
	 * type. Uses the default 'HTML edit' tooling by default.
	 *
	 * @return Type of token experience to be provided. Default is the 'HTML edit' tooling. See
	 *         {@link ConfigurationManager#getTokenFactory()}
	 * @see ConfigurationManager#getTokenFactory()
	 * @see #DEFAULT_RENDERER
	 */
	protected TokenRendererSet getTokenRendererSet()
	{
		String renderer = SimpleProperties.loadString(formdata, FM_RENDERER, DEFAULT_RENDERER);
		JournalRequest_ jreq = (JournalRequest_)context.getDefaultJournalRequest();
		TokenRendererSet trSet =
			ConfigurationManager.getTokenFactory().getSet(renderer, jreq);
		// An unknown renderer name falls back to the default "htmledit" set.
		if (trSet == null)
		{
			trSet = ConfigurationManager.getTokenFactory().getSet(DEFAULT_RENDERER, jreq);
		}
		return trSet;
	}

	@Override
	protected final SettingProvider createSettingProvider()
	{
		return new StaticSettingListSpecSettingProvider(settingListSpec, null, null);
	}

	@Override
	public void notifyApplyChanges(GetProperty values)
	{
		switch (action)
		{
			case ACTION_NEW:
				doNew(values);
				return;
			case ACTION_EDIT:
				doEdit(values);
				return;
			case ACTION_RENDER:
				doRender(values);
				return;
			default:
				doCustom(values);
		}
	}

	/**
	 * Processes the settings provided for a new token.
	 *
	 * @param values settings fed from the user. Most likely, the settings provided will match up
	 *            with the return from {@link #prepareSettings()} or
	 *            {@link #prepareSettingsFromExpression()}
	 *
	 * @see #prepareSettings()
	 * @see #prepareSettingsFromExpression()
	 */
	protected void doNew(GetProperty values)
	{
		// Do nothing by default
	}

	/**
	 * Processes the settings provided for an existing token expression.
	 *
	 * @param values settings fed from the user
	 */
	protected void doEdit(GetProperty values)
	{
		// Do nothing by default
	}

	/**
	 * Work of rendering service expression from settings that a user has specified.
	 *
	 * @param values settings fed from the user
	 */
	protected void doRender(GetProperty values)
	{
		renderRSExpressionFromSettings(values);
	}

	protected void doCustom(GetProperty values)
	{
		// Do nothing by default
	}

	/**
	 * Given settings, create a RS expression compatible with {@link #parseExpression()} The
	 * expression is put in {@link #expr}
	 *
	 * @param values settings passed into the method from {@link #notifyApplyChanges(GetProperty)}.
	 */
	protected abstract void renderRSExpressionFromSettings(GetProperty values);

	@Override
	public void modifyScope(Scope scope)
	{
		super.modifyScope(scope);

		scope.setVariable("action", action);
		if (ACTION_EDIT.equals(action) || ACTION_RENDER.equals(action))
		{
			scope.setVariable("rs", expr);
		}
		if (ACTION_NEW.equals(action) || ACTION_EDIT.equals(action) || ACTION_RENDER.equals(action))
		{
			scope.setVariable("tokentype", tokentype);
			scope.setVariable("current.TokenRenderer", token);
		}
		// Rendering that produced no expression gets a generic error, unless an error is already
		// set.
		if (ACTION_RENDER.equals(action) && (expr == null) && StringUtils.isBlank(errors))
		{
			errors = "One or more setting values were missing or had illegal values.";
		}
		if (StringUtils.isNotBlank(errors))
		{
			scope.setVariable("errors", errors);
		}
		// Provide what 'phase' it is to facilitate custom frames rendering
		if (ACTION_INIT.equals(action))
		{
			scope.setVariable("phase", "options");
		}
		else if (ACTION_RENDER.equals(action) && StringUtils.isBlank(errors))
		{
			scope.setVariable("phase", "finish");
		}
		else
		{
			scope.setVariable("phase", "setup");
		}
	}

	protected final GetProperty getDefaultTokenProperties()
	{
		return token.getConfiguration().getNamespace("default");
	}
}
