package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.ForwardingIcon;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.gwt.GwtRegionToken;
import com.bralatix.sdk.gwt.SimpleGwtRegionToken;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.view.ViewActionDisplay;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * keeps track of the viewaction and its associated context
 * object, to make sure it is processed correctly.
 */
@SDL(tag = "viewaction")
public abstract class ViewActionDisplayWrapper {

	public final ViewActionDisplay disp;
	private final String urlExtras;
	private final String actionType;
	private final TractionId cur;

	public ViewActionDisplayWrapper(String actiontype, TractionId cur, ViewActionDisplay disp,
	                                String urlExtras) {
		this.disp = disp;
		this.actionType = actiontype;
		this.cur = cur;
		this.urlExtras = urlExtras;
	}

	/**
	 * given the ViewActionDisplay to use, return a mutable Map of its
	 * gwt action properties, with the url extras added if available.
	 *
	 * @param disp the viewactiondisplay to use
	 * @return the mutable map of properties
	 */
	private final Map<String, String> getRawGwtProps(ViewActionDisplay disp) {
		// Insertion order is kept, so action properties come first and url extras replace them in
		// place.
		final Map<String, String> raw = new LinkedHashMap<>();
		GetProperty gwtActionProps = disp.getGwtActionProperties();
		if (gwtActionProps != null) {
			gwtActionProps.copyTo(raw);
		}
		if (urlExtras != null) {
			// the url extras override the default action properties
			UrlUtil.KeySingleValuePairMapBuilder extrasMap = new UrlUtil.KeySingleValuePairMapBuilder();
			// Extras are parsed as url parameters, so a later key in the extras wins over the same
			// default action property.
			UrlUtil.parseUrlParameterSequence(urlExtras, true, extrasMap);
			raw.putAll(extrasMap.getMap());
		}
		return raw;
	}

	/**
	 * gets the full url to either load the target page or execute
	 * the javascript
	 */
	public final String getUrl() {
		String windowUrl = disp.getWindowUrl();
		// Extras are appended raw, so they are expected to begin with a parameter separator such
		// as &.
		if ((windowUrl != null) && (urlExtras != null)) {
			windowUrl += urlExtras;
		}
		String windowName = disp.getWindowName();
		// A plain url with no target window needs no javascript wrapper.
		if ((windowName == null) && (windowUrl != null)) {
			return windowUrl;
		}

		String url;
		if (cur != null) {
			// The id is url-encoded twice so it survives decoding of the javascript: url and still
			// reaches setItem encoded.
			url = "javascript:setItem('" + UrlUtil.getUrlEncoding(UrlUtil.getUrlEncoding(cur.toString())) + "');";
		} else {
			url = "javascript:";
		}

		String javascript = StringUtils.defaultString(disp.getJavascript(actionType));
		// escape single quotes so the javascript fits in a quoted argument
		javascript = StringUtil.findReplace(javascript, "'", "\\'");

		// With a window url, the form target arguments stay empty; otherwise the window arguments
		// stay empty, keeping processAction's argument positions fixed.
		if (windowUrl != null) {
			url += ("processAction('" + actionType + "','" + disp.getActionName() +
				"','','','" +
				UrlUtil.getUrlEncoding(windowUrl) + "','" +
				StringUtils.defaultString(disp.getWindowName()) + "','" +
				StringUtils.defaultString(disp.getWindowFeatures()) + "','" +
				javascript + "')");
		} else {
			url += ("processAction('" + actionType + "','" + disp.getActionName() +
				"','" + StringUtils.defaultString(disp.getFormTarget()) + "','" +
				StringUtils.defaultString(disp.getFormTargetOpenJS()) + "','','','','" +
				javascript + "')");
		}
		return url;
	}

	/**
	 * indicates whether the context menu is required for this action.
	 *
	 * @return always true
	 */
	@SDL(ignore = true)
	public boolean requiresContextMenu() {
		return true;
	}

	public String getName() {
		return disp.getActionName();
	}

	public String getHref() {
		return StringUtils.defaultString(disp.getHref(actionType));
	}

	public String getJavascript() {
		return StringUtils.defaultString(disp.getJavascript(actionType));
	}

	public String getWindowUrl() {
		// Never null; yields the extras alone when the display has no window url.
		return StringUtils.defaultString(disp.getWindowUrl()) + StringUtils.defaultString(urlExtras);
	}

	public String getWindowName() {
		return StringUtils.defaultString(disp.getWindowName());
	}

	public String getWindowFeatures() {
		return StringUtils.defaultString(disp.getWindowFeatures());
	}

	public String getFormTarget() {
		return StringUtils.defaultString(disp.getFormTarget());
	}
	
	public String getFormTargetOpenJS() {
		return StringUtils.defaultString(disp.getFormTargetOpenJS());
	}

	public boolean getUseNewWindow() {
		// A window name alone marks the action as opening in a new window, even without a window
		// url.
		return disp.getWindowName() != null;
	}

	public boolean getUseGwtAction() {
		return disp.getUseGwtAction();
	}

	public final boolean isGwt() {
		return getUseGwtAction();
	}

	@SDL(ignore = true)
	public String getGwtActionProperty(String name) {
		return getGwtActionProperties().getProperty(name);
	}

	/**
	 * gets a map of action properties for the process params for the gwt
	 * action
	 */
	@SDL(ignore = true)
	public GetProperty getGwtActionProperties() {
		return SimpleProperties.asGetProperty(getRawGwtProps(disp));
	}

	/**
	 * gets the gwt action key.
	 */
	public String getGwtKey() {
		return disp.getGwtActionKey();
	}

	/**
	 * get the gwt region token for this gwt prop, which includes the key
	 * and properties defined for this action's default properties. This
	 * will also have the html property set to the display name that this
	 * action decides to set, if it doesn't have one
	 */
	public String getGwtRegionToken() {
		// Copied so that adding html does not change the properties returned elsewhere.
		Map<String, String> props = new LinkedHashMap<>(getRawGwtProps(disp));
		String key = "html";
		// An html property from the action or the extras is kept; the display name is used only as
		// a fallback and only if it is not blank.
		if (!props.containsKey(key)) {
			String displayName = this.getDisplayName();
			if (!StringUtils.isBlank(displayName)) {
				props.put(key, displayName);
			}
		}
		GwtRegionToken token =
			new SimpleGwtRegionToken('a',
					disp.getGwtActionKey(),
					props);
		return token.getEncoding();
	}

	/**
	 * indicates whether to show this action or not, depending on what
	 * type of object is available
	 */
	@SDL(ignore = true)
	public abstract boolean show();

	/**
	 * gets an icon titled with the display name.
	 */
	@SDL(tag = "icon.html.image", tagNamespace = "icon")
	public final Icon getIcon() {
		// Resolved once, so the returned icon delegates to the same instance on every call.
		final Icon icon = getIconImpl();
		return new ForwardingIcon() {

			@Override
			public final String getTitle() {
				return ViewActionDisplayWrapper.this.getDisplayName();
			}

			@Override
			public final String getAltText() {
				return ViewActionDisplayWrapper.this.getDisplayName();
			}

			@Override
			protected final Icon delegate() {
				return icon;
			}

		};
	}

	/**
	 * gets the icon of the action, or null if there is none
	 */
	protected abstract Icon getIconImpl();

	/**
	 * gets a text display name
	 */
	public abstract String getDisplayName();

	@Override
	public String toString() {
		return getClass().getName() + " for " + disp.getActionName();
	}

	/**
	 * get the viewaction that was specified's action type
	 */
	public final String getActionType() {
		return actionType;
	}

	/**
	 * indicates whether this action has an icon.
	 */
	public final boolean hasIcon() {
		// Calls getIconImpl afresh, so its result can differ from the icon captured by getIcon.
		if (getIconImpl() == null) {
			return false;
		}
		return true;
	}

}
