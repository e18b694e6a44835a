/*
 * Lets a user create or edit a widget inserted as a Rapid Selector token by mapping between the
 * token's attributes and editable settings. Editing starts in prepareSettingsFromExpression, which
 * takes the single token of the parsed expression, resolves its renderer through initToken and
 * fills the setting store through FromRsConfiguredToken. Saving goes the other way:
 * renderRSExpressionFromSettings hands the submitted values to RsWidgetTokenRenderer through
 * RenderParametersFromSettings and keeps the rendered expression and errors. For the init action,
 * the sorted list of insertable widget renderers is put into the scope for the freemarker page.
 */
package tsi.sdk.settings.containers;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.token.TokenRendererSet;
import com.bralatix.sdk.token.WidgetForHtmlEdit;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.SequencedSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Strings;

import tsi.rs.RsConfiguredToken;
import tsi.rs.RsMediaData;
import tsi.rs.RsMediaToken;
import tsi.rs.RsToken;
import tsi.util.RsWidgetTokenInterpreter;
import tsi.util.RsWidgetTokenRenderer;

/**
 * WidgetEdit is the SettingContainer that provides the logic in which a setting
 * maps to the Rapid Selector Expression for creating and editing inserted
 * widgets.
 */

public class WidgetEdit extends TokenEdit {

    public static final String FM_TOKENTYPE = "tokentype";

    /**
     * The same object as token, cast by initToken; it supplies attribute-to-setting name mapping
     * and required setting names.
     */
    protected WidgetForHtmlEdit widget;
    protected List<TokenRenderer> supported;


    /**
     * Feeds RsWidgetTokenInterpreter with the parsed token's data, reading the renderer
     * configuration and parse result from the enclosing container.
     */
    public class FromRsConfiguredToken implements RsWidgetTokenInterpreter.RsConfiguredTokenPropertyProvider {

        private final RsConfiguredToken rsToken;

        private FromRsConfiguredToken(RsConfiguredToken rsToken) {
            this.rsToken = rsToken;
        }

        @Override
        public GetProperty getTokenRendererConfiguration() {
            return token.getConfiguration();
        }

        @Override
        public boolean isMediaToken() {
            return rsToken instanceof RsMediaToken;
        }

        @Override
        public RsMediaData getRsMediaData() {
            // For a media token, the media data is taken as the first entry of the parse result's
            // misc list.
            if (rsToken instanceof RsMediaToken) {
                return (RsMediaData) rs.getResult().misc.getFirst();
            } else {
                return null;
            }
        }

        @Override
        public Map<String, String> getTokenProperties() {
            // Converts the token's raw attributes into setting names using the widget's own
            // mapping.
            return widget.getSettingsFromAttributes(rsToken.getProperties());
        }
    }


    /**
     * Feeds RsWidgetTokenRenderer with the submitted setting values plus the current token type
     * and renderer from the enclosing container.
     */
    private class RenderParametersFromSettings implements RsWidgetTokenRenderer.RenderParameters {

        private final GetProperty values;

        private RenderParametersFromSettings(GetProperty values) {
            this.values = values;
        }

        @Override
        public GetProperty getWidgetTokenProperties() {
            return values;
        }

        @Override
        public GetProperty getWidgetTokenLocalProperties() {
            return values.getLocals();
        }

        @Override
        public String getTokenType() {
            return tokentype;
        }

        @Override
        public String getPreferredTokenAttributeName(String propertyName) {
            return widget.getPreferredAttributeName(propertyName);
        }

        @Override
        public SequencedSet<String> getAllPropertyNames() {
            // figure out which props should be included
            Set<String> all = values.getPropertyNames();
            // settingListSpec is the comma-separated "settings" value loaded by initToken. A
            // property is kept when it equals a listed name or starts with a listed name plus "_":
            // with "width,height", "width" and "height_unit" pass but "depth" does not. The
            // bare-name set is copied before the suffix is appended, so it holds the names without
            // "_".
            String[] availableNamespaces = settingListSpec.split(",");
            int sz = availableNamespaces.length;
            Set<String> availableNames = ImmutableSet.copyOf(availableNamespaces);
            for (int i = 0; i < sz; i++) {
                availableNamespaces[i] = availableNamespaces[i] + "_";
            }
            // Collecting into a LinkedHashSet keeps the iteration order of the values' property
            // names.
            return all.stream().filter(propName -> {
                return availableNames.contains(propName) || Strings.CS.startsWithAny(propName, availableNamespaces);
            }).collect(Collectors.toCollection(LinkedHashSet::new));

        }

        @Override
        public boolean isRequiredProperty(String propertyName) {
            return widget.getRequiredSettingNames().contains(propertyName);
        }

        @Override
        public GetProperty getTokenRendererConfiguration() {
            return token.getConfiguration();
        }
    }

    public WidgetEdit(Context context, Configuration config) {
        super(context, config);
    }


    @Override
    protected void initCustom() {
        // The supported list is filled only for the init action, so modifyScope and
        // getSupportedInsertWidgetTokenRenderers see it only then.
        if ("init".equals(action)) {
            // list the supported tokens used by freemarker based on init
            listSupportedTokens();
        }
    }

    protected void listSupportedTokens() {
        this.supported = getTokenRendererSet().getAll(WidgetForHtmlEdit.class);
        // Sorting gives the freemarker page a stable order using TokenRenderer's natural ordering.
        Collections.sort(this.supported);
    }

    @Override
    protected String getTokenType() {
        return SimpleProperties.loadString(formdata, FM_TOKENTYPE, null);
    }

    @Override
    protected void initToken() {
        // Needs tokentype set beforehand, either from the form data or by
        // prepareSettingsFromExpression.
        TokenRendererSet set = getTokenRendererSet();
        token = set.getRenderer(tokentype);
        // either has to be a token we've created or the default
        try {
            widget = (WidgetForHtmlEdit) token;
        } catch (ClassCastException cce) {
            // The message differs depending on whether the renderer returned is the one named
            // "_default".
            if ("_default".equals(token.getName())) {
                throw new ConfigurationException("The " + tokentype + " token type for the " + set.getName() + " set could not be found and the default widget does not implement WidgetForHtmlEdit. There appears to be a configuration problem with this server.");
            } else {
                throw new ConfigurationException("Instances of the " + tokentype + " token cannot be created/edited this way (they must imlpement WidgetForHtmlEdit). There appears to be a configuration problem with this server.");
            }
        }
        // An empty string is used when the renderer configuration has no "settings" value.
        settingListSpec = SimpleProperties.loadString(token.getConfiguration(), "settings", "");
    }


    @Override
    protected void prepareSettingsFromExpression() {
        // must have exactly one RsToken to let widget edit it
        if (rs.numTokens() != 1) {
            // Zero or several tokens in the expression cannot be mapped onto one widget's
            // settings.
            throw new ConfigurationException("The settings could not be determined for this widget (" + expr + " => " + rs + ").");
        } else {
            RsToken<?> rawRsToken = rs.getTokens().nextElement();
            // A null result means the token is not an RsConfiguredToken.
            RsConfiguredToken rsToken = ObjectsUtil.castIfAssignmentCompatible(rawRsToken, RsConfiguredToken.class);
            if (rsToken == null) {
                throw new ConfigurationException("TeamPage was unable to determine how to let you edit this widget. The rapid selector token " + rawRsToken + " cannot be created/edited this way: it is not an instance of RsConfiguredToken.");
            } else {
                // The token type comes from the parsed token here, so initToken runs only after it
                // is known.
                this.tokentype = rsToken.getType();
                this.initToken();
                MapPropertyStore tokenAttrProps = new MapPropertyStore(tokentype + " Attributes", new HashMap<String, String>());
                RsWidgetTokenInterpreter.getInstance().interpret(new FromRsConfiguredToken(rsToken), tokenAttrProps);
                // Attributes read from the token take precedence; getDefaultTokenProperties fills
                // in any setting the token does not carry.
                this.setStore(((PropStore) tokenAttrProps).withDefaults(getDefaultTokenProperties()));
            }
        }
    }


    @Override
    protected void renderRSExpressionFromSettings(GetProperty values) {
        // When any of these is missing, rendering is skipped and expr and errors keep their
        // previous values.
        if (values != null && this.token != null && this.tokentype != null) {
            RsWidgetTokenRenderer.Result result = RsWidgetTokenRenderer.getInstance().render(new RenderParametersFromSettings(values));
            expr = result.getWidgetTokenString();
            errors = result.getErrors();
        }
    }


    @Override
    public void modifyScope(Scope scope) {
        super.modifyScope(scope);

        // this is only used for init
        if ("init".equals(action)) {
            // add lookup results to the scope
            scope.setVariable("supported", supported);

            // additionally we put the supported tokens in a map since freemarker can't
            // access list elements by index
            HashMap<String, TokenRenderer> supportedmap = new HashMap<>();
            // Renderers with the same name overwrite each other, so the map keeps the last one in
            // sorted order.
            for (TokenRenderer cur : supported) {
                supportedmap.put(cur.getName(), cur);
            }
            scope.setVariable("supportedmap", supportedmap);
        }
    }


    /**
     * Reads back the list that modifyScope stored under "supported" during the init action.
     */
    public static final List<? extends TokenRenderer> getSupportedInsertWidgetTokenRenderers(Scope scope) {
        return scope.getVariable("supported", List.class);
    }
}
