/*
 * Compiles one SDL template, possibly spread over several files, into a Tag tree and evaluates it.
 * The public constructor asks ConfigurationUtils for every SDL file behind the path and builds a
 * chain. This instance is the head for the first file, and each further file gets a deferred
 * instance, linked through nextDefer and listed in the head's defer list. Block and import lookups
 * search the head's own file first, then the deferred files in order, so earlier files override
 * later ones. Block lookups and evaluation first call getRoot, which under the head's lock
 * recompiles the whole chain when no root exists or any file or dependency changed, memoizing
 * those checks in a wasModified map passed along one lookup.
 */
package tsi.sdk.sdl;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.TractionOutputStream;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.SDLException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.Text;
import com.bralatix.sdk.sdl.tag.lang.PassThroughTag;
import com.bralatix.sdk.util.log.Debug;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;

import tsi.config.ConfigurationUtils;
import tsi.config.SdlFactory_;
import tsi.config.SdlReference_;

/**
 * CompiledTemplate implementation.
 */
public class CompiledTemplate_
    implements
        CompiledTemplate
{

    /**
     * Warnings go to the SDL debug channel when it is on, otherwise to the general log.
     */
    private static final PrintWriter warningLog()
    {
        return Debug.sdl.enabled() ? Debug.sdl : Debug.log;
    }

    /**
     * Path of the file this link compiles; it is also the sole basis of equals and hashCode.
     */
    private final String sdlFilePath;
    private final String className;
    /**
     * Plugin that supplied this file, or null when no files were found; a non-null value makes
     * getBlock wrap this file's blocks in a PluginScopeTag.
     */
    private final Plugin plugin;
    private final SdlFactory sdlFactory;

    /**
     * Gives the parser access to this template, so blocks, imports, warnings and root replacements
     * found while parsing land in this link's fields.
     */
    private final class ParserCallback
        implements
            SdlParser.Callback
    {
        @Override
        public final void addWarning(SDLException w)
        {
            CompiledTemplate_.this.addWarning(w);
        }

        @Override
        public final CompiledTemplate_ getTemplate()
        {
            return CompiledTemplate_.this;
        }

        @Override
        public final Plugin getContainingPlugin()
        {
            return plugin;
        }

        @Override
        public final Tag getRoot()
        {
            // Returns the fresh PassThroughTag set by recompile, or whatever updateRoot has
            // installed since.
            return root;
        }

        @Override
        public final void addImport(String importName, String templateName)
        {
            CompiledTemplate_.this.addImport(importName, templateName);
        }

        @Override
        public final void addBlock(String name, Tag tag)
        {
            CompiledTemplate_.this.addBlock(name, tag);
        }

        @Override
        public final void updateRoot(Tag newRoot)
        {
            root = newRoot;
        }
    }

    /**
     * Copy-on-write, so getWarnings can copy the list while a recompile clears or fills it.
     */
    private final List<SDLException> warnings = new CopyOnWriteArrayList<>();
    /**
     * Templates this one includes; a change in any of them makes this template's chain count as
     * modified.
     */
    private final Set<CompiledTemplate> dependencies = new HashSet<>();

    /**
     * Null until the first compile, which makes isModifiedSince report true.
     */
    private volatile Tag root = null;
    private volatile Map<String, Tag> blocks = null;
    private volatile Map<String, String> imports = null;
    private volatile String compilationError;
    /**
     * Time in milliseconds of the last recompile, -1 before any.
     */
    private volatile long lastCompile = -1;
    /**
     * Only the head holds deferred links, in file order; deferred links get an empty list, so
     * their lookups see only their own file.
     */
    private final List<CompiledTemplate_> defer;
    /**
     * Next link in file order; getOriginalBlock walks this chain.
     */
    private volatile CompiledTemplate_ nextDefer = null;
    /**
     * First link of the chain, which is the instance itself for the head.
     */
    private final CompiledTemplate_ head;

    /**
     *  Creates a CompiledTemplate, chaining one deferred template for each further SDL file found.
     */
    public CompiledTemplate_(String sdlFilePath,
                             String className,
                             SdlFactory sdlFactory)
    {
        // The code reads p.get(i) as the plugin of files.get(i), so both lists are expected to be
        // filled in step.
        ArrayList<File> files = new ArrayList<>();
        ArrayList<Plugin> p = new ArrayList<>();
        ConfigurationUtils.getSdlFiles(sdlFilePath, files, p);
        // With no files the given path is kept, and getRoot later reports it as not found if it
        // does not exist.
        if(files.isEmpty()) {
            plugin = null;
            defer = Collections.emptyList();
        } else {
            final File f = files.getFirst();
            // The path is replaced only when the first file exists; otherwise the given argument
            // stays.
            if(f != null && f.exists())
                sdlFilePath = f.getPath();
            plugin = p.getFirst();

            final int fsz = files.size();
            CompiledTemplate_ prev = this;
            final List<CompiledTemplate_> defer = new ArrayList<>(fsz);
            // Example: for files a, b, c the head stands for a, and b and c become deferred links
            // with a.nextDefer = b, b.nextDefer = c and defer = [b, c].
            for(int i = 1; i < fsz; i++) {
                final CompiledTemplate_ cur = new CompiledTemplate_(this,
                                                                    files.get(i),
                                                                    p.get(i),
                                                                    className, sdlFactory);
                prev.nextDefer = cur;
                defer.add(cur);
                prev = cur;
            }
            // Copied into a copy-on-write list so lookups can iterate it without locking.
            this.defer = new CopyOnWriteArrayList<>(defer);
        }
        this.sdlFilePath = sdlFilePath;
        this.className = className;
        this.sdlFactory = sdlFactory;
        this.head = this;
    }

    /**
     * Builds a deferred link that shares the head's class name and factory and never owns further
     * links.
     */
    private CompiledTemplate_(CompiledTemplate_ head,
                              File sdlfile,
                              Plugin plugin,
                              String className,
                              SdlFactory sdlFactory) {
        this.sdlFilePath = sdlfile.getPath();
        this.plugin = plugin;
        this.className = className;
        this.sdlFactory = sdlFactory;
        this.head = head;
        this.defer = Collections.emptyList();
    }

    @Override
    public String toString()
    {
        return sdlFilePath;
    }

    @Override
    public int hashCode() {
        return sdlFilePath.hashCode();
    }

    /**
     * Equality by path only, so two instances for one file act as the same key in wasModified and
     * in the dependencies set.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof CompiledTemplate_) {
            return Objects.equals(sdlFilePath,((CompiledTemplate_)other).sdlFilePath);
        }
        return false;
    }

    @Override
    public String getTemplateName()
    {
        return className;
    }

    @Override
    public boolean isValid()
    {
        // Forces a compile if needed so compilationError is current; the error checked is this
        // link's own, not that of other links.
        getRoot(sdlFactory);
        if (compilationError == null)
            return true;
        return false;
    }

    @Override
    public String getFatalError()
    {
        return compilationError;
    }

    @Override
    public final SDLException [] getWarnings()
    {
        return warnings.toArray(new SDLException[warnings.size()]);
    }

    @Override
    public final SdlFactory getSdlFactory()
    {
        return sdlFactory;
    }

    @Override
    public void eval(SdlFactory factory, Context context, PrintWriter out)
        throws IOException
    {
        // The root block is the block named "", which falls back to the whole root when the file
        // defines none. The scope is created for the head even when eval runs on a deferred link.
        Tag root = getRootBlock(factory);
        Scope scope = factory.createScope(head,context,root);
        root.eval(scope,out);
    }

    @Override
    public void eval(SdlFactory factory, Context context, TractionOutputStream out)
        throws IOException
    {
        Tag root = getRootBlock(factory);
        Scope scope = factory.createScope(head,context,root);
        root.eval(scope,out);
    }

    @Override
    public void registerDependencies(Set<CompiledTemplate> dependencies)
    {
        // Adds to the dependency set and never removes; each entry is cast to CompiledTemplate_
        // when checked for changes.
        this.dependencies.addAll(dependencies);
    }

    @Override
    public Tag getRoot(SdlFactory sdlfactory)
    {
        // A fresh modification map means every file is checked again.
        return getRoot(sdlfactory, new HashMap<>());
    }

    @Override
    public Tag getRootBlock(final SdlFactory factory)
    {
        return getBlock(factory,"");
    }

    @Override
    public boolean hasRootBlock(final SdlFactory factory)
    {
        Tag block = getBlock(factory,"");
        // A block with an error text descendant counts as absent.
        if (block == null || SdlFactory_.hasErrorTextDescendant(block))
            return false;
        return true;
    }

    @Override
    public Tag getBlock(SdlFactory factory, String name)
    {
        Tag block = getBlock(factory,name,new HashMap<>());
        // If we are trying to get root (which has a name "") and
        // it's NULL, then we have an empty SDL file.  In that case,
        // we want to return root so that there's a valid tag that
        // does nothing when evaluated/placed in the document.
        if (StringUtils.isEmpty(name) && block == null)  block = getRoot(factory);
        return block;
    }

    @Override
    public boolean hasBlock(SdlFactory factory, String name)
    {
        Tag block = getBlock(factory,name);
        if (block == null || SdlFactory_.hasErrorTextDescendant(block))
            return false;
        return true;
    }

    // Recursively checks through imports to find a specific import.
    @Override
    public String resolveImport(String importName)
    {
        // First, try to resolve against any imports in the prefix.
        String ret = null;
        // imports stays null until the parser adds one.
        if(imports != null)
            ret = imports.get(importName);
        if(ret == null) {
            // Only the head has deferred links, so a deferred link answers from its own imports
            // alone; the first deferred hit wins.
            for(CompiledTemplate_ template : defer) {
                ret = template.resolveImport(importName);
                if(ret != null)
                    break;
            }
        }
        return ret;
    }

    public Tag getRoot(SdlFactory sdlfactory,  Map<CompiledTemplate_,Boolean> wasModified)
    {
        // The head is always locked before any link of the chain.
        synchronized (head) {
            // With SDL debugging on, every call rechecks modification times, not just the first.
            if (root == null || Debug.sdl.enabled()) {
                File sdlFile = getSdlFile();
                if (sdlFile.exists()) {
                    // A change in any link of the chain recompiles every link, starting from the
                    // head.
                    if (isModifiedSince(lastCompile,wasModified))
                        head.recompileChain(sdlfactory, wasModified);
                } else {
                    // A missing file yields a root that only prints the failure text, and
                    // compilationError makes isValid return false.
                    compilationError = "File not found: " + sdlFilePath;
                    root = new PassThroughTag();
                    root.addChild(new Text("Compile failed: " + compilationError));
                    Debug.logWarning(Debug.sdl,new FileNotFoundException(sdlFile.toString()), "SDL compilation failed");
                }
            }
            // For a deferred link this root was compiled together with the head's.
            return root;
        }
    }

    public void getAllBlockNames(Set<String> blockNames) {
        if(blocks != null){
            blockNames.addAll(blocks.keySet());
        }
        // Head names come first, then deferred ones; the set drops duplicates.
        for(CompiledTemplate_ template : defer)
            template.getAllBlockNames(blockNames);
    }

    /**
     * Looks up a block in this file, then in the deferred files,
     * recording the reference when tracing is enabled.
     */
    public Tag getBlock(SdlFactory factory, String name,
                        Map<CompiledTemplate_,Boolean> wasModified)
    {
        // Compiles first so blocks is current; the same wasModified map is passed down, so the
        // chain is checked only once per lookup.
        getRoot(factory, wasModified);
        Tag ret = null;
        if(blocks != null) {
            ret = blocks.get(name);
            // The wrapper is new on each call; the stored tag stays unwrapped.
            if(ret != null && plugin != null) {
                // If we come from a plugin, we'll encapsulate the tag in a PluginScopeTag
                PluginScopeTag pst = new PluginScopeTag(plugin);
                pst.addChild(ret);
                ret = pst;
            }
        }
        // Example: head a lacks x while b and c define it; b's x is returned and c's is never
        // reached.
        if(ret == null) {
            for(CompiledTemplate_ template : defer) {
                ret = template.getBlock(factory,name, wasModified);
                if(ret != null)
                    break;
            }
        }
        // With tracing on, each lookup, including the nested ones made on deferred links, records
        // a hit or a broken reference against the link that was asked.
        if (SdlTrace_.isEnabled()) {
            SdlReference_ reference = new SdlReference_("#"+name);
            if (ret != null) {
                SdlTrace_.addReference(this,reference);
            } else {
                SdlTrace_.addBrokenReference(this,reference);
            }
        }
        return ret;
    }

    /**
     * Retrieves the original block from the CompiledTemplate, ignoring
     * any overriding function defined in other prefixes.
     */
    public Tag getOriginalBlock(final SdlFactory factory,
                                         final String name)
    {
        // A fresh modification map is used for each call.
        return getOriginalBlock(factory,name,new HashMap<>());
    }

    public boolean isModifiedSince(Date date) {
        // Checks the chain and its dependencies against the given date rather than the last
        // compile, with a fresh map; it returns true if nothing has been compiled yet.
        return isModifiedSince(date.getTime(), new HashMap<>());
    }

    public final CompiledTemplate_ getHead()
    {
        return head;
    }

    protected void addWarning(SDLException warning)
    {
        this.warnings.add(warning);
    }

    protected void addImport(String importName,
                                      String templateName)
    {
        if (imports == null) imports = new ConcurrentHashMap<>();
        // The lookup runs before the put, so a name already defined in this file or a deferred
        // link only causes a warning; the new entry still replaces any entry in this file.
        String exist = resolveImport(importName);
        if (Debug.sdl.enabled() && exist != null) {
            Debug.logWarning(Debug.sdl,"sdl.import name=" + importName +
                                              " template=" + templateName +
                                              " in " + sdlFilePath +
                                              " was already defined as name=" +
                                              importName + exist);
        }

        imports.put(importName, templateName);
    }

    protected void addBlock(String name,
                                     Tag tag)
    {
        // Lazily created; a duplicate name in the same file replaces the earlier tag, with a
        // warning only when SDL debugging is on.
        if (blocks == null) blocks = new ConcurrentHashMap<>();
        if (Debug.sdl.enabled() && blocks.containsKey(name) ) {
            Debug.logWarning(Debug.sdl,"sdl.function name=\"" + name + "\" is already defined in " + sdlFilePath + ".");
        }
        blocks.put(name,tag);
    }

    /**
     * Determines whether any file of this template's chain, or one of its
     * dependencies, has been modified since the given time.
     */
    private boolean modifiedSince(long lastCompileTime, StringBuilder why, Map<CompiledTemplate_, Boolean> wasModified)
    {
        return chainModifiedSince(lastCompileTime,why,wasModified);
    }
    /**
     * Always checks from the head, whichever link asked, so the answer covers every file compiled
     * together. The non-short-circuit |= makes every link get checked and memoized. After a
     * change, deferred links are marked modified, while the head keeps its own entry.
     */
    private boolean chainModifiedSince(long lastCompileTime, StringBuilder why, Map<CompiledTemplate_, Boolean> wasModified)
    {
        boolean ret = false;
        ret |= head.individualFileModifiedSince(lastCompileTime,why,wasModified);
        Iterable<CompiledTemplate_> chain = head.defer;
        for(CompiledTemplate_ template : chain)
            ret |= template.individualFileModifiedSince(lastCompileTime,why,wasModified);
        if (ret) {
            for(CompiledTemplate_ template : chain)
                wasModified.put(template, true);
        }
        return ret;
    }
    private boolean individualFileModifiedSince(long lastCompileTime, StringBuilder why, Map<CompiledTemplate_, Boolean> wasModified)
    {
        // A link already checked, or already recompiled in this lookup, answers from the map.
        if (wasModified.containsKey(this)) {
            return wasModified.get(this);
        }
        File sdlFile = getSdlFile();
        boolean ret = false;
        ret |= sdlFile.lastModified() > lastCompileTime;
        // The file's own result is stored before dependencies are checked, so a dependency cycle
        // leading back here stops at this entry instead of recursing forever.
        wasModified.put(this,ret);
        ret |= dependencyModifiedSince(lastCompileTime, why, wasModified);
        wasModified.put(this,ret);
        return ret;
    }
    private boolean dependencyModifiedSince(long lastCompileTime, StringBuilder why, Map<CompiledTemplate_, Boolean> wasModified) {
        boolean ret = false;
        // Each dependency check covers that dependency's whole chain; the loop stops at the first
        // change.
        for(CompiledTemplate include : dependencies) {
            if ( ((CompiledTemplate_)include).modifiedSince(lastCompileTime,why, wasModified) ) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    private boolean isModifiedSince(long date, Map<CompiledTemplate_, Boolean> wasModified)
    {
        // A link that was never compiled always counts as modified.
        if (root == null)
            return true;
        return modifiedSince(date,null, wasModified);
    }

    /**
     * A deferred link hands off to the head, which recompiles itself and then each deferred link
     * in file order; getRoot calls this while holding the head's lock.
     */
    private synchronized void recompileChain(SdlFactory sdlfactory, Map<CompiledTemplate_, Boolean> wasModified) {
        if(this != head)
            head.recompileChain(sdlfactory, wasModified);
        else {
            head.recompile(sdlfactory, wasModified);
            for(CompiledTemplate_ p : defer)
                p.recompile(sdlfactory, wasModified);
        }
    }

    private synchronized void recompile(SdlFactory sdl, Map<CompiledTemplate_, Boolean> wasModified)
    {
        // Stamped before the file is read, so an edit saved during compilation is newer and is
        // picked up by the next check.
        lastCompile = System.currentTimeMillis();
        // Marks this link unmodified for the rest of the current lookup, so later getRoot calls
        // with the same map do not compile it again.
        wasModified.put(this, false);

        // Start from an empty root.
        root = new PassThroughTag();

        long start = Debug.sdl.timedStart("SDL compilation of " + sdlFilePath + " starting.");
        // Drops the results of the previous compile; the parser refills them through
        // ParserCallback.
        this.blocks = null;
        this.imports = null;
        this.warnings.clear();
        this.compilationError = null;

        List<Token> blocks = new ArrayList<>();
        Tokenizer t = new Tokenizer(sdl);
        try {
            // Collects tokens into the list that build then parses; a failure in either step is
            // caught below.
            t.tokenize(getSdlFileContentsUtf8Text(),
                                          blocks,
                                          new Tokenizer.FileLocator(sdlFilePath),
                                          this);

            build(blocks);
        } catch (Exception e) {
            // Any failure, including unreadable or non-UTF-8 content, sets compilationError and
            // leaves a root that prints the error; blocks added before the failure are kept.
            Debug.logError(e,"SDL template compilation failed for " + sdlFilePath);

            compilationError = e.toString();
            root = new PassThroughTag();
            root.addChild(new Text("Compile failed: " + e));
        }
        Debug.sdl.timedEnd(start,"Compiled " + sdlFilePath + " in");
    }

    private final void build(List<? extends Token> tokens)
    {
        // The parser reports back through the callback, so blocks, imports and the root land on
        // this link.
        SdlParser parser = new SdlParser(sdlFactory, new ParserCallback());
        parser.parse(tokens);
        PrintWriter warningLog = warningLog();
        // Logs every warning from this compile, since warnings were cleared at its start.
        for (SDLException warning : warnings) {
            warning.logDetails(warningLog);
        }
    }

    private final Tag getOriginalBlock(final SdlFactory factory, final String name, Map<CompiledTemplate_, Boolean> wasModified) {
        // Look for the block in the next deferred template of the chain.
        try {
            // Starts at the next link, skipping this link's own definition. Deferred links have no
            // defer list, so getBlock on them checks one file. Example: a and c define x and b
            // does not; from a, b.getBlock returns null, b recurses, and c's x is returned.
            CompiledTemplate_ checkVersion = nextDefer;
            if(checkVersion == null)
                return null;

            Tag definedBlock = checkVersion.getBlock(factory,name,wasModified);
            if (definedBlock != null) {
                return definedBlock;
            }
            // Recurses along the chain.
            return checkVersion.getOriginalBlock(factory,name, wasModified);
        } catch (Exception e) {
            // Any exception is logged and reported as no block.
            Debug.logError(e, "Failed to retrieve original block " + name + " for " + this);
        }
        return null;
    }

    private final String getSdlFileContentsUtf8Text() throws IOException {
        // Invalid UTF-8 throws an IOException, which recompile catches.
        return Files.readString(getSdlFile().toPath(), StandardCharsets.UTF_8);
    }

    private final File getSdlFile() {
        // A null path throws a NullPointerException carrying the given message.
        return new File(Objects.requireNonNull(sdlFilePath, "SDL file path"));
    }
}
