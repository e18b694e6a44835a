/*
 * Abstract base for template tags. Each tag keeps its attributes and child templates in arrays
 * that are replaced, never edited in place, and reads attribute values against a Scope as strings,
 * booleans, ints or streams. Children are evaluated with the current scope switched in, and the
 * template stack is saved when one of them throws. Variable reads and writes go through a strategy
 * that is only assigned in setConfiguration, so configuration has to happen before any variable
 * access. A family of run/get/load wrappers maps null pointers, message failures, authentication
 * denials and other runtime errors to warnings, failure modes or denied modes chosen by the tag's
 * "failed" and "denied" attributes.
 */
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
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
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
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class Tag extends ConfiguredElement implements Template {

  /**
   * Attribute names read by getSkipAttribute and getMaxAttribute when sizing and offsetting a
   * loop.
   */
  public static final String ATTR_SKIP = "skip";
  public static final String ATTR_NOT = "not";
  public static final String ATTR_MAX = "max";
  public static final String ATTR_MIN = "min";

  public static final String ATTR_TIMEZONE = "timezone";
  public static final String ATTR_LOCALE = "locale";

  public static final String DEFAULT_URL = "#";

  public static final String LOOP_FIRST = "loop.first";
  public static final String LOOP_LAST = "loop.last";
  public static final String LOOP_INNER = "loop.inner";
  public static final String LOOP_ODD = "loop.odd";
  public static final String LOOP_INDEX = "loop.index";
  public static final String LOOP_MAXED = "loop.maxed";
  public static final String LOOP_ONLY = "loop.only";
  public static final String LOOP_NONE = "loop.none";

  /**
   * The "denied" attribute picks the DeniedMode in defaultOnDenied, and the "index" attribute is
   * the default index attribute name for updateable variable lookups.
   */
  public static final String ATTR_DENIED = "denied";
  public static final String ATTR_DEFAULT = "default";
  public static final String ATTR_INDEX = "index";
  /**
   * Read by getFailureMode to choose how onFailed handles MessageException, IOException and
   * document load failures.
   */
  private static final String ATTR_FAILED = "failed";

  /**
   * Selects how defaultOnDenied reacts to an AuthenticationException: redirect to login and end
   * the view, throw an error, or continue.
   */
  @Beta
  public static enum DeniedMode {
    LOGIN, ERROR, IGNORE;
    /**
     * Parses the attribute text through ObjectsUtil.enumFromString, with defaultValue passed as
     * the fallback.
     */
    public static DeniedMode get(String name, DeniedMode defaultValue) {
      return ObjectsUtil.enumFromString(DeniedMode.class, name, defaultValue);
    }
  }

  /**
   * Supplier that hands back the value fixed at construction on every get().
   */
  protected static class WrappedObject<T> implements Supplier<T> {
    private final T value;

    public WrappedObject(T value) {
      this.value = value;
    }

    @Override
    public final T get() {
      return value;
    }
  }

  /**
   * Null and empty strings write nothing, so callers can pass a lookup result without checking it
   * first.
   */
  public final static void printIfNotEmpty(PrintWriter out, String value) {
    if (StringUtils.isNotEmpty(value)) {
      out.write(value);
    }
  }

  /**
   * Only the first stack recorded on a thread is kept. When a failure rethrows out through nested
   * evalTemplatesAsChildren calls, the innermost level saves its trace and the outer levels find
   * it already set. Any error while building the trace is swallowed so that the original exception
   * still propagates.
   */
  public static final void saveSdlStack(Template source, Throwable t, Scope scope) {
    try {
      String stack = ThreadLocalData.getSdlStack();
      if (stack == null) {
        StringBuilder buff = new StringBuilder();

        // Only a Tag source adds its own file:line frame; the source may be null or a template
        // that is not a Tag.
        if (source instanceof Tag) {
          ((Tag) source).addToStack(scope, buff);
        }

        scope.buildStackTrace(buff);
        stack = buff.toString();
        // Save it where it can be accessed later, in a jsp or sdl error.
        ThreadLocalData.setSdlStack(stack);
      }
    } catch (Throwable e) {
      // don't allow this stuff to cause other problems.
    }
  }

  public static final Resource changeCurrentScope(Scope scope) {
    return changeCurrentScope(scope.getContext(), scope);
  }

  /**
   * Returns the Resource that undoes the scope change. A null context gives a no-op resource, so
   * try-with-resources callers need no special case.
   */
  public static final Resource changeCurrentScope(Context context, Scope newScope) {
    if (context == null) {
      return ResourceUtil.NO_OP_RESOURCE;
    }
    return context.changeScope(newScope);
  }

  /**
   * Precedence: a project named in the tag's attributes, then the scope's current project, then
   * the single project of the current journal request.
   */
  public static final Project getDefaultProject(Tag tag, Scope scope) {
    Project fromAttrs = ProjectTag.getProjectFromAttributes(tag, scope);
    if (fromAttrs != null) {
      return fromAttrs;
    }
    Project fromScope = scope.getCurrentProject();
    if (fromScope != null) {
      return fromScope;
    }
    return scope.getCurrentJournalRequest().getOnlyProject();
  }

  /**
   * Precedence: a user named in the attributes, then the scope's current user, then the journal
   * request's target user if it has one, and finally the context's user.
   */
  public static final User getDefaultUser(Tag tag, Scope scope) {
    User fromAttrs = UserTag.getUserFromAttributes(tag, scope);
    if (fromAttrs != null) {
      return fromAttrs;
    }
    User fromScope = scope.getCurrentUser();
    if (fromScope != null) {
      return fromScope;
    }
    if (scope.getCurrentJournalRequest().hasTargetUser()) {
      return scope.getCurrentJournalRequest().getTargetUser();
    }
    return scope.getContext().getUser();
  }

  /**
   * Defers the lookup until get() is called, so attributes and scope are read at that time rather
   * than now.
   */
  public static final Supplier<Project> getDefaultProjectProvider(Tag tag, Scope scope) {
    return () -> getDefaultProject(tag, scope);
  }

  public static final Supplier<User> getDefaultUserProvider(Tag tag, Scope scope) {
    return () -> getDefaultUser(tag, scope);
  }

  // TODO: unexpected exceptions should use this failure-mode check?
  public static final void onFailed(Scope scope, Exception error, FailureMode mode, String opDesc) {
    switch (mode) {
      case ERROR:
        if (error instanceof TractionRuntimeException) {
          throw (TractionRuntimeException) error;
        } else {
          throw new TractionRuntimeException(error.getMessage(), error);
        }

      case WARNING:
        String message = opDesc + " failed";

        if (TractionException.isFriendly(error)) {
          Debug.logWarning(Debug.sdl, error, message, scope);
        } else {
          Debug.logError(error, message, scope);
        }
        break;

      case IGNORE:
        Debug.logInfo(Debug.problems, opDesc + " failed", scope);
        break;

      default:
        break;
    }
  }

  /**
   * Returns null both for attributes with no modification type and for SET-type attributes, so
   * getSearchModificationsFromAttributes keeps only the other types.
   */
  public static final StickyJournalRequestModifications.SearchModification getSearchModificationFromAttribute(Attribute attr, Scope scope) {
    StickyJournalRequestModifications.SearchModificationType type = StickyJournalRequestModifications.SearchModificationType.fromAttributeName(attr);

    if (type == null) {
      return null;
    }

    if (type == StickyJournalRequestModifications.SearchModificationType.SET) {
      return null;
    }

    return StickyJournalRequestModifications.SearchModification.createInstanceForAttribute(attr, scope);
  }

  protected final static Configuration viewConfig(Scope scope) {
    return scope.getContext().getViewAssembly().getConfiguration();
  }

  /**
   * Inner class bound to the enclosing tag. Each getter evaluates the matching attribute against
   * the stored scope at call time, so a journal request sees the current attribute values rather
   * than a snapshot.
   */
  @Beta
  public class TagAttributesStickyJournalRequestModifications implements StickyJournalRequestModifications {

    protected final Scope scope;
    protected final String requestType;
    protected final Class<? extends EntryFormat> defaultEntryFormat;

    public TagAttributesStickyJournalRequestModifications(Scope scope) {
      this(scope, null);
    }

    public TagAttributesStickyJournalRequestModifications(Scope scope, String requestType) {
      this(scope, requestType, null);
    }

    /**
     * requestType and defaultEntryFormat may both be null; the shorter constructors pass null for
     * them.
     */
    public TagAttributesStickyJournalRequestModifications(Scope scope, String requestType, Class<? extends EntryFormat> defaultEntryFormat) {
      this.scope = scope;
      this.requestType = requestType;
      this.defaultEntryFormat = defaultEntryFormat;
    }

    @Override
    public JournalRequest.FilterProvider getFilterProvider() {
      return getTagAttributeFilterProvider(scope);
    }

    @Override
    public String getRequestType() {
      return requestType;
    }

    @Override
    public String getRenderer() {
      return getAttributeValue("renderer", scope);
    }

    @Override
    public String getVolume() {
      return getAttributeValue("volume", scope);
    }

    @Override
    public String getCommentVolume() {
      return getAttributeValue("commentvolume", scope);
    }

    @Override
    public String getFocusRangeStartDate() {
      return getAttributeValue("sdate", scope);
    }

    @Override
    public String getFocusRangeEndDate() {
      return getAttributeValue("edate", scope);
    }

    @Override
    public String getFocusRangeSlice() {
      return getAttributeValue("slice", scope);
    }

    /**
     * Comes from the scope's current journal request, not from an attribute.
     */
    @Override
    public Date getCurrentFocusRangeFocusDate() {
      return scope.getCurrentJournalRequest().getFocusRange().getFocusDate();
    }

    @Override
    public String getProj() {
      return getAttributeValue("proj", scope);
    }

    @Override
    public String getFind() {
      return getAttributeValue("find", scope);
    }

    @Override
    public String getSearch() {
      return getAttributeValue("search", scope);
    }

    @Override
    public Class<? extends EntryFormat> getDefaultEntryFormat() {
      return defaultEntryFormat;
    }

    /**
     * The "entryformat" attribute names a class that must be an EntryFormat subclass. A blank
     * value, an unknown class or a wrong type falls back to defaultEntryFormat; the last two also
     * log a warning.
     */
    @Override
    public Class<? extends EntryFormat> getEntryFormat() {
      String entryFormatClassName = getAttributeValue("entryformat", scope);
      if (StringUtils.isNotBlank(entryFormatClassName)) {
        try {
          return Class.forName(entryFormatClassName).asSubclass(EntryFormat.class);
        } catch (Exception e) {
          Debug.logWarning(Debug.sdl, e, "Can't create EntryFormat class " + entryFormatClassName);
        }
      }
      return defaultEntryFormat;
    }

    /**
     * A missing or unparseable "sort" gives -1.
     */
    @Override
    public int getSort() {
      return NativeTypeConversion.string2int(getAttributeValue("sort", scope), -1);
    }

    @Override
    public Comparator<? super Entry> getCustomSortComparator() {
      return null;
    }

    @Override
    public String getExcludeEntryTypes() {
      return getAttributeValue("excludetypes", scope);
    }

    @Override
    public String getIncludeEntryTypes() {
      return getAttributeValue("includetypes", scope);
    }

    @Override
    public boolean skipComments() {
      return NativeTypeConversion.stringToBoolean(getAttributeValue("skipcomments", scope), false);
    }

    /**
     * No standard modifications are contributed; all come from the tag's attributes in
     * getCustomSearchModifications.
     */
    @Override
    public Iterable<SearchModification> getStandardSearchModifications() {
      return ImmutableList.of();
    }

    @Override
    public Iterable<SearchModification> getCustomSearchModifications() {
      return getSearchModificationsFromAttributes(scope);
    }

    /**
     * A missing or unparseable value gives 0.
     */
    @Override
    public int getSuggestedMaxCandidateResults() {
      return NativeTypeConversion.stringToInt(getAttributeValue("suggestedMaxCandidates", scope), 0);
    }

  }

  /**
   * Date formatting options whose property source is the tag's own attributes, evaluated in the
   * given scope.
   */
  public class DefaultSDLTagUTCDisplayDateFormatOptions extends UTCDisplayDateFormats.GetPropertyOptions {

    public DefaultSDLTagUTCDisplayDateFormatOptions(Scope scope) {
      super(scope.getContext(), getAttributesAsGetProperty(scope));
    }

    /**
     * A "gwt" attribute overrides the inherited auto-update setting for relative dates; without it
     * the superclass value is used.
     */
    @Override
    public boolean useAutoUpdateHtmlForRelativeDates() {
      return SimpleProperties.loadBoolean(this.props, "gwt", super.useAutoUpdateHtmlForRelativeDates());
    }
  }

  /**
   * Pairs a snapshot of a variable's value with a write-back. update() stores the new value
   * through setVariable and always reports success, but value() keeps returning the value captured
   * at construction.
   */
  private final class UpdateableVariableValue<T> implements UpdateableValue<T> {
    private final Scope scope;
    private final String variableName;
    private final T value;

    private UpdateableVariableValue(Scope scope, String variableName, T value) {
      this.scope = scope;
      this.variableName = variableName;
      this.value = value;
    }

    @Override
    public final T value() {
      return value;
    }

    @Override
    public final boolean update(Object newValue) {
      setVariable(scope, variableName, newValue);
      return true;
    }
  }

  /**
   * Shared empty arrays, used as initial values and as the result for "none".
   */
  public static final Template[] NO_CHILDREN = new Template[] {};
  public static final Attribute[] NO_ATTRIBUTES = new Attribute[] {};

  /**
   * Both arrays are replaced whole on every change and never modified in place. A reader iterating
   * one keeps a consistent snapshot, and the volatile field publishes the new array to other
   * threads.
   */
  private volatile Attribute[] attributes = NO_ATTRIBUTES;
  private volatile Template[] children = NO_CHILDREN;
  private volatile String filename;
  private volatile int lineNumber;

  /**
   * Null until setConfiguration runs; getVariable and setVariable dereference it directly.
   */
  private volatile VariableStrategySupplier variables;

  @Override
  public String toString() {
    return super.toString() + ":" + filename + "@" + lineNumber;
  }

  /**
   * Loads the strategy with the errors writer so that configuration problems are reported there.
   * The result is discarded and the method always returns false.
   */
  @Override
  public boolean validateConfiguration(Configuration config, PrintWriter errors) {
    VariableStrategySupplier.loadInstance(config, errors);
    return false;
  }

  /**
   * When no strategy is configured (loadInstance returns null), falls back to the local-variable
   * strategy.
   */
  @Override
  public void setConfiguration(Configuration config) {
    super.setConfiguration(config);
    variables = ObjectUtils.defaultIfNull(VariableStrategySupplier.loadInstance(config, null), VariableStrategySupplier.VARIABLE_STRATEGY_LOCAL);
  }

  public abstract void eval(Scope scope, PrintWriter out)
      throws IOException;

  /**
   * Adapts a TractionWriter to the PrintWriter overload; the adapter is closed once evaluation
   * finishes.
   */
  public void eval(Scope scope, TractionWriter out) throws IOException {
    try (PrintWriter pw = out.asPrintWriter()) {
      eval(scope, pw);
    }
  }

  /**
   * Copy-and-append: two existing attributes yield a new three-element array holding the old two
   * plus a, which then replaces the field.
   */
  public void addAttribute(Attribute a) {
    Attribute[] newAttrs = new Attribute[attributes.length + 1];
    System.arraycopy(attributes, 0, newAttrs, 0, attributes.length);
    newAttrs[attributes.length] = a;
    attributes = newAttrs;
  }

  public void addChild(Template t) {
    Template[] newChildren = new Template[children.length + 1];
    System.arraycopy(children, 0, newChildren, 0, children.length);
    newChildren[children.length] = t;
    children = newChildren;
  }

  /**
   * Copies the caller's array so later edits to it do not reach the tag. Null or empty input
   * shares NO_CHILDREN.
   */
  public void setChildren(Template[] newChildren) {
    if (ArrayUtils.isEmpty(newChildren)) {
      this.children = NO_CHILDREN;
    } else {
      Template[] newChildrenCopy = new Template[newChildren.length];
      System.arraycopy(newChildren, 0, newChildrenCopy, 0, newChildren.length);
      this.children = newChildrenCopy;
    }
  }

  public boolean hasChildren() {
    if (children.length > 0) {
      return true;
    }
    return false;
  }

  /**
   * Collects LoopNone children in order, recursing into PassThroughTag and IncludeTag children so
   * that LoopNone nested inside them counts as if it were direct. Any other child, including its
   * descendants, is skipped. canCacheResult is only passed along to the recursive calls.
   */
  public List<LoopNone> getVirtualLoopNoneChildren(Scope scope, boolean[] canCacheResult) {
    if (!hasChildren()) {
      return Collections.emptyList();
    }

    List<LoopNone> nones = new ArrayList<>();
    for (Template child : children) {
      Tag virtualTag = virtualLoopNoneChildrenTag(child);
      if (virtualTag != null) {
        nones.addAll(virtualTag.getVirtualLoopNoneChildren(scope, canCacheResult));
        continue;
      }

      if (child instanceof LoopNone) {
        nones.add((LoopNone) child);
        continue;
      }
    }
    return nones;
  }

  public void setFilename(String f) {
    filename = f;
  }

  public void setLineNumber(int ln) {
    lineNumber = ln;
  }

  public String getFilename() {
    return filename;
  }

  public int getLineNumber() {
    return lineNumber;
  }

  /**
   * Uses the configured tag name when a configuration exists, otherwise the Java class name; scope
   * is not consulted here.
   */
  public String getTagNameForStack(Scope scope) {
    String name;
    Configuration config = getConfiguration();
    if (config != null) {
      name = config.getName();
    } else {
      name = getClass().getName();
    }
    return name;
  }

  /**
   * Appends one frame such as "\nmain.sdl:12: if". saveSdlStack puts this frame ahead of the
   * scope's own trace.
   */
  public void addToStack(Scope scope, StringBuilder stack) {
    stack.append('\n');
    stack.append(filename);
    stack.append(':');
    stack.append(lineNumber);
    stack.append(": ");
    stack.append(getTagNameForStack(scope));
  }

  /**
   * The first unnamed attribute, or null when every attribute is named.
   */
  public Attribute getCarAttribute() {
    for (Attribute a : attributes) {
      if (a.isUnnamed()) {
        return a;
      }
    }
    return null;
  }

  // this returns all the unnamed attributes *after* car is stripped!
  public Attribute[] getCdrAttributes() {
    int count = 0;
    for (Attribute a : attributes) {
      if (a.isUnnamed()) {
        count++;
      }
    }

    if (count > 0) {
      Attribute[] ret = new Attribute[count - 1];
      count = 0;
      for (Attribute a : attributes) {
        if (a.isUnnamed()) {
          if (count > 0) {
            ret[count - 1] = a;
          }
          count++;
        }
      }
      return ret;
    } else {
      return NO_ATTRIBUTES;
    }
  }

  /**
   * Returns the live array, not a copy; writing into it changes the tag.
   */
  public Attribute[] getAttributes() {
    return attributes;
  }

  public Template[] getChildren() {
    return children;
  }

  /**
   * With duplicate names the first match wins. getAttributesByName and attributeValues return all
   * of them.
   */
  public Attribute getAttributeByName(String name) {
    for (Attribute attr : attributes) {
      if (Objects.equals(name, attr.getName())) {
        return attr;
      }
    }
    return null;
  }

  public boolean hasAttribute(String name) {
    for (Attribute attr : attributes) {
      if (Objects.equals(name, attr.getName())) {
        return true;
      }
    }
    return false;
  }

  public final String getAttributeValue(String name, Scope scope) {
    return getAttributeValue(name, scope, null);
  }

  /**
   * The default applies only when the attribute is absent or evaluates to null. An empty string is
   * returned as it is.
   */
  public String getAttributeValue(String name, Scope scope, String defaultValue) {
    Attribute attr = getAttributeByName(name);
    if (attr == null) {
      return defaultValue;
    }

    String value = attr.eval(scope);
    if (value == null) {
      return defaultValue;
    }

    return value;
  }

  public final boolean getBooleanAttributeValue(String name, Scope scope) {
    return getBooleanAttributeValue(name, scope, false);
  }

  public final boolean getBooleanAttributeValue(String name, Scope scope, boolean defaultValue) {
    return NativeTypeConversion.stringToBoolean(getAttributeValue(name, scope), defaultValue);
  }

  /**
   * Integer.MIN_VALUE marks "missing or unparseable", so callers can tell it apart from real
   * values.
   */
  public final int getIntAttributeValue(String name, Scope scope) {
    return getIntAttributeValue(name, scope, Integer.MIN_VALUE);
  }

  public final int getIntAttributeValue(String name, Scope scope, int defaultValue) {
    return NativeTypeConversion.stringToInt(getAttributeValue(name, scope), defaultValue);
  }

  /**
   * Stops at the first name that exists, even if its value is null or blank. With names ("a", "b")
   * and an "a" that evaluates to null, the result is null and "b" is never checked.
   */
  public final String getFirstAttributeValue(Scope scope, String... names) {
    for (String name : names) {
      Attribute attr = getAttributeByName(name);
      if (attr != null) {
        return attr.eval(scope);
      }
    }
    return null;
  }

  /**
   * Returns possibly multiple values from a single attribute. Returns an empty stream if the attribute does not exist or
   * its value is blank, or one or more trimmed values if the attribute's value is non-blank.
   */
  @Beta
  public final Stream<String> attributeValueToStream(String name, Scope scope) {
    return attributeValueToStream(name, scope, null);
  }

  /**
   * Same as {@link #attributeValueToStream(String, Scope)} but uses {@code defaultValue} if the attribute is missing / has a
   * null value.
   */
  @Beta
  public final Stream<String> attributeValueToStream(String name, Scope scope, String defaultValue) {
    String attributeValue = getAttributeValue(name, scope, defaultValue);
    if (StringUtils.isBlank(attributeValue)) {
      return Stream.empty();
    }
    return StringUtil.getTrimmedNonEmptyListElements(attributeValue);
  }

  /**
   * Same as {@link #attributeValueToStream(String, Scope, String)} but maps each value with the given converter.
   */
  @Beta
  public final <T> Stream<T> attributeValueToStream(String name, Scope scope, String defaultValue, Function<String, T> converter) {
    return attributeValueToStream(name, scope, defaultValue).map(converter);
  }

  /**
   * Same as {@link #attributeValueToStream(String, Scope)} but evaluates multiple attributes in the order given.
   *
   * @return the values of the first defined attribute
   */
  @Beta
  public final Stream<String> firstDefinedAttributeValueToStream(Scope scope, String... names) {
    String attributeValue = getFirstAttributeValue(scope, names);
    if (StringUtils.isBlank(attributeValue)) {
      return Stream.empty();
    }
    return StringUtil.getTrimmedNonEmptyListElements(attributeValue);
  }

  /**
   * Every attribute with this name, evaluated in declaration order; a value may be null.
   */
  public final String[] getAttributeValues(String name, Scope scope) {
    return attributeValues(name, scope).toArray(String[]::new);
  }

  public String getAttributeValueTrimmedOrNull(String name, Scope scope) {
    return StringUtils.trimToNull(getAttributeValue(name, scope, null));
  }

  public String getAttributeValueTrimmedOrEmpty(String name, Scope scope) {
    return StringUtils.trimToEmpty(getAttributeValue(name, scope, null));
  }

  public Supplier<String> getAttributeValueSupplier(String attrName, Scope scope, String defaultValue) {
    return () -> getAttributeValue(attrName, scope, defaultValue);
  }

  public final Stream<Attribute> attributes() {
    return Arrays.stream(this.attributes);
  }

  public final Stream<Attribute> attributes(Predicate<? super Attribute> test) {
    return attributes().filter(test);
  }

  public final Stream<Attribute> attributesByName(final String name) {
    return attributes(attr -> Objects.equals(name, attr.getName()));
  }

  public final Stream<String> attributeValues(final String name, final Scope scope) {
    return attributesByName(name).map(attr -> attr.eval(scope));
  }

  public Attribute[] getAttributesByName(String name) {
    return attributesByName(name).toArray(Attribute[]::new);
  }

  /**
   * A name that appears twice keeps the value of its last occurrence, because later puts overwrite
   * earlier ones.
   */
  public Map<String, String> evalAttributes(Scope scope) {
    Map<String, String> ret = new HashMap<>();
    for (Attribute attr : attributes) {
      ret.put(attr.getName(), attr.eval(scope));
    }
    return ret;
  }

  public void evalChildren(Scope scope, PrintWriter out) throws IOException {
    evalTemplatesAsChildren(scope, out, Arrays.asList(getChildren()));
  }

  /**
   * Runs the children for their side effects, such as setting variables, and discards their
   * output.
   */
  public final void evalChildrenIgnoringOutput(Scope scope) throws IOException {
    evalChildren(scope, NullPrintWriter.createDefaultInstance());
  }

  /**
   * Captures the children's output as a string; an IOException during evaluation propagates.
   */
  public final String getEvalChildrenResult(Scope scope) throws IOException {
    return StringWriteUtil.getPrintedString(getEvalChildrenOperation(scope), IOException.class);
  }

  /**
   * If evaluation fails, whatever was printed before the failure is still returned, with the
   * failure logged under the sdltag category.
   */
  public final String getFullOrPartialEvalChildrenResult(Scope scope) {
    return StringWriteUtil.getFullOrPartialPrintedString(getEvalChildrenOperation(scope), Debug.sdltag);
  }

  @Beta
  public final String evalNestedTemplate(Scope parentScope, Template template) {
    Scope localScope;
    if (template instanceof Tag) {
      localScope = parentScope.create((Tag) template);
    } else {
      localScope = parentScope.create(this);
    }

    try {
      return template.getEvalResult(localScope);
    } catch (IOException e) {
      logWarning(localScope, e, "Failed to evaluate " + template);
    } catch (RuntimeException e) {
      Debug.logError(e, "Failed to evaluate " + template, localScope);
    }

    return null;
  }

  /**
   * Builds an include template from the spec through the context's SDL factory, then evaluates it.
   */
  public final boolean setPropertyFromTemplateEval(Scope scope, PutProperty props, String propertyName, String templateSpec) {
    Template template = scope.getContext().getSdlFactory().createInclude(templateSpec);
    return setPropertyFromTemplateEval(scope, props, propertyName, template);
  }

  /**
   * Looks up the variable with a '*' prefix, so "body" reads "*body". A Template found there is
   * used; any other value, including null, falls back to the default spec.
   */
  public final boolean setPropertyFromVariableTemplateEval(Scope scope, PutProperty props, String propertyName, String templateVariableName, String defaultTemplateSpec) {
    Object object = getVariable(scope, '*' + templateVariableName);
    if (object instanceof Template) {
      return setPropertyFromTemplateEval(scope, props, propertyName, (Template) object);
    } else {
      return setPropertyFromTemplateEval(scope, props, propertyName, defaultTemplateSpec);
    }
  }

  /**
   * The property is only written when evaluation succeeded; false tells the caller nothing was
   * set.
   */
  public final boolean setPropertyFromTemplateEval(Scope parentScope, PutProperty props, String propertyName, Template template) {
    String value = evalNestedTemplate(parentScope, template);
    if (value == null) {
      return false;
    }

    props.putProperty(propertyName, value);
    return true;
  }

  /**
   * A missing or unparseable "max" means no limit, and so does -1: "10" gives 10 and "-1" gives
   * Integer.MAX_VALUE. Other negative values pass through unchanged.
   */
  public int getMaxAttribute(Scope scope) {
    int max = NativeTypeConversion.stringToInt(getAttributeValue(ATTR_MAX, scope), Integer.MAX_VALUE);
    if (max == -1) {
      max = Integer.MAX_VALUE;
    }
    return max;
  }

  public final int getSkipAttribute(Scope scope) {
    return NativeTypeConversion.stringToInt(getAttributeValue(Tag.ATTR_SKIP, scope), 0);
  }

  public void applySkipAttribute(Scope scope, Iterator<?> iter) {
    applySkip(getSkipAttribute(scope), iter);
  }

  /**
   * Zero and negative skips leave the iterator alone; Iterators.advance stops early if the
   * iterator runs out.
   */
  public void applySkip(int skip, Iterator<?> iter) {
    if (skip > 0) {
      Iterators.advance(iter, skip);
    }
  }

  /**
   * The loop-state accessors below read the scope's current LoopState and keep no state of their
   * own.
   */
  public final boolean isFirstLoop(Scope scope) {
    return scope.getLoopState().isFirst();
  }

  public final boolean isLastLoop(Scope scope) {
    return scope.getLoopState().isLast();
  }

  public final boolean isInnerLoop(Scope scope) {
    return scope.getLoopState().isInner();
  }

  public final boolean isOddLoop(Scope scope) {
    return scope.getLoopState().isOdd();
  }

  public final boolean isMaxedLoop(Scope scope) {
    return scope.getLoopState().isMaxed();
  }

  public final boolean isOnlyLoop(Scope scope) {
    return scope.getLoopState().isOnly();
  }

  public final boolean isNoneLoop(Scope scope) {
    return scope.getLoopState().isNone();
  }

  public final JournalRequest.FilterProvider getTagAttributeFilterProvider(Scope scope) {
    return new TagAttributeFilterProvider(this, scope);
  }

  /**
   * Uses typeName as the request type and gives no default entry format.
   */
  public StickyJournalRequestModifications getStickyJournalRequestModifications(Scope scope, String typeName) {
    return new TagAttributesStickyJournalRequestModifications(scope, typeName);
  }

  /**
   * With no attributes, returns a shared empty list. Otherwise each new iterator re-reads the
   * attributes and evaluates them against scope, so the result is computed lazily and again on
   * every iteration.
   */
  public final Iterable<StickyJournalRequestModifications.SearchModification> getSearchModificationsFromAttributes(final Scope scope) {
    if (ArrayUtils.isEmpty(attributes)) {
      return ImmutableList.of();
    } else {
      return () -> attributes()
        .map(attr -> getSearchModificationFromAttribute(attr, scope))
        .filter(Objects::nonNull)
        .iterator();
    }
  }

  /**
   * Messages get a " (tag: name)" suffix so that log lines identify the tag.
   */
  public void logWarning(Scope scope, Throwable e, String message) {
    Debug.logWarning(Debug.sdltag, e, getMessageWithTagName(message), scope);
  }

  public void logInfo(Scope scope, Throwable e, String message) {
    Debug.logInfo(Debug.sdltag, e, getMessageWithTagName(message), scope);
  }

  /**
   * Wraps the description in a MissingObjectException so that it is logged with the same text as
   * other missing-object cases.
   */
  public void logMissingVariableWarning(Scope scope, String variableName, String desc) {
    logMissingObjectWarning(scope, new MissingObjectException("Missing variable '" + variableName + "': " + desc));
  }

  public void logMissingObjectWarning(Scope scope, Throwable e) {
    logWarning(scope, e, "Failed to retrieve a target object from scope");
  }

  public void logMissingObjectWarning(Scope scope, Class<?> clazz) {
    logMissingObjectWarning(scope, new MissingObjectException(clazz.getSimpleName()));
  }

  public void logMissingObjectWarning(Scope scope, Class<?> clazz, String message) {
    logMissingObjectWarning(scope, new MissingObjectException(clazz.getSimpleName() + ": " + message));
  }

  /**
   * The ConfigurationException names the missing attribute, for example "proj attribute missing.".
   */
  public void logMissingAttributeWarning(Scope scope, String attributeName) {
    logWarning(scope, new ConfigurationException(attributeName + " attribute missing."),
      "Failed to retrieve a required attribute value");
  }

  public final <T, R> R getValueFromCurrentObject(Scope scope, Class<? extends T> type, Function<Scope, ? extends T> getCurrent, Function<? super T, ? extends R> current2value, R defaultValue) {
    return VariableUtil.getValueFromCurrentObject(this, scope, type, getCurrent, current2value, defaultValue);
  }

  public final Function<UTCDisplayDate, String> getSdlTagDateFormatter(Scope scope) {
    return date -> UTCDisplayDateFormats.getFormattedDate(date, getUTCDisplayDateFormattingOptions(scope));
  }

  /**
   * The strategy is asked for a retrieval function for this scope on every call. A null result is
   * returned as it is; the overloads below substitute a default value or supplier.
   */
  public final Object getVariable(Scope scope, String name) {
    return this.variables.retrievalStrategy(scope).apply(name);
  }

  public final Object getVariable(Scope scope, String name, Object defaultValue) {
    return ObjectUtils.defaultIfNull(this.variables.retrievalStrategy(scope).apply(name), defaultValue);
  }

  public final Object getVariable(Scope scope, String name, Supplier<?> getDefault) {
    return ObjectsUtil.defaultIfNull(this.variables.retrievalStrategy(scope).apply(name), getDefault);
  }

  public final void setVariable(Scope scope, String name, Object value) {
    this.variables.assignmentStrategy(scope).accept(name, value);
  }

  /**
   * "index" is the same literal as ATTR_INDEX.
   */
  public final Object getValueFromVariable(Scope scope, String variableName) {
    return getValueFromVariable(scope, variableName, "index");
  }

  public final Object getValueFromVariable(Scope scope, String variableName, String indexAttributeName) {
    return VariableUtil.getValueFromVariable(this, scope, variableName, indexAttributeName);
  }

  public final UpdateableValue<Object> getUpdateableValueFromVariable(Scope scope, String variableName) {
    return getUpdateableValueFromVariable(scope, variableName, ATTR_INDEX);
  }

  public final UpdateableValue<Object> getUpdateableValueFromVariable(Scope scope, String variableName, String indexAttributeName) {
    return VariableUtil.getUpdateableValueFromVariable(this, scope, variableName, indexAttributeName);
  }

  public final void updateOrInitializeValueInVariable(Scope scope, String variableName) {
    updateOrInitializeValueInVariable(scope, variableName, ATTR_INDEX);
  }

  /**
   * Reads the current value, asks getUpdatedValue for a new one and writes back only when the two
   * differ by equals. A null updateable logs a warning and stops.
   */
  public final void updateOrInitializeValueInVariable(Scope scope, String variableName, String indexAttributeName) {
    UpdateableValue<Object> updateable = getUpdateableValueFromVariable(scope, variableName, indexAttributeName);
    if (updateable == null) {
      logWarning(scope, new MissingObjectException("updateable"), "");
      return;
    }

    Object value = updateable.value();
    Object newValue = getUpdatedValue(scope, value);
    if (! Objects.equals(value, newValue)) {
      updateable.update(newValue);
    }
  }

  @Beta
  public final VariableStrategySupplier getVariableRetrievalStrategy() {
    return variables;
  }

  /**
   * Read-only property view over the tag's attributes, evaluated in the given scope.
   */
  public final GetProperty getAttributesAsGetProperty(final Scope scope) {
    return new TagAttributeGetProperty(this, scope);
  }

  public final Supplier<Object> getVariableValueSupplier(final Scope scope, final String variableName) {
    return () -> getVariable(scope, variableName);
  }

  /**
   * The variable is looked up each time the view is read, through the supplier.
   */
  public final GetProperty getGetPropertyVariable(final Scope scope, final String variableName) {
    return IndexableObjectUtil.objectAsGetProperty(getVariableValueSupplier(scope, variableName));
  }

  /**
   * Evaluates given child templates using the given scope and the given output writer.
   *
   * Exceptions thrown during evaluation invoke {@link #saveSdlStack(Template, Throwable, Scope)} which saves the current
   * template trace.
   */
  protected final void evalTemplatesAsChildren(Scope scope, PrintWriter out, Iterable<? extends Template> templates) throws IOException {
    // Tracks the child that is running so that the saved stack points at the child that failed.
    Template curchild = null;
    try {
      // The scope change is undone even when a child throws. An IOException leaves without a saved
      // stack, because only runtime exceptions and errors are caught below.
      try (Resource scopeChange = changeCurrentScope(scope)) {
        for (Template child : templates) {
          curchild = child;
          curchild.eval(scope, out);
        }
      }
    } catch (RuntimeException | Error e) {
      saveSdlStack(curchild, e, scope);
      throw e;
    }
  }

  /**
   * Returns an operation for evaluating this tag's children as an {@link Consumer}.
   *
   * @see #getEvalChildrenResult(Scope)
   * @see #getFullOrPartialEvalChildrenResult(Scope)
   */
  protected final Consumer<PrintWriter> getEvalChildrenOperation(Scope scope) {
    // IOUtil.runIOOperation lets an operation that throws IOException run inside a plain Consumer.
    return out -> IOUtil.runIOOperation(() -> evalChildren(scope, out));
  }

  /**
   * Run the given action and perform default error handling on runtime exceptions.
   */
  protected final void runWithDefaultErrorHandling(Scope scope, final Runnable r) {
    // MessageException is caught before the general RuntimeException, so it goes through the
    // "failed" attribute's mode (IGNORE by default). In ERROR mode onFailed rethrows, so the
    // exception escapes this method.
    try {
      r.run();
    } catch (NullPointerException e) {
      logMissingObjectWarning(scope, e);
    } catch (MessageException e) {
      onFailed(scope, e, getFailureMode(scope), getName() + " tag eval");
    } catch (RuntimeException e) {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }

  /**
   * Run the given action and perform default error handling on runtime exceptions.
   */
  protected final void runIOOperationWithDefaultErrorHandling(Scope scope, final IOUtil.IOOperation operation) throws IOException {
    // Same handling as runWithDefaultErrorHandling, except that an IOException from the operation
    // propagates to the caller.
    try {
      operation.run();
    } catch (NullPointerException e) {
      logMissingObjectWarning(scope, e);
    } catch (MessageException e) {
      onFailed(scope, e, getFailureMode(scope), getName() + " tag eval");
    } catch (RuntimeException e) {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }

  /**
   * Run the given action and perform SDL tag default handling on runtime exceptions and {@link IOException}.
   */
  protected final void runIOOperationWithExtraErrorHandling(Scope scope, final IOUtil.IOOperation operation) {
    // An IOException is routed through onFailed as well; in ERROR mode it is rethrown wrapped in a
    // TractionRuntimeException.
    try {
      operation.run();
    } catch (NullPointerException e) {
      logMissingObjectWarning(scope, e);
    } catch (IOException | MessageException e) {
      onFailed(scope, e, getFailureMode(scope), getName() + " tag eval");
    } catch (RuntimeException e) {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }

  /**
   * @see #printIfNotEmpty(PrintWriter, String)
   */
  protected final void writeNonEmptyWithDefaultErrorHandling(Scope scope, PrintWriter out, Supplier<String> getValue) {
    // Errors raised while computing the value are handled like runWithDefaultErrorHandling, and
    // nothing is written when they occur.
    try {
      printIfNotEmpty(out, getValue.get());
    } catch (NullPointerException e) {
      logMissingObjectWarning(scope, e);
    } catch (MessageException e) {
      onFailed(scope, e, getFailureMode(scope), getName() + " tag eval");
    } catch (RuntimeException e) {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }

  /**
   * Returns the supplied object, or {@code defaultValue} if retrieving it fails.
   */
  protected final <T> T getObjectWithDefaultErrorHandling(Scope scope, Supplier<T> getObject, T defaultValue) {
    // Any failure handled here yields defaultValue, unless ERROR mode makes onFailed rethrow.
    try {
      return getObject.get();
    } catch (NullPointerException e) {
      logMissingObjectWarning(scope, e);
    } catch (MessageException e) {
      onFailed(scope, e, getFailureMode(scope), getName() + " tag eval");
    } catch (RuntimeException e) {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
    return defaultValue;
  }

  /**
   * Retrieve a document from the API with result handling.
   *
   * @return A new document instance or {@code null} in case of an error
   */
  protected final <D, X extends DocumentLoadFailedException> D applyLoaderWithDefaultErrorHandling(Scope scope, Loader<D, X> loader) {
    // An AuthenticationException goes to defaultOnDenied, which may end the view or throw. Load
    // failures and message failures follow the "failed" mode. Every handled path that does not
    // throw returns null.
    try {
      return loader.load();
    } catch (AuthenticationException e) {
      defaultOnDenied(scope, e);
    } catch (NullPointerException e) {
      logMissingObjectWarning(scope, e);
    } catch (DocumentLoadFailedException | MessageException e) {
      onFailed(scope, e, getFailureMode(scope), getName() + " tag eval");
    } catch (RuntimeException e) {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
    return null;
  }

  /**
   * Retrieve a document from the API, leaving authentication and load failures to the caller.
   *
   * @return A new document instance or {@code null} in case of an unexpected error
   */
  protected final <D, X extends DocumentLoadFailedException> D applyLoaderWithDefaultUnexpectedErrorHandling(Scope scope, Loader<D, X> loader) throws AuthenticationException, X {
    // Authentication and load exceptions propagate to the caller; only null pointers, message
    // failures and other runtime errors are handled here.
    try {
      return loader.load();
    } catch (NullPointerException e) {
      logMissingObjectWarning(scope, e);
    } catch (MessageException e) {
      onFailed(scope, e, getFailureMode(scope), getName() + " tag eval");
    } catch (RuntimeException e) {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
    return null;
  }

  protected final void setFromAttribute(Scope scope, String attrName, PutProperty put, String propertyName, String defaultAttrVal) {
    setFromAttribute(scope, attrName, put, propertyName, defaultAttrVal, Function.identity());
  }

  /**
   * The default stands in when the attribute is missing or evaluates to null; the converter then
   * sees whichever value resulted, which may still be null.
   */
  protected final void setFromAttribute(Scope scope, String attrName, PutProperty put, String propertyName, String defaultAttrVal, Function<String, String> converter) {
    SimpleProperties.saveString(put, propertyName, converter.apply(getAttributeValue(attrName, scope, defaultAttrVal)));
  }

  protected final void setFromAttributeIfSpecified(Scope scope, String attrName, PutProperty put, String propertyName) {
    setFromAttributeIfSpecified(scope, attrName, put, propertyName, Function.identity());
  }

  /**
   * The property is left untouched unless the attribute evaluates to a non-null value.
   */
  protected final void setFromAttributeIfSpecified(Scope scope, String attrName, PutProperty put, String propertyName, Function<String, String> converter) {
    String attrVal = getAttributeValue(attrName, scope, null);
    if (attrVal != null) {
      SimpleProperties.saveString(put, propertyName, converter.apply(attrVal));
    }
  }

  @Beta
  protected Object getUpdatedValue(Scope scope, Object value) {
    logWarning(scope, new ConfigurationException(), "No getUpdatedValue implementation for this tag?");
    return value;
  }

  /**
   * Captures the variable's value now; a later update writes through setVariable without
   * refreshing that captured value.
   */
  protected final UpdateableValue<Object> basicUpdateableValue(Scope scope, String variableName) {
    return new UpdateableVariableValue<>(scope, variableName, getVariable(scope, variableName));
  }

  protected UTCDisplayDateFormats.Options getUTCDisplayDateFormattingOptions(Scope scope) {
    return new DefaultSDLTagUTCDisplayDateFormatOptions(scope);
  }

  /**
   * The "denied" attribute chooses the mode, with getDefaultDenied (IGNORE here) as the fallback.
   * LOGIN tries to redirect, logging a failed redirect, and then always throws
   * ViewCompleteException to stop rendering. ERROR throws the exception built by
   * createExceptionForDenied. IGNORE returns so the caller can continue.
   */
  protected final void defaultOnDenied(Scope scope, AuthenticationException e) {
    DeniedMode mode = DeniedMode.get(getAttributeValue(ATTR_DENIED, scope), getDefaultDenied(scope, e));
    switch (mode) {
      case LOGIN:
        try {
          e.bail(scope.getContext());
        } catch (IOException x) {
          Debug.logInfo(Debug.sdltag, x, "Failed to redirect to login");
        }
        throw new ViewCompleteException();
      case ERROR:
        throw createExceptionForDenied(scope, e);
      case IGNORE:
      default:
        // Does nothing.
        break;
    }
  }

  protected DeniedMode getDefaultDenied(Scope scope, AuthenticationException e) {
    return DeniedMode.IGNORE;
  }

  /**
   * The default denied exception wraps the authentication failure in a MessageException.
   */
  protected TractionRuntimeException createExceptionForDenied(Scope scope, AuthenticationException e) {
    return new MessageException(e);
  }

  /**
   * Creates a new scope and sets all this tag's attributes into that scope as variables.
   */
  protected final Scope createScopeWithAttributesAsVariables(Scope scope) {
    return createScopeWithAttributesAsVariables(scope, a -> true);
  }

  /**
   * Creates a new scope and sets this tag's attributes, except those named in {@code exceptions}, into that scope as
   * variables.
   */
  protected final Scope createScopeWithAttributesAsVariables(Scope scope, Set<String> exceptions) {
    // A null exceptions set copies every attribute.
    return createScopeWithAttributesAsVariables(scope, exceptions == null ? (a -> true) : (a -> ! exceptions.contains(a.getName())));
  }

  /**
   * Creates a new scope and sets this tag's matching attributes into that scope as variables.
   */
  protected final Scope createScopeWithAttributesAsVariables(Scope scope, Predicate<? super Attribute> attributeNameVariableSetTest) {
    // The new scope is created from this tag; both the parent and the new scope are passed on when
    // the attributes are copied.
    Scope s = scope.create(this);
    setAttributesAsVariables(scope, s, attributeNameVariableSetTest);
    return s;
  }

  /**
   * Sets this tag's matching attributes into the given scope as variables.
   */
  protected final void setAttributesAsVariables(Scope scope, Scope s, Predicate<? super Attribute> attributeNameVariableSetTest) {
    for (Attribute attr : getAttributes()) {
      if (attributeNameVariableSetTest.test(attr)) {
        VariableUtil.setAttributeAsVariable(scope, s, attr);
      }
    }
  }

  /**
   * Only a null attribute value falls through to the configuration property; an empty attribute
   * value is returned as it is.
   */
  protected String getAttributeValueOrConfigurationProperty(Scope scope, String attrName, String propName, String defaultValue) {
    String fromAttr = getAttributeValue(attrName, scope);
    if (fromAttr != null) {
      return fromAttr;
    }
    return SimpleProperties.loadString(getConfiguration(), propName, defaultValue);
  }

  protected FailureMode getFailureMode(Scope scope) {
    return getFailureMode(scope, FailureMode.IGNORE);
  }

  /**
   * Parses the "failed" attribute into a FailureMode, with defaultMode passed as the fallback for
   * a missing or unrecognized value.
   */
  protected FailureMode getFailureMode(Scope scope, FailureMode defaultMode) {
    return ObjectsUtil.enumFromString(FailureMode.class, getAttributeValue(ATTR_FAILED, scope), defaultMode);
  }

  /**
   * "Failed" on a tag named "include" becomes "Failed (tag: include)".
   */
  private final String getMessageWithTagName(String message) {
    StringBuilder messageWithTagName = new StringBuilder();
    messageWithTagName.append(message);
    messageWithTagName.append(" (tag: ");
    messageWithTagName.append(getName());
    messageWithTagName.append(")");
    return messageWithTagName.toString();
  }

  /**
   * These two tag types are looked through when collecting loop.none children; every other
   * template is treated as opaque, and null is returned for it.
   */
  private static final Tag virtualLoopNoneChildrenTag(Template template) {
    if (template instanceof PassThroughTag) {
      return (PassThroughTag) template;
    } else if (template instanceof IncludeTag) {
      return (IncludeTag) template;
    }

    return null;
  }
}
