package com.bralatix.sectiontable;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.SDLTokenRenderer;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.util.Base64Util;
import com.bralatix.sdk.util.log.Debug;

import java.util.List;

/**
 * Section Table configuration objects provide access to what columns should be
 * displayed in Section Table views.
 * 
 */
public abstract class SectionTableConfig implements GetProperty {

    /**
     * How a section table expands its content.
     * 
     */
    public static enum ExpansionMode {
        UNSUPPORTED, // section table does not support expansion
        HIDE, // section table does not expand by default
        SHOW, // section table does expand by default
        PROJECT_SETTING // expansion follows the project setting
    }

    /**
     * Inverse of toJson64: Base64 text holding JSON properties, rebuilt through
     * SectionTableConfigBuilder.
     */
    public static SectionTableConfig fromJson64(Context context, String json64, /*nullable*/ GetProperty rendererConfig) {
        String json = Base64Util.getDecodedString(json64, Debug.sdk);
        GetProperty properties = NativeTypeConversion.json2properties(json);
        return SectionTableConfigBuilder.build(context, properties, rendererConfig);
    }

    private static final String RENDERER_PROP_NAME_SUPPORTS_EXPANSION = "supports_expansion";
    private static final String RENDERER_PROP_NAME_SUPPORTS_FILTERING = "supports_filtering";

    private static final String PROP_NAME_REQUESTED_EXPANSION_MODE_CODE = "sectiontable_expand";
    private static final String PROP_NAME_LINKS_FILTER = "links_filter";

    protected final Context context;
    protected final GetProperty properties;
    protected final GetProperty rendererConfig;
    protected final Exception configError;

    public SectionTableConfig(
            final Context context,
            GetProperty properties,
            /*nullable*/ GetProperty rendererConfig,
            /*nullable*/ Exception configError
            ) {
        this.context = context;
        this.properties = properties;
        this.rendererConfig = rendererConfig;
        this.configError = configError;
    }

    public final String getProperty(String name) {
        return properties.getProperty(name);
    }

    public final String[] getPropertyNames() {
        return properties.getPropertyNames();
    }

    public final boolean hasConfigurationError() {
        if (configError == null) {
            return false;
        }
        return true;
    }

    public final Exception getConfigurationError() {
        return configError;
    }

    public abstract boolean belongsToColumnLabelNameBucket(LabelName labelName);

    public abstract List<? extends SectionTableColumn> getColumns();

    /**
     * Returns, if the title bar should be displayed inside the widget.
     */
    public boolean getShowTitle() {
        // The title bar is hidden as soon as any column already shows the title; an empty column
        // list shows it.
        return getColumns().stream().noneMatch(SectionTableColumn::isTitleColumn);
    }

    /**
     * Returns the requested expansions mode. It combines two configuration
     * entries, the renderer and this property set:
     * <ul>
     * <li>If the renderer does not support expansions, {@link ExpansionMode#UNSUPPORTED} is returned.</li>
     * <li>If this property set specifically requests expanded behavior (code &gt; 0), {@link ExpansionMode#SHOW} is returned.</li>
     * <li>If this property set specifically requests collapsed behavior (code &lt; 0), {@link ExpansionMode#HIDE} is returned.</li>
     * <li>Otherwise (code = 0), {@link ExpansionMode#PROJECT_SETTING} is returned.</li>
     * </ul>
     * 
     */
    public ExpansionMode getExpansionMode() {
        // A missing renderer config or an unset flag counts as supporting expansion.
        if (!SimpleProperties.loadBoolean(rendererConfig, RENDERER_PROP_NAME_SUPPORTS_EXPANSION, true)) {
            return ExpansionMode.UNSUPPORTED;
        }
        // Only the sign of the code matters; a missing value is 0 and gives PROJECT_SETTING.
        int showMode = SimpleProperties.loadInt(properties, PROP_NAME_REQUESTED_EXPANSION_MODE_CODE, 0);
        if (showMode > 0) {
            return ExpansionMode.SHOW;
        } else if (showMode == 0) {
            return ExpansionMode.PROJECT_SETTING;
        } else {
            return ExpansionMode.HIDE;
        }
    }

    /**
     * This method returns whether links of this section table should link to
     * the current journal page (with filters applied), or not.
     */
    public boolean linksShouldFilter(Scope scope) {
        if (isLinkFilteringSupported(scope)) {
            return getBooleanProperty(PROP_NAME_LINKS_FILTER, true);
        }
        return false;
    }

    /**
     * This method checks, if this section table configuration actually supports
     * filtered links. For example, if the current form of rendering does not
     * support filters, then this method will return false.
     */
    public boolean isLinkFilteringSupported(Scope scope) {
        // Renderers that do not declare filtering support are treated as supporting it.
        TokenRenderer renderer = SDLTokenRenderer.getCurrentTokenRenderer(scope);
        if (renderer != null) {
            return renderer.getConfiguration().getBooleanProperty(RENDERER_PROP_NAME_SUPPORTS_FILTERING, true);
        } else {
            // Fall back in case we are run from SDL but not within a token renderer context.
            // Do not activate for e-mail output.
            if (scope.getCurrentJournalRequest().getRendererSet().isForEmail()) {
                return false;
            }
            // Activate filtering by default.
            return true;
        }
    }

    public String toJson64() {
        // Only the local properties are serialized, not inherited defaults, so a round trip
        // through fromJson64 loses them.
        String json = NativeTypeConversion.properties2json(properties.getLocals());
        return Base64Util.getEncodedString(json);
    }
}
