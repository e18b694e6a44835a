/*
 * Holds the configurable definition of one section in a section list and turns it into the query
 * strings, titles, ids and add permissions that the view layer asks for. The definition covers
 * query type, search, project scope, display size and filters. loadInstance reads a property store
 * through MigratedSectionProperties, which maps older keys and values onto current ones, and then
 * normalizes the fields with makeValid. saveInstance runs makeValid again and writes each field
 * back, using the same default values the loader falls back to. The owning
 * ClassicSectionListProperty supplies the project, profile user, entry and property type that
 * titles, unique ids and permission checks read. Search text is built by joining the stored search
 * with generated restrictions for entry types, statuses, author, assignee and event completion.
 */
package tsi.sdk.props;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.InvalidSearchException;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.Status;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.ForwardingGetProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropEditingErrors;
import com.bralatix.sdk.props.PropertyValueMappingPutProperty;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.DocumentType;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.util.MaskEncodingString2IndexIterator;
import com.bralatix.sdk.util.StringSplitUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.AbstractComplexSectionProperty;
import com.bralatix.sdk.view.Section;
import com.bralatix.sdk.view.SectionDefinition;
import com.bralatix.sdk.view.SimpleSection;
import com.bralatix.view.action.NewTopicArticle;
import com.tractionsoftware.commons.util.CollectionsUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.sdk.ViewGenUtil_;
import core.traction.sdk.util.VolumeUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

import tsi.config.ConfigurationManager;
import tsi.sdk.Context_;
import tsi.sdk.RapidSelector_;
import tsi.sdk.SearchExpression_;
import tsi.view.URLspec;

/**
 * Equality needs two things: the configurable fields compared in hasSameDefinition, and the same
 * position number in a list of the same type and scope. Identical definitions in different slots
 * are therefore unequal.
 */
public class ClassicSectionProperty extends AbstractComplexSectionProperty {

  /**
   * Store keys read by loadInstance and written by saveInstance. The three extsearch keys are also
   * found under older names through MigratedSectionProperties.
   */
  public final static String ID = "id";
  public final static String ACTIVE = "active";
  public final static String TITLE = "title";
  public final static String SHOWTITLE = "showtitle";
  public final static String DESC = "desc";
  public final static String TITLERES = "titleres";
  public final static String TYPE = "type";
  public final static String PROJ = "proj";
  public final static String LABELS = "labels";
  public final static String COLLECTION = "collection";
  public final static String SEARCH = "search";
  public final static String MIN = "min";
  public final static String MAX = "max";
  public final static String DUPLICATES = "duplicates";
  public final static String SIZE = "size";
  public final static String WIDTH = "width";
  public final static String SHOW = "show";
  public final static String INCLUDE = "include";
  public final static String REPEAT = "repeat";
  public final static String SORT = "sort";
  public final static String SHOWADD = "showadd";
  public final static String FQIDS = "fqids";
  public final static String INCLUDEDOC = "includedoc";
  public final static String EXTSEARCH_SORT = "extsearch_sort";
  public final static String EXTSEARCH_QUERYTYPE = "extsearch_querytype";
  public final static String EXTSEARCH_FILTER = "extsearch_filter";
  public final static String SOURCEURL = "sourceurl";
  public final static String STATUS = "status";
  public final static String TEMPLATE = "template";
  public final static String ENTRYCLASS = "entryclass";
  public final static String USER = "user";
  
  /**
   * @deprecated  Replaced with {@link #FOCUS_RANGE}
   */
  protected final static String ALLTIME = "alltime";
  
  /**
   * General focus range setting
   */
  public final static String FOCUS_RANGE = "focus";
  public final static String INDEX_ENTRY_TYPES = "entrytypesfilter";
  public final static String INCLUDE_EMPTY_THREADS = "emptythreads";
  public final static String ASSIGNED_USER = "user_assigned";
  public final static String COMPLETION_STATUS_ANY = "completion_status_any";

  /**
   * Together with "rchron", this is the type that isAuthoredBy turns into "authoredby" when an
   * author user is set.
   */
  public final static String TYPE_RECENT = "recent";

  
  /**
   * Maps older property names and values onto their current form when section
   * properties are loaded.
   */
  private static final class MigratedSectionProperties extends ForwardingGetProperty {
    /**
     * The raw store. Lookups go to it directly so that remapping is applied exactly once per
     * value.
     */
    private final GetProperty wrapped;

    private MigratedSectionProperties(GetProperty wrapped) {
      this.wrapped = wrapped;
    }

    @Override
    protected final GetProperty delegate() {
      return wrapped;
    }

    @Override
    public final String getName() {
      return "migrating section props [" + wrapped + "]";
    }

    /**
     * Tries the current key first and remaps any value found. If nothing is stored, it retries
     * under the key returned by getOldName and remaps that result, which may be null.
     */
    @Override
    public final String getProperty(String name) {
      String value = wrapped.getProperty(name);
      if (value != null) {
        return getRemappedValue(name, value);
      }
      
      // getOldName returns the name itself for keys that were never renamed, so this second lookup
      // also runs for keys such as focus and entrytypesfilter. getRemappedValue then receives a
      // null value and can derive a value from alltime or include.
      String oldName = getOldName(name);
      // Reached only for a null name, since getOldName maps every non-null name to some key.
      if (oldName == null) {
        return null;
      }

      return getRemappedValue(oldName, wrapped.getProperty(oldName));
    }

    /**
     * Renames the old keys inside the listed names. Because the set keeps insertion order, a
     * renamed key moves to the end: names [type, fastsort] become [type, extsearch_sort].
     */
    @Override
    public final String[] getPropertyNames() {
      Set<String> names = new LinkedHashSet<>(Arrays.asList(super.getPropertyNames()));
      if (names.remove("fastsort")) {
        names.add(EXTSEARCH_SORT);
      }
      if (names.remove("fastsearchtype")) {
        names.add(EXTSEARCH_QUERYTYPE);
      }
      if (names.remove("fastfilter")) {
        names.add(EXTSEARCH_FILTER);
      }      
      return names.toArray(new String[names.size()]);
    }

    /**
     * Maps a current extsearch key to the key it was stored under before. Every other name,
     * including null, maps to itself.
     */
    private final String getOldName(String name) {
      switch(name) {
        case EXTSEARCH_SORT:
          return "fastsort";
        case EXTSEARCH_QUERYTYPE:
          return "fastsearchtype";
        case EXTSEARCH_FILTER:
          return "fastfilter";
        case null, default:
          return name;
      }
    }

    /**
     * Dispatches on the key actually used for the lookup, so an old "fastsort" value gets the same
     * sort rewriting as a current extsearch_sort value.
     */
    private final String getRemappedValue(String nameUsedToLoadValue, String value) {
      switch(nameUsedToLoadValue) {
        case "fastsort":      
        case EXTSEARCH_SORT: 
          // The signed date-time sort strings become named orders: "-docdatetime" becomes "newest"
          // and "+docdatetime" becomes "oldest". Any other sort value passes through unchanged.
          if ("-docdatetime".equals(value)) {
            return "newest";
          }
          if ("+docdatetime".equals(value)) {
            return "oldest";
          }
          break;

        case "type":           
          // Both older external search type names collapse onto the single current "extsearch"
          // type. Other types are returned as stored.
          return "fastsearch".equals(value) || "attiviosearch".equals(value) ? "extsearch" : value;

        case "focus":
          // Only when no focus value is stored does the deprecated alltime flag matter. If alltime
          // is true the range becomes "all"; otherwise null is left for
          // FocusRangeParameters.fromEncoding to interpret.
          if (value == null) {
            if (SimpleProperties.loadBoolean(wrapped, ALLTIME, false)) {
              return "all";
            }
          }
          break;
          
        case "entrytypesfilter":
          // A stored entry type list wins. Without one, the list is derived from the older include
          // mask, for example include "010" gives "comment".
          return value != null ? value : getDefaultIndexEntryTypesFromInclude();
          
        case "includedoc":
          if (StringUtils.length(value) == 6) {
            // map previous 6-char values into 5-char by dropping the fifth character
            //   e.g. "110111" --> "11011" 
            return value.substring(0,4) + value.substring(5);
          }
          break;

        case null, default:
          break;
      }
      return value;
    }

    /**
     * Reads include through this wrapper. Include is not renamed and has no remapping case, so its
     * stored value arrives unchanged.
     */
    private final String getDefaultIndexEntryTypesFromInclude() {
      return ClassicSectionProperty.getIndexEntryTypesStringFromIncludeMask(getProperty(INCLUDE));
    }
    
  }

  /**
   * Section types for which a project setting is kept. makeValid clears proj for any other type,
   * and getDefaultProjectForAdd consults the set before trusting proj.
   */
  public static final Set<String> SECTION_TYPES_TAKE_PROJECTS = ImmutableSet.of("recent", "activethreads", "updated",
      "published", "unpublished", "rejected",
      "unrejected", "locked", "unlocked", "allpagenames", "unassignedpagenames", "orphanedpagenames",
      "allpagenameoperations", "addpagenameoperations", "changepagenameoperations", "removepagenameoperations",
      "extsearch", "tasks", "milestones", "goals", "events");
  
  
  /**
   * Flattens the migrated entry type names into one comma-joined string, for example "111" gives
   * "normal,system". Returns null when include is null, which leaves entrytypesfilter unset.
   */
  public static final String getIndexEntryTypesStringFromIncludeMask(String include) {    
    Iterable<String> asIterable = getIndexEntryTypesFromIncludeMask(include);
    if (asIterable == null) {
      return null;
    }

    return StringUtil.join(asIterable, ',');
  }
  
  /**
   * migration for old 3-char include settings, with:
   * 1. content + other normals/queryables
   * 2. comments
   * 3. system entries
   */
  public static final Iterable<String> getIndexEntryTypesFromIncludeMask(String include) {
    if (include == null) {
      return null;
    }
    
    // Dropping the third character turns a four-character mask into three characters, so "1101"
    // becomes "11" + "1" = "111".
    if (StringUtils.length(include) == 4) {
      // migrating older 4-char value to 3-char value
      include = include.substring(0,2) + include.substring(3);
    }
    
    Iterable<String> ret;
    // Any string not matched below, including "110", masks of other lengths and the empty string,
    // falls to the default list of just "normal". The "100" and "101" cases expand to "content"
    // plus every other configured normal queryable type.
    switch(include) {
      case "111":
        /* 111 -> normal + system */
        ret = ImmutableList.of("normal", "system");
        break;

      case "100":
        /* 100 -> everything BUT comments */
        ret = Iterables.concat(ImmutableList.of("content"), getAllOtherNormalIndexTypeNames());
        break;

      case "101":
        /* 101 -> everything BUT comments, plus system */
        ret = Iterables.concat(ImmutableList.of("content"), getAllOtherNormalIndexTypeNames(), ImmutableList.of("system"));
        break;
        
      case "011":
        /* 011 -> comments + system */
        ret = ImmutableList.of("comment", "system");
        break;
        
      case "010":
        /* 010 -> comments */
        ret = ImmutableList.of("comment");
        break;
        
      case "001":
        /* 001 -> system */
        ret = ImmutableList.of("system");
        break;

      default:
        /* 110 or default -> normal */
        ret = ImmutableList.of("normal");
        break;
    }
    return ret;
  }
  
  /**
   * One default string serves as the status load default, the save default and the fallback in
   * getCorrectedStatusMask. For a null status its first five characters give mask 15, bits 0 to 3.
   */
  protected static String getDefaultStatusFilter() {
    return "11110";
  }
  
  /**
   * Lists the configured queryable normal entry types except normal, content and comment, in
   * configuration order. Masks "100" and "101" use it to spell out "everything but comments" type
   * by type.
   */
  public static final List<String> getAllOtherNormalIndexTypeNames() {
    if (!ConfigurationManager.isInitialized()) {
      // avoids failures in consumers who may not have initialized the configuration
      return Collections.emptyList();
    }
    List<String> names = new ArrayList<>();
    for(IndexEntryType indexType : ConfigurationManager.getIndexEntryTypes().getQueryableTypesNormal()) {
      String name = indexType.getName();
      switch(name) {
        case "normal":
        case "content":
        case "comment":
          break;
          
        default:
          names.add(name);
      }
    }
    return names;
  }
  
  
  /**
   * Keeps each character of the value where the mask has a '1' and replaces it with '0' elsewhere.
   * @param value the value for the field - expected to be at least as long as the mask
   * @param mask the boolean mask of which fields are relevant
   * @return the masked value, or an empty string if the value is null
   */
  private static String and_strings(String value, String mask) {
    // A null value gives "" rather than a zero string. A value shorter than the mask throws
    // StringIndexOutOfBoundsException.
    if (value == null) return "";
    // Example: value "10111" with mask "11000" yields "10000". The result always has the mask's
    // length, whatever the value's length beyond it.
    StringBuilder ret = new StringBuilder();
    int len = mask.length();
    for (int i = 0; i < len; i++) {
      boolean allow = mask.charAt(i) == '1';
      ret.append(allow ? value.charAt(i) : '0');
    }
    return ret.toString();
  }

  // ============================ static helpers ==========================================

  private static final List<Long> loadFqids(GetProperty store,
      String propName, Supplier<String> debugSectionInfo) {
    // Blank or absent settings give an immutable empty list. debugSectionInfo is only evaluated
    // when a warning is logged.
    String fqidsFromStore = SimpleProperties.loadString(store, propName);
    if (StringUtils.isBlank(fqidsFromStore)) {
      return ImmutableList.of();
    }
    
    ArrayList<String> fqidStrings = new ArrayList<>();
    ArrayList<Long> fqidLongs = new ArrayList<>();
    
    // Only digits and commas take the fast path: "12,34" gives [12, 34]. "12, 34" contains a space
    // and goes to the general parser below, which still reads each numeric token as an fqid.
    if (isNumeric(fqidsFromStore)) {
      if (NativeTypeConversion.string2list(fqidsFromStore, fqidStrings)) {
        for(String cur : fqidStrings) {
          // string2long falls back to -1, which is treated as an unparsable token and logged
          // rather than kept.
          long fqid = NativeTypeConversion.string2long(cur, -1);
          if (fqid != -1) {
            fqidLongs.add(fqid);
          } else {
            Debug.logWarning("Invalid FQID " + cur + " in section definition " + debugSectionInfo.get());
          }
        }
      }

    } else {
      // also accepts entry names and other id syntax besides plain fqids
      StringSplitUtil.parseCommaSpaceSemicolonSeperatedListSkippingQuoted(fqidsFromStore, fqidStrings);
      for(String cur : fqidStrings) {
        if (isNumeric(cur)) {
          long fqid = NativeTypeConversion.string2long(cur, -1);
          if (fqid != -1) {
            fqidLongs.add(fqid);
          } else {
            Debug.logWarning("Invalid FQID spec " + cur + " in section definition " + debugSectionInfo.get());
          }
          continue;
        }

        // A non-numeric token is resolved as one or more TractionIds through the rapid selector.
        // Ids that are not valid are dropped without a warning.
        TractionId[] ids = RapidSelector_.parseTractionIds(new URLspec(), cur);
        for(TractionId id : ids) {
          if (id.isValid()) {
            fqidLongs.add(id.getFqid());
          }
        } 
      }      
    }
    return fqidLongs;
  }


  /**
   * Used whenever a constructor receives a null list.
   */
  private final static ClassicSectionListProperty defaultSectionListProperty() {
    // default to catchall bucket not even tied to profile user or project or entry.
    return new ClassicSectionListProperty(Section.PropertyType.NEWSPAGE, null, null, null);
  }

  /**
   * Returns true for an empty string and false on any character other than a digit or a comma,
   * such as a space or a minus sign. "12,34" passes; "-5" and "12, 34" do not.
   */
  private static final boolean isNumeric(String str) {
    boolean ret = true;
    for(int i = 0; i < str.length(); i++) {
      switch(str.charAt(i)) {
        case ',':
        case '0':
        case '1':
        case '2':
        case '3':
        case '4':
        case '5':
        case '6':
        case '7':
        case '8':
        case '9':
          // ok
          break;
        default:
          ret = false;
          break;
      }
    }
    return ret;
  }

  /**
   * Adapts tractionIdToString into a mapper, so the edit view can stream ids through it with the
   * same context.
   */
  private static final Function<TractionId, String> tractionIdForEdit(Context context) {
    return id -> tractionIdToString(context, id);
  }

  /**
   * Shows the entry name when the reader may access its project and the numeric fqid otherwise, so
   * names in inaccessible projects are not shown. The context must be a Context_, because of the
   * cast.
   */
  private static final String tractionIdToString(Context context, TractionId id) {
    if (id == null) {
      return null;
    }
    if (((Context_) context).security().checkAccessQ(id.getProject())) {
      return id.getName();
    } else {
      // fall back to the fqid when the project is not accessible
      return String.valueOf(id.getFqid());
    }
  }
    
  // ============================ member variables ==========================================
  
  
  // actual "datamodel" properties specific to a section
  
  
  protected String id = null;
  /**
   * When false, getActive reports the section inactive before any search engine is consulted.
   */
  protected boolean active = true;
  protected String title = null;
  protected int showtitle = -2;  // where -2 means "sniff out the default for this type"
  protected String desc = null;
  protected String type = null;
  protected String proj = null;
  protected String search = null;
  protected String labels = null;
  protected String collection = null;
  /**
   * Non-positive values are normalized to -1 by makeValid, and makeValid raises max to min when
   * max is set and smaller.
   */
  protected int min = -1;
  protected int max = -1;
  protected boolean duplicates = false;
  /**
   * Size selects the volume letter in getVolume, and that letter decides which show flags
   * makeValid keeps.
   */
  protected int size = 2;
  protected int width = 4;
  /**
   * Five '0'/'1' flags indexed by SectionDefinition.DocumentDisplayPart ordinal and read by
   * getShowDocumentPart. makeValid masks it to exactly five characters.
   */
  protected String show = null;
  /**
   * A '0'/'1' mask over the built-in external search document types, read by getDocTypes. The load
   * default is "11111".
   */
  protected String includedoc = null;
  protected boolean repeat = false;
  /**
   * The load and save default depends on the type through defaultSorting, and getSort may
   * translate the value for some types.
   */
  protected int sort = 2;
  protected String extSearchSort = "";
  protected boolean showadd = false;
  /**
   * Entry fqids used by "single" and "multi" sections. It may be null, empty, immutable after
   * copy, or mutable after load or copyDefinitionTo.
   */
  protected List<Long> fqids = null;
  protected String extSearchQueryType = null;
  protected String extSearchFilter = "";
  protected String sourceURL = "";
  /**
   * A '0'/'1' status mask whose first five characters become bits 0 to 4 in
   * getCorrectedStatusMask.
   */
  protected String status = null;
  /**
   * -1 means no template entry. getTemplateId then returns null, and the template read check
   * passes.
   */
  protected long templateEntryFQID = -1;
  protected String entryClassName = null;
  /**
   * Comma, space or semicolon separated index entry type names. When migration finds none, they
   * are derived from the old include mask.
   */
  protected String indexEntryTypeListSpec = null;
  protected boolean includeEmptyThreads = true;
  /**
   * NONE is the only value for which hasFocusRange returns false.
   */
  protected FocusRangeParameters focusRangeParams = FocusRangeParameters.NONE;
  /**
   * -10 resolves to the current user and -11 to the profile holder. Other values of -1 or more are
   * looked up as user ids, and lower values such as the default -101 resolve to no user.
   */
  protected int searchAuthorUser = -101;
  /**
   * Uses the same codes as searchAuthorUser. loadInstance keeps it only for "tasks" and "events"
   * and resets it to -101 otherwise.
   */
  protected int targetUser = -101;
  /**
   * Loaded only for types that support completion status and forced to false for the rest. It is
   * reported by showComplete.
   */
  protected boolean completionStatusAny = false;

  // runtime internals
  
  private ClassicSectionListProperty sectionListProperty;

  /**
   * Position of this section within its section list.
   */
  private final int number;

  // ============================ constructors ==========================================
  
  public ClassicSectionProperty(int instanceIndex) {
    // Turns a zero-based instance index into a one-based position: index 0 becomes number 1. The
    // section is placed in the default catchall list.
    this(instanceIndex + 1, null);
  }

  public ClassicSectionProperty(
      Section.PropertyType propType, Project project, User profileUser, TractionId containingEntryId) {
    // Creates a fresh list scoped to the given type, project, profile user and entry, and places
    // the section at position 0.
    this(new ClassicSectionListProperty(propType, project, profileUser, containingEntryId));
  }

  public ClassicSectionProperty(ClassicSectionListProperty sectionListProperty) {
    // Position 0 within the given list.
    this(0, sectionListProperty);
  }

  public ClassicSectionProperty(int number, ClassicSectionListProperty sectionListProperty) {
    this.number = number;
    // A null list is replaced by a NEWSPAGE list with no project, user or entry, so
    // sectionListProperty is never null after construction.
    this.sectionListProperty = (ClassicSectionListProperty) ObjectsUtil.defaultIfNull(
        sectionListProperty, 
        ClassicSectionProperty::defaultSectionListProperty);
  }
  
  // basic object methods
  
  @Override
  public boolean equals(Object other) {
    // Both the definition and the position must match. See hasSameDefinition and
    // occupiesSamePositionInSameSectionList.
    if (this == other) {
      return true;
    }

    if (other instanceof ClassicSectionProperty) {
      ClassicSectionProperty otherProperty = (ClassicSectionProperty) other;
      if(!hasSameDefinition(otherProperty) ||
          !occupiesSamePositionInSameSectionList(otherProperty)) {  
        return false;
      }

      return true;      
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Hashes the owning list and number together with the fields compared in hasSameDefinition.
    return Objects.hash(
        sectionListProperty, number,
        
        // all the individual properties from hasSameDefinition()
        id, title, focusRangeParams, min,  
        max, duplicates, size, width, repeat, sort, extSearchSort,
        showadd, showtitle, desc, type, proj, search, labels, collection, show,
        indexEntryTypeListSpec, includeEmptyThreads, includedoc, fqids,
        extSearchQueryType, extSearchFilter, status, templateEntryFQID,
        entryClassName, searchAuthorUser, targetUser
    ); 
  }
  
  @Override
  public String toString() {
    // The displayed title runs through i18n lookup and MessageFormat, so it can differ from the
    // stored title field.
    return getTitle();
  }

  // ============================ section definition ============================

  @Override
  public Section createSection(Context context) {
    // Each call builds a new SimpleSection over this definition for the given context.
    return new SimpleSection(context, this);
  }

  @Override
  public final int getNumber() {
    return number;
  }

  @Override
  public Project getProject() {
    return sectionListProperty.getProject();
  }

  @Override
  public TractionId getEntryId() {
    return sectionListProperty.getEntryId();
  }

  /**
   * "*" means all projects and an empty value means none. Any other stored value is resolved by id
   * or name to the project's canonical name. Without a stored value, the owning list's project
   * name is used, or "*" when the list has none.
   */
  @Override
  public String getProj() {
    if (proj != null) {
      if (proj.equals("*")) {
        return "*";
      }
      if (proj.isEmpty()) {
        return null;
      }
      return Engine.atoms.getProjectFromIdOrName(proj).getName();
    }
    Project project = getProject();
    if (project == null) {
      return "*";
    }
    return project.getName();
  }

  /**
   * Tag queries have no required project, and neither does "*". A blank proj falls back to the
   * list's project. Any other value is used only if it resolves to a valid project.
   */
  @Override
  public Project getRequiredProjectForAdd() {
    if (isTagQuery()) {
      return null;
    }
    if (StringUtils.isBlank(proj)) {
      Project project = getProject();
      if (project == null) {
        return null;
      }
      return project;
    }
    if ("*".equals(proj)) {
      return null;
    }
    Project ret = Engine.atoms.getProjectFromIdOrName(proj);
    if (ret.isValid()) {
      return ret;
    }
    return null;
  }

  /**
   * Tries the required project first. If there is none, it tries proj for types outside
   * SECTION_TYPES_TAKE_PROJECTS and then the list's project, accepting each only when the current
   * user may author there. Otherwise it returns null.
   */
  @Override
  public Project getDefaultProjectForAdd(Context context) {
    Project required = getRequiredProjectForAdd();
    if (required != null) {
      return required;
    }
    if (!SECTION_TYPES_TAKE_PROJECTS.contains(type) && proj != null) {
      Project fromProj = Engine.atoms.getProjectFromIdOrName(proj);
      if (context.getSecurityManager().checkAuthorQ(fromProj)) {
        return fromProj;
      }
    }
    Project project = getProject();
    if (project != null && context.getSecurityManager().checkAuthorQ(project)) {
      return project;
    }
    return null;
  }

  @Override
  public final Section.PropertyType getPropertyType() {
    return sectionListProperty.getType();
  }

  /**
   * Formats with {0} as the project display name and {1} as the section id. A null title means the
   * format comes from resources; a stored title is user text.
   */
  @Override
  public String getTitle() {
    String msgformat = title;
    if (msgformat == null) {
      String prefix = prefix();
      // Looks up a per-id key first and falls back to a per-type key. For a NEWSPAGE section with
      // id "recent", the keys are "newspage_section_recent_title" and then
      // "newspage_section_title".
      msgformat = i18n.msg("@sections", prefix + id + "_title", i18n.msg("@sections", prefix + "title"));
      if (StringUtils.isBlank(msgformat)) {
        msgformat = defaultTitleFormat();
      }
    } else {
      // escape single quotes so a user title survives MessageFormat
      msgformat = StringUtil.findReplace(msgformat, "'", "''");
    }
    Project project = getProject();
    Object[] arguments;
    // Passing the literal "{0}" makes MessageFormat emit "{0}" again, so the project name can be
    // filled in later. A FRONTPAGE section without a project gets an empty string instead.
    if (project == null && getPropertyType() != Section.PropertyType.FRONTPAGE) {
      // keep the project placeholder for later substitution
      arguments = new Object[] { "{0}", id };
    } else {
      arguments = new Object[] { project == null ? "" : project.getDisplayName(), id };
    }
    try {
      return MessageFormat.format(msgformat, arguments);
    } catch (IllegalArgumentException e) {
      Debug.logWarning(Debug.sdk, e, "Bad section title format " + msgformat);
      return msgformat;
    }
  }

  /**
   * The first call stores the resolved default in the field. Later saves then write the concrete 0
   * or 1, and equality compares it.
   */
  @Override
  public int getShowTitle() {
    if (showtitle == -2) {
      showtitle = defaultShowTitle();
    }
    return showtitle;
  }

  @Override
  public String getDescription() {
    return desc;
  }

  @Override
  public String getId() {
    return id;
  }

  /**
   * Builds a key from the list type, its scope and the position. For example, a NEWSPAGE list for
   * project id 7 at number 3 gives "dashboard_7_3", and a DIGEST list without a user gives
   * "digest_defaults_3".
   */
  @Override
  public String getUniqueId(Context context) {
    Section.PropertyType propertyType = getPropertyType();
    switch (propertyType) {
      case FRONTPAGE:
        return "home_" + getNumber();
      case NEWSPAGE: {
        Project project = sectionListProperty.getProject();
        if (project == null) {
          return "dashboard_defaults_" + getNumber();
        }
        return "dashboard_" + project.getId() + "_" + getNumber();
      }
      case USER_PROFILE: {
        User profileUser = sectionListProperty.getProfileUser();
        if (profileUser == null) {
          return "profile_" + getNumber();
        }
        return "profile_" + profileUser.getId() + "_" + getNumber();
      }
      case DIGEST: {
        User digestUser = sectionListProperty.getProfileUser();
        if (digestUser == null) {
          return "digest_defaults_" + getNumber();
        }
        return "digest_" + digestUser.getId() + "_" + getNumber();
      }
      case ENTRY: {
        TractionId entryId = sectionListProperty.getEntryId();
        if (entryId == null) {
          return "entry_current_" + getNumber();
        }
        return "entry_" + entryId.getFqid() + "_" + getNumber();
      }
      case OTHER:
        // OTHER lists are keyed by the section id rather than the position, so two sections there
        // with the same id share a key.
        return propertyType.name() + "_" + getId();
      default:
        return propertyType.name() + "_" + getNumber();
    }
  }

  /**
   * A disabled section is inactive. Otherwise only extsearch sections depend on anything else,
   * namely whether the user's configured search engine is available.
   */
  @Override
  public boolean getActive(Context context) {
    if (!active) {
      return false;
    }
    SearchEngine<?, ?> engine = getAssociatedSearchEngine(context);
    if (engine == null) {
      return true;
    }
    return engine.isAvailable();
  }

  /**
   * Recent and rchron sections with an author user report "authoredby". isValid,
   * hasNativeIndexTypeCompatibleQueryType and the search builders all see this derived type.
   */
  @Override
  public String getType() {
    return isAuthoredBy() ? "authoredby" : type;
  }

  /**
   * Labels count only for tag query types. For any other type, stored labels are ignored.
   */
  @Override
  public String getLabels() {
    if (isTagQuery()) {
      return labels;
    }
    return null;
  }

  @Override
  public String getCollection() {
    return collection;
  }

  /**
   * For ordinary types, the stored search and the generated restrictions are joined with " AND ",
   * skipping blank parts. For example, search "foo" plus a status clause gives "foo AND <status
   * clause>". Extsearch and page-name types return the stored search untouched.
   */
  @Override
  public String getSearch(Context context) {
    if (!isExtSearchType() && !isPageNameType()) {
      return StringUtil.join(getSearchParts(context).stream().filter(StringUtils::isNotBlank).iterator(), " AND ");
    }
    return search;
  }

  @Override
  public User getSearchAuthor(Context ctx) {
    // Resolves the -10 and -11 codes through getUser. May return null.
    return getUser(ctx, searchAuthorUser);
  }

  @Override
  public User getSearchTargetUser(Context ctx) {
    return getUser(ctx, targetUser);
  }

  @Override
  public boolean showComplete() {
    return completionStatusAny;
  }

  /**
   * Non-extsearch sections get an empty string. Otherwise the includedoc mask selects among the
   * built-in external search document types, and their names are joined with commas.
   */
  @Override
  public String getDocTypes() {
    if (!isExtSearchType()) {
      return "";
    }
    Iterator<String> extSearchDocTypeNames = Iterators.transform(
        MaskEncodingString2IndexIterator.createIteratorForIndexedValues(includedoc,
            DocumentType.getBuiltInDocumentTypesForExternalSearch()),
        ConfiguredElement::getName);
    return StringUtil.join(extSearchDocTypeNames, ',');
  }

  /**
   * Returns null for non-extsearch sections and for a null status. Otherwise it returns the status
   * characters for each bit set by getCorrectedStatusMask, joined with commas.
   */
  @Override
  public String getDocStatuses() {
    if (!isExtSearchType()) {
      return null;
    }
    Set<Status> statuses = getStatuses();
    if (CollectionsUtil.isNullOrEmpty(statuses)) {
      return null;
    }
    return StringUtil.join(statuses.stream().map(Status::getChar).iterator(), ',');
  }

  @Override
  public int getMin() {
    return min;
  }

  @Override
  public int getMax() {
    return max;
  }

  @Override
  public boolean getDuplicates() {
    // External search results always allow duplicates, whatever the stored flag says.
    if (isExtSearchType()) {
      return true;
    }
    return duplicates;
  }

  @Override
  public String getEntryTypeFilterSpecificTypes() {
    return indexEntryTypeListSpec;
  }

  @Override
  public DateRange getFocusRange(Date now) {
    return focusRangeParams.asDateRange(now);
  }

  /**
   * Compares by identity against NONE, so only that exact instance counts as no focus range.
   */
  @Override
  public boolean hasFocusRange() {
    if (focusRangeParams == FocusRangeParameters.NONE) {
      return false;
    }
    return true;
  }

  @Override
  public boolean getRepeat() {
    return repeat;
  }

  @Override
  public int getSize() {
    return size;
  }

  @Override
  public int getWidth() {
    return width;
  }

  /**
   * Extsearch reports -1 and leaves ordering to getSearchEngineSort. The addcatpresent and
   * remcatgone types translate sort 2 to 22 and sort 1 to 21; other values pass through.
   */
  @Override
  public int getSort() {
    if (isExtSearchType()) {
      return -1;
    }
    if ("addcatpresent".equals(type) || "remcatgone".equals(type)) {
      if (sort == 2) {
        return 22;
      }
      if (sort == 1) {
        return 21;
      }
    }
    return sort;
  }

  @Override
  public String getSearchEngineSort() {
    return extSearchSort;
  }

  @Override
  public String getSearchEngineQueryType() {
    return extSearchQueryType;
  }

  /**
   * Appends author and assignee clauses to the stored filter, separated by spaces. For example, an
   * empty filter with author id 5 and assignee id 9 gives "+authorid:5 +assigneeid:9". A blank
   * stored filter is replaced rather than padded.
   */
  @Override
  public String getSearchEngineFilter(Context ctx) {
    String effectiveFilter = extSearchFilter;
    User user = getSearchAuthor(ctx);
    if (user != null) {
      if (StringUtils.isNotBlank(effectiveFilter)) {
        effectiveFilter = effectiveFilter + " ";
      } else {
        effectiveFilter = "";
      }
      effectiveFilter = effectiveFilter + "+authorid:" + user.getId();
    }
    user = getSearchTargetUser(ctx);
    if (user != null) {
      if (StringUtils.isNotBlank(effectiveFilter)) {
        effectiveFilter = effectiveFilter + " ";
      } else {
        effectiveFilter = "";
      }
      effectiveFilter = effectiveFilter + "+assigneeid:" + user.getId();
    }
    return effectiveFilter;
  }

  /**
   * Maps size to a letter: 0 gives 's', 2 'd', 3 'y', 4 'n' and 5 'f'. Any other size, including 1
   * and negative values, gives 't'.
   */
  @Override
  public char getVolume() {
    switch (size) {
      case 0:
        return 's';
      case 2:
        return 'd';
      case 3:
        return 'y';
      case 4:
        return 'n';
      case 5:
        return 'f';
      default:
        return 't';
    }
  }

  /**
   * Types other than "single" and "multi" get null, while those two get an empty array when no
   * fqids are set. Callers can therefore tell "not applicable" from "none chosen".
   */
  @Override
  public TractionId[] getTractionIds() {
    if (!"single".equals(type) && !"multi".equals(type)) {
      return null;
    }
    if (CollectionsUtil.isNullOrEmpty(fqids)) {
      return new TractionId[0];
    }
    int sz = fqids.size();
    TractionId[] ret = new TractionId[sz];
    for (int i = 0; i < sz; i++) {
      ret[i] = Engine.atoms.getEntryId(fqids.get(i));
    }
    return ret;
  }

  @Override
  public TractionId getTemplateId() {
    // -1 is the stored marker for no template.
    if (templateEntryFQID == -1) {
      return null;
    }
    return Engine.atoms.getEntryId(templateEntryFQID);
  }

  /**
   * The configured entry class name wins when it resolves. Otherwise the type picks a fallback
   * class: "tasks" gives "task" and so on, and every other type gives "_default".
   */
  @Override
  public EntryClass getEntryClass() {
    if ("tasks".equals(type)) {
      return getEntryClass("task");
    }
    if ("milestones".equals(type)) {
      return getEntryClass("milestone");
    }
    if ("goals".equals(type)) {
      return getEntryClass("goal");
    }
    if ("events".equals(type)) {
      return getEntryClass("event");
    }
    return getEntryClass("_default");
  }

  @Override
  public boolean getShowDocumentPart(SectionDefinition.DocumentDisplayPart part) {
    // A null show falls back to "11000". The character at the part's ordinal decides, so the
    // string must be longer than the largest ordinal.
    String test = show != null ? show : "11000";
    return test.charAt(part.ordinal()) == '1';
  }

  @Override
  public boolean includeEmptyThreads() {
    return includeEmptyThreads;
  }
  
  // ============================ loading/saving ============================
  
  @Override
  public boolean loadInstance(GetProperty store) {
    // Wrapping first means every read below sees migrated keys and values, including the derived
    // entrytypesfilter and focus.
    store = migrationWrapper(store);
    
    // The type is read before the other fields because defaultSorting, supportsCompletionStatus
    // and the target user rule all depend on it.
    this.type = StringUtils.trim(SimpleProperties.loadString(store, TYPE));
    if (this.type == null) {
      // the type is required to load the remainder of the section property
      return false;
    }
    
    this.id = StringUtils.trim(SimpleProperties.loadString(store, ID));
    this.active = SimpleProperties.loadBoolean(store, ACTIVE, true);
    
    // titleres true, or absent, means the title comes from resources, so any stored title text is
    // ignored and title stays null.
    boolean titleres = SimpleProperties.loadBoolean(store, TITLERES, true);
    if (titleres) {
      this.title = null;
    } else {
      this.title = StringUtils.trim(SimpleProperties.loadString(store, TITLE));
    }

    this.showtitle = SimpleProperties.loadInt(store, SHOWTITLE, -2);
    
    this.desc = StringUtils.trim(SimpleProperties.loadString(store, DESC));
    this.proj = StringUtils.trim(SimpleProperties.loadString(store, PROJ));
    this.labels = StringUtils.trim(SimpleProperties.loadString(store, LABELS));
    this.collection = StringUtils.trim(SimpleProperties.loadString(store, COLLECTION));
    this.search = StringUtils.trim(SimpleProperties.loadString(store, SEARCH));
    
    this.min = SimpleProperties.loadInt(store, MIN, -1);
    this.max = SimpleProperties.loadInt(store, MAX, -1);
    // Read raw through the wrapper so the alltime fallback applies. fromEncoding receives null
    // when neither key is set.
    this.focusRangeParams = FocusRangeParameters.fromEncoding(store.getProperty(FOCUS_RANGE));
    this.duplicates = SimpleProperties.loadBoolean(store, DUPLICATES, false);
    
    this.size = SimpleProperties.loadInt(store, SIZE, 2);
    this.width = SimpleProperties.loadInt(store, WIDTH, 4);
    this.repeat = SimpleProperties.loadBoolean(store, REPEAT, false);
    
    // The sort default depends on the type loaded above: 100 for collection and multi, 10 for
    // tasks, milestones and goals, and 2 otherwise.
    this.sort = SimpleProperties.loadInt(store, SORT, defaultSorting());
    this.extSearchSort = SimpleProperties.loadString(store, EXTSEARCH_SORT, "");
    
    // Display defaults match the save defaults, so a value equal to its default round-trips the
    // same way.
    this.show = StringUtils.trim(SimpleProperties.loadString(store, SHOW, "11000"));
    this.includedoc = StringUtils.trim(SimpleProperties.loadString(store, INCLUDEDOC, "11111"));
    // The status default is the same string getCorrectedStatusMask uses for a null status.
    this.status = StringUtils.trim(SimpleProperties.loadString(store, STATUS, getDefaultStatusFilter()));
    this.templateEntryFQID = loadTemplateEntryFqid(store);
    this.entryClassName = SimpleProperties.loadString(store, ENTRYCLASS);

    this.indexEntryTypeListSpec = SimpleProperties.loadString(store, INDEX_ENTRY_TYPES);
    // The fallback is the server-wide active threads setting, and saveInstance compares against
    // the same setting.
    this.includeEmptyThreads = SimpleProperties.loadBoolean(store, INCLUDE_EMPTY_THREADS, 
        ServerConfiguration.getInstance().getServer().getSettings().getActiveThreadsIncludeEmpty());
    
    this.searchAuthorUser = SimpleProperties.loadInt(store, USER, -101);
    if("tasks".equals(type) || "events".equals(type)) {
      // only these query types use a target user
      this.targetUser = SimpleProperties.loadInt(store, ASSIGNED_USER, -101);
    } else {
      this.targetUser = -101;
    }
    
    // Only tasks, milestones, goals and events keep the flag. For every other type it is reset so
    // it cannot affect searches.
    if (supportsCompletionStatus()) {
      this.completionStatusAny = SimpleProperties.loadBoolean(store, COMPLETION_STATUS_ANY, false);
    } else {
      this.completionStatusAny = false;
    }
    
    //
    // properties that don't care about the type of section
    //
    this.showadd = SimpleProperties.loadBoolean(store, SHOWADD, true);
    // The section's own debug string labels warnings about bad fqids.
    this.fqids = loadFqids(store, FQIDS);
    this.extSearchQueryType = SimpleProperties.loadString(store, EXTSEARCH_QUERYTYPE, "");
    this.extSearchFilter = SimpleProperties.loadString(store, EXTSEARCH_FILTER, "");
    this.sourceURL = SimpleProperties.loadString(store, SOURCEURL, "");
    
    // Loading ends by normalizing ranges, project scope, size and show flags, so callers see
    // consistent values.
    makeValid();
    return true;
  }

  @Override
  public void saveInstance(GetPutProperty store) {
    // Normalizes before writing, so out-of-range values are never persisted.
    makeValid();
    // Text fields are written through a value transformer for input text when configuration is
    // available, and through a plain write-only view otherwise. Structural fields go straight to
    // the store.
    PutProperty safe = store.toWriteOnly();
    if (ConfigurationManager.isInitialized()) {
      safe = PropertyValueMappingPutProperty.wrapWithValueTransformer(store, Transformer.inputTextOnlySetting());
    }
    
    SimpleProperties.saveString(safe, ID, id);
    SimpleProperties.saveBoolean(safe, ACTIVE, active, true);
    SimpleProperties.saveString(safe, TITLE, title);
    SimpleProperties.saveInt(safe, SHOWTITLE, showtitle, -2);
    // Writes true exactly when the title is left to resources, which loadInstance reads back to
    // discard any stored title.
    SimpleProperties.saveBoolean(store, TITLERES, (title == null), true); // with default value
    SimpleProperties.saveString(safe, DESC, desc);
    SimpleProperties.saveString(store, TYPE, type);
    SimpleProperties.saveString(store, PROJ, proj);
    SimpleProperties.saveString(safe, LABELS, labels);
    SimpleProperties.saveString(store, COLLECTION, collection);
    SimpleProperties.saveString(safe, SEARCH, search);
    
    SimpleProperties.saveInt(store, MIN, min, -1);
    SimpleProperties.saveInt(store, MAX, max, -1);
    SimpleProperties.saveString(store, FOCUS_RANGE, focusRangeParams.getEncoding());
    // The deprecated alltime key is written as null, since migration consults it only when focus
    // is absent.
    SimpleProperties.saveString(store, ALLTIME, null);
    SimpleProperties.saveBoolean(store, DUPLICATES, duplicates, false);

    SimpleProperties.saveBoolean(store, REPEAT, repeat, false);
    SimpleProperties.saveInt(store, SIZE, size, 2);
    SimpleProperties.saveInt(store, WIDTH, width, 4);
    SimpleProperties.saveString(store, INCLUDEDOC, includedoc, "11111");
    SimpleProperties.saveString(store, SHOW, show, "11000");
  
    SimpleProperties.saveInt(store, SORT, sort, defaultSorting());
    SimpleProperties.saveString(store, EXTSEARCH_SORT, extSearchSort, "");
    SimpleProperties.saveBoolean(store, SHOWADD, showadd, true);
    SimpleProperties.saveString(store, EXTSEARCH_QUERYTYPE, extSearchQueryType);
    SimpleProperties.saveString(store, EXTSEARCH_FILTER, extSearchFilter, "");
    SimpleProperties.saveString(store, SOURCEURL, sourceURL, "");

    // Writes the list only when it has entries. Otherwise null is written under the fqids key.
    if (!CollectionsUtil.isNullOrEmpty(fqids)) {
      SimpleProperties.saveList(store, FQIDS, fqids, 1);
    } else {
      SimpleProperties.saveString(store, FQIDS, null);
    }

    SimpleProperties.saveString(store, STATUS, status, getDefaultStatusFilter());
    // Written as a single long, while loadTemplateEntryFqid reads it back through the general fqid
    // parser and keeps the first entry.
    SimpleProperties.saveLong(store, TEMPLATE, templateEntryFQID, -1);
    SimpleProperties.saveString(store, ENTRYCLASS, entryClassName);
    
    SimpleProperties.saveString(store, INDEX_ENTRY_TYPES, indexEntryTypeListSpec);
    SimpleProperties.saveBoolean(store, INCLUDE_EMPTY_THREADS, includeEmptyThreads,
        ServerConfiguration.getInstance().getServer().getSettings().getActiveThreadsIncludeEmpty());
    SimpleProperties.saveInt(store, USER, searchAuthorUser, -101);
    SimpleProperties.saveInt(store, ASSIGNED_USER, targetUser, -101);
    SimpleProperties.saveBoolean(store, COMPLETION_STATUS_ANY, completionStatusAny, false);
  }

  

  
  // ============================ structural equality/positioning checks ============================

  /**
   * Whether the two sections were configured identically,
   *   and so this can be used as a duplicate of that instance
   */
  public boolean hasSameDefinition(ClassicSectionProperty other) {
    // note: only compare actual data properties that users 
    // can configure, but not sectionlist position
    if (Objects.equals(id, other.id) &&
        Objects.equals(title, other.title) &&
        Objects.equals(focusRangeParams, other.focusRangeParams) &&
        min == other.min &&
        max == other.max &&
        duplicates == other.duplicates &&
        size == other.size &&
        width == other.width &&
        repeat == other.repeat &&
        sort == other.sort &&
        Objects.equals(extSearchSort, other.extSearchSort) &&
        showadd == other.showadd &&
        showtitle == other.showtitle &&
        Objects.equals(desc, other.desc) && 
        Objects.equals(type, other.type) && 
        Objects.equals(proj, other.proj) &&
        Objects.equals(search, other.search) &&
        Objects.equals(labels, other.labels) && 
        Objects.equals(collection, other.collection) && 
        Objects.equals(show, other.show) &&
        Objects.equals(indexEntryTypeListSpec, other.indexEntryTypeListSpec) &&
        Objects.equals(includeEmptyThreads, other.includeEmptyThreads) &&
        Objects.equals(includedoc, other.includedoc) && 
        Objects.equals(fqids, other.fqids) &&
        Objects.equals(extSearchQueryType, other.extSearchQueryType) && 
        Objects.equals(extSearchFilter, other.extSearchFilter) && 
        Objects.equals(status, other.status) && 
        templateEntryFQID == other.templateEntryFQID &&
        Objects.equals(entryClassName, other.entryClassName) &&
        Objects.equals(searchAuthorUser, other.searchAuthorUser) &&
        Objects.equals(targetUser, other.targetUser)
      ) {
      return true;
    }
    return false;      
    
  }

  /**
   * Does this section occupy the same place in a sectionlist,
   *   as the other being investigated
   */
  public boolean occupiesSamePositionInSameSectionList(ClassicSectionProperty otherProperty) {
    if (otherProperty == null) {
      return false;
    }
    
    // Both lists must match in type and scope and the numbers must be equal. A null other is never
    // in the same position.
    if(!ClassicSectionListProperty.haveSameTypeAndScope(this.sectionListProperty, otherProperty.sectionListProperty) ||
        number != otherProperty.number
    ) {
      return false;
    }
    return true;
  }

  // ============================ section list settings ============================

  
  public final String toDebugString() {
    // Appends only the first scope present, in the order project, then entry, then profile user.
    // For example "NEWSPAGE; space Sales".
    StringBuilder ret = new StringBuilder();
    ret.append(sectionListProperty.getType());
    Project project = sectionListProperty.getProject();
    if (project != null) {
      ret.append("; space ").append(project.getName());
    } else {
      TractionId entryId = sectionListProperty.getEntryId();
      if (entryId != null) {
        ret.append("; entry ").append(entryId.getName());
      } else {
        User user = sectionListProperty.getProfileUser();
        if (user != null) {
          ret.append("; user ").append(user.getName());
        }
      }
    }
    return ret.toString();
  }

  public User getProfileUser() {
    return sectionListProperty.getProfileUser();
  }

  /**
   * Moves this section into the given section list.
   */
  public final void setSectionListProperty(ClassicSectionListProperty sectionListProperty) {
    // Replaces the owning list outright. The multi default below runs only when the new list has a
    // project.
    this.sectionListProperty = sectionListProperty;
    
    if(getProject() != null && 
       CollectionsUtil.isNullOrEmpty(fqids) &&
       "multi".equals(type)) {
      // a multi section without entries defaults to entry 1 of the project
      fqids = new ArrayList<Long>(1);
      fqids.add(((Project_) getProject()).getEntryId(1).fqid());
    }
  }
  
  // ============================ EditSectionProperties ============================

  public String getSourceURL() {
    return sourceURL;
  }

  /**
   * Space-separated names or fqids, as chosen by tractionIdToString. Non-single and non-multi
   * sections give an empty string.
   */
  public String getTractionIdsForEdit(Context context) {
    TractionId[] ids = getTractionIds();
    if (ids == null) {
      return "";
    } 

    return StringUtil.join(Arrays.stream(ids)
                                 .map(tractionIdForEdit(context))
                                 .iterator(),
                           ' ');
  }
  
  /**
   * Null when there is no template. Otherwise this gives a name or fqid depending on project
   * access.
   */
  public String getTemplateIdForEdit(Context ctx) {
    return tractionIdToString(ctx, getTemplateId());
  }

  /**
   * Verifies that the section properties represent a valid section.
   * @return true if the section is valid, false otherwise.
   */
  public boolean isValid() {
    return isValid(null);
  }

  /**
   * Verifies that the section properties represent a valid section.
   * @param errors collects details about any errors detected
   * @return true if the section is valid. Will be false if specific errors were reported to the errors collector.
   */
  public boolean isValid(PropEditingErrors errors) {
    // The locals shadow the fields and use the getters, so the type may be the derived
    // "authoredby" and labels count only for tag queries.
    String type = getType();
    if (StringUtils.isBlank(type)) {
      if (errors != null) {
        addErrorMessage(errors, i18n.core("section_error_message_type_required"));
      }
      return false;
    } else if (isTagQuery()) {
      String labels = getLabels();
      if (StringUtils.isBlank(labels)) {
        if (errors != null) {
          addErrorMessage(errors, i18n.core("section_error_message_labels_required"));
        }
        return false;
      }
      return true;
    } else if (type.equals("collection")) {
      String collection = getCollection();
      if (StringUtils.isBlank(collection)) {
        if (errors != null) {
          addErrorMessage(errors, i18n.core("section_error_message_collection_required"));
        }
        return false;
      }
      return true;
    }
    
    return true;
  }

  /**
   * Collapses the entry type list into a three-character content, comment and other mask. For
   * example "comment,system" gives "011" and "normal" gives "110".
   */
  public String getIncludeForEdit() {
    if (StringUtils.isBlank(indexEntryTypeListSpec)) {
      // default to Content _and_ Comments
      return "110";
    }
    
    // generate a 3-char view of the selections for editing by building the mask
    boolean content = false;
    boolean comments = false;
    boolean other = false;
    // "normal" sets both content and comments. Any unlisted type name counts as content.
    for(IndexEntryType indexType : getIndexEntryTypes()) {
      switch(indexType.getName()) {
        case "normal":
          content = true;
          comments = true;
          break;
        case "comment":
          comments = true;
          break;
        case "system":
          other = true;
          break;
        case "content":
        default:
          content = true;
          break;
      }
    }    
    StringBuilder ret = new StringBuilder(3);
    ret.append(content ? "1" : "0");
    ret.append(comments ? "1" : "0");
    ret.append(other ? "1" : "0");
    return ret.toString();
  }

  /**
   * Whether the "add" action should be offered for this section to the current user.
   * 
   * @return true if the section is set to show add, its query type supports adding,
   *         and the user may add to it
   */
  @Override
  public boolean getShowAdd(Context context) {
    if (!showadd) {
      // case 1: this section property "showadd" parameter was disabled
      return false;
    }

    if (!queryTypeSupportsShowAdd(context)) {
      // case 2: this kind of search query type sections never show add UI
      return false;
    }

    if (!shouldShowAddForUser(context)) {
      // case 3: whether this section held queries for a user 
      //    and the user is not current user or has preferences says to hide add.
      return false;
    }

    if (!userCanAuthorAndReadOwnInTargetProject(context)) {
      // case 4: user doesn't have permission to author entries in the project 
      //   or read own entries there.
      return false;
    }
    
    if (!userCanApplyRequiredTags(context)) {
      // case 5: the section's tags could not be applied by this user.
      return false;
    }
    
    if (!userCanReadTemplateEntry(context)) {
      // case 6: can't add if no read permission on template entry
      return false;
    }
    
    return true;
  }

  /**
   * Whether user can add to the section.
   * Similar to {@link #getShowAdd(Context)}, but here there is no concern about
   * end-user preference on whether to show the "add" action entry point or not.
   * 
   * @param ctx
   * @return true if user has permissions/role to author into this list section
   */
  @Override
  public boolean canAdd(Context ctx) {
    if (!queryTypeSupportsShowAdd(ctx)) {
      return false;
    }
    
    if (!userCanAuthorAndReadOwnInTargetProject(ctx)) {
      return false;
    }
    
    if (!userCanApplyRequiredTags(ctx)) {
      return false;
    }
    
    if (!userCanReadTemplateEntry(ctx)) {
      return false;
    }
    
    return true;
  }
  
  /**
   * Whether the section wants the user to confirm the destination when adding,
   * which is the case when the section's search contains an OR.
   * 
   * @param ctx
   * @return true if the search expression contains an OR
   */
  @Override
  public boolean getRequireConfirmForAdd(Context ctx) {
    boolean containsOR = false;
    if (!StringUtils.isBlank(search)) {
      String mysearch = search;
      // Removes the "::*" and "::?" sequences before parsing, so they do not affect the OR test.
      mysearch = StringUtil.findReplace(mysearch, "::*", "");
      mysearch = StringUtil.findReplace(mysearch, "::?", "");
      try {
        SearchExpression expr = ctx.getSdkFactory()
            .createInfixExpression(mysearch, 2, 
                getProjProject(), ctx);
        String prefix = expr.getPrefixExpression();
        // Any "(OR" in the prefix form counts as an OR. A search that fails to parse is logged and
        // treated as having none.
        containsOR = prefix.contains("(OR");
      } catch (InvalidSearchException e) {
        Debug.logWarning(Debug.sdk, e, "Invalid search for add? " + mysearch);
      }
    }
    return containsOR;
  }
  
  /**
   * Gets the labels string, taking into account if "show complete" is set to hidden and
   * if the section operates on open/closed tasks.
   * This is used for activities like preselecting labels for new topic dialog.
   * @param ctx 
   * @return the labels to preselect when adding
   */
  @Override
  public String getLabelsForAdd(Context ctx) {
    ArrayList<String> labelList = new ArrayList<>();
    // Only tag query labels are preselected. Other types contribute labels only through the search
    // expression.
    if (isTagQuery()) {
      StringSplitUtil.parseCommaSpaceSemicolonSeperatedListSkippingQuoted(labels, labelList);
    }
    
    return NewTopicArticle.getAddLabelsString(
        labelList, 
        getSearchExpressionForLabelsForAdd(ctx),
        ctx, null, NewTopicArticle.UnqualifiedLabelNameParseMode.NO);
  }

  public ClassicSectionProperty copy() {
    // The copy keeps this section's position and list. Unlike copyDefinitionTo, it stores a
    // non-empty fqids list as an immutable copy.
    ClassicSectionProperty copy = new ClassicSectionProperty(number, sectionListProperty);
    copy.id = id;
    copy.active = active;
    copy.title = title;
    copy.showtitle = showtitle;
    copy.desc = desc;
    copy.type = type;
    copy.proj = proj;
    copy.search = search;
    copy.labels = labels;
    copy.collection = collection;
    copy.min = min;
    copy.max = max;
    copy.duplicates = duplicates;
    copy.size = size;
    copy.width = width;
    copy.show = show;
    copy.includedoc = includedoc;
    copy.repeat = repeat;
    copy.sort = sort;
    copy.extSearchSort = extSearchSort;
    copy.showadd = showadd;

    if (CollectionsUtil.isNullOrEmpty(fqids)) {
      // A null or empty list is shared rather than copied.
      copy.fqids = fqids;
    } else {
      copy.fqids = ImmutableList.copyOf(fqids);
    }
    
    copy.extSearchQueryType = extSearchQueryType;
    copy.extSearchFilter = extSearchFilter;
    copy.sourceURL = sourceURL;
    copy.status = status;
    copy.templateEntryFQID = templateEntryFQID;
    copy.entryClassName = entryClassName;
    copy.indexEntryTypeListSpec = indexEntryTypeListSpec;
    copy.includeEmptyThreads = includeEmptyThreads;
    copy.focusRangeParams = focusRangeParams;
    copy.searchAuthorUser = searchAuthorUser;
    copy.targetUser = targetUser;
    copy.completionStatusAny = completionStatusAny;
    return copy;
  }

  public String getPreviewUrl(Context_ ctx, TractionUrlGenerator urlgen) {
    Skin skin = ctx.getViewAssembly().getSkin();
    // Only these two skin kinds get a preview URL. Every other skin gets null.
    if (skin.isGwtSkin() || skin.isGwtRpcSkin()) {
      TractionUrl url = ctx.getSdkFactory().createUrl(false, ctx);
      url.setType("sections");
      
      // sectionlist context type and id
      Section.PropertyType propType = sectionListProperty.getType();
      url.setParameter("sectionlisttype", propType.name().toLowerCase());
      Project proj = sectionListProperty.getProject();
      if (proj == null) {
        url.setProj("*");
      } else {
        url.setProj(proj.getKey());
      }

      // restrict holder of profile
      User user = sectionListProperty.getProfileUser();
      if (user != null) {
        url.putIntProperty("userid", user.getId());
      }

      // the serialization of the section 
      Map<String, String> map = new LinkedHashMap<>();
      // Serializes this definition under namespace "0" and embeds the flattened map in the URL.
      // The preview then reloads the section from that map.
      this.saveInstance(SimpleProperties.asPutProperty(map).getNamespace("0"));
      url.setParameter("serialization", NativeTypeConversion.map2string(map, true));

      return TractionUrlGenerator.fullyQualify(urlgen, url.toString());
    }
    
    return null;
  }

  // ============================ helpers ============================

  protected ClassicSectionProperty forProject(Project project) {
    // Same position, list type, profile user and entry, but a list scoped to the given project.
    // The definition is copied over field by field.
    ClassicSectionProperty ret = new ClassicSectionProperty(number,
        new ClassicSectionListProperty(sectionListProperty.getType(), project, sectionListProperty.getProfileUser(), sectionListProperty.getEntryId()));
    copyDefinitionTo(ret);
    return ret;
  }

  protected int getCorrectedStatusMask() {
    String defaultStatus = getDefaultStatusFilter();
    // A null status uses the default mask string directly.
    String mystatus = status != null ? VolumeUtil.stretchWithDefaults(status, defaultStatus) : defaultStatus;

    // each '1' in the first five characters sets the matching bit
    int statusMask = 0;
    // Bit i is set when character i is '1'. For example "10110" gives 1 + 4 + 8 = 13.
    for(int i = 0; i <= 4; i++) {
      if (mystatus.charAt(i) == '1') {
        statusMask |= 1 << i;
      }
    }
    return statusMask;
  }

  // ***********************************
  // Private Section
  // ***********************************

  private final void copyDefinitionTo(ClassicSectionProperty ret) { 
    ret.id = id;
    ret.active = active;
    ret.title = title;
    ret.showtitle = showtitle;
    ret.desc = desc;
    ret.type = type;
    ret.proj = proj;
    ret.search = search;
    ret.labels = labels;
    ret.collection = collection;
    ret.focusRangeParams = focusRangeParams;
    ret.min = min;
    ret.max = max;
    ret.duplicates = duplicates;
    ret.size = size;
    ret.width = width;
    ret.show = show;
    ret.indexEntryTypeListSpec = indexEntryTypeListSpec;
    ret.includeEmptyThreads = includeEmptyThreads;
    ret.includedoc = includedoc;
    ret.repeat = repeat;
    ret.sort = sort;
    ret.extSearchSort = extSearchSort;
    ret.showadd = showadd;
    // Gives the target its own mutable list, so later changes do not reach this section.
    ret.fqids = (fqids == null ? null : new ArrayList<>(fqids));
    ret.extSearchQueryType = extSearchQueryType;
    ret.extSearchFilter = extSearchFilter;
    ret.sourceURL = sourceURL;
    ret.status = status;
    ret.templateEntryFQID = templateEntryFQID;
    ret.entryClassName = entryClassName;
    ret.searchAuthorUser = searchAuthorUser;
    ret.targetUser = targetUser;
    ret.completionStatusAny = completionStatusAny;
  }

  /**
   * Returns the project object that labels and searches are scoped to: the stored proj, resolved
   * by id or name, or else the list's project.
   */
  private Project getProjProject() {
    if (proj != null) {
      return Engine.atoms.getProjectFromIdOrName(proj);
    } else {
      return getProject();
    }
  }

  /**
   * For example a NEWSPAGE list gives "newspage_section_". The result prefixes the title resource
   * keys.
   */
  private final String prefix() {
    return getPropertyType().name().toLowerCase() + "_section_";
  }

  /**
   * FRONTPAGE titles show only the id. DIGEST titles include the project only when the list has
   * one, and other types use "{0} {1}".
   */
  private final String defaultTitleFormat() {
    switch (getPropertyType()) {
      case FRONTPAGE:
        return "{1}";
      case DIGEST:
        return getProject() == null ? "{1}" : "{0} {1}";
      default:
        return "{0} {1}";
    }
  }

  /**
   * True only for recent and rchron sections with an author user. Those are then reported and
   * queried as "authoredby".
   */
  private boolean isAuthoredBy() {
    if (hasSearchAuthorUser() &&
        (TYPE_RECENT.equals(type) || "rchron".equals(type))) {
      return true;
    }
    return false;
  }

  /**
   * Whether the query is restricted to a particular user's authored content,
   * either the current user, the profile holder or a specific valid user.
   * 
   * @return true if this section represents the results of an author restricted query
   */
  private final boolean hasSearchAuthorUser() {
    switch(searchAuthorUser) {
      case -11:
      case -10:  
        return true;
      default:
        return Engine.atoms.getUser(searchAuthorUser).isValid();
    }
  }

  /**
   * defaultString turns a null type into "", which falls through to false.
   */
  private final boolean supportsCompletionStatus() {
    switch (StringUtils.defaultString(type)) {
      case "tasks":
      case "milestones":
      case "goals":
      case "events":
        return true;
    }
    return false;
  }
  
  /**
   * Events are excluded, so they do not get the "to do" label restriction. They have their own
   * completion filter instead.
   */
  private final boolean supportsOpenClosedStatus() {
    switch(type) {
    case "tasks":
    case "milestones":
    case "goals":
      return true;
    case null, default:
      return false;
    }
  }
  
  private final boolean isExtSearchType() {
    if ("extsearch".equals(type)) {
      return true;
    }
    return false;
  }
  
  /**
   * Matches types such as "allpagenames" and "addpagenameoperations" by suffix. A null type is not
   * a page-name type.
   */
  private final boolean isPageNameType() {
    if (type == null) {
      return false;
    }
    if (type.endsWith("pagenameoperations") || type.endsWith("pagenames")) {
      return true;
    }
    return false;
  }
  
  /**
   * Only extsearch is bound to a search engine, namely the one in the current user's preferences.
   * getActive depends on its availability.
   */
  private final SearchEngine<?, ?> getAssociatedSearchEngine(Context context) {
    if ("extsearch".equals(type)) {
      // extsearch is bound to the current user's configured search engine
      return context.getPersonal().getPreferences().getSearchEngine();
    }
    return null;
  }

  private final List<String> getSearchParts(Context context) {
    // Order of the AND clauses in getSearch. Null entries are dropped there as blank.
    return Arrays.asList(search,
        getSearchExpressionIndexTypes(),
        getSearchExpressionStatuses(),
        getSearchExpressionAuthor(context),
        getSearchExpressionTargetUser(context),
        getSearchExpressionCompletionStatus(context));
  }

  private final String getSearchExpressionIndexTypes() {
    // Types that apply entry type restrictions themselves get no extra clause.
    if (hasNativeIndexTypeCompatibleQueryType()) {
      return null;
    }

    return SearchExpression_.getInfixExpressionForIndexEntryTypes(getIndexEntryTypes());
  }

  /**
   * Resolves the spec against configured types and returns an empty set when configuration is not
   * initialized.
   */
  private final Set<IndexEntryType> getIndexEntryTypes() {
    if (ConfigurationManager.isInitialized()) {
      return ConfigurationManager.getIndexEntryTypes()
          .getIndexEntryTypes(StringSplitUtil.parseCommaSpaceSemicolonSeperatedList(indexEntryTypeListSpec));
    } else {
      return Collections.emptySet();
    }
  }
  
  /**
   * A few query types natively support the requested index type restrictions
   * @return true if the restriction is applied by the query itself, so no extra search expression is needed
   */
  private final boolean hasNativeIndexTypeCompatibleQueryType() {
    switch(getType()) {
    case "recent":
    case "authoredby":
    case "rchron":
    case "all":
    case "feed":
      return true;
      
    case null, default:
      return false;      
    }
  }

  
  private final String getSearchExpressionStatuses() {
    // A mask of 0 adds no status clause at all, rather than excluding every status.
    int statusMask = getCorrectedStatusMask();
    if (statusMask == 0) {
      return null;
    }
    
    EnumSet<Status> statusSet = Status.statusMaskToStatuses(statusMask);
    
    // remove statuses the query type already determines
    if (getType() != null) {
      // Removes statuses the type already decides, so the generated clause does not fight the
      // type's own filter.
      switch(getType()) {
        case "published":
        case "unpublished":
        case "rejected":
        case "unrejected":
          statusSet.remove(Status.PUBLISHED);
          statusSet.remove(Status.DRAFT);
          statusSet.remove(Status.HIDDEN);
          break;        
        
        case "locked":
        case "unlocked":
          statusSet.remove(Status.LOCKED);
          statusSet.remove(Status.UNLOCKED);
          break;
      }
    }
    
    return Status.statusesToSearch(statusSet);
  }

  private final String getSearchExpressionAuthor(Context context) {
    // authoredby sections already restrict by author through their type, so no separate author
    // clause is added.
    if (isAuthoredBy()) {
      return null;
    }
    
    User user = getSearchAuthor(context);
    if (user == null) {
      return null;
    }
    
    return SearchExpression_.getInfixExpressionForAuthors(ImmutableSet.of(user));
  }
  
  private final String getSearchExpressionTargetUser(Context context) {
    String targetUserFieldName;
    // Only tasks and events are filtered by a target user, on the "assigned" and "invitees" fields
    // respectively.
    switch(type) {
    case "tasks":
      targetUserFieldName = "assigned";
      break;
    case "events":
      targetUserFieldName = "invitees";
      break;
    case null, default:
      targetUserFieldName = null;
      break;
    }
    
    if (targetUserFieldName == null) {
      return null;
    }

    User user = getSearchTargetUser(context);
    if (user == null) {
      return null;
    }

    // Wraps the field filter as f(...) so it joins the infix search like any other clause.
    return "f(" + EntryField.createSearchFilter(targetUserFieldName, NativeTypeConversion.intToString(user.getId())) + ")";
  }
  
  /**
   * Restricts an "events" section to incomplete events unless completed ones are shown.
   */
  private final String getSearchExpressionCompletionStatus(Context context) {
    if(!showComplete() && "events".equals(type)) {
      String subexp = EntryField.createSearchFilter("event_complete", NativeTypeConversion.booleanToString(false));
      return "f(" + subexp + ")";
    }
    return null;
  }

  private final User getUser(Context ctx, int userId) {
    // -11 gives the profile holder, which may be null, and -10 gives the current user. Values of
    // -1 or more are looked up as user ids.
    switch(userId) {
      case -11:
        return getProfileUser();
      case -10:
        return ctx.getUser();
      default:
        // Codes below -1 other than -10 and -11, such as the default -101, mean no user.
        return userId >= -1 ? Engine.atoms.getUser(userId) : null;
    }
  }

  private final Set<Status> getStatuses() {
    // A null status means no status set, rather than the default mask.
    if (status == null) {
      return null;
    }
    return Status.statusMaskToStatuses(getCorrectedStatusMask());
  }
  
  private final EntryClass getEntryClass(String defaultEntryClassName) {
    if (!ConfigurationManager.isInitialized()) {
      // running without configuration, there are no entry classes to use
      return null;
    }
    
    // The stored class name is tried first. The fallback name is used only when that lookup
    // returns null.
    EntryClass ec = ConfigurationManager.getEntryClasses().getEntryClass(entryClassName);
    if (ec == null && defaultEntryClassName != null) {
      return ConfigurationManager.getEntryClasses().getEntryClass(defaultEntryClassName);
    }
    return ec;
  }

  /**
   * Supplies this section's debug string for warnings about bad fqids.
   */
  private List<Long> loadFqids(GetProperty store, String propName) {
    return loadFqids(store, propName, this::toDebugString);
  }

  private long loadTemplateEntryFqid(GetProperty store) {
    // Uses the same parser as fqids but keeps only the first id. An empty result gives -1.
    List<Long> templateFQIDs = loadFqids(store, TEMPLATE);
    if(templateFQIDs.isEmpty()) {
      return -1;
    }
    return templateFQIDs.getFirst();
  }

  /**
   * The five label-based types. Only these use labels in getLabels, isValid, add preselection and
   * the tag permission check.
   */
  private final boolean isTagQuery() {
    if ("addcatpresent".equals(type) ||
        "addcat".equals(type) ||
        "remcatgone".equals(type) ||
        "remcat".equals(type) ||
        "cat".equals(type)) {
      return true;
    }
    return false;
  }

  private final boolean queryTypeSupportsShowAdd(Context ctx) {
    // A null type and the listed types never allow adding. Page-name types and authoredby sections
    // for another user are rejected below.
    switch (type) {
      case null:
      case "collection":
      case "multi":
      case "remcat":
      case "remcatgone":
      case "updated":
      case "activethreads":
      case "extsearch":
      case "published":
      case "unpublished":
      case "rejected":
      case "unrejected":
      case "locked":
      case "unlocked":
        // these query types can't be added to directly
        return false;
      default:
        break;
    }

    if (isPageNameType()) {
      return false;
    }

    if (isAuthoredBy()) {
      // only the author may add to an author restricted section
      User user = getSearchAuthor(ctx);
      // With no profile user the author is null and no add link is offered.
      if (!Objects.equals(user, ctx.getUser())) {
        return false;
      }
    }

    return true;    
  }

  private final boolean shouldShowAddForUser(Context ctx) {
    // Accounts that are not named accounts are never offered the add action.
    if(!ctx.getUser().isNamedAccount()) {
      return false;
    }
    
    User author = getSearchAuthor(ctx);
    if(author != null && !ctx.getUser().equals(author)) {
      // the section is restricted to another user's entries
      return false;
    }
    
    // Once the other checks pass, the user's own show-add preference decides.
    return ctx.getUser().getUserPreferences(ctx).getShowAddForSections();
  }

  /**
   * Determines the one project an added entry would go to, if there is exactly one.
   * @return the single target project, or null if there is none or more than one
   */
  private final Project getSingleTargetProject(Context ctx) {
    if (proj == null) {
      if (!isTagQuery()) {
        return getProject();
      }
      
      // tag queries: look for a single project the user can author in and read own entries
      Project singleProject = null;
      // Tag queries without proj need exactly one project where the user can author and read their
      // own entries. With two such projects, say A and B, the result is null.
      for(Project authorProject : ctx.getProjects().getAuthor()) {
        if (ctx.getSecurityManager().checkReadOwnQ(authorProject)) {
          if (singleProject != null) {
            // found two, so there is no single target
            singleProject = null;
            break;
          }
          singleProject = authorProject;
        }
      }
      return singleProject;
    }

    if (proj.equals("*") || proj.isEmpty()) {
      // no single project restriction
      return null;
    } else {
      // a single project is given by id or name; only use it if it exists
      Project singleProject = Engine.atoms.getProjectFromIdOrName(proj);
      return singleProject.isValid() ? singleProject : null;
    }
  }
  
  private final boolean userCanAuthorAndReadOwnInTargetProject(Context ctx) {
    // a user must be able to author to the project targeted by the section settings 
    // and also have a role sufficient to read their own entries there
    if(!ViewGenUtil_.staticCheckLicensePermitsWriteQ()) {
      return false;
    }

    // With a single target, both the author and read-own checks must pass there. Without one, any
    // authorable project that allows reading own entries is enough.
    Project singleProject = getSingleTargetProject(ctx);
    TractionSecurityManager security = ctx.getSecurityManager();
    if (singleProject != null) {
      if (security.checkAuthorQ(singleProject) && security.checkReadOwnQ(singleProject)) {
        return true;
      } else {
        return false;
      }
    }

    // Takes the first authorable project that passes the read-own check.
    for(Project p : ctx.getJournal().getProjects(ctx).getAuthor()) {
      // a single project is sufficient
      if (security.checkReadOwnQ(p)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Sections without a template pass. Otherwise the user needs read access to the template entry.
   */
  private final boolean userCanReadTemplateEntry(Context ctx) {
    TractionId templateEntryID = getTemplateId();
    if (templateEntryID == null) {
      return true;
    }
    return ctx.getSecurityManager().checkReadQ(templateEntryID);
  }

  private final boolean userCanApplyRequiredTags(Context ctx) {
    if (isTagQuery()) {
      // One reclassifiable label among the section's labels is enough. Unrecognized names are
      // logged and skipped, and if no label qualifies the check fails.
      for(String labelStr : StringSplitUtil.parseCommaSpaceSemicolonSeperatedListSkippingQuoted(labels)) {
        try {
          for(LabelName ln : ctx.getRapidSelector().parseLabelNames(labelStr, getProjProject())) {
            if(ctx.getSecurityManager().checkReclassifyQ(ln)) {
              return true;
            }
          }
        } catch(UnrecognizedLabelException e) {
          Debug.logInfo(Debug.sdk, e, "Ignoring unrecognized label name(s) from " + labelStr);
        }
      }
      return false;
    }

    return true;
  }

  /**
   * Builds the search expression used to preselect labels when adding from this section,
   * combining the section search with a "to do" restriction for open/closed types.
   * 
   * @param ctx 
   * @return the search expression, or null if there is none or it is invalid
   */
  private final SearchExpression getSearchExpressionForLabelsForAdd(Context ctx) {
    String toDoSearch;
    // Open/closed types that hide completed items add the "to do" topic label to the search.
    if (!showComplete() && supportsOpenClosedStatus()) {
      toDoSearch = LabelType.TOPIC.getRapidSelectorFormattedLabelName(
          null, "to do", true);
    } else {
      toDoSearch = null;
    }
    
    // Combines the stored search and the optional "to do" clause with " AND ". A blank result
    // means there is nothing to parse.
    String useSearch = StringUtil.join(Arrays.asList(search, toDoSearch), " AND ");
    if (StringUtils.isBlank(useSearch)) {
      return null;
    }

    try {
      // The search is parsed for the current user and the section's project scope. A parse failure
      // is logged and yields null.
      return ctx.getSdkFactory().createInfixExpression(useSearch, 2, getProjProject(), ctx);
    } catch (InvalidSearchException e) {
      printDebugForInvalidSearch(e);
      return null;
    }
    
  }
  
  /**
   * Digest sections hide titles by default and all others show them. getShowTitle resolves the -2
   * marker through this.
   */
  private int defaultShowTitle() {
    if ((getPropertyType() == Section.PropertyType.DIGEST)) {
      return 0;
    } 
    return 1;
  }  
  
  private final GetProperty migrationWrapper(GetProperty store) {
    return new MigratedSectionProperties(store);
  }
  
  /**
   * Depends on type, so it serves as both the load and the save default once the type is known.
   */
  private int defaultSorting() {
    if ("collection".equals(type) || "multi".equals(type)) {
      return 100;
    } else if ("tasks".equals(type) || "milestones".equals(type) || "goals".equals(type)) {
      return 10;
    } else {
      return 2;
    }
  }

  /**
   * Normalization shared by load and save; running it again changes nothing.
   */
  private final void makeValid() {
    if (min <= 0) {
      min = -1;
    }
    if (max <= 0) {
      max = -1;
    }
    // For example min 5 and max 3 become min 5 and max 5. A max of -1 is left alone.
    if ((max != -1) && (max < min)) {
      max = min;
    }

    // only some section types are scoped to a project
    if (!SECTION_TYPES_TAKE_PROJECTS.contains(type)) {
      // A null type is not in the set either, so it also clears proj.
      proj = null;
    }

    // page name sections only support sizes 1 and 2
    if (isPageNameType()) {
      if (!(size == 1 || 
            size == 2)) {
        size = 2;
      }
    }

    // Larger volumes keep more show flags. For example size 1 gives 't', which keeps only the
    // first flag, so "11000" becomes "10000".
    switch (getVolume()) {
      case 'n':
        and_show("11111");
        break;
      case 'y':
        and_show("11100");
        break;
      case 'd':
      case 'f':
      case 's':
        and_show("11000");
        break;
      default:
        and_show("10000");
        break;
    }

  }

  /**
   * A null show is treated as "11000" before masking, so show is never null afterwards.
   */
  private void and_show(String mask) {
    this.show = and_strings(StringUtils.defaultString(show, "11000"), mask);
  }

  private final void addErrorMessage(PropEditingErrors errors, String message) {
    // Prefixes each error with the section's formatted title, so messages from several sections
    // can be told apart.
    errors.addErrorMessage(i18n.core("Section_title", new String[] { getTitle() }), message);
  }

  private final void printDebugForInvalidSearch(InvalidSearchException e) {
    // Logs the property type, formatted title and search scope project next to the parse
    // exception.
    Debug.logWarning(Debug.sdk, e, "The " + getPropertyType().name().toLowerCase() + " section " + 
        getTitle() + " contains a search expression that could not be evaluated for the requesting user (space scoping: " + getProjProject() + ")");
  }

}
