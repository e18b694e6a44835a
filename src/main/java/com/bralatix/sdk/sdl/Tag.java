package com.bralatix.sdk.sdl;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Loader;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionWriter;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.query.StickyJournalRequestModifications;
import com.bralatix.sdk.query.StickyJournalRequestModifications.SearchModification;
import com.bralatix.sdk.query.StickyJournalRequestModifications.SearchModificationType;
import com.bralatix.sdk.sdl.tag.lang.IncludeTag;
import com.bralatix.sdk.sdl.tag.lang.LoopNone;
import com.bralatix.sdk.sdl.tag.lang.PassThroughTag;
import com.bralatix.sdk.tag.ProjectTag;
import com.bralatix.sdk.tag.UserTag;
import com.bralatix.sdk.util.FailureMode;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.IndexableObjectUtil;
import com.bralatix.sdk.util.NullPrintWriter;
import com.bralatix.sdk.util.ResourceUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.StringWriteUtil;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.UTCDisplayDateFormats;
import com.bralatix.sdk.util.UpdateableValue;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.EntryFormat;
import com.bralatix.sdk.view.ViewCompleteException;
import com.tractionsoftware.commons.util.CollectionsUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.function.IORunnable;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The base class used for all the simplified document language (SDL) tags in
 * the system.
 * 
 * In order to create a subclass of Tag you must ensure that the subclass
 * has a constructor taking the tag's {@link Configuration}.
 */
public abstract class Tag extends ConfiguredElement implements Template
{
    /** Do we pass this iteration? */
    public static final String ATTR_SKIP = "skip";

    /** Do we NOT obey this condition? */
    public static final String ATTR_NOT = "not";

    /** The maximum number of items to display */
    public static final String ATTR_MAX = "max";
    
    /** The minimum number of items to display */
    public static final String ATTR_MIN = "min";

    /** A specific timezone to use for a tag */
    public final static String ATTR_TIMEZONE = "timezone";
    
    /**
     * The locale to use when manipulating dates, currencies, etc
     */
    public final static String ATTR_LOCALE = "locale";

    /** The catchall URL */
    public static final String DEFAULT_URL = "#";

    /** The loop speical variable for the first iteration */
    public static final String LOOP_FIRST = "loop.first";

    /** The loop speical variable for the last iteration */
    public static final String LOOP_LAST = "loop.last";

    /** Is this an inner iteration */
    public static final String LOOP_INNER = "loop.inner";

    /** The loop speical variable for every odd iteration (1, 3, 5, etc) */
    public static final String LOOP_ODD = "loop.odd";

    /** The loop special variable for the current loop index */
    public static final String LOOP_INDEX = "loop.index";

    /** The loop special variable indicating the maximum was reached */
    public static final String LOOP_MAXED = "loop.maxed";

    /** The loop special variable indicating there was only one loop */
    public static final String LOOP_ONLY = "loop.only";

    /** The loop special varaible indicating there were no loops */
    public static final String LOOP_NONE = "loop.none";
    
    /**
     * The values which can be used as a value to the "denied" attribute
     */
    @Beta
    public static enum DeniedMode
    {
        /** bail to a login page */
        LOGIN,
        
        /** treat an AuthenticationException as a MessageException */
        ERROR,
        
        /** ignore (and possibly log) any AuthenticationException */
        IGNORE;
        
        public static DeniedMode get(String mode, DeniedMode defaultMode)
        {
            // A null or unrecognised mode string yields defaultMode.
            return ObjectsUtil.enumFromString(DeniedMode.class, mode, defaultMode);
        }
    }
    
    protected static class WrappedObject<T> implements java.util.function.Supplier<T>
    {
        private final T value;

        public WrappedObject(T value)
        {
            this.value = value;
        }
        
        @Override
        public final T get()
        {
            return value;
        }
    }
    
    /**
     * A value getter that may throw any exception, as generated tags write
     * them; as a {@link Supplier} it passes runtime exceptions on and wraps
     * checked ones, so the default error handling methods log them.
     */
    @FunctionalInterface
    public static interface ExceptionThrower<T> extends Supplier<T>
    {
        T call() throws Exception;

        @Override
        default T get()
        {
            try
            {
                return call();
            }
            catch (RuntimeException e)
            {
                throw e;
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    /** The string getter of generated tags (see {@link #writeNonEmptyWithDefaultErrorHandling}). */
    public static interface StringWriterGetter extends ExceptionThrower<String>
    {
        String getString() throws Exception;

        @Override
        default String call() throws Exception
        {
            return getString();
        }
    }

    /** The boolean getter of generated boolean tags, as a {@link BooleanSupplier}. */
    public static interface BooleanGetter extends BooleanSupplier
    {
        boolean get() throws Exception;

        @Override
        default boolean getAsBoolean()
        {
            return new ExceptionThrower<Boolean>()
            {
                @Override
                public Boolean call() throws Exception
                {
                    return BooleanGetter.this.get();
                }
            }.get();
        }
    }

    /** An output operation of generated tags, as an {@link IORunnable}. */
    public static interface IOOperation extends IORunnable
    {
        void perform() throws IOException;

        @Override
        default void run() throws IOException
        {
            perform();
        }
    }

    /** If the denied attribute is set, how do we handle this situation? */
    public static final String ATTR_DENIED = "denied";
    
    /** Is there an attribute used as the default vlaue to be used */
    public static final String ATTR_DEFAULT = "default";    

    /**
     * A string which can be used as an attribute to identify the index of some
     * particular object.
     */
    public static final String ATTR_INDEX = "index";

    // ------------------------------------------------------------------------

    /** The attribute used to determine how failures will be handled */
    private static final String ATTR_FAILED = "failed";

    // ------------------------------------------------------------------------
    // static fields
    // ------------------------------------------------------------------------

    public static final ImmutableList<Template> NO_CHILDREN = 
            ImmutableList.of();

    /**
     * An empty attribute list.
     */
    public static final ImmutableList<Attribute> NO_ATTRIBUTES = 
            ImmutableList.of();

    // ------------------------------------------------------------------------
    // static methods
    // ------------------------------------------------------------------------
    
    /**
     * Prints <code>value</code> to <code>out</code> if it's not null or empty.
     * <p>
     * 
     * @param out the out cursor.
     * @param value value to be printed.
     */
    public final static void printIfNotEmpty(PrintWriter out, String value)
    {
        if (StringUtils.isNotEmpty(value))
        {
            out.write(value);
        }
    }

    /**
     * Prints <code>value</code> unless it is null (used by 7.0 tags and the
     * tags TagGenerator2 writes).
     */
    protected final static void write_if_not_null(PrintWriter out, Object value)
    {
        if (value != null)
        {
            out.print(value);
        }
    }

    /**
     * Saves the current SDL stack compiled from the tags, unless one has
     * already been saved for this thread.
     */
    public static final void saveSdlStack(Template source, Throwable t, Scope scope)
    {
        try
        {
            // Only the first stack saved on a thread is kept. Later saves are ignored while one is
            // present, so nested failures keep the innermost, earliest trace.
            String stack = ThreadLocalData.getSdlStack();
            if (stack == null)
            {
                StringBuilder buff = new StringBuilder();
                // Only a Tag knows its file and line. Any other template adds just the scope's own
                // trace.
                if (source instanceof Tag)
                {
                    ((Tag) source).addToStack(scope, buff);
                }
                scope.buildStackTrace(buff);
                stack = buff.toString();
                
                ThreadLocalData.setSdlStack(stack);
            }
        }
        catch (Throwable e)
        {
            // sometimes the above tries to work with a null scope... which
            // blows up
        }
    }

    /**
     * Changes the current scope in the context of a scope.
     * <p>
     * 
     * @param scope the scope.
     */
    public final static Resource changeCurrentScope(Scope scope)
    {
        return changeCurrentScope(scope.getContext(), scope);
    }

    /**
     * Changes the current scope in the context of a scope and sets it to a new
     * scope.
     * <p>
     * 
     * @param context the context.
     */    
    public final static Resource changeCurrentScope(Context context, Scope newScope)
    {
        // With no context there is no scope to change. A no-op resource is returned so that
        // try-with-resources callers still work.
        if (context == null)
        {
            // no resource here:
            return ResourceUtil.NO_OP_RESOURCE;
        }

        return context.changeScope(newScope);
    }
    
    /**
     * Sets the current scope of <code>context</code> (the 7.0 form of
     * {@link #changeCurrentScope(Context, Scope)}); the caller sets the
     * returned scope back when done.
     * 
     * @return the prior current scope, or null if there is no context.
     */
    protected final static Scope setCurrentScope(Context context, Scope scope)
    {
        if (context == null)
        {
            return null;
        }
        return context.setCurrentScope(scope);
    }

    public final static Project getDefaultProject(Tag tag, Scope scope)
    {
        final Project fromAttrs = ProjectTag.getProjectFromAttributes(
                tag, scope);
        if (fromAttrs != null)
            return fromAttrs;
        
        final Project fromScope = scope.getCurrentProject();
        if (fromScope != null)
            return fromScope;
        
        // last recourse - return the only project in the request
        return scope.getCurrentJournalRequest().getOnlyProject();
    }
    
    public final static User getDefaultUser(Tag tag, Scope scope)
    {
        final User fromAttrs = UserTag.getUserFromAttributes(tag, scope);
        if (fromAttrs != null)
            return fromAttrs;

        return scope.getCurrentUser();
    }
    
    /**
     * Returns a {@link Supplier} which will return the "current" Project based
     * on the same rules as {@link #getDefaultProject(Tag, Scope)}.
     * 
     * @param tag The tag (attributes can determine a project)
     * @param scope The current evaluation scope.
     * @return The Supplier
     */
    public final static Supplier<Project> getDefaultProjectProvider(Tag tag, Scope scope)
    {
        return () -> {
            return getDefaultProject(tag, scope);
        };
    }
    
    /**
     * Returns a {@link Supplier} which will return the "current" User based
     * on the same rules as {@link #getDefaultUser(Tag, Scope)}.
     * 
     * @param tag The tag (attributes can determine a user)
     * @param scope The current evaluation scope.
     * @return The Supplier
     */
    public final static Supplier<User> getDefaultUserProvider(Tag tag, Scope scope)
    {
        return () -> {
            return getDefaultUser(tag, scope);
        };
    }

    // ------------------------------------------------------------------------
    // static information/methods for failed tags
    // ------------------------------------------------------------------------

    /**
     * Handles a failed operation according to the given failure mode: rethrow,
     * log a warning or error, or log at info level.
     */
    public final static void onFailed(Scope scope, Exception error, 
                                      FailureMode mode, String opDesc)
    {
        // ERROR always throws. WARNING and IGNORE only log. Any other mode does nothing, and the
        // caller carries on.
        switch (mode)
        {
            case ERROR:
                // A TractionRuntimeException is rethrown as itself rather than wrapped, so callers
                // can still catch its exact type.
                if (error instanceof TractionRuntimeException)
                {
                    throw (TractionRuntimeException)error;
                }

                throw new TractionRuntimeException(error.getMessage(), error);

            case WARNING:
                String message = opDesc + " failed";
                // Friendly errors are logged as warnings without escalation. All other errors are
                // logged at error level.
                if (TractionException.isFriendly(error))
                {
                    Debug.logWarning(Debug.sdl, error, message, scope);
                }
                else
                {
                    Debug.logError(error, message, scope);
                }
                break;
            
            case IGNORE:
                Debug.logInfo(Debug.problems, opDesc + " failed", scope);
                break;
                    
            // do nothing 
        };
    }

    // ------------------------------------------------------------------------
    // Implementation
    // ------------------------------------------------------------------------

    /**
     * Gets the search modification described by an attribute, for use by
     * StickyJournalRequestModifications implementations.
     * <p>
     * TODO: why does the scope matter (except for variables)?
     * 
     * @param attr the attribute.
     * @param scope the scope.
     * @return the search modification.
     */
    public final static SearchModification getSearchModificationFromAttribute(Attribute attr, 
                                                                              Scope scope)
    {
        final SearchModificationType type = SearchModificationType.fromAttributeName(attr);
        if (type == null)
            return null;
        
        // special case - SET's are only used internally to this class
        if (type == SearchModificationType.SET)
            return null;
        
        return SearchModification.createInstanceForAttribute(attr, scope);
    }

    /**
     * Returns the configuration of the current context's view assembly.
     */
    protected static final Configuration viewConfig(Scope scope)
    {
        return scope.getContext().getViewAssembly().getConfiguration();
    }

    /**
     * Returns the template as a Tag if it only groups other templates, so that
     * its children are searched for loop-none templates; otherwise null.
     */
    private static final Tag virtualLoopNoneChildrenTag(Template template)
    {
        // Only these two grouping tags are searched through. Any other tag that contains loop-none
        // templates hides them.
        if (template instanceof PassThroughTag)
        {
            return (PassThroughTag) template;
        }
        if (template instanceof IncludeTag)
        {
            return (IncludeTag) template;
        }
        return null;
    }
    
    // ------------------------------------------------------------------------
    // instance variables
    // ------------------------------------------------------------------------
    
    /** The name of the file containing this tag */
    private volatile String filename;

    /** The line number inside the file that contains this tag */
    private volatile int lineNumber;

    /** The attributes to this tag */
    private volatile ImmutableList<Attribute> attributes = NO_ATTRIBUTES;

    /**
     * The children of this tag... just a container for Template classes.
     */
    private volatile ImmutableList<Template> children = NO_CHILDREN;
    
    /**
     * The variable strategies to use for this tag.
     */
    private final VariableStrategySupplier variables;
    
    // ------------------------------------------------------------------------
    // constructor
    // ------------------------------------------------------------------------

    /**
     * Creates a tag.
     * <p>
     * 
     * @param configuration the configuration default to the tag class.
     */
    public Tag(Configuration configuration)
    {
        super(configuration);
        
        // XXX would be cool if this could leak into the view layer also
        variables = ObjectUtils.getIfNull(
                VariableStrategySupplier.loadInstance(configuration), 
                VariableStrategySupplier.VARIABLE_STRATEGY_LOCAL);
    }

    /**
     * Checks that the variable strategy named by <code>config</code> loads
     * (a failure is logged as a warning); a tag's configuration is never
     * rejected here.
     * 
     * @return false.
     */
    public boolean validateConfiguration(Configuration config, PrintWriter errors)
    {
        VariableStrategySupplier.loadInstance(config);
        return false;
    }

    // ------------------------------------------------------------------------
    // interface
    // ------------------------------------------------------------------------

    @Override
    public String toString()
    {
        // The filename and line are 0 or null until the setters run.
        return super.toString() + ":" + filename + "@" + lineNumber;
    }
    
    /**
     * Writes the body to the <code>scope</code>'s current <code>out</code>
     * stream.
     * <p>
     * 
     * @param scope the current scope.
     * @throws IOException if there is a problem.
     */
    @Override
    public abstract void eval(Scope scope, PrintWriter out) throws IOException;
    
    @Override
    @Beta
    public final void visit(Template.Visitor visitor)
    {
        visitor.onTemplate(this);
        visitChildren(visitor);
    }
    
    /**
     * Returns a representation of the tag structure as a string.
     */
    @Override
    @Beta
    public final String toStructureString()
    {
        StringWriter sw = new StringWriter();
        StructureToString structure = new StructureToString(sw);
        visit(structure);
        structure.flush();
        return sw.toString();
    }

    /**
     * Prints a representation of the tag structure to the supplied
     * PrintWriter.
     */
    @Override
    @Beta
    public final void printStructureString(PrintWriter out)
    {
        StructureToString structure = new StructureToString(out);
        visit(structure);
        structure.flush();
    }

    /**
     * Writes the body to the <code>out</code> TractionWriter by calling
     * {@link #eval(Scope, PrintWriter)} with <code>out</code>'s PrintWriter.
     * <p>
     * 
     * @param scope the current scope.
     * @param out to write the body to.
     * @throws IOException if there is a problem.
     */
    public void eval(Scope scope, TractionWriter out) throws IOException
    {
        // The PrintWriter is closed after eval, so anything written through it is done once this
        // returns.
        try (PrintWriter pw = out.asPrintWriter())
        {
            eval(scope, pw);
        }
    }

    // ------------------------------------------------------------------------
    // class implementation
    // ------------------------------------------------------------------------

    /**
     * Adds <code>attribute</code> to this tag.
     * <p>
     * 
     * @param attribute the attribute to add.
     */
    public void addAttribute(Attribute attribute)
    {
        // Attributes are kept as an immutable list that is replaced on each add. Readers holding
        // the old list never see it change, and the volatile field publishes the new list.
        // Concurrent adds may still lose one another, since the read and the write are separate.
        if (attributes.isEmpty())
        {
            attributes = ImmutableList.of(attribute);
        }
        else
        {
            ImmutableList.Builder<Attribute> builder = ImmutableList.builder();
            builder.addAll(attributes);
            builder.add(attribute);
            attributes = builder.build();
        }
    }

    /**
     * Adds <code>child</code> the instances {@link Template} list.
     * <p>
     * 
     * @param child the child instance to add.
     */
    public void addChild(Template child)
    {
        // This uses the same copy-on-add rule as addAttribute. Each add copies the whole list, so
        // n adds cost O(n²).
        if (children.isEmpty())
        {
            children = ImmutableList.of(child);
        }
        else
        {
            ImmutableList.Builder<Template> builder = ImmutableList.builder();
            builder.addAll(children);
            builder.add(child);
            children = builder.build();
        }
    }
    
    /**
     * Replaces the children Templates; a null or empty list clears them.
     * 
     * @param newChildren
     */
    public void setChildren(List<Template> newChildren)
    {
        if (CollectionsUtil.isNullOrEmpty(newChildren))
        {
            this.children = NO_CHILDREN;
        }
        else
        {
            // The children are copied, so later changes to the caller's list do not affect this
            // tag.
            this.children = ImmutableList.copyOf(newChildren);
        }
    }

    /**
     * This will peak inside the children of tag to look for
     * LoopNone children.  However, if it hits a tag that's only used
     * for grouping rather than loops, it skips into those,
     * looking -- down the tree -- for the relevant loop none.  
     * This allows the loop none to be nested inside other "virtual"
     * tags, like {@link PassThroughTag} or {@link IncludeTag}.
     * 
     * @param scope
     * @param canCacheResult
     * @return the loop none children found.
     */
    public List<LoopNone> getVirtualLoopNoneChildren(Scope scope, boolean[] canCacheResult)
    {
        // When there are no children, the shared immutable empty list is returned. Callers must
        // not add to the result.
        if (!hasChildren()) return Collections.emptyList();
        
        final List<LoopNone> nones = new ArrayList<LoopNone>();

        for (Template child : children)
        {
            Tag virtualTag = virtualLoopNoneChildrenTag(child); 
            if (virtualTag != null)
            {
                // The search recurses through nested grouping tags and returns results in document
                // order. canCacheResult is passed down unchanged.
                nones.addAll(virtualTag.getVirtualLoopNoneChildren(scope, canCacheResult));
            }
            else
            {
                if (child instanceof LoopNone)
                {
                    nones.add((LoopNone) child);
                }
            }
        }
        return nones;
    }

    public void setFilename(String filename)
    {
        this.filename = filename;
    }

    public void setLineNumber(int lineNumber)
    {
        this.lineNumber = lineNumber;
    }

    public String getFilename()
    {
        return filename;
    }

    public int getLineNumber()
    {
        return lineNumber;
    }

    /**
     * Appends a line with this tag's file, line number and name to the SDL
     * stack.
     */
    public void addToStack(Scope scope, StringBuilder stack)
    {
        stack.append('\n');
        stack.append(filename);
        stack.append(':');
        stack.append(lineNumber);
        stack.append(": ");
        stack.append(getTagNameForStack(scope));
    }
    
    /**
     * The so-called "car" attribute is the first attribute in the list that
     * is unnamed... as such it will be the attribute without the 
     * normal syntax, i.e. something like {@code <listtag authors x>} would
     * have an unnamed attribute "x".
     * 
     * @return the first unnamed attribute, or null.
     */
    public Attribute getCarAttribute()
    {
        for (final Attribute attr : attributes)
        {
            // Only the first unnamed attribute is returned. Named attributes before it are
            // skipped.
            if (attr.isUnnamed())
                return attr;
        }
        return null;
    }

    /**
     * The counterpart to getCarAttribute, this will return the unnamed
     * attributes after the first unnamed one.
     * <p>
     * This will never return null... if there are no attributes left it will return
     * an empty list.
     * 
     * @return the remaining attributes as a List.
     */
    public List<Attribute> getCdrAttributes()
    {
        if (attributes.isEmpty())
        {
            // return our constant
            return NO_ATTRIBUTES;
        }
        else
        {
            // return new list with all our unnamed attrs, minus the first car
            return attributes().filter(Attribute::isUnnamed).skip(1).collect(Collectors.toList());
        }
    }

    /**
     * Gets the collection of attributes for <code>this</code>.
     * <p>
     *
     * @return the attributes collection.
     */
    public List<Attribute> getAttributes()
    {
        return attributes;
    }

    /**
     * Returns true if this tag has any attributes.
     * 
     * @return boolean
     */
    public boolean hasAttributes()
    {
        if (attributes.isEmpty())
            return false;
        return true;
    }

    /**
     * Gets the collection of children for <code>this</code>.
     * <p>
     * 
     * @return the children collection.
     */
    public List<Template> getChildren()
    {
        return children;
    }

    /**
     * Returns true if this tag has children.
     * 
     * @return boolean
     */
    public boolean hasChildren()
    {
        if (children.isEmpty())
            return false;

        return true;
    }

    /**
     * Returns the first {@link Attribute} instance named <code>name</code>.
     * <p>
     * 
     * @param name to find.
     * @return the attribute with <code>name</code> or null if it has no such
     *         attribute.
     */
    public Attribute getAttributeByName(String name)
    {
        for (Attribute attr : attributes)
        {
            // When a name appears more than once, the first match wins. evalAttributes keeps the
            // last one instead.
            if (Objects.equals(name, attr.getName())) return attr;
        }
        return null;
    }
    
    /**
     * Returns true if the tag has an attribute with the specified name.
     * 
     * @param name The attribute name
     * @return true/false
     */
    public boolean hasAttribute(String name)
    {
        for (Attribute attr : this.attributes)
        {
            if (Objects.equals(name, attr.getName()))
                return true;
        }
        return false;
    }

    /**
     * Returns the value of the attribute named <code>name</code>.
     * <p>
     * 
     * @param name to search for.
     * @param scope to evaluate in.
     * @return null if there is no such attribute, or that value as a string if
     *         there is such an attribute.
     */
    public final String getAttributeValue(String name, Scope scope)
    {
        return getAttributeValue(name, scope, null);
    }
    
    /**
     * Finds the attribute with the given name and returns its evaluated
     * value; if there is no such attribute, or it evaluates to null, the
     * default value is returned.
     * 
     * @param name the name of the attribute we want to get the value for
     * @param scope the current scope
     * @param defaultValue the default return value
     */
    public String getAttributeValue(String name, Scope scope, String defaultValue)
    {
        final Attribute attr = getAttributeByName(name);
        
        // if we have such an attribute, return its evaluated value
        if (attr == null) return defaultValue;

        final String value = attr.eval(scope);
        // An attribute that is present but evaluates to null is treated the same as an absent one.
        return (value == null ? defaultValue : value);
    }
    
    /**
     * A convenience method to get an attribute value as a boolean, defaulting
     * to false.
     * 
     * @param name The name of the attribute.
     * @param scope The current scope.
     * @return true/false
     */
    public final boolean getBooleanAttributeValue(String name, Scope scope)
    {
        return getBooleanAttributeValue(name, scope, false);
    }
    
    /**
     * Convenience wrapper for {@link #getAttributeValue(String, Scope)} that
     * converts the value into a boolean using the string-to-boolean semantics
     * defined in {@link NativeTypeConversion#stringToBoolean(String, boolean)}.
     * 
     * @param name The name of the attribute.
     * @param scope The current scope.
     * @return true/false
     */
    public final boolean getBooleanAttributeValue(String name, Scope scope, boolean defaultValue)
    {
        return NativeTypeConversion.stringToBoolean(
                getAttributeValue(name, scope), defaultValue);
    }    
    
    /**
     * A convenience wrapper for {@link #getAttributeValue(String, Scope)} that
     * converts the value into an int using
     * {@link NativeTypeConversion#stringToInt(String, int)} with
     * {@link Integer#MIN_VALUE} as the default value.
     * <p>
     * 
     * Caveat is that there's the chance MIN => undefined.
     * 
     * @param name of attribute to retrieve.
     * @param scope to evaluate in.
     * @return an int.
     */
    public final int getIntAttributeValue(String name, Scope scope)
    {
        // Integer.MIN_VALUE marks "no value". An attribute that really evaluates to that number
        // cannot be told apart from an absent one.
        return getIntAttributeValue(name, scope, Integer.MIN_VALUE);
    }

    /**
     * A convenience wrapper for {@link #getAttributeValue(String, Scope)} that
     * converts the value into an in using
     * {@link NativeTypeConversion#stringToInt(String, int)}.
     * <p>
     * 
     * @param name of the attribute.
     * @param scope to evaluate in.
     * @param defaultValue to return if there is no such attribute value.
     * @return an int.
     */
    public final int getIntAttributeValue(String name, Scope scope, int defaultValue)
    {
        return NativeTypeConversion.stringToInt(
                getAttributeValue(name, scope), defaultValue);
    }

    /**
     * A convenience wrapper for {@link #getAttributeValue(String, Scope)} that
     * converts the value into a long using
     * {@link NativeTypeConversion#stringToLong(String, long)}.
     * <p>
     * 
     * Caveat is that there's the chance MIN => undefined.
     * 
     * @param name of attribute to retrieve.
     * @param scope to evaluate in.
     * @return a long.
     */
    public final long getLongAttributeValue(String name, Scope scope)
    {
        return getLongAttributeValue(name, scope, Integer.MIN_VALUE);
    }

    /**
     * A convenience wrapper for {@link #getAttributeValue(String, Scope)} that
     * converts the value into a long using
     * {@link NativeTypeConversion#stringToLong(String, long)}.
     * <p>
     * 
     * @param name of the attribute.
     * @param scope to evaluate in.
     * @param defaultValue to return if there is no such attribute value.
     * @return a long.
     */
    public final long getLongAttributeValue(String name, Scope scope, long defaultValue)
    {
        return NativeTypeConversion.stringToLong(
                getAttributeValue(name, scope), defaultValue);
    }

    /**
     * Gets the evaluated value of the first present attribute among the
     * supplied attribute names.
     * <p>
     * 
     * @param scope the current scope.
     * @param names of the attributes in the order to be tried.
     * @return the value of the first present attribute, or null if none is
     *         present.
     */
    public final String getFirstAttributeValue(Scope scope, String... names)
    {
        for (String name : names)
        {
            final Attribute attr = getAttributeByName(name);
            // An absent name is skipped. The first name that is present wins even if it evaluates
            // to null, and later names are then not tried.
            if (attr == null) 
                continue;
            
            return attr.eval(scope);
        }
        return null;
    }
    
    @Beta 
    public final Stream<String> attributeValueToStream(String name, Scope scope)
    {
        return attributeValueToStream(name, scope, null);
    }
    
    /**
     * A convenience method that converts the value of the given named attribute
     * into a {@link Stream} of non-empty trimmed String elements as defined 
     * by {@link StringUtil#getTrimmedNonEmptyListElements(String)}. If 
     * {@link #getAttributeValue(String, Scope, String)} returns null/blank, 
     * then the result is an empty Stream.
     * 
     * @param name The attribute name
     * @param scope The current scope.
     * @param defaultValue If the attribute is not present-but-not-empty.
     * @return The empty or non-empty Stream.
     */
    @Beta 
    public final Stream<String> attributeValueToStream(String name, Scope scope, String defaultValue)
    {
        final String value = getAttributeValue(name, scope, defaultValue);
        // Blank values, for example "  ", give an empty stream, just like null does.
        if (StringUtils.isBlank(value))
        {
            return Stream.empty();
        }
        else
        {
            return StringUtil.getTrimmedNonEmptyListElements(value).stream();
        }
    }
    
    /**
     * This can be used in concert with the Java8 Collectors methods
     * to convert an empty or comma-separated string into a target
     * Set (or whatever).
     * 
     * @param name
     * @param scope
     * @param defaultValue
     * @param converter
     * @return a {@link Stream} of values
     */
    @Beta 
    public final <T> Stream<T> attributeValueToStream(
            String name, Scope scope, String defaultValue, Function<String, T> converter)
    {
        return attributeValueToStream(name, scope, defaultValue).map(converter);
    }
    

    /**
     * Same semantics as {@link #getFirstAttributeValue(Scope, String...)} but
     * returns the value as a {@link Stream}, empty for a null/blank value. See
     * {@link StringUtil#getTrimmedNonEmptyListElements(String)}.
     * 
     * @return The non-empty elements.
     */
    @Beta
    public final Stream<String> firstDefinedAttributeValueToStream(Scope scope, String... names)
    {
        final String value = getFirstAttributeValue(scope, names);
        if (StringUtils.isBlank(value))
        {
            return Stream.empty();
        }
        else
        {
            return StringUtil.getTrimmedNonEmptyListElements(value).stream();
        }
    }    

    /**
     * Returns a non-null List containing all the values for attributes
     * with the specified name.
     *
     * @param name the name of the attribute.
     * @return the values of all attributes with name of <i>name</i>.
     */
    public final List<String> getAttributeValues(String name, Scope scope)
    {
        return attributeValues(name, scope).collect(
                Collectors.toList());
    }
    
    /**
     * Gets the value of an attribute denoted by the <code>name</code> argument as a string trimmed of any leading
     * or trailing white space. If resultant string is empty then null is returned.
     * 
     * @param name of the attribute.
     * @param scope to evaluate in.
     * @return the attribute value or null.
     */
    public String getAttributeValueTrimmedOrNull(String name, Scope scope)
    {
        return StringUtils.trimToNull(getAttributeValue(name, scope, null));
    }
    
    /**
     * Gets the value of an attribute denoted by the <code>name</code> argument as a string trimmed of any leading
     * or trailing white space. If resultant string is empty then an empty string is returned.
     * 
     * @param name of the attribute.
     * @param scope to evaluate in.
     * @return the attribute value or empty string.
     */
    public String getAttributeValueTrimmedOrEmpty(String name, Scope scope)
    {
        return StringUtils.trimToEmpty(getAttributeValue(name, scope, null));
    }
    
    /**
     * Returns a {@link Supplier} that will return the same as calling
     * {@link #getAttributeValue(String, Scope, String)}.
     * 
     * @param attrName
     * @param scope
     * @param defaultValue
     * @return the provider
     */
    public Supplier<String> getAttributeValueSupplier(String attrName, Scope scope, String defaultValue)
    {
        return () -> getAttributeValue(attrName, scope, defaultValue);
    }

    /**
     * Returns a stream of all the {@link Attribute}s.  Each
     * stream is independent of any others calls to this method.
     * 
     * @return A functional style stream of all the attributes.
     */
    public final Stream<Attribute> attributes()
    {
        return attributes.stream();
    }

    /**
     * Returns a stream of all the {@link Attribute}s matching
     * the {@link Predicate}.
     * 
     * @param test
     * @return A Stream of all the attributes matching the Predicate.
     */
    public final Stream<Attribute> attributes(Predicate<? super Attribute> test)
    {
        return attributes().filter(test);
    }

    /**
     * Returns a Stream containing the attributes of this tag with the
     * given name.  This will match empty or null names as well, so passing
     * null will return all attributes with a null name, and passing an empty
     * string will return only attributes with an empty string as a name.
     * 
     * @param name
     * @return a Stream
     */
    public final Stream<Attribute> attributesByName(String name)
    {
        return attributes(attr -> Objects.equals(name, attr.getName()));
    }

    /**
     * Returns a stream of the attribute values for all attributes that
     * match {@code name}.
     * 
     * @param name
     * @param scope
     * @return the Stream.
     */
    public final Stream<String> attributeValues(String name, Scope scope)
    {
        return attributesByName(name).map(a -> a.eval(scope));
    }

    /**
     * Returns a non-null List containing all the attributes with the
     * specified name.
     * 
     * @param name
     * @return a list of Attributes.
     */
    public List<Attribute> getAttributesByName(String name)
    {
        return attributesByName(name).collect(Collectors.toList());
    }

    /**
     * Gives a map of String -> String where the key/value pairs are
     * the attribute name/evaluated value.  Later attributes with the same
     * name replace earlier ones.
     * 
     * @param scope to evaluate in.
     * @return a map of attribute name to value.
     */
    public Map<String, String> evalAttributes(Scope scope)
    {
        final Map<String, String> ret = new HashMap<>();

        for (final Attribute attr : attributes)
        {
            // A HashMap is used, so later duplicates overwrite earlier ones. Unnamed attributes
            // share the null key.
            ret.put(attr.getName(), attr.eval(scope));
        }

        return ret;
    }

    /**
     * This is the centralized method for evaluating a tag's children.
     * 
     * @param scope
     * @param out
     */
    public void evalChildren(Scope scope, PrintWriter out) throws IOException
    {
        evalTemplatesAsChildren(scope, out, this.children);
    }
    
    /**
     * Evaluates the children while discarding their output.
     */
    public final void evalChildrenIgnoringOutput(Scope scope)
            throws IOException
    {
        evalChildren(scope, NullPrintWriter.createDefaultInstance());
    }
    
    /**
     * Evaluates the children as with {@link #evalChildren(Scope, PrintWriter)}
     * and returns the string.
     * 
     * @param scope The current scope.
     * @return The evaluated string.
     * @throws IOException 
     */
    public final String getEvalChildrenResult(Scope scope) throws IOException
    {
        return StringWriteUtil.getPrintedString(getEvalChildrenOperation(scope), IOException.class);
    }

    /**
     * The 7.0 form of {@link #getEvalChildrenResult(Scope)}.
     */
    public static final String getEvalChildrenResult(Scope scope, Tag tag) throws IOException
    {
        return tag.getEvalChildrenResult(scope);
    }
    
    /**
     * Evaluates the children as with {@link #evalChildren(Scope, PrintWriter)}
     * and returns the string, but will always (more forgivingly) return a String, even if it's partial.
     * 
     * @param scope The current scope.
     * @return The evaluated partial string or full string.
     */
    public final String getFullOrPartialEvalChildrenResult(Scope scope)
    {
        return StringWriteUtil.getFullOrPartialPrintedString(getEvalChildrenOperation(scope), Debug.sdltag);
    }

    /**
     * Evaluates another template in a sub scope created from the parent
     * scope (for the template itself if it is a Tag, otherwise for this tag)
     * and returns the result, or null if the evaluation failed.
     * 
     * @param parentScope
     * @param template
     * @return the evaluated string or null.
     */
    @Beta
    public final String evalNestedTemplate(Scope parentScope, Template template)
    {
        final Scope localScope;
        // A Tag template gets a scope created for itself. Other templates are scoped under this
        // tag.
        if (template instanceof Tag)
        {
            localScope = parentScope.create((Tag) template);
        }
        else
        {
            localScope = parentScope.create(this);
        }

        // IOExceptions are logged as warnings and RuntimeExceptions as errors. Both lead to null,
        // so callers cannot tell a failure from a null result.
        try
        {
            // evaluate and return result
            return template.getEvalResult(localScope);
        }
        catch (IOException e)
        {
            logWarning(localScope, e, "Failed to evaluate " + template);
        }
        catch (RuntimeException e)
        {
            Debug.logError(e, "Failed to evaluate " + template, localScope);    
        }
        
        return null;
    }

    /**
     * Sets a property from the results of the Template described by
     * <code>templateSpec</code>.
     */
    public final boolean setPropertyFromTemplateEval(Scope scope, PutProperty props, 
                                               String propName, String templateSpec)
    {
        Template template = scope.getContext().getSdlFactory().getTemplate(templateSpec);
        return setPropertyFromTemplateEval(scope, props, propName, template);
    }

    /**
     * Sets a property from the results of an arbitrary Template.
     * <p>
     * 
     * This looks for a variable whose name is the same as <code>
     * templateVariableName</code> prepended with an asterisk ('*'). If it 
     * doesn't find a variable with a template value, then will use the spec
     * provided in the defaultTemplateSpec as the template.
     */
    public final boolean setPropertyFromVariableTemplateEval(Scope scope, PutProperty props, 
                                                       String propName,
                                                       String templateVariableName,
                                                       String defaultTemplateSpec)
    {
        // The variable is looked up as "*" + name. For example, "body" is looked up as "*body". A
        // non-template value falls back to the spec.
        final Object object = getVariable(scope, "*" + templateVariableName);
        if (object instanceof Template)
        {
            return setPropertyFromTemplateEval(scope, props, propName, (Template) object);
        }
        else
        {
            return setPropertyFromTemplateEval(scope, props, propName, defaultTemplateSpec);
        }
    }
    
    /**
     * Sets a property from the results of an arbitrary Template.  Nothing is
     * set, and false is returned, if the evaluation yields null.
     */
    public final boolean setPropertyFromTemplateEval(Scope parentScope, PutProperty props, 
                                               String propName, Template template)
    {
        final String value = evalNestedTemplate(parentScope, template);
        // When evaluation fails or yields null, the property is left untouched.
        if (value == null) return false;
        props.putProperty(propName, value);
        return true;
    }

    // ------------------------------------------------------------------------
    // convenience methods for loop-related operations
    // ------------------------------------------------------------------------

    /**
     * Calculates the maximum loops to traverse based on the {@link #ATTR_MAX}
     * attribute, defaulting to Integer.MAX_VALUE so that it will be ignored.
     * 
     * @param scope
     * @return the maximum
     */
    public int getMaxAttribute(Scope scope)
    {
        int max = NativeTypeConversion.stringToInt(
                getAttributeValue(ATTR_MAX, scope), Integer.MAX_VALUE); // default
        // A "max" of -1 is read as "no limit", the same as leaving the attribute out. Any other
        // negative value or zero is returned unchanged. So "max=-1" gives Integer.MAX_VALUE, while
        // "max=0" gives 0.
        if (max == -1) max = Integer.MAX_VALUE;
        return max;
    }
    
    /**
     * Figures out how many iterations to skip based on the {@link
     * #ATTR_SKIP} attributed, defaulting to 0 (i.e. don't skip anything).
     * 
     * @param scope
     */
    public final int getSkipAttribute(Scope scope)
    {
        return NativeTypeConversion.stringToInt(
                getAttributeValue(ATTR_SKIP, scope), 0); // default to noause
    }
    
    /**
     * Convenience method for {@link #applySkip(int, Iterator)} that calls
     * {@link #getSkipAttribute(Scope)} with <code>scope</code>.
     * 
     * @param scope
     * @param iter
     */
    public void applySkipAttribute(Scope scope, Iterator<?> iter)
    {
        applySkip(getSkipAttribute(scope) , iter);
    }
    
    /**
     * Use {@link Iterators#advance(Iterator, int)} to advance the iterator
     * past the first <code>skip</code> objects if there are any. 
     * 
     * @param skip the number of objects to skip from the front of the iterator.
     * @param iter the iterator to advance.
     */
    public void applySkip(int skip, Iterator<?> iter)
    {
        // Zero and negative skips do nothing. If the skip is larger than what remains, the
        // iterator ends up exhausted.
        if (skip > 0)
        {
            Iterators.advance(iter, skip);
        }
    }

    /**
     * Returns true if this is the first loop, using the loopState from the
     * scope.
     * 
     * @param scope
     * @return true/false
     */
    public final boolean isFirstLoop(Scope scope) { return scope.getLoopState().isFirst(); }

    /**
     * Returns true if this is the last loop, using the loopState from the
     * scope.
     * 
     * @param scope
     * @return true/false
     */
    public final boolean isLastLoop(Scope scope) { return scope.getLoopState().isLast(); }

    /**
     * Returns true if this is an inner loop, using the loopState from the
     * scope.
     * 
     * @param scope
     * @return true/false
     */
    public final boolean isInnerLoop(Scope scope) { return scope.getLoopState().isInner(); }

    /**
     * Returns true if this is an odd loop, using the loopState from the
     * scope.
     * 
     * @param scope
     * @return true/false
     */
    public final boolean isOddLoop(Scope scope) { return scope.getLoopState().isOdd(); }

    /**
     * Returns true if the loopState has maxed, using the loopState from the
     * scope.
     * 
     * @param scope
     * @return true/false
     */
    public final boolean isMaxedLoop(Scope scope) { return scope.getLoopState().isMaxed(); }

    /**
     * Returns true if this is the only loop, using the loopState from the
     * scope.
     * 
     * @param scope
     * @return true/false
     */
    public final boolean isOnlyLoop(Scope scope) { return scope.getLoopState().isOnly(); }
    
    /**
     * Returns true if there were no loops, using the loopState from the
     * scope.
     * 
     * @param scope
     * @return true/false
     */
    public final boolean isNoneLoop(Scope scope) { return scope.getLoopState().isNone(); }
    
    // ------------------------------------------------------------------------
    // journal request stuff
    // ------------------------------------------------------------------------
        
    /**
     * Returns a FilterProvider that takes its settings from the standard
     * attributes of this tag.
     * 
     * @param scope
     * @return the FilterProvider
     */
    public final JournalRequest.FilterProvider getTagAttributeFilterProvider(Scope scope)
    {
        return new TagAttributeFilterProvider(this, scope);
    }

    /**
     * Returns the sticky journal request modifications taken from this tag's
     * attributes.
     * 
     * @param scope
     * @param modificationInfo
     * @return the modifications
     */
    public StickyJournalRequestModifications getStickyJournalRequestModifications(
            Scope scope,
            String modificationInfo)
    {
        return new TagAttributesStickyJournalRequestModifications(scope, modificationInfo);
    }
    
    /**
     * Builds the SearchModification objects from the attributes of this tag,
     * using the mapping defined in the {@link SearchModificationType}
     * enumeration.
     * 
     * @param scope the current evaluation scope.
     * @return an {@link Iterable} over the search modifications available in <code>scope</code>.
     */
    public final Iterable<SearchModification> getSearchModificationsFromAttributes(Scope scope)
    {
        // The empty case returns a constant. Otherwise the Iterable evaluates the attributes
        // afresh in the given scope on every iteration.
        if (attributes.isEmpty())
        {
            return ImmutableList.of();
        }
        else
        {
            return () -> attributes()
                    .map(a -> getSearchModificationFromAttribute(a, scope))
                    .filter(Objects::nonNull).iterator();
        }
    }
    
    /**
     * The base implementation of StickyJournalRequestModifications, taking
     * its values from the attributes of the tag.
     */
    @Beta
    public class TagAttributesStickyJournalRequestModifications implements StickyJournalRequestModifications
    {
        protected final Scope scope;
        protected final String requestType;
        // default to null, meaning revert to the base class default
        protected final Class<? extends EntryFormat> defaultEntryFormat;
        
        public TagAttributesStickyJournalRequestModifications(Scope scope)
        {
            this(scope, null);
        }
        
        public TagAttributesStickyJournalRequestModifications(Scope scope, String requestType)
        {
            this(scope, requestType, null);
        }
        
        public TagAttributesStickyJournalRequestModifications(Scope scope, String requestType,
                Class<? extends EntryFormat> defaultEntryFormat)
        {
            this.scope = scope;
            this.requestType = requestType;
            this.defaultEntryFormat = defaultEntryFormat;
        }
        
        @Override
        public JournalRequest.FilterProvider getFilterProvider()
        {
            return getTagAttributeFilterProvider(scope);
        }
        
        @Override
        public String getRequestType()
        {
            return this.requestType;
        }

        @Override
        public String getRenderer()
        {
            return getAttributeValue("renderer", scope);
        }

        @Override
        public String getVolume()
        {
            return getAttributeValue("volume", scope);
        }
        
        @Override
        public String getCommentVolume()
        {
            return getAttributeValue("commentvolume", scope);
        }
        
        @Override
        public String getFocusRangeStartDate() 
        {
            return getAttributeValue("sdate",  scope);
        }

        @Override
        public String getFocusRangeEndDate() 
        {
            return getAttributeValue("edate",  scope);
        }

        @Override
        public String getFocusRangeSlice()
        {
            return getAttributeValue("slice", scope);
        }

        @Override
        public Date getCurrentFocusRangeFocusDate() 
        {
            return scope.getCurrentJournalRequest().getFocusRange().getFocusDate();
        }

        @Override
        public String getProj()
        {
            return getAttributeValue("proj",  scope);
        }

        @Override
        public String getFind()
        {
            return getAttributeValue("find", scope);
        }

        @Override
        public String getSearch()
        {
            return getAttributeValue("search", scope);
        }

        /**
         * Returns the default entry format passed in at construction, which
         * may be null.
         */
        @Override
        public Class<? extends EntryFormat> getDefaultEntryFormat()
        {
            return this.defaultEntryFormat;
        }

        /**
         * Returns the entry format class named by the "entryformat"
         * attribute if it can be loaded, otherwise the default entry format.
         */
        @Override
        public Class<? extends EntryFormat> getEntryFormat()
        {
            final String entryFormatClassName = getAttributeValue("entryformat", scope);
            if (StringUtils.isNotBlank(entryFormatClassName))
            {
                try
                {
                    // The class must be loadable and must be an EntryFormat. Any failure is
                    // logged, and the code falls back to the default, which may be null.
                    return Class.forName(entryFormatClassName).asSubclass(EntryFormat.class);
                }
                catch (Exception e)
                {
                    Debug.logWarning(
                            Debug.sdl, e, "Can't create EntryFormat class " + entryFormatClassName);
                }
            }
            // always go with whatever is default set
            return this.defaultEntryFormat;
        }
        
        @Override
        public int getSort()
        {
            // -1 is returned when "sort" is absent or cannot be converted.
            return NativeTypeConversion.string2int(
                    getAttributeValue("sort", scope), -1);
        }

        @Override
        public Comparator<? super Entry> getCustomSortComparator()
        {
            // Concrete implemenations can override this to provide custom sorting
            return null;
        }

        @Override
        public String getExcludeEntryTypes()
        {
            return getAttributeValue("excludetypes", scope);
        }
        
        /**
         * A whiteList, if you will, of entry types to include.
         */
        @Override
        public String getIncludeEntryTypes()
        {
            return getAttributeValue("includetypes", scope);
        }

        @Override
        public boolean skipComments()
        {
            return NativeTypeConversion.stringToBoolean(
                    getAttributeValue("skipcomments", scope), false);
        }

        /**
         * By default, no standard search modifications
         */
        @Override
        public Iterable<SearchModification> getStandardSearchModifications()
        {
            return ImmutableList.of();
        }
                
        /**
         * Default is any searchModifications found in the attributes of 
         * this tag.
         */
        @Override
        public Iterable<SearchModification> getCustomSearchModifications()
        {
            return getSearchModificationsFromAttributes(scope);
        }
        
        @Override
        public int getSuggestedMaxCandidateResults()
        {
            // 0 is returned when the attribute is absent or not a number.
            return NativeTypeConversion.stringToInt(
                    getAttributeValue("suggestedMaxCandidates", scope), 0);
        }
    }

    // ------------------------------------------------------------------------
    // logging convenience methods
    // ------------------------------------------------------------------------
       
    /**
     * Allows simple, single-argument delegation to the three-arg version.
     * <p>
     * 
     * @param scope to log out of.
     * @param error to log.
     * @see #logWarning(Scope, Throwable, String)
     */
    public void logWarning(Scope scope, Throwable error)
    {
        logWarning(scope, error, "");
    }

    /**
     * Logs a warning with the tag name appended to the message, after saving
     * the SDL stack.
     * 
     * @param scope where to log.
     * @param e error to report.
     * @param message stuff about the error (could be '', or null, it's OK!).
     *
     * @see #logInfo(Scope, Throwable, String)
     */
    public void logWarning(Scope scope, Throwable e, String message)
    {
        // The stack is saved before logging, so it reflects this tag if no earlier save happened
        // on this thread.
        saveSdlStack(this, e, scope);
        Debug.logWarning(Debug.sdltag, e, getMessageWithTagName(message));
    }

    /**
     * Directs to an info-level log message.
     * <p>
     * 
     * @param scope where to log.
     * @param error to report.
     * @param message about the error.
     * @see #logWarning(Scope, Throwable, String)
     */
    public void logInfo(Scope scope, Throwable error, String message)
    {
        saveSdlStack(this, error, scope);
        Debug.logInfo(Debug.sdltag, error, getMessageWithTagName(message));
    }

    /**
     * Logs a missing variable warning using a {@link MissingObjectException}
     * to get a stack trace.
     */
    public void logMissingVariableWarning(Scope scope, String variable, String label)
    {
        logMissingObjectWarning(scope, 
                new MissingObjectException("Missing variable '" + variable + "': " + label));
    }
    
    /**
     * Logs a warning for an object that could not be retrieved from the
     * scope.
     * <p>
     * 
     * @param scope to log out of.
     * @param throwable the error raised while getting the object.
     */
    public void logMissingObjectWarning(Scope scope, Throwable throwable)
    {
        logWarning(scope, throwable, 
                   "Failed to retrieve a target object from scope");
    }

    /**
     * Logs a missing variable warning using a {@link MissingObjectException}
     * to get a stack trace.
     * <p>
     * 
     * @param scope to log out of.
     * @param objectClass the Class of the object that was attempted to be retrieved.
     */
    public void logMissingObjectWarning(Scope scope, Class<?> objectClass)
    {
        logMissingObjectWarning(scope, 
                new MissingObjectException(objectClass.getSimpleName()));
    }

    /**
     * Logs a missing variable warning using a {@link MissingObjectException}
     * to get a stack trace.
     * <p>
     * 
     * @param scope to log out of.
     * @param objectClass the Class of the object that was attempted to be retrieved.
     * @param message to describe missing object
     */
    public void logMissingObjectWarning(Scope scope, Class<?> objectClass, String message)
    {
        logMissingObjectWarning(scope, 
                new MissingObjectException(objectClass.getSimpleName() + ": " + message));
    }

    /**
     * Reduced logging for missing attribute warnings.
     * <p>
     * 
     * @param scope
     * @param attributeName the null/empty attribute.
     */
    public void logMissingAttributeWarning(Scope scope, String attributeName)
    {
        logWarning(scope, 
                   new ConfigurationException(attributeName + " attribute missing."),
                   "Failed to retrieve a required attribute value");
    }

    /**
     * Reduced logging for missing attribute warnings when none of several
     * possible attributes is present.
     * <p>
     * 
     * @param scope
     * @param attributeNames the possible attributes.
     */
    public void logMissingAttributesWarning(Scope scope, String... attributeNames)
    {
        logWarning(scope, 
                   new ConfigurationException("None of the possible attributes (" + 
                           StringUtil.join(attributeNames, ", ") + ") " + "required for this tag are present."),
                   "Failed to retrieve a required attribute value");
    }
    
    /**
     * The caller provides <code>getCurrent</code> that returns the current *something*
     * T; if that <i>something</i> T is an instance of type then the provided <code>
     * current2value</code> Function converts the current *something*
     * T to the desired value R.  If any step in the process can't happen, the
     * provided <code>defaultValue</code> is returned.
     * <p>
     * 
     * @param scope
     * @param type the {@link Class} of the expected type T for the <code>getCurrent</code> Function.
     * @param getCurrent how to get the current value to be returned.
     * @param current2value converter from the the current T to the current R.
     * @param defaultValue returned when no current value can be converted.
     * @return the converted current value or the <code>defaultValue</code> param.
     */
    public final <T, R> R getValueFromCurrentObject(
            Scope scope, Class<? extends T> type, Function<Scope, ? extends T> getCurrent, Function<? super T, ? extends R> current2value, R defaultValue)
    {
        return VariableUtil.getValueFromCurrentObject(this, scope, type, getCurrent, current2value, defaultValue);
    }
    
    /**
     * A convenience wrapper around {@link UTCDisplayDateFormats} that formats
     * dates with the options from
     * {@link #getUTCDisplayDateFormattingOptions(Scope)}.
     */
    public final Function<UTCDisplayDate, String> getSdlTagDateFormatter(Scope scope)
    {
        // The formatting options are built again on every call, so attribute changes are picked
        // up.
        return utcdd -> UTCDisplayDateFormats.getFormattedDate(utcdd, getUTCDisplayDateFormattingOptions(scope));
    }
    
    /**
     * Returns the specified variable's value from the supplied scope.
     * <p>
     * 
     * @param scope scope to search for the variable in.
     * @param name of the variable to get.
     * @return the specified variable's value.
     */
    public final Object getVariable(Scope scope, String name)
    {
        return variables.retrievalStrategy(scope).apply(name);
    }
    
    public final Object getVariable(Scope scope, String name, Object defaultValue)
    {
        return ObjectUtils.getIfNull(variables.retrievalStrategy(scope).apply(name), defaultValue);
    }
    
    /**
     * Returns <code>getVariable(scope, name)</code> or the value retrieved from 
     * <code>getDefault</code>.
     * <p>
     * 
     * @param scope
     * @param name
     * @param getDefault
     * @return the value
     */
    public final Object getVariable(Scope scope, String name, Supplier<?> getDefault)
    {
        // getDefault is consulted only when the variable is null.
        return ObjectsUtil.defaultIfNull(variables.retrievalStrategy(scope).apply(name), getDefault);
    }

    /**
     * Sets the variable using this tag's variable assignment strategy.
     * <p>
     * @param scope
     * @param name
     * @param value
     */
    public final void setVariable(Scope scope, String name, Object value)
    {
        variables.assignmentStrategy(scope).accept(name, value);
    }
    
    /**
     * A convenience method that calls {@link #getValueFromVariable(Scope, String, String)}
     * with {@link #ATTR_INDEX} as <code>indexAttributeName</code>.
     * 
     * @param scope used to find the variable and evaluate the attribute.
     * @param variableName of the variable to get.
     * @return the variable value, or the value selected by the index attribute.
     */
    public final Object getValueFromVariable(final Scope scope, String variableName)
    {
        return getValueFromVariable(scope, variableName, ATTR_INDEX);
    }
    
    /**
     * Returns the value of the variable, or the element of it selected by
     * the attribute named <code>indexAttributeName</code>.
     * <p>
     * 
     * @param scope
     * @param variableName
     * @param indexAttributeName
     * @return the value.
     */
    public final Object getValueFromVariable(final Scope scope, String variableName, String indexAttributeName)
    {
        return VariableUtil.getValueFromVariable(this, scope, variableName, indexAttributeName);
    }
    
    /**
     * A convenience method that calls {@link #getUpdateableValueFromVariable(Scope, String, String)}
     * with {@link #ATTR_INDEX} as <code>indexAttributeName</code>.
     * <p>
     * 
     * Returns an {@link UpdateableValue} for the denoted variable.  This allows
     * an object to be looked up, altered, and put back into place.
     * <p>
     * 
     * @param scope the supplied scope.
     * @param variableName to retrieve the updatable value from.
     */    
    public final UpdateableValue<Object> getUpdateableValueFromVariable(final Scope scope, String variableName)
    {
        return getUpdateableValueFromVariable(scope, variableName, ATTR_INDEX);
    }
    
    /**
     * Returns an {@link UpdateableValue} for obtaining and updating the value
     * of the variable identified by <code>variableName</code> within <code>scope</code>.
     * <p>
     * 
     * See {@link #getUpdateableValueFromVariable(Scope, String)}.
     * <p>
     * 
     * @param scope the scope.
     * @param variableName of the variable to get the updable value from.
     * @param indexAttributeName the name of the attribute containing the index 
     *                           for lists.
     */
    public final UpdateableValue<Object> getUpdateableValueFromVariable(final Scope scope, String variableName, String indexAttributeName)
    {
        return VariableUtil.getUpdateableValueFromVariable(this, scope, variableName, indexAttributeName);
    }

    /**
     * Interacts with the declared variable <code>variableName</code> in order to 
     * apply the result of the {@link #getUpdatedValue(Scope, Object)} method.
     * <p>
     * 
     * @param scope For variable lookup and update
     * @param variableName The name of the variable used to build the
     *                     {@link UpdateableValue} container.
     */
    public final void updateOrInitializeValueInVariable(final Scope scope, 
                                                     String variableName)
    {
        updateOrInitializeValueInVariable(scope, variableName, ATTR_INDEX);
    }
    
    /**
     * Looks up the updateable value for the variable, passes its value to
     * {@link #getUpdatedValue(Scope, Object)} and stores the result back if
     * it changed.
     */
    public final void updateOrInitializeValueInVariable(final Scope scope, 
                                                     String variableName,
                                                     String indexAttibuteName)
    {
        final UpdateableValue<Object> updateable = 
                getUpdateableValueFromVariable(scope, variableName, indexAttibuteName);
        if (updateable == null)
        {
            // A missing updateable is logged, and getUpdatedValue is not called.
            logWarning(scope, new MissingObjectException("updateable"), "");
        }
        else
        {
            final Object value = updateable.value();
            
            // get the value we're going to use
            final Object newValue = getUpdatedValue(scope, value);
            
            // only store it back if it changed
            if (!Objects.equals(value, newValue))
            {
                updateable.update(newValue);
            }
        }
    }
    
    /**
     * Gets access to the variable strategies used by this tag.
     * 
     * @return The {@link VariableStrategySupplier} of this tag.
     */
    @Beta
    public final VariableStrategySupplier getVariableRetrievalStrategy()
    {
        return variables;
    }

    /**
     * Exposes the attributes of this tag, evaluated in <code>scope</code>,
     * as a GetProperty.
     * 
     * @return the GetProperty
     */
    public final GetProperty getAttributesAsGetProperty(Scope scope)
    {
        return new TagAttributeGetProperty(this, scope);
    }

    /**
     * The 7.0 form of {@link #getAttributesAsGetProperty(Scope)}.
     */
    public static final GetProperty getAttributesAsGetProperty(Tag tag, Scope scope)
    {
        return tag.getAttributesAsGetProperty(scope);
    }
    
    /**
     * Returns a {@link Supplier} that will return the same as calling
     * {@link #getVariable(Scope, String)}.
     * 
     * @param scope
     * @param variableName
     * @return the Supplier
     */
    public final Supplier<Object> getVariableValueSupplier(Scope scope, String variableName)
    {
        return () -> getVariable(scope, variableName);
    }
    
    /**
     * This will create a GetProperty mapper around the variable.  This will
     * allow scripts to do things with the variable if it's some sort of
     * proper container, like a list of objects.  
     * 
     * @param scope
     * @param variableName the variable name to get.
     * @return a GetProperty
     */
    public final GetProperty getGetPropertyVariable(Scope scope, String variableName)
    {
        return IndexableObjectUtil.objectAsGetProperty(
                getVariableValueSupplier(scope, variableName));
    }
    
    // ------------------------------------------------------------------------
    // protected implementation
    // ------------------------------------------------------------------------
    
    @Beta
    protected void visitChildren(Template.Visitor visitor) 
    {
        if (!children.isEmpty())
        {
            // The resource closes the children group even if the visitor throws. Children are
            // passed to the visitor but are not visited recursively here.
            try (Resource resource = visitor.startChildren())
            {
                for (Template child : children)
                {
                    visitor.onTemplate(child);
                }
            }
        }
    }
    
    /**
     * Used when compiling the SDL stack trace.
     * 
     * @param scope
     * @return the configuration name, or the class name without a configuration.
     */
    protected String getTagNameForStack(Scope scope)
    {
        final Configuration c = getConfiguration();
        // A tag without a configuration falls back to its class name, so the stack line is never
        // "null".
        return (c != null 
                ? c.getName()
                : getClass().getName());
    }

    /**
     * A convenience method for evaluating on arbitrary ordered lists of templates
     * or child templates.
     * 
     * @param scope
     * @param out
     * @param templates
     */
    protected final void evalTemplatesAsChildren(Scope scope, PrintWriter out, 
                                           List<? extends Template> templates) 
            throws IOException
    {
        // An empty list returns before the scope is changed, so no scope switch happens at all
        // when there is nothing to evaluate.
        if (templates.isEmpty()) return;
        
        // This is declared outside the try so the catch can tell which child was running when the
        // failure happened. It is still null only if the failure came before the first child
        // started.
        Template curchild = null;
        try
        {
            // only change the scope if there are actually child objects
            try (Resource scopeChange = changeCurrentScope(scope))
            {
                for (Template child : templates)
                {
                    // This must be assigned before eval, so that a throwing child is the one
                    // recorded in the SDL stack.
                    curchild = child;
                    curchild.eval(scope, out);
                }
            }
        }

        catch (RuntimeException | Error error)
        {
            // The stack is saved before rethrowing, while the failing child and scope are known.
            // The exception then continues unchanged. IOException is not caught here, so it passes
            // through without a saved stack.
            saveSdlStack(curchild, error, scope);
            throw error;
        }
    }
    
    protected final Consumer<PrintWriter> getEvalChildrenOperation(final Scope scope)
    {
        return (out) -> {
            // The IOException from evalChildren is passed through runIOOperation, because a
            // Consumer cannot declare it.
            IOUtil.runIOOperation(() -> {
                evalChildren(scope, out);
            });
        };
    }
    
    /**
     * Abstracts handling of NPEs and any of the MessageExceptions and general 
     * RuntimeExceptions.  This assumes 
     * that the {@link Runnable} <code>r</code> will only throw
     * <code>RuntimeException</code>s.
     */
    protected final void runWithDefaultErrorHandling(Scope scope, Runnable r)
    {
        try
        {
            r.run();
        }
        catch (NullPointerException e)
        {
            logMissingObjectWarning(scope, e);
        }
        catch (MessageException e)
        {
            onFailed(scope, e, getFailureMode(scope), getName() + " tag eval");
        }
        // something else (hopefully not too grievous), might have happened, 
        // let that known to the log
        catch (RuntimeException e)
        {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
    
    /**
     * Abstracts handling of NPEs and any of the MessageExceptions and general 
     * RuntimeExceptions; {@link IOException}s thrown by <code>r</code> are
     * passed on to the caller. This is the {@link IORunnable} version
     * of {@link #runWithDefaultErrorHandling(Scope, Runnable)}.
     */
    protected final void runIOOperationWithDefaultErrorHandling(Scope scope, IORunnable r) 
            throws IOException
    {
        // run whatever was passed
        try
        {
            r.run();

        }
        catch (NullPointerException e)
        {
            logMissingObjectWarning(scope, e);
        }
        catch (MessageException e)
        {
            onFailed(scope, e, getFailureMode(scope), getName() + " tag eval");
        }
        // something else (hopefully not too grievous), might have happened, 
        // let that known to the log
        catch (RuntimeException e)
        {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }

    /**
     * Abstracts handling of NPEs and any of the MessageExceptions and general 
     * RuntimeExceptions while also handling {@link IOException}s like
     * MessageExceptions.
     */
    protected final void runIOOperationWithExtraErrorHandling(Scope scope, IORunnable r)
    {
        try
        {
            r.run();
        }
        catch (NullPointerException e)
        {
            logMissingObjectWarning(scope, e);
        }
        catch (IOException | MessageException e)
        {
            onFailed(scope, e, getFailureMode(scope), getName() + " tag eval");
        }
        catch (RuntimeException e)
        {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }

    /**
     * Retrieves a value via a supplier and writes the value to <code>out</code>
     * if it's not null or empty, handling errors as the other default error
     * handling methods do.
     */
    protected final void writeNonEmptyWithDefaultErrorHandling(Scope scope, PrintWriter out, Supplier<String> value)
    {
        try
        {
            printIfNotEmpty(out, value.get()); 
        }
        catch (NullPointerException e)
        {
            logMissingObjectWarning(scope, e);
        }
        catch (MessageException e)
        {
            onFailed(scope, e, getFailureMode(scope), getName() + " tag eval");
        }
        catch (RuntimeException e)
        {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
    
    /**
     * Retrieves an object using <code>getObject</code> while providing the
     * same error handling as above; returns <code>defaultValue</code> on
     * failure.
     */
    protected final <T> T getObjectWithDefaultErrorHandling(Scope scope, Supplier<T> getObject, T defaultValue)
    {
        try
        {
            return getObject.get(); 
        }
        catch (NullPointerException e)
        {
            logMissingObjectWarning(scope, e);
        }
        catch (MessageException e)
        {
            onFailed(scope, e, getFailureMode(scope), getName() + " tag eval");
        }
        catch (RuntimeException e)
        {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        
        // default value
        return defaultValue;
    }

    /**
     * Performs a load that returns a D while providing some similar error
     * handling.
     * <p>
     * 
     * This abstracts handling of NPEs, AuthenticationExceptions,
     * DocumentLoadFailedExceptions, MessageExceptions and general
     * RuntimeExceptions.
     * <p>
     * 
     * @param scope used in error handling
     * @param load the Loader action to be performed which may return
     *        null.
     * @return a non-null D or null.
     * 
     * @see #applyLoaderWithDefaultUnexpectedErrorHandling(Scope, Loader)
     */
    protected final <D, X extends DocumentLoadFailedException> D applyLoaderWithDefaultErrorHandling(
            Scope scope, Loader<D, X> load)
    {
        try
        {
            return load.load(); 
        }
        // user-specified handling for some sort of "denied" state
        catch (AuthenticationException e)
        {
            defaultOnDenied(scope, e);
        }
        catch (NullPointerException e)
        {
            logMissingObjectWarning(scope, e);
        }
        catch (DocumentLoadFailedException | MessageException e)
        {
            onFailed(scope, e, getFailureMode(scope), getName() + " tag eval");
        }
        // something else is off
        catch (RuntimeException e)
        {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        
        // Null is returned after any handled failure, and also when the loader itself returns
        // null.
        return null;
    }
    
    /**
     * A version of {@link #applyLoaderWithDefaultErrorHandling(Scope, Loader)},
     * but where AuthenticationExceptions and the loader's declared X exceptions
     * are passed on to the caller.
     * <p>
     * 
     * @param scope
     * @param load method for doing the thing.
     * @return the thing or <code>null</code>.
     * @throws AuthenticationException 
     * @see #applyLoaderWithDefaultErrorHandling(Scope, Loader)
     */
    protected final <D, X extends DocumentLoadFailedException> D applyLoaderWithDefaultUnexpectedErrorHandling(
            Scope scope, Loader<D, X> load) throws AuthenticationException, X
    {
        // AuthenticationException and X are not caught, so they reach the caller.
        try
        {
            return load.load(); 
        }
        catch (NullPointerException e)
        {
            logMissingObjectWarning(scope, e);
        }
        catch (MessageException e)
        {
            onFailed(scope, e, getFailureMode(scope), getName() + " tag eval");
        }
        // something else is off
        catch (RuntimeException e)
        {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        
        return null;
    }
    
    // ------------------------------------------------------------------------
    // template writing helpers
    // ------------------------------------------------------------------------
    
    /**
     * Gets the value for the attribute named <code>attrName</code> with an
     * optional default value <code>defaultAttrVal</code> then sets the property
     * <code>propertyName</code> in <code>put</code> to the value.
     */
    protected final void setFromAttribute(Scope scope, String attrName, PutProperty put, 
                                           String propertyName, String defaultAttrVal)
    {
        setFromAttribute(scope, attrName, put, propertyName, defaultAttrVal, Function.identity());
    }
    
    /**
     * Same as {@link #setFromAttribute(Scope, String, PutProperty, String, String)} but
     * allows a <code>converter</code> {@link Function} to convert the value first.
     */
    protected final void setFromAttribute(Scope scope, String attrName, PutProperty put, 
                                           String propertyName, String defaultAttrVal, Function<String, String> converter)
    {
        // The default applies when the attribute is absent or evaluates to null. The converter
        // also receives a null value when there is no default.
        SimpleProperties.saveString(put, propertyName, converter.apply(getAttributeValue(attrName, scope, defaultAttrVal)));
    }
    
    /**
     * Gets the value for the attribute named <code>attrName</code> and, <b>if</b>
     * it has one, 
     * then sets the property <code>propertyName</code> in <code>put</code> 
     * to the value.  If not, no change is made.
     */
    protected final void setFromAttributeIfSpecified(Scope scope, String attrName, PutProperty put, 
                                           String propertyName)
    {
        setFromAttributeIfSpecified(scope, attrName, put, propertyName, Function.identity());
    }
    
    /**
     * Same as {@link #setFromAttributeIfSpecified(Scope, String, PutProperty, String)} but
     * allows a <code>converter</code> {@link Function} to convert the value first.
     */
    protected final void setFromAttributeIfSpecified(Scope scope, String attrName, PutProperty put, 
                                           String propertyName, Function<String, String> converter)
    {
        String attrVal = getAttributeValue(attrName, scope, null);
        // Only a null value is skipped here. An empty string is still saved.
        if (attrVal != null)
        {
            SimpleProperties.saveString(put, propertyName, converter.apply(attrVal));
        }
    }

    // ------------------------------------------------------------------------
    // protected implementation
    // ------------------------------------------------------------------------
    
    /**
     * Computes the new value for
     * {@link #updateOrInitializeValueInVariable(Scope, String, String)}.
     * <p>
     * 
     * By default this logs a warning and returns the given value; tags that
     * use it should override it.
     * <p>
     * 
     * @param scope
     * @param value
     * @return the updated value
     */
    @Beta
    protected Object getUpdatedValue(Scope scope, Object value)
    {
        // This is the base fallback. It always logs and returns the value unchanged, so
        // updateOrInitializeValueInVariable writes nothing back.
        logWarning(scope, new ConfigurationException(), 
                   "No getUpdatedValue implementation for this tag?");
        return value;
    }
    
    protected final UpdateableValue<Object> basicUpdateableValue(final Scope scope, String variableName)
    {
        // The value is read once, here. update writes back through setVariable, and update always
        // reports true.
        return new UpdateableVariableValue<Object>(scope, variableName, getVariable(scope, variableName));
    }
    
    protected UTCDisplayDateFormats.Options getUTCDisplayDateFormattingOptions(Scope scope)
    {
        return new DefaultSDLTagUTCDisplayDateFormatOptions(scope);
    }
    
    /**
     * If the denied attribute is set, then we follow it's value: login, error or
     * ignore... if it's not, or it has some other value, then we use
     * {@link #getDefaultDenied(Scope, AuthenticationException)}.
     */
    protected final void defaultOnDenied(Scope scope, AuthenticationException e)
    {
        final String attrValue = getAttributeValue(ATTR_DENIED, scope);
        // A missing or unrecognised "denied" value falls back to the subclass default, which is
        // IGNORE in this class.
        DeniedMode mode = DeniedMode.get(attrValue, getDefaultDenied(scope, e));
        switch (mode)
        {
            case LOGIN:
                // this can cause an IOException... just log it
                try
                {
                    // A failed redirect is only logged. The view still stops.
                    e.bail(scope.getContext());
                } 
                catch (IOException ioe)
                {
                    Debug.logInfo(Debug.sdltag, ioe, "Failed to redirect to login");
                }
                
                // control-flow: just stop after any bailing
                throw new ViewCompleteException();
                
            case ERROR:
                // or turn in into an exception for higher processing
                throw createExceptionForDenied(scope, e);
                
            default:
                // else just ignore it
        };
    }
    
    /**
     * Returns a default "denied" mode for any sub-classed tag, used if the
     * tag's denied attribute is absent or invalid.  By default authentication
     * exceptions are ignored; subclasses may override this.
     *
     * @param scope The current scope.
     * @param denied The caught {@link AuthenticationException}.
     * @return the default DeniedMode.
     */
    protected DeniedMode getDefaultDenied(Scope scope, AuthenticationException denied)
    {
        return DeniedMode.IGNORE;
    }
    
    /**
     * Creates the exception thrown for the ERROR denied mode.
     * <p>
     * 
     * @param scope
     * @param e
     * @return the exception to throw
     */
    protected TractionRuntimeException createExceptionForDenied(Scope scope, AuthenticationException e)
    {
        // by default, we'll just wrap in a MessageException
        return new MessageException(e);
    }    
    
    /**
     * Creates a new child scope for evaluating a group of children templates 
     * and sets the new scope with a variable representing each attribute of 
     * this tag.
     * <p>
     * 
     * @param scope to "spawn" the new scope from.
     * @return the scope for processing children.
     */
    protected final Scope createScopeWithAttributesAsVariables(Scope scope)
    {
        return createScopeWithAttributesAsVariables(scope,  
                (a) -> true);
    }
    
    /**
     * Creates a new child scope for evaluating a group of children templates 
     * and sets the new scope with a variable representing each attribute of 
     * this tag.  However, if the provided <code>attributeNameExceptions</code>
     * strings are encountered, they are not set in the new scope.
     * <p>
     * 
     * @param scope to "spawn" the new scope from.
     * @param attributeNameExceptions to "block" from being set or
     *        <code>null</code> to all variables to be set.
     * @return the scope for processing children.
     */
    protected final Scope createScopeWithAttributesAsVariables(Scope scope, Set<String> attributeNameExceptions)
    {
        return createScopeWithAttributesAsVariables(scope, 
                attributeNameExceptions == null
                    ? (a) -> true
                    : (a) -> !attributeNameExceptions.contains(a.getName()));
    }
    
    /**
     * Creates a child scope for this tag and sets the attributes passing
     * <code>attributeNameVariableSetTest</code> as variables in it.
     */
    protected final Scope createScopeWithAttributesAsVariables(Scope scope, Predicate<? super Attribute> attributeNameVariableSetTest)
    {
        // create and set the new scope
        final Scope s = scope.create(this);
        // Attribute values are evaluated in the parent scope but stored in the new one.
        setAttributesAsVariables(scope, s, attributeNameVariableSetTest);
        return s;
    }

    /**
     * Adds a variable to <code>s</code> for every attribute present on this Tag
     * that passes the <code>attributeNameVariableSetTest</code>.
     * <p>
     * 
     * @param scope
     * @param s
     * @param attributeNameVariableSetTest
     */
    protected final void setAttributesAsVariables(Scope scope, Scope s, Predicate<? super Attribute> attributeNameVariableSetTest)
    {
        for (Attribute attr : getAttributes()) 
        {
            if (attributeNameVariableSetTest.test(attr))
            {
                VariableUtil.setAttributeAsVariable(scope, s, attr);
            }
        }
    }
    
    /**
     * Returns the value of the attribute <code>attrName</code> if present,
     * otherwise the configuration property <code>propName</code> or the
     * default value.
     */
    protected String getAttributeValueOrConfigurationProperty(Scope scope,
            String attrName, String propName, String defaultValue)
    {
        // look to attribute first
        String fromAttr = getAttributeValue(attrName, scope);
        // An attribute that evaluates to null falls through to the configuration property.
        if (fromAttr != null)
        {
            return fromAttr;
        }
        
        // else load from properties or default
        return SimpleProperties.loadString(this.getConfiguration(), 
                propName, defaultValue);
    }

    // ------------------------------------------------------------------------
    // helpers for attributes that we use to state failure modes in the system
    // ------------------------------------------------------------------------
    
    /**
     * gets a failure mode from the ATTR_FAILED attribute, defaulting to
     * IGNORE.
     * 
     * @param scope
     * @return the failure mode associated with the tag
     */
    protected FailureMode getFailureMode(Scope scope)
    {
        return getFailureMode(scope, FailureMode.IGNORE);
    }
    
    /**
     * gets a failure mode from the ATTR_FAILED attribute.
     * <p>
     * 
     * @param scope
     * @param defaultValue for the situation where there is no setting
     * @return the appropriate failure mode for the supplied instance or the 
     * default provided.
     */
    protected FailureMode getFailureMode(Scope scope, FailureMode defaultValue)
    {
        // An absent or unrecognised "failed" value gives defaultValue.
        return ObjectsUtil.enumFromString(FailureMode.class, 
                getAttributeValue(ATTR_FAILED, scope), defaultValue);
    }
    
    /**
     * Appends the tag's {@link #getName()} to the supplied message in the form
     * <code>message (tag: name)</code>.
     * 
     * @param message the original message.
     * @return the message with the tag name
     */
    private final String getMessageWithTagName(String message) 
    {
        final StringBuilder messageWithTagName = new StringBuilder();
        // For a null or blank message, the result is just "(tag: name)".
        if (StringUtils.isNotBlank(message))
            messageWithTagName.append(message).append(' ');
        // Example: "bad date" becomes "bad date (tag: name)".
        return messageWithTagName.append("(tag: ").append(getName()).append(")").toString();  
    }
    
    // ------------------------------------------------------------------------
    // inner classes/implementation
    // ------------------------------------------------------------------------
    
    /**
     * An {@link UpdateableValue} that writes updates back into a variable of
     * the given scope.
     * 
     * @param <T>
     */
    private final class UpdateableVariableValue<T> implements UpdateableValue<T>
    {
        /** The scope from which to update */
        private final Scope scope;
    
        /** The name of the variable to update */
        private final String variableName;
    
        private final T value;
    
        private UpdateableVariableValue(Scope scope, String variableName, T value)
        {
            this.scope = scope;
            this.variableName = variableName;
            this.value = value;
        }
    
        @Override
        public final T value()
        {
            return value;
        }
    
        @Override
        public final boolean update(Object newValue)
        {
            setVariable(this.scope, this.variableName, newValue);
            return true;
        }
    }

    public class DefaultSDLTagUTCDisplayDateFormatOptions 
            extends UTCDisplayDateFormats.GetPropertyOptions
    {
        public DefaultSDLTagUTCDisplayDateFormatOptions(Scope scope)
        {
            // Attributes are evaluated lazily in this scope through a GetProperty.
            super(scope.getContext(), getAttributesAsGetProperty(scope));
        }
        
        @Override
        public boolean useAutoUpdateHtmlForRelativeDates()
        {
            // allow an override via the "gwt" attribute
            return SimpleProperties.loadBoolean(
                    props, "gwt", super.useAutoUpdateHtmlForRelativeDates());
        }
    }
}
