package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Icon;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.gwt.GwtRegionToken;
import com.bralatix.sdk.gwt.SimpleGwtRegionToken;
import com.bralatix.sdk.props.GetProperty2;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.ReadOnlyPropStore;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.view.ViewActionDisplay;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Providing access to the properties of viewactions from SDL. This class is abstract, and the
 * subclasses are responsible for the correct interactions with the Display-type (item,
 * entry, view, tool).
 */
@SDL(tag = "viewaction", classname = "ViewAction")
public abstract class ViewActionDisplayWrapper {
    /**
     * Exposed publicly and used directly by subclasses to supply the display name, icon and
     * visibility.
     */
    public final ViewActionDisplay disp;
    private final String urlExtras;
    private final String actionType;
    private final TractionId cur;

    /**
     * The contextmenu argument is accepted but not stored.
     */
    public ViewActionDisplayWrapper(final boolean contextmenu, final String actiontype, final TractionId cur, final ViewActionDisplay disp,
            final String urlExtras) {
        this.disp = disp;
        this.actionType = actiontype;
        this.cur = cur;
        this.urlExtras = urlExtras;
    }

    private final Map<String, String> getRawGwtProps(final ViewActionDisplay disp) {
        // Extras are added via putAll into the map returned by disp, so they may change the
        // display's own map unless it was null and a new one was created.
        Map<String, String> raw = disp.getGwtActionProperties();
        if (raw == null) {
            raw = new LinkedHashMap<>();
        }
        if (this.urlExtras != null) {
            final UrlUtil.KeySingleValuePairMapBuilder extrasMap = new UrlUtil.KeySingleValuePairMapBuilder();
            // Parsed extras overwrite display properties that share a key.
            UrlUtil.parseUrlParameterSequence(this.urlExtras, true, extrasMap);
            raw.putAll(extrasMap.getMap());
        }
        return raw;
    }

    /**
     * This returns the URL for things which might be shown as links but primarily for tool-bar
     * items.
     */
    public final String getUrl() {
        String windowUrl = this.disp.getWindowUrl();
        if (windowUrl != null && this.urlExtras != null) {
            // Extras are appended raw to the window URL, so they must already be in URL-parameter
            // form.
            windowUrl += this.urlExtras;
        }
        final String windowName = this.disp.getWindowName();
        // A plain window URL is returned as-is only when no window name is set. Otherwise the
        // action goes through processAction.
        if ((windowName == null) && (windowUrl != null)) {
            return windowUrl;
        }
        // NOTE: cur is null for views or when no current object is available;
        // in that case there is nothing to pass to setItem.
        String url;
        if (this.cur != null) {
            // The id is URL-encoded twice, once for the URL and once more because it sits inside a
            // javascript: URL that is decoded again.
            url = "javascript:setItem('" + FormUtil.encodeURL(FormUtil.encodeURL(this.cur.toString())) + "');";
        } else {
            url = "javascript:";
        }
        String javascript = StringUtils.defaultString(this.disp.getJavascript(this.actionType));
        // Single quotes are escaped because the script is placed inside a single-quoted JavaScript
        // string argument.
        javascript = FormUtil.findReplace(javascript, "'", "\\'");
        if (windowUrl != null) {
            // Window mode leaves the form-target slots empty, and form mode below leaves the
            // window slots empty. The argument order must match processAction's parameters.
            url +=
                    "processAction('" + this.actionType + "','" + this.disp.getName() + "','','','"
                            + FormUtil.encodeURL(windowUrl) + "','"
                            + StringUtils.defaultString(this.disp.getWindowName()) + "','"
                            + StringUtils.defaultString(this.disp.getWindowFeatures()) + "','"
                            + javascript + "')";
        } else {
            url +=
                    "processAction('" + this.actionType + "','" + this.disp.getName() + "','"
                            + StringUtils.defaultString(this.disp.getFormTarget()) + "','"
                            + StringUtils.defaultString(this.disp.getFormTargetOpenJS()) + "','','','','"
                            + javascript + "')";
        }
        return url;
    }

    @SDL(ignore = true)
    public boolean requiresContextMenu() {
        return true;
    }

    /**
     * @return The name of the view action.
     */
    public String getName() {
        return this.disp.getName();
    }

    public String getHref() {
        return StringUtils.defaultString(this.disp.getHref(this.actionType));
    }

    /**
     * @return The javascript for the action type, or the empty string.
     */
    public String getJavascript() {
        return StringUtils.defaultString(this.disp.getJavascript(this.actionType));
    }

    public String getWindowUrl() {
        // Unlike getUrl, the extras are appended even when there is no window URL.
        return StringUtils.defaultString(this.disp.getWindowUrl()) + StringUtils.defaultString(this.urlExtras);
    }

    public String getWindowName() {
        return StringUtils.defaultString(this.disp.getWindowName());
    }

    public String getWindowFeatures() {
        return StringUtils.defaultString(this.disp.getWindowFeatures());
    }

    public String getFormTarget() {
        return StringUtils.defaultString(this.disp.getFormTarget());
    }

    public String getFormTargetOpenJS() {
        return StringUtils.defaultString(this.disp.getFormTargetOpenJS());
    }

    /**
     * @return True if a window name is set.
     */
    public boolean getUseNewWindow() {
        return this.disp.getWindowName() != null;
    }

    /**
     * @return Whether the action is a GWT action.
     */
    public boolean getUseGwtAction() {
        return this.disp.getUseGwtAction();
    }

    /**
     * Same as {@link #getUseGwtAction()} but easier to SDL (that means in JAVA it has a useless
     * "is" added which SDL does not allow).
     */
    public final boolean isGwt() {
        return this.getUseGwtAction();
    }

    @SDL(ignore = true)
    public String getGwtActionProperty(final String name) {
        return this.getGwtActionProperties().getProperty(name);
    }

    @SDL(ignore = true)
    public GetProperty2 getGwtActionProperties() {
        // A new read-only view is built on every call, so property lookups in a loop reparse the
        // extras each time.
        return new ReadOnlyPropStore(new MapPropertyStore("GWT Props from ViewActionDisplayWrapper " + this.disp.getName(), this.getRawGwtProps(this.disp)));
    }

    /**
     * @return The GWT action key.
     */
    public String getGwtKey() {
        return this.disp.getGwtActionKey();
    }

    /**
     * @return The actionProperties encoded as a GWT region token.
     */
    public String getGwtRegionToken() {
        // Copied so that the added "html" entry does not leak into the raw map.
        final Map<String, String> props = new LinkedHashMap<>(this.getRawGwtProps(this.disp));
        // An explicit "html" property takes precedence over the display name, and a blank display
        // name is not added.
        if (!props.containsKey("html")) {
            final String displayName = this.getDisplayName();
            if (!StringUtils.isBlank(displayName)) {
                props.put("html", displayName);
            }
        }
        final GwtRegionToken token = new SimpleGwtRegionToken('a', this.disp.getGwtActionKey(), props);
        return token.getEncoding();
    }

    /**
     * Show the action if appropriate to the proxy (i.e. it is an appropriate item or entry and the
     * Context attribute matches). Should not be used by SDL writers but hidden from SDL to prevent
     * problems.
     */
    @SDL(ignore = true)
    public abstract boolean show();

    /**
     * @return The item or entry icon or null.
     */
    public abstract Icon getIcon();

    /**
     * @return The display name for the item or entry.
     */
    public abstract String getDisplayName();

    @Override
    public String toString() {
        return this.getClass().getName() + " for " + this.disp.getName();
    }
}
