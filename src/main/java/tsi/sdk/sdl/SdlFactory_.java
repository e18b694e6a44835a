/*
 * Loads the SDL tag configurations found under the sdl/tags subdirectory of a configuration
 * directory into a map keyed by lowercase names, then serves tag lookup, tag creation,
 * compiled-template lookup and the resolution of template references into Include objects.
 * getIncludeForTemplateReference sorts each reference into one of several cases: invalid, relative
 * block without a source, super block, relative block, missing template, whole template or named
 * block. It hands that case to one of three IncludeCreator strategies: cacheable, uncacheable, or
 * a test-only one that reports only success or failure. The live-editing flag is set at
 * construction and refreshed from server admin state by clearCachedTemplates, which also tells the
 * compilation service to drop its templates. Tag names that are not in the map fall back to a
 * freshly built pass-through tag config that records the requested name.
 */
package tsi.sdk.sdl;

import com.google.common.collect.ForwardingMap;
import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.ErrorTextTemplate;
import com.bralatix.sdk.sdl.Include;
import com.bralatix.sdk.sdl.IncludeRequest;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.SdlReferenceNotFoundException;
import com.bralatix.sdk.sdl.SdlUtil;
import com.bralatix.sdk.sdl.SimpleStaticInclude;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.Template;
import com.bralatix.sdk.sdl.TemplateReference;
import com.bralatix.sdk.sdl.tag.lang.PassThroughTag;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.config.AbstractConfiguredElementFactory;
import tsi.config.AliasSdlTagConfig;
import tsi.config.ConfigurationCreator;
import tsi.config.Configuration_;
import tsi.config.DefaultConfiguredElementCreator;
import tsi.config.NormalConfigurationCreator;
import tsi.config.NormalSdlTagConfig;
import tsi.config.ObjectCreator;
import tsi.config.ObjectLoadingUtil;
import tsi.config.SdlEvaluator_;
import tsi.config.SdlTagConfig;
import tsi.config.SimplestConfigurationSearchParameters;
import tsi.config.TemplateReference_;
import tsi.sdk.Context_;
import tsi.sdk.sdl.compile.CompilationResult;
import tsi.sdk.sdl.compile.SdlCompilationService;
import tsi.sdk.sdl.compile.Tokenizer;

/**
 * The constructor is private, so instances come only from the static createInstance factory
 * methods below, which differ in config path, doc-gen mode, i18n tag name and live-edit flag.
 */
public final class SdlFactory_ extends AbstractConfiguredElementFactory implements SdlFactory 
{
    /**
     * Used by every factory except the doc-gen one. It deletes documentation-only keys from the
     * raw properties before the base configuration is built, so those keys never reach the tag
     * configuration.
     */
    private static final class RuntimeSdlTagConfigurationCreator implements ConfigurationCreator
    {
        /**
         * Matches "example" followed only by digits, so "example", "example1" and "example12" are
         * stripped, while "examples" or "myexample" are kept.
         */
        private static final Pattern EXAMPLE_TAG_PROPERTY_NAME_PATTERN = Pattern.compile("^example[0-9]*$");
        @Override
        public final Configuration createConfiguration(String name, Map<?, ?> configProps, File file)
        {
            // The removal changes the caller's map in place, before that same map is passed to
            // createBaseConfiguration.
            removeDocumentationProperties(configProps);
            return NormalConfigurationCreator.createBaseConfiguration(name, configProps, file);
        }
        
        /**
         * Keys go through Objects.toString(key, "") before matching, so a null key becomes "" and
         * is kept instead of making the matcher fail; each other key is removed by exact name.
         */
        private final void removeDocumentationProperties(Map<?, ?> configProps)
        {
            configProps.remove("description");
            configProps.keySet().removeIf((key) -> EXAMPLE_TAG_PROPERTY_NAME_PATTERN.matcher(Objects.toString(key, "")).matches());
            configProps.remove("child");
            configProps.remove("parent");
            configProps.remove("deprecated");
            configProps.remove("replacement");
        }
    }
    
    /**
     * A bare request used by getTemplate to resolve a spec with no tag or scope; wantsCacheable is
     * false, so resolution always goes through the uncacheable creator.
     */
    private static final class MinimalIncludeRequest implements IncludeRequest
    {
        private final CompiledTemplate source;
        private final String templateSpec;
        
        public static final IncludeRequest createInstance(CompiledTemplate source, String templateSpec)
        {
            return new MinimalIncludeRequest(source, templateSpec);
        }
        private MinimalIncludeRequest(CompiledTemplate source, String templateSpec)
        {
            this.source = source;
            this.templateSpec = templateSpec;
        }
        
        @Override
        public final CompiledTemplate getSource()
        {
            return source;
        }
        @Override
        public final Tag getTag()
        {
            return null;
        }
        @Override
        public final Scope getScope()
        {
            // Any code path that needs a scope fails at once when it is given this request.
            throw new NullPointerException("No scope available.");
        }
        @Override
        public final String getTargetTemplateSpecification()
        {
            return templateSpec;
        }
        @Override
        public final boolean wantsCacheable()
        {
            return false;
        }
        @Override
        public final String getFunctionParentName()
        {
            return null;
        }
        @Override
        public final void onError(Exception e)
        {
            
        }
    }

    /**
     * A strategy that turns each outcome of reference resolution into an Include. The public final
     * error overloads build the standard SdlReferenceNotFoundException and pass it to the
     * protected hooks, so subclasses decide only how an error becomes an Include, not what the
     * error says.
     */
    private static abstract class IncludeCreator
    {
        public abstract Include forSuperBlock(AbstractCompiledTemplate source, String blockName);
        
        public abstract Include forRelativeBlock(AbstractCompiledTemplate source, String blockName);
        
        public final Include forSyntacticallyInvalidReference(TemplateReference ref)
        {
            return forSyntacticallyInvalidReference(SdlReferenceNotFoundException.createDefaultInstanceForIncludeFailure(ref));
        }
        protected abstract Include forSyntacticallyInvalidReference(SdlReferenceNotFoundException error);
        
        public final Include forRelativeBlockWithoutSource()
        {
            return forRelativeBlockWithoutSource(SdlReferenceNotFoundException.createInstanceForIncludeFailure("There must be a source template to use #block notation."));
        }
        protected abstract Include forRelativeBlockWithoutSource(SdlReferenceNotFoundException error);
        
        public final Include forNoSuchTemplate(String templateSpec)
        {
            return forNoSuchTemplate(SdlReferenceNotFoundException.createDefaultInstanceForReferenceIncludeFailure(templateSpec));
        }
        protected abstract Include forNoSuchTemplate(SdlReferenceNotFoundException error);
        
        public abstract Include forEntireTemplate(AbstractCompiledTemplate target);
        
        public abstract Include forBlock(AbstractCompiledTemplate target, String blockName);
    }
    
    /**
     * Sends all three error cases through the single createIncludeForError hook, so the cacheable
     * and uncacheable creators differ only there and in the success cases.
     */
    private static abstract class NormalIncludeCreator extends IncludeCreator
    {
        @Override
        protected final Include forSyntacticallyInvalidReference(SdlReferenceNotFoundException error)
        {
            return createIncludeForError(error);
        }
        
        @Override
        protected final Include forRelativeBlockWithoutSource(SdlReferenceNotFoundException error)
        {
            return createIncludeForError(error);
        }
        
        @Override
        protected final Include forNoSuchTemplate(SdlReferenceNotFoundException error)
        {
            return createIncludeForError(error);
        }
        
        protected abstract Include createIncludeForError(SdlReferenceNotFoundException error);
    }
    
    /**
     * Carries nothing but a success flag; template and error are always null, so it only serves
     * the wasSuccessful check in isReferenceDefined.
     */
    private static final class TestOnlyInclude implements Include
    {
        private final boolean success;
        private TestOnlyInclude(boolean success)
        {
            this.success = success;
        }
        
        @Override
        public final Template getTemplate()
        {
            return null;
        }

        @Override
        public final boolean isCacheable()
        {
            return false;
        }

        @Override
        public final SdlReferenceNotFoundException getError()
        {
            return null;
        }

        @Override
        public final boolean wasSuccessful()
        {
            return success;
        }
    }

    /**
     * The creator used by isReferenceDefined. Block cases succeed only when the block lookup
     * returns non-null, every error case fails, and no real Include is built. The two result
     * instances are shared by all calls.
     */
    private static final IncludeCreator INCLUDE_CREATOR_TESTING = new IncludeCreator() {
        private static final Include RESULT_SUCCESS = new TestOnlyInclude(true);
        private static final Include RESULT_FAILURE = new TestOnlyInclude(false);

        @Override
        public final Include forSuperBlock(AbstractCompiledTemplate source, String blockName)
        {
            return getTestOnlyInclude(source.getSuperBlock(blockName));
        }

        @Override
        public final Include forRelativeBlock(AbstractCompiledTemplate source, String blockName)
        {
            return getTestOnlyInclude(source.getBlock(blockName));
        }

        @Override
        protected final Include forSyntacticallyInvalidReference(SdlReferenceNotFoundException error)
        {
            return RESULT_FAILURE;
        }

        @Override
        protected final Include forRelativeBlockWithoutSource(SdlReferenceNotFoundException error)
        {
            return RESULT_FAILURE;
        }

        @Override
        protected final Include forNoSuchTemplate(SdlReferenceNotFoundException error)
        {
            return RESULT_FAILURE;
        }

        // getIncludeForTemplateReference reaches this only after the target compiled template was
        // found non-null, so the result is success.
        @Override
        public final Include forEntireTemplate(AbstractCompiledTemplate target)
        {
            return RESULT_SUCCESS;
        }

        @Override
        public final Include forBlock(AbstractCompiledTemplate target, String blockName)
        {
            return getTestOnlyInclude(target.getBlock(blockName));
        }
        
        private final Include getTestOnlyInclude(Template template)
        {
            if(template == null)
            {
                return RESULT_FAILURE;
            }
            else
            {
                return RESULT_SUCCESS;
            }
        }
    };

    /**
     * These become i18nMsgTagName: the GWT compilation factory uses "gwt.msg", and every other
     * factory uses "i18n.msg".
     */
    private static final String DEFAULT_TAG_NAME_I18N_MSG = "i18n.msg";
    private static final String DEFAULT_TAG_NAME_GWT_I18N = "gwt.msg";
    
    /**
     * Reads the live-editing flag from server admin state once, at creation; only
     * clearCachedTemplates changes it afterwards.
     */
    public static final SdlFactory_ createInstanceDefault(final String configDirectoryPath)
    {
        return new SdlFactory_(
            configDirectoryPath, false, DEFAULT_TAG_NAME_I18N_MSG, ServerAdmin.getServerDataInterpreter().liveSdlEditingActive());
    }
    /**
     * forDocGen=true selects NormalConfigurationCreator.withNoDefaults, so documentation
     * properties such as description and exampleN stay in the tag configurations.
     */
    public static final SdlFactory_ createInstanceForDocGen(final String configDirectoryPath)
    {
        return new SdlFactory_(configDirectoryPath, true, DEFAULT_TAG_NAME_I18N_MSG, false);
    }
    public static final SdlFactory_ createInstanceForGwtSdlToJavaCompilation(final String configDirectoryPath)
    {
        return new SdlFactory_(configDirectoryPath, false, DEFAULT_TAG_NAME_GWT_I18N, false);
    }
    
    /**
     * Uses the relative directory "config", so tags load from config/sdl/tags under the working
     * directory.
     */
    public static final SdlFactory_ createInstanceForTesting(boolean liveEditingActive)
    {
        return new SdlFactory_("config", false, DEFAULT_TAG_NAME_I18N_MSG, liveEditingActive);
    }
    
    public static final String SDL_DIR = "sdl";
    public static final String TAGS_DIR = "tags";
    
    /**
     * For example "conf" gives "conf/sdl/tags" when File.separator is "/".
     */
    private static final String getSdlTagsDirectoryPath(String configurationDirectoryPath)
    {
        return 
            configurationDirectoryPath + 
            File.separator +
            SDL_DIR + 
            File.separator +
            TAGS_DIR;
    }
    
    /**
     * The property under which getNoSuchTagConfig stores the unknown tag name on its fallback
     * pass-through configuration.
     */
    public static final String PROP_NAME_NO_SUCH_TAG = "__no_such_tag";
    
    /**
     * Returned by getTagConfig for exactly "passthrough" (case-sensitive), without consulting
     * name2tag; each createTag call on it builds a new PassThroughTag.
     */
    private static final SdlTagConfig PASS_THROUGH_CONFIG =    
        new SdlTagConfig(SimpleProperties.getEmptyConfiguration("passthrough"))
        {
            @Override
            protected final PassThroughTag createTagImpl(SdlFactory_ factory, CompiledTemplate container)
            {
                return new PassThroughTag();
            }

            @Override
            public final Class<PassThroughTag> getObjectType()
            {
                return PassThroughTag.class;
            }
        };

    /**
     * Write view over name2tag, handed to the loader in the constructor, that lowercases every key
     * on put so that the lowercase lookups in isTag and getTagConfig find it. putAll is overridden
     * to loop through put because Guava's ForwardingMap.putAll forwards straight to the delegate
     * and would skip the lowercasing.
     */
    private final class LowerCaseNamePutToTagConfigMap extends ForwardingMap<String, SdlTagConfig> {
        
        @Override
        @Nonnull 
        protected final Map<String, SdlTagConfig> delegate()
        {
            return name2tag;
        }
        
        @Override        
        public final SdlTagConfig put(String key, SdlTagConfig value)
        {
            return super.put(
                StringUtils.lowerCase(key),
                value);
        }
        @Override
        public final void putAll(Map<? extends String, ? extends SdlTagConfig> map)
        {
            for(Map.Entry<? extends String, ? extends SdlTagConfig> entry : map.entrySet())
            {
                put(entry.getKey(), entry.getValue());
            }
        }
    }
    
    private static final String PROP_NAME_SDL_TAG_CONFIG = "tagconfig";
    /**
     * Builds each SdlTagConfig during loading and then creates one trial tag from it against
     * placeholderTemplate, discarding that tag. This field initializer runs before the constructor
     * body, but create is first called from the loading step at the end of the constructor, after
     * placeholderTemplate is assigned.
     */
    @SuppressWarnings("synthetic-access")
    private final ObjectCreator<SdlTagConfig> tagConfigCreator = new ObjectCreator<SdlTagConfig>()
    {
        // Handles configurations that name their own SdlTagConfig implementation through the
        // "tagconfig" property.
        private final ObjectCreator<SdlTagConfig> custom = 
            DefaultConfiguredElementCreator.createInstance(SdlTagConfig.class, null, PROP_NAME_SDL_TAG_CONFIG);
        
        @Override
        public final Class<SdlTagConfig> getType()
        {
            return SdlTagConfig.class;
        }
        
        @Override
        public final SdlTagConfig create(Configuration config) throws InstantiationException, InvocationTargetException, IllegalAccessException
        {
            SdlTagConfig tagConfig = createTagConfig(config);
            tagConfig.createTag(SdlFactory_.this, placeholderTemplate);
            return tagConfig;
        }
        
        private final SdlTagConfig createTagConfig(Configuration config) throws InstantiationException, InvocationTargetException, IllegalAccessException
        {
             // Checked in this order: "tagconfig", then "class", then "sdl". A config that has
             // both tagconfig and class uses the custom creator, and one with none of the three
             // throws ConfigurationException.
             if(config.hasProperty(PROP_NAME_SDL_TAG_CONFIG))
             {
                 return custom.create(config);
             }
             else if(config.hasProperty("class"))
             {
                 return NormalSdlTagConfig.getInstance(config);
             }
             else if(config.hasProperty("sdl"))
             {
                 return AliasSdlTagConfig.getInstance(config);
             }
             else
             {
                 throw new ConfigurationException(
                     "No formula for creating an SDL tag (class= or sdl=) was present in " +
                     ObjectLoadingUtil.getConfigMessagePart(config) + 
                     ".");
             }
        }
    };
    
    private final String i18nMsgTagName;
    
    /**
     * A TreeMap, so getTags and getAllTagNames iterate in alphabetical order of the lowercased
     * names; no method here writes to it after construction.
     */
    private final Map<String, SdlTagConfig> name2tag = new TreeMap<String, SdlTagConfig>();
    
    /**
     * placeholderTemplate is the container for the trial tags built during loading; anonymousNoOp
     * backs the scopes returned by createScope.
     */
    private final NoOpTemplate placeholderTemplate;
    private final NoOpTemplate anonymousNoOp;
    
    private final SdlCompilationService compilationService;

    private final CachingAllowedIncludeCreator cacheableIncludes; 
    
    private final NoCachingAllowedIncludeCreator uncacheableIncludes;
    
    /**
     * volatile so that a value written by clearCachedTemplates is seen by threads that later call
     * liveEditingActive().
     */
    private volatile boolean liveEditingActive;
    
    private volatile CompilationResult emptyCompilationResult;
    
    /**
     * All fields are assigned before the loading call at the end, because loading runs
     * tagConfigCreator.create, which uses this factory and placeholderTemplate.
     */
    private SdlFactory_(String configurationDirectoryPath, boolean forDocGen, String i18nMsgTagName, boolean liveEditingActive)
    {
        super(configurationDirectoryPath);
        this.i18nMsgTagName = i18nMsgTagName;

        this.placeholderTemplate = new NoOpTemplate(this);
        this.anonymousNoOp = new NoOpTemplate(this);
        this.compilationService = SdlCompilationService.create(this); 
        this.cacheableIncludes = new CachingAllowedIncludeCreator(); 
        this.uncacheableIncludes = new NoCachingAllowedIncludeCreator();
        this.liveEditingActive = liveEditingActive;

        Debug.logInfo("SDL compilation mode: " + (liveEditingActive ? "live edit" : "normal"));
        
        initLoaderWithAliasSupport().createConfiguredObjects(
            SimplestConfigurationSearchParameters.withDefaultOptions(
                getSdlTagsDirectoryPath(configurationDirectoryPath)),
            getConfigurationCreator(forDocGen),
            tagConfigCreator, 
            new LowerCaseNamePutToTagConfigMap());
    }
    
    /**
     * Trims and lowercases the name before the map lookup, so " Foo " counts as tag "foo"; null is
     * never a tag, and "passthrough" always is.
     */
    @Override
    public final boolean isTag(String name)
    {
        if(name == null)
        {
            return false;
        }
        if("passthrough".equals(name))
        {
            return true;
        }
        return name2tag.containsKey(name.trim().toLowerCase());
    }
    
    @Override
    public final Configuration getTagConfiguration(String name)
    {
        SdlTagConfig tagConfig = getTagConfig(name);
        if(tagConfig == null)
        {
            return null;
        }
        return tagConfig.getConfiguration();
    }
    
    /**
     * Never fails for an unknown name: it falls back to a pass-through config built fresh on each
     * call that records the requested name under __no_such_tag.
     */
    @Override
    public final Tag createTag(CompiledTemplate container, String name)
    {
        SdlTagConfig tagConfig = getTagConfig(name);
        if(tagConfig == null)
        {
            tagConfig = getNoSuchTagConfig(name);
        }
        return tagConfig.createTag(this, container);
    }

    @Override
    public final Scope createGlobalScope(CompiledTemplate template, Context context, Tag tag)
    {
        return new GlobalScope_(
            template,
            context,
            tag);
    }
    
    /**
     * Passes Timer.NO_OP, so these lookups are not metered, and MinimalIncludeRequest forces the
     * uncacheable creator. A source that is not an AbstractCompiledTemplate makes resolution throw
     * ConfigurationException.
     */
    @Override
    public final Template getTemplate(CompiledTemplate source, String name)
    {
        return createInclude(MinimalIncludeRequest.createInstance(source, name), Timer.NO_OP).getTemplate();
    }
    
    /**
     * The public entry point; it times the resolution with the sdlCreateInclude meter's timer.
     */
    @Override
    public final Include createInclude(IncludeRequest request)
    {
        return createInclude(request, Meter.sdlCreateInclude.getTimer());
    }

    /**
     * The message is wrapped in an HTML comment, so a failed include renders as a comment in the
     * output instead of visible text.
     */
    @Override
    public final Template createErrorTextTemplate(SdlReferenceNotFoundException error)
    {
        Objects.requireNonNull(error, "error");
        return new ErrorTextTemplate(HtmlUtil.createComment(error.getMessage()));
    }
    
    /**
     * The reference must name a template, because getCompiledTemplateImpl(String) rejects a null
     * spec with NullPointerException.
     */
    @Override
    public final boolean isReferenceModifiedSince(TemplateReference templateReference, Date dateTime)
    {
        Objects.requireNonNull(templateReference, "SDL template reference");
        return getCompiledTemplateImpl(templateReference.getTemplate()).isModifiedSince(dateTime);
    }

    /**
     * Runs the same resolution path as createInclude but with the test-only creator, so only
     * success or failure is computed.
     */
    @Override
    public final boolean isReferenceDefined(CompiledTemplate source, TemplateReference reference)
    {
        return getIncludeForTemplateReference(source, reference, INCLUDE_CREATOR_TESTING).wasSuccessful(); 
    }

    @Override
    public final CompiledTemplate getCompiledTemplate(String templateSpec)
    {
        return getCompiledTemplateImpl(templateSpec); 
    }
    
    @Override
    public final TemplateReference createReference(String templateSpecification)
    {
        return TemplateReference_.createInstance(templateSpecification);
    }
    
    
    /**
     * Splits the name at its first '#'. For example "a/b#fn" gives spec "a/b" and block "fn", and
     * "a/b#" leaves the block null after trimToNull, which selects the root block. A name starting
     * with '#' leaves the spec null, which getCompiledTemplateImpl rejects.
     */
    @Override
    public final SdlEvaluator createSdlEvaluator(Context context, String name)
    {
        Objects.requireNonNull(context, "Context");
        Objects.requireNonNull(name, "evaluator template name/spec");
        
       int pound = StringUtils.indexOf(name, '#');
       
       String templateSpec = StringUtils.trimToNull(pound != -1 ? name.substring(0, pound) : name);
       String blockName = StringUtils.trimToNull((pound != -1 ? name.substring(pound + 1) : null));

       CompiledTemplate template = getCompiledTemplate(templateSpec);
       
       Tag function = (template == null ? null : blockName != null ? template.getBlock(blockName) : template.getRootBlock()); 
       // A missing function is only logged; the evaluator is still built, with a null function.
       if(function == null)
       {
           Debug.logWarning(
               Debug.sdl,
               new GenericNotFoundMessageException(name),
               "Can't find the requested named template/function for an SdlEvaluator");
       }

        return new SdlEvaluator_(context, function);
    }
    
    /**
     * Uses the same first-'#' split as createSdlEvaluator, but answers through hasRootBlock or
     * hasBlock instead of fetching the block.
     */
    @Override
    public final boolean isTemplateDefined(String name)
    {
        int pound = StringUtils.indexOf(name, '#');
        
        String templateSpec = StringUtils.trimToNull(pound != -1 ? name.substring(0, pound) : name);
        String blockName = StringUtils.trimToNull((pound != -1 ? name.substring(pound + 1) : null));
 
        CompiledTemplate template = getCompiledTemplate(templateSpec);
        if(template == null)
        {
            return false;
        }
        if(blockName == null)
        {
            return template.hasRootBlock();
        }
        else
        {
            return template.hasBlock(blockName);
        }
    }

    public final void onLiveSdlEditModeChange()
    {
        clearCachedTemplates();
    }
    
    /**
     * Re-reads the flag from server admin state, including for factories built with an explicit
     * flag, and logs the resulting mode after the compilation service clears its templates.
     */
    public final void clearCachedTemplates()
    {
        boolean liveEditActive = ServerAdmin.getServerDataInterpreter().liveSdlEditingActive();
        liveEditingActive = liveEditActive;
        compilationService.onClearSdlTemplates();
        
        Debug.logInfo("SDL templates cleared; compilation mode: " + (liveEditActive ? "live edit" : "normal"));
    }
    
    
    /**
     * The unmodifiable wrapper makes the iterator's remove fail, so callers cannot delete tags
     * through it.
     */
    @SuppressWarnings("synthetic-access")
    public final Iterator<Map.Entry<String, SdlTagConfig>> getTags()
    {
        return Collections.unmodifiableSet(name2tag.entrySet()).iterator();
    }
    
    /**
     * Lowercases without trimming; null gives null, and only the exact string "passthrough" maps
     * to PASS_THROUGH_CONFIG.
     */
    public final SdlTagConfig getTagConfig(String name)
    {
        if(name == null)
        {
            return null;
        }
        if("passthrough".equals(name))
        {
            return PASS_THROUGH_CONFIG;
        }
        return name2tag.get(name.toLowerCase());
    }
    
    public final Tokenizer createTokenizer()
    {
        return new Tokenizer(this);
    }
    
    public final SdlCompilationService getCompilationService()
    {
        return compilationService;
    }
    
    /**
     * A read-only view of the live key set, holding lowercased names in alphabetical order.
     */
    public final Set<String> getAllTagNames()
    {
        return Collections.unmodifiableSet(name2tag.keySet());
    }
       
    /**
     * The scope's template is anonymousNoOp and its tag is that template's root block.
     */
    public final Scope createScope(Context_ ctx)
    {
        return createGlobalScope(anonymousNoOp, ctx, anonymousNoOp.getRootBlock());
    }
    
    public final String getI18nMsgTagName()
    {
        return this.i18nMsgTagName;
    }
    
    public final boolean liveEditingActive()
    {
        return liveEditingActive;
    }
    

    
    /**
     * The reference is built before the timer starts, so only the resolution itself is timed.
     * try-with-resources closes the timer resource whether resolution returns or throws.
     */
    private final Include createInclude(IncludeRequest request, Timer timer)
    {
        Objects.requireNonNull(request, "IncludeRequest");
        TemplateReference ref = createReference(request.getTargetTemplateSpecification());
        CompiledTemplate source = request.getSource();
        
        try(Resource runningTimer = timer.start())
        {
            return getIncludeForTemplateReference(source, ref, request.wantsCacheable() ? cacheableIncludes : uncacheableIncludes);
        }            
    }
    
    
    /**
     * Doc-gen keeps every property; runtime loading strips the documentation keys.
     */
    private final ConfigurationCreator getConfigurationCreator(boolean forDocGen)
    {
        if(forDocGen)
        {
            return NormalConfigurationCreator.withNoDefaults();
        }
       return new RuntimeSdlTagConfigurationCreator();
    }

    /**
     * Builds a new configuration named "passthrough" on each call, with class PassThroughTag and
     * the unknown name under __no_such_tag. It goes through tagConfigCreator, so the "class"
     * branch applies and a trial tag is also created.
     */
    private final SdlTagConfig getNoSuchTagConfig(String name) 
    {
        return createTagConfig(
            new Configuration_(
                "passthrough",
                ImmutableMap.of(
                    "class", PassThroughTag.class.getName(),
                    PROP_NAME_NO_SUCH_TAG, name)));
    }
    
    private final SdlTagConfig createTagConfig(Configuration_ config)
    {
        return initLoader().createConfiguredObject(config, tagConfigCreator);
    }


    /**
     * Whatever the compilation service returns is passed through; getIncludeForTemplateReference
     * treats a null result as a missing template.
     */
    private final AbstractCompiledTemplate getCompiledTemplateImpl(String className)
    {
        Objects.requireNonNull(className, "SDL template class name");
        return compilationService.getTemplate(className);            
    }
    
    /**
     * null maps to null, so callers without a source still proceed; any CompiledTemplate that is
     * not an AbstractCompiledTemplate is rejected with ConfigurationException.
     */
    private final AbstractCompiledTemplate getCompiledTemplateImpl(CompiledTemplate template)
    {
        if(template == null)
        {
            return null;
        }
        else if(template instanceof AbstractCompiledTemplate)
        {
            return (AbstractCompiledTemplate)template;
        }
        else
        {
            throw new ConfigurationException("Unsupported CompiledTemplate type " + template.getClass().getName() + ".");
        }
    }
    
    /**
     * Resolves a reference in a fixed order. An invalid syntax fails first. A reference without a
     * template part (the #block form named in the error text) needs a source and becomes a
     * super-block or relative-block lookup on that source. Otherwise the spec is fully qualified
     * against the source, and a missing target reports the unqualified spec. A found target yields
     * its root block when no block is named, or else the named block.
     */
    private final Include getIncludeForTemplateReference(CompiledTemplate source, TemplateReference ref, IncludeCreator creator)
    {        
        // Converted before the validity check, so a source of an unsupported type throws
        // ConfigurationException even for an invalid reference.
        AbstractCompiledTemplate sourceImpl = getCompiledTemplateImpl(source);
        
        if(!ref.isSyntacticallyValid())
        {
            return creator.forSyntacticallyInvalidReference(ref);
        }
        if(ref.getTemplate() == null)
        {
            if(source == null)
            {
                return creator.forRelativeBlockWithoutSource();
            }
            if(ref.isSuperReference())
            {
                return creator.forSuperBlock(sourceImpl, ref.getBlock());
            }
            else
            {
                return creator.forRelativeBlock(sourceImpl, ref.getBlock());
            }
        }
                
        final String templateSpec = ref.getTemplate();
        final AbstractCompiledTemplate target = getCompiledTemplateImpl(SdlUtil.fullyQualifyInclude(source, templateSpec));

        if(target == null)
        {
            return creator.forNoSuchTemplate(templateSpec);
        }
        if(ref.getBlock() == null)
        {
            return creator.forEntireTemplate(target);
        }
        else
        {
            return creator.forBlock(target, ref.getBlock());
        }
    }

    /**
     * Returns Include objects obtained from the compiled templates themselves (getBlockInclude and
     * related methods), and wraps errors in cacheable static includes.
     */
    private final class CachingAllowedIncludeCreator extends NormalIncludeCreator
    {
        @Override
        public final Include forSuperBlock(AbstractCompiledTemplate source, String blockName)
        {
            return source.getSuperBlockInclude(blockName);
        }
        @Override
        public final Include forRelativeBlock(AbstractCompiledTemplate source, String blockName)
        {
            return source.getBlockInclude(blockName);
        }
        @Override
        public final Include forEntireTemplate(AbstractCompiledTemplate target)
        {
            return target.getRootBlockInclude();
        }
        @Override
        public final Include forBlock(AbstractCompiledTemplate target, String blockName)
        {
            return target.getBlockInclude(blockName);
        }
        
        @Override
        protected Include createIncludeForError(SdlReferenceNotFoundException error)
        {
            return SimpleStaticInclude.createCacheableInstance(SdlFactory_.this.createErrorTextTemplate(error), error);
        }
    }

    /**
     * Builds a new uncacheable SimpleStaticInclude on each call from the raw template. The
     * suppliers build the not-found exception only when the block lookup returns null, naming just
     * the block, or target#block in forBlock.
     */
    private final class NoCachingAllowedIncludeCreator extends NormalIncludeCreator
    {
        @Override
        public final Include forSuperBlock(final AbstractCompiledTemplate source, final String blockName)
        {
            return createIncludeForTemplateOrErrorText(
                source.getSuperBlock(blockName),
                () -> SdlReferenceNotFoundException.createDefaultInstanceForIncludeFailure(blockName));
        }
        @Override
        public final Include forRelativeBlock(final AbstractCompiledTemplate source, final String blockName)
        {
            return createIncludeForTemplateOrErrorText(
                source.getBlock(blockName),
                () -> SdlReferenceNotFoundException.createDefaultInstanceForIncludeFailure(blockName));
        }
        
        @Override
        public final Include forEntireTemplate(AbstractCompiledTemplate target)
        {
            return SimpleStaticInclude.createUncacheableInstance(target.getRootBlock());
        }
        @Override
        public final Include forBlock(final AbstractCompiledTemplate target, final String blockName)
        {
            return createIncludeForTemplateOrErrorText(
                target.getBlock(blockName),
                () -> SdlReferenceNotFoundException.createDefaultInstanceForIncludeFailure(target.getTemplateName() + "#" + blockName));
        }
        
        @Override
        protected final Include createIncludeForError(SdlReferenceNotFoundException error)
        {
            return SimpleStaticInclude.createUncacheableInstance(SdlFactory_.this.createErrorTextTemplate(error), error);
        }
        
        /**
         * A null template turns into an error-text include built from the supplier's exception;
         * any other template is wrapped as it is.
         */
        private final Include createIncludeForTemplateOrErrorText(
                Template template, Supplier<SdlReferenceNotFoundException> errorCreator)
        {
            if(template == null)
            {
                return createIncludeForError(errorCreator.get());
            }
            else
            {
                return SimpleStaticInclude.createUncacheableInstance(template);
            }
        }
    }
}
