/*
 * Collects the token renderers, entry decorators and entry field renderers for one named renderer
 * configuration, and answers lookups for them by name. Setup goes through setRenderer,
 * addDecorators and addFieldRenderers. complete() then fills any unset standard renderer with a
 * no-op one and sets a flag, after which those three mutators throw IllegalStateException.
 * Thirteen standard renderer names are kept in their own fields and every other name is kept in a
 * ConfiguredTokenRenderer. The map "all" records every renderer passed in. The constructor fixes a
 * text format and a timing meter from the configuration name and its text_format property, and
 * both stay fixed for the object's life.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.TextFormat;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * A set of {@link TokenRenderer} implementations by name, which can no longer be changed once
 * {@link #complete()} has been called.
 * <p>
 * Using the {@link #getRenderer(String)} method, a set of token renderer implementations may be obtained.
 *
 */
public class TokenRendererSet extends ConfiguredElement
{
    /** The standard renderer names */
    public static final String STANDARD_TOKEN_RENDERER_NAME_LABEL = "label";
    public static final String STANDARD_TOKEN_RENDERER_NAME_ERROR = "error";
    public static final String STANDARD_TOKEN_RENDERER_NAME_MARKER = "marker";
    public static final String STANDARD_TOKEN_RENDERER_NAME_MARKUP = "markup";
    public static final String STANDARD_TOKEN_RENDERER_NAME_TEXT  = "text";
    public static final String STANDARD_TOKEN_RENDERER_NAME_REFERENCE  = "reference";
    public static final String STANDARD_TOKEN_RENDERER_NAME_VIEW  = "view";
    public static final String STANDARD_TOKEN_RENDERER_NAME_URL  = "url";
    public static final String STANDARD_TOKEN_RENDERER_NAME_LINK  = "link";
    public static final String STANDARD_TOKEN_RENDERER_NAME_WIKILINK  = "wikilink";
    public static final String STANDARD_TOKEN_RENDERER_NAME_IMAGE  = "image";
    public static final String STANDARD_TOKEN_RENDERER_NAME_IMAGELINK  = "imagelink";
    public static final String STANDARD_TOKEN_RENDERER_NAME_USER  = "user";

    /** The standard property names. */
    public static final String PROP_NAME_TOKEN_RENDERER_CONFIGURATION_DIRECTORY_PATHS =
        "tokens";
    /**
     * Optional property; when it is absent, getEntryDecoratorConfigurationDirectoryPaths falls
     * back on DEFAULT_ENTRY_DECORATOR_CONFIGURATION_DIRECTORY_PATH.
     */
    public static final String PROP_NAME_ENTRY_DECORATOR_CONFIGURATION_DIRECTORY_PATHS =
        "decorators";
    public static final String PROP_NAME_ENTRY_FIELD_RENDERER_CONFIGURATION_DIRECTORY_PATHS =
        "fields";

    /**
     * Both defaults share the name "_default", but they are looked up in separate maps
     * (allDecorators and allFieldRenderers), so they cannot collide.
     */
    public static final String DEFAULT_DECORATOR = "_default";
    public static final String DEFAULT_FIELD_RENDERER = "_default";

    public static final String DEFAULT_ENTRY_DECORATOR_CONFIGURATION_DIRECTORY_PATH =
        "config/entry/decorators/html";
    public static final String DEFAULT_ENTRY_FIELD_RENDERER_CONFIGURATION_DIRECTORY_PATH =
        "config/entry/fields/html";

    /**
     * These text-only properties are read from the configuration on every getter call rather than
     * cached at construction.
     */
    private static final String PROP_NAME_TEXT_ONLY_LINE_BREAK_REPLACEMENT = "text_only_line_break_replacement";
    private static final String PROP_NAME_TEXT_ONLY_LINE_BREAK_INSERTION = "text_only_line_break_insertion";
    private static final String PROP_NAME_TEXT_ONLY_SINGLE_SPACE_REPLACEMENT = "text_only_single_space_replacement";
    private static final String PROP_NAME_TEXT_ONLY_TAB_REPLACEMENT = "text_only_tab_replacement";
    /**
     * Read by loadTextFormat, but only for renderer names that getRequiredTextFormat does not
     * already fix.
     */
    private static final String PROP_NAME_TEXT_FORMAT = "text_format";

    /** The no-op renderer */
    public static final NullRenderer NO_OP = NullRenderer.createInstanceForName("_no_op");

    /** 
     * Stands in for an unknown entry field under the requested name, delegating to the default entry field.
     */
    private static final class DefaultEntryField extends EntryField
    {
        private final EntryField realDefaultEntryField;
        
        /**
         * Static so it can run inside the super(...) argument. For example, requestedName "status"
         * gives display_name "Unknown EntryField 'status'".
         */
        private static final Configuration createConfiguration(final String requestedName)
        {            
            return ServerConfiguration.getInstance().createConfiguration(requestedName, Collections.singletonMap("display_name", "Unknown EntryField '"+ requestedName + "'"));
        }

        private DefaultEntryField(final String requestedName, final EntryField realDefaultEntryField)
        {
            // The configuration must exist before the superclass constructor runs, which is why it
            // is built inline from the static helper.
            super(createConfiguration(requestedName));
            
            this.realDefaultEntryField = realDefaultEntryField;
        }

        @Override
        public final boolean supportsMultipleValues()
        {
            return this.realDefaultEntryField.supportsMultipleValues();
        }

        @Override
        public final EntryField.ValueSet<?> getValues(final Entry entry)
        {
            return this.realDefaultEntryField.getValues(entry);
        }

        @Override
        protected EntryField.ValueDifferences<?> getSupportedDifferences(final Entry current, final Entry previous)
        {
            return this.realDefaultEntryField.getSupportedDifferences(current, previous);
        }
    }

    /** 
     * Stands in for an unknown entry field renderer under the requested name, delegating to the default
     * entry field renderer.
     */
    private static class DefaultEntryFieldRenderer extends EntryFieldRenderer
    {
        private final EntryFieldRenderer realDefaultRenderer;
        
        private static final Configuration createConfiguration(final String requestedName)
        {            
            return ServerConfiguration.getInstance().createConfiguration(requestedName, Collections.singletonMap("display_name", "(Unknown EntryFieldRenderer '"+ requestedName + "')"));
        }

        private DefaultEntryFieldRenderer(final String requestedName, final EntryFieldRenderer realDefaultRenderer)
        { 
            super(createConfiguration(requestedName));

            this.realDefaultRenderer = realDefaultRenderer;
        }

        @Override
        public final EntryField getEntryField()
        {
            final EntryField ret = super.getEntryField();
            
            if ( ret != null )
            {
                return ret;
            }
            else
            {
                // A new DefaultEntryField is built on each such call, and the result is null when
                // the factory has no "_default" field.
                return getDefaultEntryField(getName());
            }
        }

        @Override
        public final void render(final Entry entry, final PrintWriter out)
            throws IOException
        {
            // The output is exactly that of the real default renderer; only the name and display
            // name differ.
            this.realDefaultRenderer.render(entry, out);
        }
        
        private final EntryField getDefaultEntryField(final String requestedName)
        {
            // The default field comes from the server-wide entry field factory, not from this
            // set's allFieldRenderers map.
            final EntryField realDefaultEntryField = ServerConfiguration.getInstance().getEntryFieldFactory().getEntryField(DEFAULT_FIELD_RENDERER);
            
            if ( realDefaultEntryField == null )
            {
                return null;
            }
            else
            {
                return new DefaultEntryField(requestedName, realDefaultEntryField);
            }
        }
    }

    /**
     * Tries four sources in order: names with a fixed format, then a valid text_format property,
     * then a substring match on the name, then HTML. Examples with no property set: "myhtmlview"
     * gives HTML, "plaintext" gives TEXT_ONLY, and "textedit" gives HTML because the fixed-name
     * table wins before the substring test. The result is never null.
     */
    private static final TextFormat loadTextFormat(final Configuration config)
    {
        // A null name becomes "" because a switch on a null String throws NullPointerException. An
        // empty name matches no case and no substring, so it ends up as HTML.
        final String rendererName = StringUtils.defaultString(config.getName());
        
        final TextFormat required = getRequiredTextFormat(rendererName);
        if ( required != null)
        {
            return required;
        }
        else
        {
            // trimToNull makes a blank or whitespace-only property count as absent.
            final String textFormatStr = StringUtils.trimToNull(SimpleProperties.loadString(config, PROP_NAME_TEXT_FORMAT));
            if ( textFormatStr != null )
            {
                // An unrecognized value yields the null default instead of throwing.
                final TextFormat configured = ObjectsUtil.enumFromString(TextFormat.class, textFormatStr, null);
                if ( configured != null )
                {
                    return configured;
                }
                else
                {
                    // An unrecognized format only logs a warning; construction goes on with the
                    // name-based choice below.
                    Debug.logWarning(Debug.render, new ConfigurationException(new IllegalArgumentException(textFormatStr)), "The " + rendererName + " renderer specified an unrecognized " + PROP_NAME_TEXT_FORMAT + " property");
                }
            }
            
            // "html" is tested before "text", so a name containing both, such as "htmltext", gets
            // HTML.
            if ( rendererName.contains("html") )
            {
                return TextFormat.HTML;
            }
            else if ( rendererName.contains("text"))
            {
                return TextFormat.TEXT_ONLY;
            }
            else
            {
                return TextFormat.HTML;
            }
        }
    }

    /**
     * Names whose format is fixed and cannot be overridden by the text_format property. Any other
     * name returns null, so the caller keeps looking.
     */
    private static final TextFormat getRequiredTextFormat(final String rendererName)
    {
        final TextFormat format;
        
        switch ( rendererName )
        {
        case "fulltext":
        case "text":
            format = TextFormat.TEXT_ONLY;
            break;
        case "html":
        case "gwtrpc":
        case "simple":
        case "extsearch":
        case "digesthtml":
        case "emailarticles":
        case "htmledit":
        case "textedit":
            format = TextFormat.HTML;
            break;
        default:
            format = null;
            break;
        }
        
        return format;
    }

    /**
     * Picks the meter behind getConfiguredSdlTokenRendererTimer. The edit renderers get none, a
     * known name gets its own meter, and any other name gets the html or text meter according to
     * its format. For example, "digesthtml" is not in the name table and has format HTML, so it
     * uses the html meter. "fulltext" uses its own fulltext meter.
     */
    private static final Meter loadConfiguredSdlTokenRendererMeter(final Configuration config, final TextFormat textFormat)
    {
        final String name = StringUtils.defaultString(config.getName());
        
        final Meter ret;
        
        switch ( name )
        {
        case "textedit":
        case "htmledit":
            /* No meter for the edit renderers */
            ret = null;
            break;
        default:
            // "extsearch" has its own meter even though getRequiredTextFormat gives it HTML, so
            // the name lookup must come before the format fallback.
            final Meter byName = getConfiguredSdlTokenRendererMeterByName(name);

            if ( byName != null )
            {
                ret = byName;
            }
            else
            {
                /* Fall back on the html or text meter, depending on the text format */
                switch (textFormat)
                {
                // textFormat is never null here, since loadTextFormat returns a constant on every
                // path. Any non-HTML format takes the text meter.
                case HTML:
                    ret = getConfiguredSdlTokenRendererMeterByName("html");
                    break;
                default:
                    ret = getConfiguredSdlTokenRendererMeterByName("text");
                    break;
                }
            }

            break;
        }
        
        return ret;
    }

    private static final Meter getConfiguredSdlTokenRendererMeterByName(final String name)
    {
        final Meter meter;
        
        switch (name)
        {
        case "fulltext":
            meter = Meter.contentRenderConfiguredTokenSdlFulltext;
            break;
        case "extsearch":
            meter = Meter.contentRenderConfiguredTokenSdlExtFulltext;
            break;
        case "text":
            meter = Meter.contentRenderConfiguredTokenSdlText;
            break;
        case "html":
        case "simple":
        case "gwtrpc":
            meter = Meter.contentRenderConfiguredTokenSdlHtml;
            break;
        default: 
            meter = null;
            break;
        }
        
        return meter;
    }
    

    /**
     * Set only as the last step of complete(), so overrides of completeImpl can still call the
     * mutators.
     */
    private volatile boolean completed = false;
    
    /**
     * Before complete() these hold null unless set through setRenderer; afterwards each is
     * non-null, either the set renderer or a NullRenderer.
     */
    private volatile TokenRenderer label;
    private volatile TokenRenderer error;
    private volatile TokenRenderer marker;
    private volatile TokenRenderer markup;
    private volatile TokenRenderer text;
    private volatile TokenRenderer reference;
    private volatile TokenRenderer view;
    private volatile TokenRenderer url;
    private volatile TokenRenderer link;
    private volatile TokenRenderer wikilink;
    private volatile TokenRenderer image;
    private volatile TokenRenderer imagelink;
    private volatile TokenRenderer user;
    
    /**
     * Receives every renderer whose name is not one of the thirteen standard names, and answers
     * getRenderer for those names.
     */
    private final ConfiguredTokenRenderer configured;

    /**
     * Each renderer passed to setRenderer is stored here under its name, whether standard or not;
     * the NullRenderers put in by complete() are not. getAll reads from this map.
     */
    protected final Map<String, TokenRenderer> all = new ConcurrentHashMap<String, TokenRenderer>();
    protected final Map<String, EntryDecorator> allDecorators = new ConcurrentHashMap<String, EntryDecorator>();
    protected final Map<String, EntryFieldRenderer> allFieldRenderers = new ConcurrentHashMap<String, EntryFieldRenderer>();

    private final TextFormat textFormat;
    
    private final Meter configuredSdlTokenRendererMeter;
    
    public TokenRendererSet(final Configuration config)
    {
        super(config);
        
        // The return value is ignored, so this call is here only for its check of the tokens
        // property.
        getRequiredNonBlankProperty(config, PROP_NAME_TOKEN_RENDERER_CONFIGURATION_DIRECTORY_PATHS);
                
        this.configured = new ConfiguredTokenRenderer(this);

        // The format must be computed first, because the meter fallback depends on it.
        this.textFormat = loadTextFormat(config);
        this.configuredSdlTokenRendererMeter = loadConfiguredSdlTokenRendererMeter(config, this.textFormat);

    }

    /**
     * Standard names go to their own field and any other name goes to the configured renderer;
     * either way the renderer is also recorded in "all". Setting the same name twice replaces the
     * earlier renderer in both places. A null name passes the switch as "", but the
     * ConcurrentHashMap put rejects a null key or value with NullPointerException.
     */
    public void setRenderer(final String name, final TokenRenderer renderer)
    {
        checkNotCompletedX();
        
        switch(StringUtils.defaultString(name))
        {
        case STANDARD_TOKEN_RENDERER_NAME_LABEL:
            this.label = renderer;
            break;
        case STANDARD_TOKEN_RENDERER_NAME_ERROR:
            this.error = renderer;
            break;
        case STANDARD_TOKEN_RENDERER_NAME_MARKER:
            this.marker = renderer;
            break;
        case STANDARD_TOKEN_RENDERER_NAME_MARKUP:
            this.markup = renderer;
            break;
        case STANDARD_TOKEN_RENDERER_NAME_TEXT:
            this.text = renderer;
            break;
        case STANDARD_TOKEN_RENDERER_NAME_REFERENCE:
            this.reference = renderer;
            break;
        case STANDARD_TOKEN_RENDERER_NAME_VIEW:
            this.view = renderer;
            break;
        case STANDARD_TOKEN_RENDERER_NAME_URL:
            this.url = renderer;
            break;
        case STANDARD_TOKEN_RENDERER_NAME_LINK:
            this.link = renderer;
            break;
        case STANDARD_TOKEN_RENDERER_NAME_WIKILINK:
            this.wikilink = renderer;
            break;
        case STANDARD_TOKEN_RENDERER_NAME_IMAGE:
            this.image = renderer;
            break;
        case STANDARD_TOKEN_RENDERER_NAME_IMAGELINK:
            this.imagelink = renderer;
            break;
        case STANDARD_TOKEN_RENDERER_NAME_USER:
            this.user = renderer;
            break;
        default:
            this.configured.add(name, renderer);
            break;
        }
        
        this.all.put(name, renderer);
    }
    
    /**
     * Before complete(), an unset standard name returns null; afterwards it returns a
     * NullRenderer. Non-standard names, including null, are answered by the configured renderer.
     */
    public TokenRenderer getRenderer(final String name)
    {
        switch(StringUtils.defaultString(name))
        {
        case STANDARD_TOKEN_RENDERER_NAME_LABEL:
            return this.label;
        case STANDARD_TOKEN_RENDERER_NAME_ERROR:
            return this.error;
        case STANDARD_TOKEN_RENDERER_NAME_MARKER:
            return this.marker;
        case STANDARD_TOKEN_RENDERER_NAME_MARKUP:
            return this.markup;
        case STANDARD_TOKEN_RENDERER_NAME_TEXT:
            return this.text;
        case STANDARD_TOKEN_RENDERER_NAME_REFERENCE:
            return this.reference;
        case STANDARD_TOKEN_RENDERER_NAME_VIEW:
            return this.view;
        case STANDARD_TOKEN_RENDERER_NAME_URL:
            return this.url;
        case STANDARD_TOKEN_RENDERER_NAME_LINK:
            return this.link;
        case STANDARD_TOKEN_RENDERER_NAME_WIKILINK:
            return this.wikilink;
        case STANDARD_TOKEN_RENDERER_NAME_IMAGE:
            return this.image;
        case STANDARD_TOKEN_RENDERER_NAME_IMAGELINK:
            return this.imagelink;
        case STANDARD_TOKEN_RENDERER_NAME_USER:
            return this.user;
        default:
            return this.configured.get(name);
        }
    }
    
    /**
     * The order matters: standard slots are filled first so the hook sees a full set, and the flag
     * is set last. A second call throws IllegalStateException. If completeImpl throws, the flag
     * stays false.
     */
    public final void complete()
    {
        checkNotCompletedX();
        
        ensureAllStandardRenderersSet();
        
        this.configured.complete();
        
        completeImpl();
        
        this.completed = true;
    }

    /**
     * Filters the "all" map by the given type, so the no-op fillers from complete() are never
     * included.
     */
    public final List<TokenRenderer> getAll(final Class<?> tokenRendererType)
    {
        return getFilteredElementsByType(this.all, TokenRenderer.class, tokenRendererType);
    }

    public final List<EntryDecorator> getAllDecorators(final Class<?> decoratorType)
    {
        return getFilteredElementsByType(this.allDecorators, EntryDecorator.class, decoratorType);
    }

    public final List<EntryFieldRenderer> getAllFieldRenderers(final Class<?> fieldRendererType)
    {
        return getFilteredElementsByType(this.allFieldRenderers, EntryFieldRenderer.class, fieldRendererType);
    }

    /**
     * Read from the configuration on each call; true when the property is absent.
     */
    public boolean useTokenPatterns()
    {
        return SimpleProperties.loadBoolean(getConfiguration(), "use_token_patterns", true);
    }

    /**
     * Same-named entries replace earlier ones. Null keys or values are rejected by
     * ConcurrentHashMap.
     */
    public void addDecorators(final Map<String, EntryDecorator> decorators)
    {
        checkNotCompletedX();

        this.allDecorators.putAll(decorators);
    }

    public void addFieldRenderers(final Map<String, EntryFieldRenderer> renderers)
    {
        checkNotCompletedX();

        this.allFieldRenderers.putAll(renderers);
    }

    /**
     * An unknown name falls back on the "_default" decorator, and the result is null when that is
     * missing too. The name must be non-null, since ConcurrentHashMap.get throws on a null key.
     */
    public EntryDecorator getDecorator(String name)
    {
        EntryDecorator decorator = this.allDecorators.get(name);

        if ( decorator == null )
        {
            // look for the default
            decorator = this.allDecorators.get(DEFAULT_DECORATOR);
        }
        return decorator;

    }

    public EntryFieldRenderer getFieldRenderer(String name)
    {
        final EntryFieldRenderer renderer = this.allFieldRenderers.get(name);
        
        if ( renderer == null )
        {
            // fall back on the default renderer under the requested name
            return getDefaultEntryFieldRenderer(name);
        }
        else
        {
            return renderer;
        }

    }

    /**
     * A new wrapper is built on every call, so callers should not rely on the same instance coming
     * back.
     */
    public EntryFieldRenderer getDefaultEntryFieldRenderer(final String requestedName)
    {
        final EntryFieldRenderer realDefaultRenderer = this.allFieldRenderers.get(DEFAULT_FIELD_RENDERER);
        
        if ( realDefaultRenderer == null )
        {
            return null;
        }
        else
        {
            return new DefaultEntryFieldRenderer(requestedName, realDefaultRenderer);
        }
    }

    
    /**
     * The standard renderer fields are not included; only the configured renderer and the two maps
     * are appended.
     */
    @Override
    public String toString()
    {
        final StringBuilder ret = new StringBuilder();
        ret.append(super.toString());
        ret.append(":");
        ret.append(this.configured.toString());
        ret.append(this.allDecorators);
        ret.append(this.allFieldRenderers);

        return ret.toString();
    }

    public List<String> getTokenRendererConfigurationDirectoryPaths()
    {
        // Reads the same property whose presence the constructor checked.
        return SimpleProperties.loadList(getConfiguration(), PROP_NAME_TOKEN_RENDERER_CONFIGURATION_DIRECTORY_PATHS);
    }

    public List<String> getEntryDecoratorConfigurationDirectoryPaths()
    {
        final List<String> ret = new ArrayList<String>();
        
        // Without a "decorators" property, the single default directory path is used; string2list
        // then fills ret from the string.
        final String decoratorListStr = SimpleProperties.loadString(getConfiguration(), PROP_NAME_ENTRY_DECORATOR_CONFIGURATION_DIRECTORY_PATHS, DEFAULT_ENTRY_DECORATOR_CONFIGURATION_DIRECTORY_PATH);

        NativeTypeConversion.string2list(decoratorListStr, ret);
        
        return ret;
    }
    
    public List<String> getEntryFieldRendererConfigurationDirectoryPaths()
    {
        final List<String> ret = new ArrayList<String>();
        
        final String fieldRendererListStr = SimpleProperties.loadString(getConfiguration(), PROP_NAME_ENTRY_FIELD_RENDERER_CONFIGURATION_DIRECTORY_PATHS, DEFAULT_ENTRY_FIELD_RENDERER_CONFIGURATION_DIRECTORY_PATH);

        NativeTypeConversion.string2list(fieldRendererListStr, ret);
        
        return ret;
    }
    

    /**
     * Returns the configured replacement for line breaks in text-only output.
     */
    public String getTextOnlyLineBreakReplacement() 
    {
        return SimpleProperties.loadString(getConfiguration(), PROP_NAME_TEXT_ONLY_LINE_BREAK_REPLACEMENT);
    }

    public String getTextOnlyLineBreakInsertion() 
    {
        // When no insertion string is configured, the line-break replacement is used as the
        // insertion too.
        return SimpleProperties.loadString(getConfiguration(), PROP_NAME_TEXT_ONLY_LINE_BREAK_INSERTION, getTextOnlyLineBreakReplacement());
    }

    public String getTextOnlySingleSpaceReplacement()
    {
        return SimpleProperties.loadString(getConfiguration(), PROP_NAME_TEXT_ONLY_SINGLE_SPACE_REPLACEMENT);
    }

    public String getTextOnlyLineTabReplacement()
    {
        return SimpleProperties.loadString(getConfiguration(), PROP_NAME_TEXT_ONLY_TAB_REPLACEMENT);
    }
    
    /**
     * Fixed at construction by loadTextFormat; never null.
     */
    public final TextFormat getTextFormat()
    {
        return this.textFormat;
    }

    /**
     * Callers always get a usable timer: the edit renderers, which have no meter, get Timer.NO_OP.
     */
    public final Timer getConfiguredSdlTokenRendererTimer()
    {
        if ( this.configuredSdlTokenRendererMeter == null)
        {
            return Timer.NO_OP;
        }
        else
        {
            return this.configuredSdlTokenRendererMeter.getTimer();
        }
    }

    /**
     * Matches the same two names that loadConfiguredSdlTokenRendererMeter gives no meter.
     */
    public boolean isForEdit()
    {
        final boolean ret;
        
        switch (StringUtils.defaultString(getName()))
        {
        case "htmledit":
        case "textedit":
            ret = true;
            break;
        default:
            ret = false;
            break;
        }
        
        return ret;
    }
    
    
    /**
     * Both names are given HTML by getRequiredTextFormat.
     */
    public boolean isForEmail()
    {
        final boolean ret;
        
        switch(StringUtils.defaultString(getName()))
        {
        case "digesthtml":
        case "emailarticles":
            ret = true;
            break;
        default:
            ret = false;
            break;
        }
        
        return ret;
    }
    
    /* Override to customize */
    protected void completeImpl()
    {
        
    }

    /**
     * Returns null before complete() when the label renderer was never set, and a non-null
     * renderer afterwards.
     */
    public TokenRenderer getLabelRenderer()
    {
        return this.label;
    }

    public TokenRenderer getErrorRenderer()
    {
        return this.error;
    }

    public TokenRenderer getMarkerRenderer()
    {
        return this.marker;
    }

    public TokenRenderer getMarkupRenderer()
    {
        return this.markup;
    }

    public TokenRenderer getTextRenderer()
    {
        return this.text;
    }

    public TokenRenderer getReferenceRenderer()
    {
        return this.reference;
    }

    public TokenRenderer getViewRenderer()
    {
        return this.view;
    }

    public TokenRenderer getUrlRenderer()
    {
        return this.url;
    }

    public TokenRenderer getLinkRenderer()
    {
        return this.link;
    }

    public TokenRenderer getWikiLinkRenderer()
    {
        return this.wikilink;
    }

    public TokenRenderer getImageRenderer()
    {
        return this.image;
    }

    public TokenRenderer getImageLinkRenderer()
    {
        return this.imagelink;
    }

    public TokenRenderer getUserRenderer()
    {
        return this.user;
    }

    public ConfiguredTokenRenderer getConfiguredRenderer()
    {
        return this.configured;
    }

    /**
     * Called first by each mutator and by complete(), so nothing is changed when the set is
     * already complete.
     */
    protected final void checkNotCompletedX()
    {
        if ( this.completed )
        {
            throw new IllegalStateException(TokenRendererSet.class.getSimpleName() + " configuration already complete.");
        }
    }

    /**
     * Only empty slots are filled, so renderers already given through setRenderer are kept. Each
     * filler is a new NullRenderer named after its slot, and none is added to "all".
     */
    private final void ensureAllStandardRenderersSet()
    {
        /* Only install no-op implementations on unspecified standard renderers */
        
        if ( this.label == null )
        {
            this.label = NullRenderer.createInstanceForName(STANDARD_TOKEN_RENDERER_NAME_LABEL);
        }

        if ( this.error == null )
        {
            this.error = NullRenderer.createInstanceForName(STANDARD_TOKEN_RENDERER_NAME_ERROR);
        }

        if ( this.marker == null )
        {
            this.marker = NullRenderer.createInstanceForName(STANDARD_TOKEN_RENDERER_NAME_MARKER);
        }

        if ( this.markup == null )
        {
            this.markup = NullRenderer.createInstanceForName(STANDARD_TOKEN_RENDERER_NAME_MARKUP);
        }

        if ( this.text == null )
        {
            this.text = NullRenderer.createInstanceForName(STANDARD_TOKEN_RENDERER_NAME_TEXT);
        }

        if ( this.reference == null )
        {
            this.reference = NullRenderer.createInstanceForName(STANDARD_TOKEN_RENDERER_NAME_REFERENCE);
        }

        if ( this.view == null )
        {
            this.view = NullRenderer.createInstanceForName(STANDARD_TOKEN_RENDERER_NAME_VIEW);
        }

        if ( this.url == null )
        {
            this.url = NullRenderer.createInstanceForName(STANDARD_TOKEN_RENDERER_NAME_URL);
        }

        if ( this.link == null )
        {
            this.link = NullRenderer.createInstanceForName(STANDARD_TOKEN_RENDERER_NAME_LINK);
        }

        if ( this.wikilink == null )
        {
            this.wikilink = NullRenderer.createInstanceForName(STANDARD_TOKEN_RENDERER_NAME_WIKILINK);
        }

        if ( this.image == null )
        {
            this.image = NullRenderer.createInstanceForName(STANDARD_TOKEN_RENDERER_NAME_IMAGE);
        }

        if ( this.imagelink == null )
        {
            this.imagelink = NullRenderer.createInstanceForName(STANDARD_TOKEN_RENDERER_NAME_IMAGELINK);
        }

        if ( this.user == null )
        {
            this.user = NullRenderer.createInstanceForName(STANDARD_TOKEN_RENDERER_NAME_USER);
        }

    }

}
