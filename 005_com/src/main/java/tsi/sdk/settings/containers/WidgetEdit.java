/*
 * Lets a form edit a single widget token and turns the form's settings back into the token's
 * expression text. On the "init" action it collects the renderers that implement
 * WidgetForHtmlEdit, sorts them, and exposes them to the page scope as a list and as a name-keyed
 * map. prepareSettingsFromExpression reads the parsed expression's one token, sets tokentype, and
 * calls initToken. It then fills a property store from the token's attributes, with defaults
 * underneath. renderRSExpressionFromSettings runs the other way and writes expr and errors. The
 * inner classes adapt this editor's fields (token, widget, tokentype, settingListSpec) to the
 * callbacks of the interpreter and the renderer, so initToken must run before either one is used.
 */
package tsi.sdk.settings.containers;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.token.TokenRendererSet;
import com.bralatix.sdk.token.WidgetForHtmlEdit;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.rs.RsConfiguredToken;
import tsi.rs.RsMediaData;
import tsi.rs.RsMediaToken;
import tsi.rs.RsToken;
import tsi.util.RsWidgetTokenInterpreter;
import tsi.util.RsWidgetTokenRenderer;

public class WidgetEdit extends TokenEdit {
        
    /**
     * Form field that getTokenType reads; a missing value gives null.
     */
    public static final String FM_TOKENTYPE = "tokentype";

    /**
     * Translate the properties from the RsWidgetToken into terms
     * that the TagRenderer understands. 
     */
    public class FromRsConfiguredToken implements RsWidgetTokenInterpreter.RsConfiguredTokenPropertyProvider {

        /**
         * Supplies only its type check and raw properties; the configuration and the media data
         * come from the enclosing editor.
         */
        private final RsConfiguredToken rsToken;

        private FromRsConfiguredToken(RsConfiguredToken rsToken) {
            this.rsToken =  rsToken;
        }
        
        @Override
        public GetProperty getTokenRendererConfiguration() {
            // Reads the editor's token rather than rsToken, so initToken must already have set it.
            return token.getConfiguration();
        }

        @Override
        public boolean isMediaToken() {
            return rsToken instanceof RsMediaToken;
        }
        
        @Override
        public RsMediaData getRsMediaData() {
            // For a media token the data is the first misc entry of the editor's parsed result,
            // not anything held by rsToken; any other token gives null.
            return (rsToken instanceof RsMediaToken) ?
                (RsMediaData) rs.getResult().misc.getFirst() : null;
        }

        @Override
        public Map<String,String> getTokenProperties() {
            // Uses widget, which is null until initToken succeeds.
            return widget.getSettingsFromAttributes(rsToken.getProperties());
        }
    }
    
    /**
     * Call-back/Factory that makes a RenderParameters object from
     * a GetProperty map..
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
            // Returns the editor's current tokentype, read at render time rather than captured
            // here.
            return tokentype;
        }

        @Override
        public String getPreferredTokenAttributeName(String propertyName) {
            return widget.getPreferredAttributeName(propertyName);
        }

        @Override
        public List<String> getAllPropertyNames() {
            // Keeps a property name if it equals an entry of settingListSpec or starts with an
            // entry plus "_". With "title,size", "title" and "size_max" are kept but "sizeX" is
            // dropped.
            String[] all = values.getPropertyNames();

            // filter, just this list for now.
            String[] availableNamespaces = settingListSpec.split(",");
            int sz = availableNamespaces.length;
            // Copied before the loop below adds the suffix, so the set keeps the bare names while
            // the array holds the "_" prefixes.
            Set<String> availableNames = ImmutableSet.copyOf(availableNamespaces);
            for (int i=0; i < sz; i++) {
                availableNamespaces[i] = availableNamespaces[i] + "_";
            }
            
            List<String> ret =  new ArrayList<String>();
            for (String propName : all) {
                if (availableNames.contains(propName) || StringUtils.startsWithAny(propName, availableNamespaces)) {
                    ret.add(propName);
                }
            }
            return ret;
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

    /**
     * Holds the same object as token, set by a successful cast in initToken.
     */
    protected WidgetForHtmlEdit widget = null;
    /**
     * Filled only on the "init" action; modifyScope iterates it under the same condition.
     */
    protected List<TokenRenderer> supported = null;

    /**
     * Add the list supported tokens with a cast to WidgetForHtmlEdit.
     */
    @Override
    protected void initCustom() {
        if ("init".equals(action)) {
            listSupportedTokens();
        }
    }

    protected void listSupportedTokens() {
        supported = getTokenRendererSet().getAll(WidgetForHtmlEdit.class);
        // Sorted in natural order so the page lists the renderers consistently.
        Collections.sort(supported);
    }
    
    /**
     * Attempt to get the token type for the given token in the
     * current "expr" from the "tokentype" property in the
     * formdata. 
     */
    @Override
    protected String getTokenType() {
        return SimpleProperties.loadString(formdata, FM_TOKENTYPE, null);
    }

    /**
     * {@inheritDoc}
     * <p>
     * *** WIDGET-SPECIFIC ***<br>
     * The TokenRenderer returned is cast as a WidgetForHtmlEdit.
     * If the default token (_default) is in use, a slightly more helpful
     * error is provided indicating that there is a configuration problem
     * for the server.
     */
    @Override
    protected void initToken() {
        TokenRendererSet set = getTokenRendererSet();
        token = set.getRenderer(tokentype);
        
        try {
            // A failed cast becomes a ConfigurationException whose message depends on whether the
            // set fell back to its "_default" renderer.
            widget = (WidgetForHtmlEdit) token;
        }
        catch(ClassCastException cce) {
            if ("_default".equals(token.getName())) {
                throw new ConfigurationException("The " + tokentype +
                        " token type for the " + set.getName() + " set could not be found " +
                        "and the default widget does not implement WidgetForHtmlEdit. " +
                        "There appears to be a configuration problem with this server.");
            }
            else {
                throw new ConfigurationException("Instances of the " + tokentype +
                        " token cannot be created/edited this way (they must imlpement WidgetForHtmlEdit). " +
                        "There appears to be a configuration problem with this server.");
            }
        }
        
        // A comma-separated list of allowed setting names from the renderer's "settings"
        // configuration, defaulting to empty; getAllPropertyNames filters against it.
        settingListSpec = SimpleProperties.loadString(token.getConfiguration(), "settings", "");
    }
    
    /**
     * Take the current rs expression and create a set of
     * properties from it.
     */
    @Override
    protected void prepareSettingsFromExpression() {
        
        // create an RsConfiguredToken so we can interpret/render back
        // to a set of tag properties
        if (rs.numTokens() != 1) {
            // Zero tokens or several tokens both stop editing, because settings map to exactly one
            // widget.
            throw new ConfigurationException ("The settings could not be determined for this widget (" + expr + " => " + rs + ").");
        }
        RsToken<?> rawRsToken = rs.getTokens().nextElement();
        // A null result means the token is not an RsConfiguredToken, which the check below
        // reports.
        RsConfiguredToken rsToken = (RsConfiguredToken) ObjectsUtil.castIfAssignmentCompatible(rawRsToken, RsConfiguredToken.class);
        if (rsToken == null) {
            throw new ConfigurationException ("TeamPage was unable to determine how to let you edit this widget. " +
                    "The rapid selector token " + rawRsToken  + " cannot be created/edited this way: " +
            		"it is not an instance of RsConfiguredToken.");
        }
            
        // Must be set before initToken, which looks up the renderer by this type.
        tokentype = rsToken.getType();
        
        initToken();
        
        MapPropertyStore tokenAttrProps = new MapPropertyStore(tokentype + " Attributes", new HashMap<String,String>());
        // The interpreter writes the token's attributes, translated into settings, into the empty
        // store.
        RsWidgetTokenInterpreter.getInstance().interpret(new FromRsConfiguredToken(rsToken), tokenAttrProps);

        // Values taken from the expression sit over the renderer's default properties.
        setStore(((PropStore)tokenAttrProps).withDefaults(getDefaultTokenProperties()));
    }

    
    /** {@inheritDoc} */
    @Override
    protected void renderRSExpressionFromSettings(GetProperty values) {
        // Does nothing when there are no values or no token has been initialised, leaving expr and
        // errors as they were.
        if (values==null  || token==null || tokentype==null) {
            return;
        }
        RsWidgetTokenRenderer.Result result = RsWidgetTokenRenderer.getInstance().render(new RenderParametersFromSettings(values));
        // The rendered string replaces the expression being edited; render problems go to errors
        // rather than being thrown.
        expr = result.getWidgetTokenString();
        errors = result.getErrors();
    }
    /**
     * Adds the list of supported insert widget token renderers
     */
    @Override
    public void modifyScope(Scope scope) {
        super.modifyScope(scope);
        
        if ("init".equals(action)) {
            scope.setVariable("supported", supported);
            
            // If two renderers share a name, the one later in sorted order wins.
            HashMap<String, TokenRenderer> supportedmap = new HashMap<String,TokenRenderer>();
            for (TokenRenderer cur : supported) {
                supportedmap.put(cur.getName(), cur);
            }
            scope.setVariable("supportedmap", supportedmap);

        }
    }

    public static final List<? extends TokenRenderer> getSupportedInsertWidgetTokenRenderers(final Scope scope) {
        // Reads back the list that modifyScope stored under "supported" on the "init" action.
        return scope.getVariable("supported", List.class);
    }
}
