/*
 * Creates the SDL runtime objects (tags, templates, scopes, includes and evaluators) from tag
 * definitions loaded out of the configuration directory. init must run first: it fills the
 * lowercase-keyed tag map from the sdl/tags directory and then builds the pass-through tag config,
 * which stays null until then. Tag lookups go through that map, and an unknown name falls back to
 * a pass-through tag that records the requested name. Include names are fully qualified against
 * the including template, resolved to cached compiled templates, and any resolution failure
 * becomes an HTML comment in the output instead of an exception. Compiled templates are cached per
 * class name in a concurrent map, so each template is built once and shared.
 */
package tsi.config;

import com.google.common.collect.ForwardingMap;
import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.SdlReference;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.Template;
import com.bralatix.sdk.sdl.Text;
import com.bralatix.sdk.sdl.tag.lang.PassThroughTag;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import tsi.sdk.sdl.CompiledTemplate_;
import tsi.sdk.sdl.GlobalScope_;
import tsi.sdk.sdl.PluginScopeTag;

public final class SdlFactory_ extends AbstractConfiguredElementFactory implements SdlFactory
{
    /**
     * Signals a failed include resolution inside this class; createInclude turns its message into
     * an HTML comment, and isReferenceDefined turns it into false.
     */
    private static final class SdlReferenceNotFoundException extends Exception
    {

        private static final long serialVersionUID = 2425922126673232359L;

        public SdlReferenceNotFoundException(String str)
        {
            super(str);
        }
    }

    /**
     * Used when not generating documentation: strips documentation-only keys from each tag
     * definition before building the base configuration.
     */
    private static final class RuntimeSdlTagConfigurationCreator implements ConfigurationCreator
    {
        @Override
        public final Configuration createConfiguration(String name, Map<?, ?> configProps, File file)
        {
            removeDocumentationProperties(configProps);
            return NormalConfigurationCreator.createBaseConfiguration(name, configProps, file);
        }

        private final void removeDocumentationProperties(Map<?, ?> configProps)
        {
            // Drop properties that only serve the SDL tag documentation and aren't needed at runtime.
            configProps.remove("description");
            // The key is matched as text, with a null key treated as "", so "example" and
            // "example12" are removed while "examples" and "myexample" are kept.
            configProps.keySet().removeIf(key -> EXAMPLE_TAG_PROPERTY_NAME_PATTERN.matcher(Objects.toString(key, ""))
                                                                                  .matches());
            configProps.remove("child"); // Child tag information for SDL documentation.
            configProps.remove("parent"); // Parent tag information for SDL documentation.
            configProps.remove("deprecated");
            configProps.remove("replacement");
        }
    }

    private static final Pattern EXAMPLE_TAG_PROPERTY_NAME_PATTERN = Pattern.compile("^example[0-9]*$");

    /**
     * Only names with no dot, or with a '#' before their first dot, are rewritten. Example with
     * source "a.b.page": "#footer" becomes "a.b.page#footer", and "header#top" with no matching
     * import becomes "a.b.header#top". Names like "x.y.page" come back unchanged.
     */
    public final static String fullyQualifyInclude_(final CompiledTemplate source, String name)
    {
        int dot = name.indexOf('.');
        int hash = name.indexOf('#');

        // A dot after the '#' belongs to the block name, so "header#a.b" (hash 6, dot 8) is still
        // qualified.
        if (dot == -1 || (hash != -1 && hash < dot))
        {
            if (hash == 0)
            {
                name = source.getTemplateName() + name;
            }
            else
            {
                String originalName = name;

                String importName;
                if (hash != -1)
                {
                    importName = name.substring(0, hash);
                }
                else
                    importName = name;

                // An import alias replaces only the template part; the "#block" suffix is cut off
                // here and reattached from the original name afterwards.
                String importResult = source.resolveImport(importName);

                if (importResult != null)
                {
                    name = importResult;
                    name = fullyQualifyTemplateName(source, name);
                    name = addFunctionBackToName(name, hash, originalName);
                }
                else
                {
                    name = fullyQualifyTemplateName(source, importName);
                    name = addFunctionBackToName(name, hash, originalName);
                }
            }

            // Separators are normalized after qualification, so "dir/page" becomes "a.b.dir/page"
            // and then "a.b.dir.page".
            name = name.replace('/', '.');
            name = name.replace(':', '.');
            name = name.replace('\\', '.');
        }
        return name;
    }

    /**
     * Maps a dotted class name to a relative file path, for example "a.b.page" to "a/b/page.sdl"
     * where the separator is '/'.
     */
    static final String className2sdlfpath(String className)
    {
        return StringUtil.findReplace(className, ".", File.separator) + ".sdl";
    }

    /**
     * Detects a compile failure: a pass-through tag whose single child is text starting with
     * "Compile failed: ". It also looks through a plugin scope tag that wraps exactly one
     * pass-through tag.
     */
    public final static boolean hasErrorTextDescendant(Tag t)
    {
        if (t instanceof PluginScopeTag)
        {
            Template oneChild = oneChild(t);
            if (oneChild instanceof PassThroughTag)
                return hasErrorTextDescendant((Tag)oneChild);

            return false;
        }

        if (t instanceof PassThroughTag)
        {
            // A failed compile shows up as a pass-through tag whose only child is the error text.
            Template oneChild = oneChild(t);
            if (oneChild instanceof Text)
            {
                Text oneTextChild = (Text)oneChild;
                if (oneTextChild.getText().startsWith("Compile failed: "))
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns the only child, or null when there are zero or several children; ArrayUtils counts a
     * null array as length 0.
     */
    private final static Template oneChild(Tag t)
    {
        Template[] children = t.getChildren();
        if (ArrayUtils.getLength(children) == 1)
            return children[0];

        return null;
    }

    /**
     * Reattaches everything from the original '#' onward, so "a.b.header" plus "header#top" gives
     * "a.b.header#top".
     */
    private final static String addFunctionBackToName(String name, int hash, String original)
    {
        if (hash != -1)
            name += original.substring(hash);
        return name;
    }

    /**
     * A name without a dot gets the source template's package: source "a.b.page" and "header" give
     * "a.b.header". If the source name has no dot, the name is left as is.
     */
    private final static String fullyQualifyTemplateName(CompiledTemplate source, String name)
    {
        if (name.indexOf('.') == -1)
        {
            String classname = source.getTemplateName();
            int period = classname.lastIndexOf('.');
            name = ((period == -1) ? "" : (classname.substring(0, period) + ".")) + name;
        }
        return name;
    }


    public static final String SDL_DIR = "sdl";
    public static final String TAGS_DIR = "tags";

    /**
     * For example "conf" gives "conf/sdl/tags" where the separator is '/'.
     */
    private static final String getSdlTagsDirectoryPath(String configurationDirectoryPath)
    {
        return configurationDirectoryPath + File.separator + SDL_DIR + File.separator + TAGS_DIR;
    }

    private static final SimplestInstanceParameters<SdlTagConfig> sdlTagConfigInstanceParameters()
    {
        return SimplestInstanceParameters.createInstance(PROP_NAME_SDL_TAG_CONFIG, SdlTagConfig.class);
    }

    /**
     * Configuration key under which a fallback pass-through tag stores the unknown tag name it
     * stands in for.
     */
    public static final String PROP_NAME_NO_SUCH_TAG = "__no_such_tag";
    private static final String PROP_NAME_SDL_TAG_CONFIG = "tagconfig";

    /**
     * Forwards to name2tag, lowercasing the tag names on every put.
     */
    private final class LowerCaseNamePutToTagConfigMap extends ForwardingMap<String, SdlTagConfig>
    {
        /**
         * Returns the live name2tag map, so every write made through this wrapper lands directly
         * in the factory's tag map.
         */
        @Nonnull
        @Override
        protected final Map<String, SdlTagConfig> delegate()
        {
            return SdlFactory_.this.name2tag;
        }

        @Override
        public final SdlTagConfig put(String key, SdlTagConfig value)
        {
            return super.put(StringUtils.lowerCase(key), value);
        }

        /**
         * Each entry is routed through put so its key is lowercased too; ForwardingMap's own
         * putAll would hand the map straight to the delegate unchanged.
         */
        @Override
        public final void putAll(Map<? extends String, ? extends SdlTagConfig> map)
        {
            for (Map.Entry<? extends String, ? extends SdlTagConfig> entry : map.entrySet())
                put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Sorted by tag name and filled only by loadTagConfigs through the lowercasing wrapper, so
     * lookups must lowercase the name first.
     */
    private final Map<String, SdlTagConfig> name2tag = new TreeMap<>();

    /**
     * Null until init has run; volatile so other threads see the value init assigns.
     */
    private volatile SdlTagConfig passThroughConfig;

    /**
     * Keyed by dotted class name; computeIfAbsent in createTemplate builds each template at most
     * once.
     */
    private final Map<String, CompiledTemplate> classname2template = new ConcurrentHashMap<>();

    /**
     * forDocGen keeps the documentation keys in each tag definition; otherwise they are stripped
     * while loading.
     */
    public final void init(String configurationDirectoryPath, boolean forDocGen)
    {
        loadTagConfigs(getSdlTagsDirectoryPath(configurationDirectoryPath), forDocGen);

        // Make sure we can load the default, no-op tag type.
        passThroughConfig = createEmptyPassThroughTagConfig();
    }


    // Tag management methods
    /**
     * Get an unmodifiable Iterator for the Map.Entry objects which fully describe the SDL tags,
     * with each tag name as the Map entry's key and each tag's defining SdlTagConfig as the
     * Map entry's value.
     *
     * @return   Iteration over tag names and the tag configs for each one.
     */
    public final Iterator<Map.Entry<String, SdlTagConfig>> getTags()
    {
        return Collections.unmodifiableSet(name2tag.entrySet()).iterator();
    }

    @Override
    public final boolean isTag(String name)
    {
        if (name == null)
            return false;
        // "passthrough" is recognized only in exactly this lowercase form and is never stored in
        // name2tag.
        if ("passthrough".equals(name))
            return true;
        // Unlike getTagConfig, this trims the name before the lowercase lookup.
        return name2tag.containsKey(name.trim().toLowerCase());
    }

    @Override
    public final Configuration getTagConfiguration(String name)
    {
        SdlTagConfig tagConfig = getTagConfig(name);
        if (tagConfig == null)
            return null;
        return tagConfig.getConfiguration();
    }

    @Override
    public final Tag createTag(CompiledTemplate container, String name)
    {
        // An unknown or null name never fails here: the fallback config builds a pass-through tag
        // that carries the name.
        SdlTagConfig tagConfig = getTagConfig(name);
        if (tagConfig == null)
        {
            // Fall back to a pass-through tag that records the unknown tag name.
            tagConfig = getNoSuchTagConfig(name);
        }
        return tagConfig.createTag(this, container);
    }

    public final SdlTagConfig getTagConfig(String name)
    {
        if (name == null)
            return null;
        // The built-in pass-through config is returned only for the exact lowercase name and is
        // null before init.
        if ("passthrough".equals(name))
            return passThroughConfig;
        return name2tag.get(name.toLowerCase());
    }

    public final SdlTagConfig getPassThroughTagConfig()
    {
        return passThroughConfig;
    }

    @Override
    public final Scope createScope(CompiledTemplate template, Context context, Tag tag)
    {
        return new GlobalScope_(template, context, tag);
    }

    @Override
    public final Template createInclude(String name)
    {
        // Without a source template, "#block" references can't be resolved, and undotted template
        // names are never looked up, so both produce the not-found comment.
        return createInclude(null, 1, name, null);
    }

    @Override
    public final Template createInclude(CompiledTemplate source, int includeType, String name, Collection<CompiledTemplate> dependencies)
    {
        SdlReference ref = createReference(name);

        try
        {
            // Try to use the reference to grab a template.
            return createIncludeFromReference(source, includeType, ref, dependencies);
        }
        catch (SdlReferenceNotFoundException e)
        {
            String error = e.getMessage();
            Debug.sdl.println(error);

            // The error is written into the output as an HTML comment, so rendering continues past
            // a broken include.
            return new Text("<!--" + error + "-->");
        }
    }

    private final Template createIncludeFromReference(CompiledTemplate source, SdlReference ref) throws SdlReferenceNotFoundException
    {
        return createIncludeFromReference(source, 1, ref, null);
    }

    private final Template createIncludeFromReference(CompiledTemplate source, int includeType, SdlReference ref,
                                                      Collection<CompiledTemplate> dependencies) throws SdlReferenceNotFoundException
    {
        // The cast keeps the specific source version for super references, while source itself is
        // switched to the head version for normal lookups.
        CompiledTemplate_ fromVersion = (CompiledTemplate_)source;
        if (source != null)
            source = ((CompiledTemplate_)source).getHead();

        // An includeType of 2 is always rejected; 1 is the plain include used by the other
        // overloads.
        if (includeType == 2)
        {
            throw new SdlReferenceNotFoundException("XXX include module= not currently supported XXX");
        }

        if (!ref.isValid())
        {
            throw new SdlReferenceNotFoundException("XXX include failed. template not found: '" + ref.getName() + "' XXX");
        }

        // A reference with no template part names a block in the including template itself.
        if (ref.getTemplate() == null)
        {
            // Block in the source template itself.
            if (source == null)
                throw new SdlReferenceNotFoundException("XXX include failed." +
                                                        "  there must be a source template to use #block notation XXX");
            if (ref.isSuperReference())
                return fromVersion.getOriginalBlock(this, ref.getBlock());
            else
                return source.getBlock(this, ref.getBlock());
        }

        // With no source, only dotted names are resolved; an undotted name leaves target null and
        // ends in not found.
        CompiledTemplate target = (source != null || ref.getTemplate().indexOf('.') != -1)
                                  ? resolveTemplate(source, ref.getTemplate()) : null;

        if (target == null)
            throw new SdlReferenceNotFoundException("XXX include failed.  template not found: '" + ref.getTemplate()
                                                    + "' XXX");

        // Records each distinct included template once, leaving out the source template itself.
        if (dependencies != null && !dependencies.contains(target) && !target.equals(source))
            dependencies.add(target);

        // A reference with no block part includes the whole template through its root block.
        if (ref.getBlock() == null)
            return target.getRootBlock(this);

        return target.getBlock(this, ref.getBlock());
    }

    @Override
    public boolean isReferenceModifiedSince(SdlReference reference, Date date)
    {
        String template = reference.getTemplate();
        // Goes through the template cache, so checking a reference that hasn't been loaded yet
        // creates and caches its template.
        CompiledTemplate_ sdl = (CompiledTemplate_)createTemplate(template);

        return sdl.isModifiedSince(date);
    }

    @Override
    public boolean isReferenceDefined(CompiledTemplate source, SdlReference reference)
    {
        try
        {
            // Reuses the include path with includeType 1 and no dependency tracking; any
            // resolution failure becomes false.
            return (createIncludeFromReference(source, reference) != null);
        }
        catch (SdlReferenceNotFoundException e)
        {
            return false;
        }
    }

    @Override
    public final String fullyQualifyInclude(CompiledTemplate source, String name)
    {
        return fullyQualifyInclude_(source, name);
    }

    private final CompiledTemplate resolveTemplate(CompiledTemplate source, String name)
    {
        return createTemplate(fullyQualifyInclude(source, name));
    }

    @Override
    public final CompiledTemplate createTemplate(String className)
    {
        return classname2template.computeIfAbsent(className, this::createTemplateImpl);
    }

    @Override
    public final SdlEvaluator createSdlEvaluator(Context context, String name)
    {
        // The name is a template name, optionally followed by '#' and a block name.
        int pound = StringUtils.indexOf(name, '#');

        String templateSpec = StringUtils.trimToNull(pound != -1 ? name.substring(0, pound) : name);
        String blockName = StringUtils.trimToNull(pound != -1 ? name.substring(pound + 1) : null);

        CompiledTemplate template = createTemplate(templateSpec);
        Tag function = (blockName != null) ? template.getBlock(this, blockName)
                                           : template.getRootBlock(this);

        // A missing block is only logged; the evaluator is still returned with a null function.
        if (function == null)
        {
            Debug.logWarning(Debug.sdl, new GenericNotFoundMessageException(name),
                             "Can't find the requested named template/function for an SdlEvaluator");
        }

        return new SdlEvaluator_(context, function);
    }

    @Override
    public final boolean isTemplateDefined(String name)
    {
        // Parses the name the same way as createSdlEvaluator, but answers through hasBlock or
        // hasRootBlock without fetching a block.
        int pound = StringUtils.indexOf(name, '#');

        String templateSpec = StringUtils.trimToNull(pound != -1 ? name.substring(0, pound) : name);
        String blockName = StringUtils.trimToNull(pound != -1 ? name.substring(pound + 1) : null);

        CompiledTemplate template = createTemplate(templateSpec);

        return (blockName != null) ? template.hasBlock(this, blockName)
                                   : template.hasRootBlock(this);
    }

    @Override
    public final SdlReference createReference(String name)
    {
        return new SdlReference_(name);
    }

    /**
     * Get the names of all SDL tags matching the specified specifier. A specifier is either a tag name
     * or a prefix followed by a star ('*') character.
     *
     * @param value  Either the name of a tag or a '*'-appended prefix of a (partial tag name).
     * @return       The names of any tags which match the specified specifier. An empty array indicates no match.
     */
    public final String[] getMatchingTagNames(String value)
    {
        // Example: "foo.*" gives prefix "foo.", matching "foo.bar" but not "foo.bar.baz", whose
        // remainder after the prefix still contains a dot. "*" alone matches every undotted name.
        // The exact-name branch is case-sensitive against the lowercase keys.
        int star = value.indexOf('*');
        if (star != -1)
        {
            String prefix = value.substring(0, star);

            ArrayList<String> matches = new ArrayList<>();

            for (String key : name2tag.keySet())
            {
                if (key.startsWith(prefix))
                {
                    // Skip names with a further '.' after the prefix.
                    if (key.substring(star).indexOf('.') == -1)
                        matches.add(key);
                }
            }

            return matches.toArray(new String[matches.size()]);
        }
        else if (name2tag.containsKey(value))
        {
            return new String[] {value};
        }
        return new String[0];
    }

    public Set<String> getAllTagNames()
    {
        // Returns the live key set of name2tag, so later changes to the map show through it.
        return name2tag.keySet();
    }


    // Tag definition loading methods
    private final void loadTagConfigs(String directoryPath, boolean forDocGen)
    {
        // Loaded elements are written into name2tag through the wrapper, which lowercases every
        // tag name.
        defaultLoaderWithAliasSupport()
            .createConfiguredElements(SimplestConfigurationSearchParameters.withDefaultOptions(directoryPath),
                                      getConfigurationCreator(forDocGen),
                                      sdlTagConfigInstanceParameters(), new LowerCaseNamePutToTagConfigMap());
    }

    private final ConfigurationCreator getConfigurationCreator(boolean forDocGen)
    {
        if (forDocGen)
            return NormalConfigurationCreator.withNoDefaults();
        else
            return new RuntimeSdlTagConfigurationCreator();
    }


    // SdlTag creation methods
    private final SdlTagConfig createEmptyPassThroughTagConfig()
    {
        return createTagConfig(new Configuration_("passthrough", ImmutableMap.of("class", PassThroughTag.class.getName())));
    }

    private final SdlTagConfig getNoSuchTagConfig(String name)
    {
        // Builds a new config on every call for an unknown name; the result isn't cached in
        // name2tag.
        return createTagConfig(new Configuration_("passthrough", ImmutableMap.of("class", PassThroughTag.class.getName(), PROP_NAME_NO_SUCH_TAG, name)));
    }

    private final SdlTagConfig createTagConfig(Configuration_ config)
    {
        return loader().createConfiguredElement(config, sdlTagConfigInstanceParameters());
    }


    // CompiledTemplate creation methods
    private final CompiledTemplate createTemplateImpl(String className)
    {
        // The template's file path comes from its class name, for example "a.b.page" reads
        // "a/b/page.sdl".
        return new CompiledTemplate_(className2sdlfpath(className), className, this);
    }
}
