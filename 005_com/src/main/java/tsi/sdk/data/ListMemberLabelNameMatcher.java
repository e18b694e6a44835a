package tsi.sdk.data;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.util.LabelNameUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.atom.NoProjectLabelName;
import core.traction.journal.atom.User_;
import core.traction.sdk.OtherUserContext;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.Context_;
import tsi.sdk.RapidSelector_;
import tsi.util.ThreadLocalData_;

/**
 * A label name matcher that is based on a list of member label name strings.
 * The optional {@link PatternLabelNameMatcher.PatternWrapper} allows control over the
 * names that are displayed (e.g. to use a short prefix or pattern for each
 * value specified).
 * 
 */
public final class ListMemberLabelNameMatcher extends AbstractLabelNameMatcher {
  
  /** The serialized type name. */
  public static final String TYPE_NAME_LIST = "list";
  
  /** The list member property name. */
  public static final String PROP_NAME_LIST = TYPE_NAME_LIST;
  
  /**
   * The list display names property name.
   * Assumes that display names will be in a parallel "<code>list</code>";
   * i.e. display name for value<var>n</var> is position <var>n-1</var> in
   * the list of display names.
   */
  private static final String PROP_NAME_LIST_DISPLAY_NAMES = "list_display_names";
  
  /**
   * A list member abstraction that allows label names to be optionally
   * accompanied by a display name.
   */
  private interface ListMember {
    /**
     * The base label name is resolved without a caller context and is what equality, hashing and
     * comparison use.
     */
    LabelName getBaseLabelName();
    /**
     * Resolves the label name for display in the given context; may return null when it cannot be
     * parsed.
     */
    LabelName getLabelName(Context context);
    /**
     * Resolves the label name relative to the given project, which may be null.
     */
    LabelName getLabelName(Context context, Project project);
    /**
     * Lower-cased, colon-prefixed form with plus signs, quotes and spaces stripped; empty when the
     * base label name is null.
     */
    String getLabelNameStringForComparison();
    String getDisplayName(CJournalRequest jrequest);
    String getLocalDisplayName(CJournalRequest jrequest);
  }
  
  /**
   * Common abstract base list member implementation.
   */
  private static abstract class AbstractListMember implements ListMember {
    private final Supplier<String> displayNameProvider;
    public AbstractListMember(Supplier<String> displayNameProvider) {
      this.displayNameProvider = displayNameProvider;
    }
    
    @Override
    public final String getDisplayName(CJournalRequest jrequest) {
      // A configured display name always wins over the label name's own display name.
      String customDisplayName = this.displayNameProvider.get();
      if(customDisplayName != null) {
        return customDisplayName;
      }
      LabelName ln = this.getLabelName(jrequest.getContext());
      if(ln == null) {
        // An unresolvable member displays as an empty string rather than failing the request.
        return StringUtils.EMPTY;
      } else {
        return ln.getDisplayName(jrequest);
      }
    }
    
    @Override
    public final String getLocalDisplayName(CJournalRequest jrequest) {
      // Same precedence as getDisplayName: a configured name overrides the local display name.
      String customDisplayName = this.displayNameProvider.get();
      if(customDisplayName != null) {
        return customDisplayName;
      }
      LabelName ln = this.getLabelName(jrequest.getContext());
      if(ln == null) {
        return StringUtils.EMPTY;
      } else {
        return ln.getLocalDisplayName(jrequest);
      }
    }
    
    @Override
    public final String getLabelNameStringForComparison() {
      LabelName ln = this.getBaseLabelName();
      if(ln == null) {
        return StringUtils.EMPTY;
      }
      String name;
      Project proj = ln.getProject();
      // Project-less names get a leading colon so they compare equal to the form produced by
      // getLocalNormalized, e.g. "Foo Bar" becomes ":foobar" once spaces are stripped.
      if(proj == null) {
        name = ln.getLocalName();
        if(!name.startsWith(":")) {
          name = ":" + name;
        }
      } else {
        // Project-qualified names are prefixed with a colon as well, so they can match the rapid
        // selector format in getRsNormalized.
        name = ":" + ln.getName(null);
      }
      return LabelNameUtil.stripPlusQuotesAndSpaces(name.toLowerCase());
    }
    
    @Override
    public final boolean equals(Object other) {
      // Equality takes any ListMember, so a project-qualified and a project-less member with the
      // same base label name are equal.
      if(!(other instanceof ListMember)) {
        return false;
      } else {
        return Objects.equals(this.getBaseLabelName(), ((ListMember)other).getBaseLabelName());
      }
    }
    
    @Override
    public final int hashCode() {
      LabelName ln = this.getBaseLabelName();
      if(ln == null) {
        return 0;
      } else {
        // Consistent with equals: both rely only on the base label name, and null hashes to 0.
        return (7 * ln.hashCode());
      }
    }
    
    @Override
    public final String toString() {
      LabelName ln = this.getBaseLabelName();
      if(ln == null) {
        return StringUtils.EMPTY;
      } else {
        return ln.toString();
      }
    }
    
  } // end private static abstract class AbstractListMember
  
  /**
   * A list member implementation for a list member being declaratively
   * configured as a rapid selector string that includes a project name
   * qualifier.
   */
  private static final class ProjectQualifiedLabelNameListMember extends AbstractListMember {
    private final String lnSpec;
    
    public ProjectQualifiedLabelNameListMember(
        Supplier<String> displayNameProvider,
        String lnSpec)
    {
      super(displayNameProvider);
      this.lnSpec = lnSpec;
    }
    
    @Override
    public final LabelName getBaseLabelName() {
      try {
        // Parsed on every call, using the thread's user or the super user, so the result can vary
        // with the current user.
        LabelName[] ret = RapidSelector_.parseLabelNames_(
            getUserContextForRsLookup(),
            this.lnSpec,
            null);
        // Exactly one label name is required; zero or several results are logged and treated as
        // unresolved.
        if(ret.length != 1) {
          Debug.logWarning(
              "Parsing project-qualified label name specification '" +
              this.lnSpec + "' gave " + ret.length + " results.");
          return null;
        } else {
          return ret[0];
        }
      } catch(UnrecognizedLabelException e) {
        Debug.logWarning(Debug.forms,
            e, "Unable to parse project-qualified label name specification '" +
            this.lnSpec + "'");
        return null;
      }
    }
    
    @Override
    public final LabelName getLabelName(Context context) {
      // The project argument is ignored for qualified names because the spec already names its
      // project.
      return this.getLabelName(context, (Project)null);
    }
    
    @Override
    public final LabelName getLabelName(Context context, Project project) {
      try {
        // Parsed with the caller's context rather than the lookup user used by getBaseLabelName.
        return context.getRapidSelector().parseLabelName(this.lnSpec, null);
      } catch(UnrecognizedLabelException e) {
        Debug.logWarning(Debug.forms,
            e, "Unable to parse project-qualified label name specification '" +
            this.lnSpec + "'");
        return null;
      }
    }
    
  } // end project-qualified rapid selector string-based list member implementation
  
  /**
   * A list member implementation for a list member being declaratively
   * configured as a rapid selector string that excludes a project name
   * qualifier.
   */
  private static final class NoProjectLabelNameListMember extends AbstractListMember {
    private final NoProjectLabelName labelName;
    
    public NoProjectLabelNameListMember(
        Supplier<String> displayNameProvider,
        NoProjectLabelName labelName)
    {
      super(displayNameProvider);
      this.labelName = labelName;
    }
    
    @Override
    public final LabelName getBaseLabelName() {
      return this.labelName;
    }
    
    @Override
    public final LabelName getLabelName(Context context) {
      return this.labelName;
    }
    
    @Override
    public final LabelName getLabelName(Context context, Project project) {
      // Maps the project-less name to its counterpart in the given project.
      return this.labelName.getEquivalentInOtherProject(context, project);
    }
    
  } // end non-project qualified rapid selector string-based list member implementation
  
  /**
   * Creates a list member matcher using a pattern generated from the specified
   * prefix.
   * @return the matcher, or <code>null</code> if no pattern could be created
   */
  public static final ListMemberLabelNameMatcher forPrefix(
      List<? extends ListMember> list,
      String prefix,
      boolean hierarchical,
      PrintWriter errors)
  {
    // A null pattern means the prefix was rejected; the reason is written to errors.
    PatternLabelNameMatcher.PatternWrapper pattern = PatternLabelNameMatcher.PatternWrapper.forPrefix(
        prefix,
        hierarchical,
        errors);
    if(pattern == null) {
      return null;
    } else {
      return new ListMemberLabelNameMatcher(list, pattern);
    }
  }
  
  /**
   * Creates a pattern-based matcher by direct specification of pattern type
   * and format strings.
   * @return the matcher, or <code>null</code> if no pattern could be created
   */
  public static final ListMemberLabelNameMatcher forPattern(
      List<? extends ListMember> list,
      String patternSpec,
      String replaceFormat,
      boolean hierarchical,
      PrintWriter errors)
  {
    PatternLabelNameMatcher.PatternWrapper pattern = PatternLabelNameMatcher.PatternWrapper.forPattern(
        patternSpec,
        replaceFormat,
        hierarchical,
        errors);
    if(pattern == null) {
      return null;
    } else {
      return new ListMemberLabelNameMatcher(list, pattern);
    }
  }
  
  /**
   * Creates a label name display name provider, either from the
   * "<code>list_display_names</code>" list or from zero or more per-index
   * display name properties.
   */
  private static final Function<Integer,String> getLabelNameListDisplayNameProvider(
      final Configuration config)
  {
    // Display names are 1-based like the list, so index n maps to list element n.
    List<String> displayNames = new ArrayList<String>();
    if(SimpleProperties.loadList(
        config,
        PROP_NAME_LIST_DISPLAY_NAMES,
        displayNames,
        1)) {
      // Used only when list_display_names is present; otherwise each index reads its own list<n>
      // display_name property.
      return CollectionsUtil.getListIndex2ListValueFunction(displayNames);
    } else {
      // return a custom function that indexes parameters
      return new Function<Integer,String>() {
        @Override
        public final String toString() {
          return "LabelName display name provider from " + String.valueOf(config);
        }
        
        @Override
        public final String apply(Integer index) {
          // Returns null when no per-index display name is configured, so the label name's own
          // display name is used.
          return SimpleProperties.loadString(
              config,
              SimplePropertyNameMapper.ns(PROP_NAME_LIST + index.toString(), "display_name"),
              null);
        }
      };
    }
  } // end function getLabelNameListDisplayNameProvider
  
  /**
   * Creates a list member-based label name matcher from the specified configuration.
   * The optional <code>prefix</code> configuration element is used both when
   * validating the list member label names and for generating a prefix-based
   * pattern. Otherwise, when both a pattern and a replacement format are
   * specified, a pattern-based matcher is created. If a prefix is specified,
   * the pattern is ignored.
   * @return the generated label name matcher, or <code>null</code> on error
   */
  public static final ListMemberLabelNameMatcher createListMemberMatcher(
      Configuration config,
      PrintWriter errors)
  {
    List<String> providedList = new ArrayList<String>();
    // Fails early when no list is configured; nothing is built from a missing list.
    if(!SimpleProperties.loadList(config, PROP_NAME_LIST, providedList, 1)) {
      errors.println(PROP_NAME_LIST + " property was missing or empty.");
      return null;
    }
    
    Function<Integer,String> displayNameProvider =
        getLabelNameListDisplayNameProvider(config);
    
    // optional prefix parameter
    String prefix = SimpleProperties.loadString(
        config,
        "prefix",
        null);
    String pattern = SimpleProperties.loadString(
        config,
        "pattern");
    String replaceFormat = SimpleProperties.loadString(
        config,
        "replace_format");
    
    if(CollectionsUtil.isNullOrEmpty(providedList)) {
      Debug.logWarning(
          LabelNameBucket_.class.getSimpleName() + ".getListMemberMatcher: " +
          "null/empty list.");
    }
    
    // A blank or whitespace-only prefix is treated as absent, so it neither validates members nor
    // builds a prefix pattern.
    prefix = StringUtils.defaultIfEmpty(StringUtils.trim(prefix), null);
    
    List<ListMember> members = new ArrayList<ListMember>();
    int i = 0;
    // Indexes start at 0 here while display name lookup uses the same counter, so index i pairs
    // with member i.
    for(String lnSpec : providedList) {
      ListMember member = getListMember(
          lnSpec,
          prefix,
          displayNameProvider,
          i++,
          errors);
      if(member == null) {
        // One invalid member rejects the whole matcher; errors already hold the reason.
        return null;
      }
      members.add(member);
    }
    
    if(members.isEmpty()) {
      errors.println(
          "There were no label names specified for this list-based " +
          "label name matcher.");
      return null;
    }
    
    boolean hierarchical = SimpleProperties.loadBoolean(
        config,
        "hierarchical");
    // A prefix takes precedence; pattern and replace_format are then ignored.
    if(prefix != null) {
      return forPrefix(
          members,
          prefix,
          hierarchical,
          errors);
    } else if(pattern != null && replaceFormat != null) {
      return forPattern(
          members,
          pattern,
          replaceFormat,
          hierarchical,
          errors);
    } else {
      return new ListMemberLabelNameMatcher(
          members,
          null);
    }
  }
  
  /**
   * Wraps the display name provider to look up the display name by the specified
   * indexed value.
   */
  private static final Supplier<String> displayNameProvider(
      final Function<Integer,String> displayNameProvider,
      final int i)
  {
    return new Supplier<String>() {
      @Override
      public final String toString() {
        return "Custom numeric index based display name provider";
      }
      
      @Override
      public final String get() {
        // Looked up on each call, so the display name is not cached per member.
        return displayNameProvider.apply(i);
      }
    };
  }
  
  /**
   * Interprets the specified list member.
   * @return the list member, or <code>null</code> on error
   */
  private static final ListMember getListMember(
      String lnSpec,
      String prefix,
      Function<Integer,String> displayNameProvider,
      int i,
      PrintWriter errors)
  {
    // Blank specs are rejected and reported with their index.
    if(StringUtils.isBlank(lnSpec)) {
      errors.println(
          "No label name string was specified for list element " + i + ".");
      return null;
    } else if(LabelNameUtil.labelNameIsQualified(lnSpec)) {
      // with project specifier
      return new ProjectQualifiedLabelNameListMember(
          displayNameProvider(
              displayNameProvider,
              i),
          lnSpec);
    } else {
      // no project specifier
      NoProjectLabelName ln = LabelNameBucket_.getValidNewActiveNoProjectLabelName(
          lnSpec,
          prefix,
          errors);
      if(ln == null) {
        // validation error will have already been written out
        return null;
      } else {
        return new NoProjectLabelNameListMember(
            displayNameProvider(
                displayNameProvider,
                i),
            ln);
      }
    }
  }
  
  /**
   * Gets the specified configuration properties for a list-based matcher.
   * @param displayNames can be <code>null</code> to omit the custom display names;
   * a warning is logged if its size differs from the list's size.
   * @return a map with the type, all list member label names and the optional
   * display names, or <code>null</code> if <code>labelNames</code> is <code>null</code>
   */
  public static final Map<String,String> getConfigurationProperties(
      List<String> labelNames,
      List<String> displayNames)
  {
    if(labelNames == null) {
      // Logged with a synthetic exception to record the call site; no map is returned.
      Debug.logWarning(Debug.forms,
          new NullPointerException("list"),
          "no list");
      return null;
    }
    Map<String,String> map = new HashMap<String,String>();
    GetPutProperty props = SimpleProperties.asGetPutProperty(map);
    SimpleProperties.saveString(
        props,
        "type",
        ListMemberLabelNameMatcher.TYPE_NAME_LIST);
    SimpleProperties.saveList(
        props,
        ListMemberLabelNameMatcher.PROP_NAME_LIST,
        labelNames,
        1,
        true);
    if(displayNames != null) {
      // A size mismatch is only logged; the lists are still saved as given.
      if(labelNames.size() != displayNames.size()) {
        Debug.logWarning(
            "Configuration properties for list member LabelName matcher: " +
            "display names size (" + displayNames.size() + 
            ") doesn't match label names size (" +
            labelNames.size() + ").");
      }
      SimpleProperties.saveList(
          props,
          ListMemberLabelNameMatcher.PROP_NAME_LIST_DISPLAY_NAMES,
          displayNames,
          1,
          false);
    } // else display names is omitted, i.e. optional
    return map;
  }
  
  /**
   * Retrieves the user with which to look up the list member label names.
   * @return a context for this thread's user, or for the super user if there
   * is none
   */
  private static final OtherUserContext getUserContextForRsLookup() {
    User_ user = ThreadLocalData_.getUser();
    if(user == null) {
      // Falls back to the super user when the thread has no user, so lookups outside a request
      // still resolve.
      user = Engine.atoms.getSuperUser();
    }
    return OtherUserContext.forUser(user);
  }
  
  private final ImmutableList<? extends ListMember> list;
  private final PatternLabelNameMatcher.PatternWrapper pattern;
  
  /**
   * Programmatic/direct constructor with fully-qualified pattern wrapper.
   * @param list cannot be <code>null</code>
   * @param pattern can be <code>null</code>
   */
  private ListMemberLabelNameMatcher(List<? extends ListMember> list,
      PatternLabelNameMatcher.PatternWrapper pattern) {
    // Copied so later changes to the caller's list do not affect this matcher.
    this.list = ImmutableList.copyOf(list);
    this.pattern = pattern;
  }
  
  @Override
  public final String getType() {
    return TYPE_NAME_LIST;
  }

  @Override
  public final Iterable<? extends LabelName> getLabelNameForFormFieldOptions(
      final Context_ ctx,
      final Project project)
  {
    // Form options use context-resolved names and keep only those the user may use.
    return this.getLabelNames(ctx, project, member -> member.getLabelName(ctx), true);
  }
  
  @Override
  public final Iterable<? extends LabelName> getLabelNames(
      final Context_ ctx,
      final Project project)
  {
    // Without permission filtering, names are resolved relative to the project.
    return this.getLabelNames(ctx, project, member -> member.getLabelName(ctx, project), false);
  }
  
  /**
   * Gets all label names resolved by the specified mapper, optionally
   * checking access permissions.
   * @param requirePermissionToUse whether to keep only the label names the
   * user can use in the specified project
   */
  private final List<? extends LabelName> getLabelNames(
      final Context_ ctx,
      final Project project,
      final Function<ListMember,? extends LabelName> mapper,
      final boolean requirePermissionToUse)
  {
    // Mapped values can be null for unresolvable members and are kept in the result.
    Stream<? extends LabelName> stream = this.list.stream().map(mapper);
    if(requirePermissionToUse) {
      stream = stream.filter(ln -> ln != null && this.canUseLabelNameInProject(ctx, project, ln));
    }
    return stream.collect(Collectors.toList());
  }
  
  /**
   * Determines whether the context's user can use the specified label name in
   * the specified project.
   */
  private final boolean canUseLabelNameInProject(final Context_ ctx, final Project scopeProject, final LabelName ln) {
    Project lnProj = ln.getProject();
    if(lnProj == null) {
      // With no scope project, a project-less name needs only the see-labels permission for no
      // project.
      if(scopeProject == null) {
        if(ctx.getSecurityManager().checkSeeLabelsQ((Project)null)) {
          return true;
        } else {
          return false;
        }
      } else {
        final String lookupName;
        try {
          // The name is reformatted so it can be looked up within the scope project.
          lookupName = ln.getType().getRapidSelectorFormattedLabelName(null, ln.getShortName(), true);
        } catch(IllegalArgumentException e) {
          Debug.logInfo(Debug.forms, e, "This user won't be able to use the label name " + ln.getShortName() + " in " + scopeProject);
          return false;
        }
        try {
          // Usable only if the name resolves to a valid label name in the scope project.
          return ctx.getRapidSelector().parseLabelName(lookupName, scopeProject).isValid();
        } catch(UnrecognizedLabelException e) {
          Debug.logInfo(Debug.forms, e, "This user won't be able to use the label name " + lookupName + " in " + scopeProject);
          return false;
        }
      }
    } else {
      // A project-qualified name needs permission to see that specific label.
      if(ctx.security().checkSeeLabelQ(ln)) {
        return true;
      } else {
        return false;
      }
    }
  }
  
  @Override
  public final String toString() {
    StringBuilder ret = new StringBuilder();
    ret.append(NativeTypeConversion.listToString(this.list, true));
    if(this.pattern != null) {
      ret.append(' ');
      ret.append(this.pattern);
    }
    return ret.toString();
  } // end toString

  @Override
  public final boolean equals(Object other) {
    if(!(other instanceof ListMemberLabelNameMatcher)) {
      return false;
    } else {
      ListMemberLabelNameMatcher otherMatcher = (ListMemberLabelNameMatcher)other;
      if(!Objects.equals(this.pattern, otherMatcher.pattern)) {
        return false;
      }
      // order-insensitive collection comparison
      if(!this.list.containsAll(otherMatcher.list)) {
        return false;
      } else if(this.list.size() != otherMatcher.list.size()) {
        return false;
      } else {
        return true;
      }
    }
  } // end equals

  @Override
  public final int hashCode() {
    // order-insensitive collection hash code
    return Objects.hash(new HashSet<ListMember>(this.list), this.pattern);
  } // end hashCode
  
  @Override
  protected final int getSpecificityBase() {
    // Fixed specificity for list matchers, used in ranking against other matchers.
    return 95;
  }
  
  @Override
  protected final boolean matches(LabelName labelName, Project project) {
    ListMember cand = this.getMatchingListMember(labelName);
    if(cand == null) {
      return false;
    } else {
      return true;
    }
  }
  
  /**
   * Gets the first list member whose comparison string matches the specified
   * label name.
   * @return the matching member, or <code>null</code> if none
   */
  private final ListMember getMatchingListMember(LabelName labelName) {
    if(labelName == null) {
      return null;
    }
    // Both the local and the rapid selector forms are tried, so either kind of member can match.
    final String n1 = this.getLocalNormalized(labelName);
    final String n2 = this.getRsNormalized(labelName);
    // The first matching member wins, so list order decides which display name is used.
    for(ListMember m : this.list) {
      String comp = m.getLabelNameStringForComparison();
      if(n1.equals(comp) || n2.equals(comp)) {
        return m;
      }
    }
    return null;
  }
  
  private final String getLocalNormalized(LabelName labelName) {
    return
        ":" +
        LabelNameUtil.stripPlusQuotesAndSpaces(labelName.getLocalName().toLowerCase());
  }
  
  private final String getRsNormalized(LabelName labelName) {
    return LabelNameUtil.stripPlusQuotesAndSpaces(
        labelName.getRapidSelectorFormat().toLowerCase());
  }
  
  @Override
  public final String getDisplayName(LabelName labelName, CJournalRequest jrequest) {
    ListMember matching = this.getMatchingListMember(labelName);
    if(matching == null) {
      // A label name outside the list keeps its own display name.
      return labelName.getDisplayName(jrequest);
    } else {
      if(this.pattern != null) {
        // A pattern overrides the member's configured display name.
        return this.pattern.getDisplayName(labelName);
      }
      return matching.getDisplayName(jrequest);
    }
  }
  
  @Override
  public final String getLocalDisplayName(LabelName labelName, CJournalRequest jrequest) {
    ListMember matching =  this.getMatchingListMember(labelName);
    if(matching == null) {
      return labelName.getLocalDisplayName(jrequest);
    } else {
      if(this.pattern != null) {
        return this.pattern.getDisplayName(labelName);
      }
      return matching.getLocalDisplayName(jrequest);
    }
  }
  
  @Override
  public final void saveInstance(GetPutProperty store) {
    SimpleProperties.saveString(
        store,
        "type",
        TYPE_NAME_LIST);
    // No custom display name generation is supported in this context

    SimpleProperties.saveList(
        store,
        PROP_NAME_LIST,
        this.list,
        1);

    if(this.pattern != null) {
      this.pattern.saveInstance(store);
    }
  } // end saveInstance
  
  @Override
  public void savePropertiesForField(PutProperty fieldProps) {
    if(this.pattern != null) {
      this.pattern.savePropertiesForField(fieldProps);
    }
  }

} // end class ListMemberLabelNameMatcher
