/*
 * Holds one configurable section of a section list, stores its settings as named string
 * properties, and derives titles, search expressions, sort codes, volume and add-link decisions
 * from them. loadInstance reads through MigratedSectionProperties, so values saved under legacy
 * names or in legacy forms arrive under the current ones, and then calls makeValid; saveInstance
 * also calls makeValid before writing, so both directions see normalized fields. The shared
 * ClassicSectionListProperty supplies the scope: list type, space, profile user and containing
 * entry. The fields describe the query and how it is displayed. Equality combines
 * hasSameDefinition with the list's type and scope and the section's number, which identifies the
 * section within its list.
 */
package tsi.sdk.props;

import static com.bralatix.sdk.i18n.core;
import static com.bralatix.sdk.i18n.msg;
import static com.bralatix.sdk.props.SimpleProperties.asPutProperty;
import static com.bralatix.sdk.props.SimpleProperties.loadBoolean;
import static com.bralatix.sdk.props.SimpleProperties.loadInt;
import static com.bralatix.sdk.props.SimpleProperties.loadString;
import static com.bralatix.sdk.props.SimpleProperties.saveBoolean;
import static com.bralatix.sdk.props.SimpleProperties.saveInt;
import static com.bralatix.sdk.props.SimpleProperties.saveList;
import static com.bralatix.sdk.props.SimpleProperties.saveLong;
import static com.bralatix.sdk.props.SimpleProperties.saveString;
import static com.bralatix.sdk.util.StringUtil.findReplace;
import static com.tractionsoftware.commons.util.ObjectsUtil.defaultIfNull;
import static org.apache.commons.lang3.StringUtils.defaultString;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.length;
import static org.apache.commons.lang3.StringUtils.trim;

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
import com.bralatix.sdk.SearchExpressionBuilder;
import com.bralatix.sdk.Status;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.ForwardingGetProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropEditingErrors;
import com.bralatix.sdk.props.PropertyValueMappingPutProperty;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.search.DocumentType;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchFilter;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.util.MaskEncodingString2IndexIterator;
import com.bralatix.sdk.util.StringSplitUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.AbstractComplexSectionProperty;
import com.bralatix.sdk.view.Section;
import com.bralatix.sdk.view.SectionDefinition;
import com.bralatix.sdk.view.SectionList;
import com.bralatix.sdk.view.SimpleSection;
import com.bralatix.view.action.NewTopicArticle;
import com.tractionsoftware.commons.util.CollectionsUtil;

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
import java.util.SequencedSet;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import tsi.config.ConfigurationManager;
import tsi.sdk.Context_;
import tsi.sdk.RapidSelector_;
import tsi.view.URLspec;

/** Section property. */
public class ClassicSectionProperty
    extends AbstractComplexSectionProperty
{
   
   /* properties used by section serialization
    * 
    * ID - optional id of the section
    * ACTIVE - <boolean> true if active
    * TITLE - <String> the custom title to use
    * TYPE - <String> section type
    * PROJ - <int | String> project
    * LABELS - <String> labels query
    * COLLECTION - <String> collection query
    * SEARCH - <String> search query
    * MIN - <int> minimum articles to show
    * MAX - <int> maxiumum articles to show
    * DUPLICATES - <boolean> if duplicates should be included or not
    * SIZE - <int> size
    * INCLUDE - <String> legacy include mask */
   public static final String ID = "id";
   public static final String ACTIVE = "active";
   public static final String TITLE = "title";
   public static final String SHOWTITLE = "showtitle";
   public static final String DESC   = "desc";
   public static final String TITLERES   = "titleres";
   public static final String TYPE   = "type";
   public static final String PROJ   = "proj";
   public static final String LABELS = "labels";
   public static final String COLLECTION = "collection";
   public static final String SEARCH = "search";
   public static final String MIN  = "min";
   public static final String MAX  = "max";
   public static final String DUPLICATES = "duplicates";
   public static final String SIZE   = "size";
   public static final String WIDTH   = "width";
   public static final String SHOW   = "show";
   /**
    * Legacy include mask that saveInstance never writes; only the migration wrapper reads it, to
    * derive the entry type filter when entrytypesfilter is absent.
    */
   public static final String INCLUDE   = "include";
   public static final String REPEAT   = "repeat";
   public static final String SORT = "sort";
   public static final String SHOWADD = "showadd";
   public static final String FQIDS = "fqids";
   public static final String INCLUDEDOC = "includedoc";
   public static final String EXTSEARCH_SORT = "extsearch_sort";
   public static final String EXTSEARCH_QUERYTYPE = "extsearch_querytype";
   public static final String EXTSEARCH_FILTER = "extsearch_filter";
   public static final String SOURCEURL = "sourceurl";
   public static final String STATUS = "status";
   public static final String TEMPLATE = "template";
   public static final String ENTRYCLASS = "entryclass";
   public static final String USER = "user";
   /**
    * Legacy boolean that only the migration wrapper reads, to turn a missing focus value into
    * "all"; saveInstance writes null under this key.
    */
   protected static final String ALLTIME = "alltime";
   
   /**
    * Holds the FocusRangeParameters encoding; loadInstance decodes it with fromEncoding and
    * saveInstance writes getEncoding.
    */
   public static final String FOCUS_RANGE   = "focus";
   public static final String INDEX_ENTRY_TYPES
      = "entrytypesfilter";
   
   public static final String INCLUDE_EMPTY_THREADS
      = "emptythreads";
   
   /** Assigned user for task and event sections. */
   public static final String ASSIGNED_USER
      = "user_assigned";
   
   public static final String COMPLETION_STATUS_ANY
      = "completion_status_any";
   
   /**
    * A recent section that has a search author user is reported as "authoredby" by getType; the
    * stored type stays "recent".
    */
   public static final String TYPE_RECENT = "recent";
   
   /** Wraps a {@link GetProperty} so that values stored under legacy property names (fast*) and
    * legacy values are read under the current names and values. */
   private static final class MigratedSectionProperties
      extends ForwardingGetProperty
   {
      /**
       * Store being read; every lookup, under a current or a legacy name, goes straight to it.
       */
      private final GetProperty wrapped;
      
      private MigratedSectionProperties(GetProperty wrapped)
      {
         this.wrapped = wrapped;
      }
      
      @Override
      protected final GetProperty delegate()
      {
         return wrapped;
      }
      
      @Override
      public final String getName()
      {
         return "migrating section props [" + wrapped + "]";
      }
      
      /**
       * A value that is present is remapped under the requested name. When it is absent,
       * getOldName gives the legacy key for the three extsearch names and the same name for every
       * other key, so the null still reaches getRemappedValue; that is how entrytypesfilter and
       * focus get computed defaults. Example: extsearch_sort is missing and fastsort holds
       * "-docdatetime", so the value is read under fastsort and returned as "newest".
       */
      @Override
      public final String getProperty(String name)
      {
         String result;
         String value
            = wrapped.getProperty(name);
         if (value != null)
            result = getRemappedValue(name, value);
         else
         {
            String oldName
               = getOldName(name);
            if (oldName == null)
               result = null;
            else
            {
               result = wrapped.getProperty(oldName);
               // Remapping is keyed by the name the value was actually found under, which is why
               // the sort case also lists the legacy name.
               result = getRemappedValue(oldName, result);
            }
         }
         return result;
      }
      
      /**
       * Each legacy key that is present is removed and its current key appended, so the enumerated
       * names match the keys getProperty answers to; a current key already present is not added
       * twice.
       */
      @Override
      public final Set<String> getPropertyNames()
      {
         Set<String> names
            = new LinkedHashSet<>(
                  super.getPropertyNames());
         if (names.remove("fastsort"))
            names.add("extsearch_sort");
         if (names.remove("fastsearchtype"))
            names.add("extsearch_querytype");
         if (names.remove("fastfilter"))
            names.add("extsearch_filter");
         return names;
      }
      
      /**
       * The default arm returning the name itself is what lets absent non-legacy keys reach
       * remapping; case null keeps a null name from throwing in the switch.
       */
      private final String getOldName(String name)
      {
         return switch (name)
         {
            case EXTSEARCH_SORT -> "fastsort";
            case EXTSEARCH_QUERYTYPE -> "fastsearchtype";
            case EXTSEARCH_FILTER -> "fastfilter";
            case null -> null;
            default -> name;
         };
      }
      
      /**
       * The value may be null here only on the fallback path, which is where the entry type and
       * focus defaults are produced.
       */
      private final String getRemappedValue(
         String nameUsedToLoadValue,
         String value)
      {
         return switch (nameUsedToLoadValue)
         {
            case TYPE ->
            {
               // Two legacy search type values are both read as extsearch.
               if ("fastsearch".equals(value)
                   || "attiviosearch".equals(value))
                  yield "extsearch";
               else
                  yield value;
            }
            case "fastsort", EXTSEARCH_SORT ->
            {
               // Legacy sort expressions on the document date become the named orders; any other
               // value passes through unchanged.
               if ("-docdatetime".equals(value))
                  yield "newest";
               else
                  if ("+docdatetime".equals(value))
                     yield "oldest";
                  else
                     yield value;
            }
            
            case INDEX_ENTRY_TYPES ->
            {
               // A null filter is derived from the legacy include mask, e.g. include "101" gives
               // content, the other normal queryable types and system.
               if (value != null)
                  yield value;
               else
                  yield getDefaultIndexEntryTypesFromInclude();
            }
            case INCLUDEDOC ->
            {
               // A six-character includedoc mask loses its fifth character, e.g. "111011" becomes
               // "11101", the same length as the "11111" default in loadInstance;
               // StringUtils.length gives 0 for null, so null passes through.
               if (length(value) == 6)
               {
                  yield value.substring(0, 4)
                        + value.substring(5);
               }
               else
                  yield value;
            }
            case FOCUS_RANGE ->
            {
               // Only an absent focus together with a true legacy alltime flag becomes "all"; a
               // stored focus value always wins.
               if (value == null
                   && loadBoolean(
                         wrapped,
                         ALLTIME,
                         false))
                  yield "all";
               else
                  yield value;
            }
            case null, default -> value;
         };
      }
      
      /**
       * Goes through this wrapper's own getProperty, so include is looked up under its own name
       * and returned unchanged; a missing include yields null.
       */
      private final String getDefaultIndexEntryTypesFromInclude()
      {
         return getIndexEntryTypesStringFromIncludeMask(
               getProperty(INCLUDE));
      }
   }
   
   /**
    * Comma-joined form of the type names; a null mask gives null, which is what the wrapper then
    * returns for entrytypesfilter when neither key is stored.
    */
   public static final String getIndexEntryTypesStringFromIncludeMask(
      String include)
   {
      Iterable<String> asIterable
         = getIndexEntryTypesFromIncludeMask(include);
      if (asIterable == null)
         return null;
      else
         return StringUtil.join(
               asIterable, ',');
   }
   
   /**
    * The three positions are content, comments and system, as getIncludeForEdit builds them. A
    * four-character mask loses its third character first, e.g. "1011" becomes "101". A null mask
    * returns null before the switch, which would throw on null.
    */
   public static final Iterable<String>
      getIndexEntryTypesFromIncludeMask(
         String include)
   {
      if (include == null)
         return null;
      else
      {
         // drop the third character of a legacy four character mask
         if (length(include) == 4)
            include = include.substring(0, 2) + include.substring(3);
         
         // only supporting 3 characters...
         Iterable<String> ret = switch (include)
         {
            case "111" ->
            {
               yield ImmutableList.of("normal", "system");
            }
            case "100" ->
            {
               // Content plus every other queryable normal type, leaving out the generic normal
               // and comment types.
               yield Iterables.concat(ImmutableList.of("content"),
                                      getAllOtherNormalIndexTypeNames());
            }
            case "101" ->
            {
               yield Iterables.concat(ImmutableList.of("content"),
                                      getAllOtherNormalIndexTypeNames(),
                                      ImmutableList.of("system"));
            }
            case "011" ->
            {
               yield ImmutableList.of("comment", "system");
            }
            case "010" ->
            {
               yield ImmutableList.of("comment");
            }
            case "001" ->
            {
               yield ImmutableList.of("system");
            }
            // includes "110" <> default
            default ->
            {
               yield ImmutableList.of("normal");
            }
         };
         return ret;
      }
   }
   
   /** Default section status mask. */
   protected static String getDefaultStatusFilter()
   {
      return "11110";
   }
   
   /**
    * Queryable normal type names other than normal, content and comment, in the configuration's
    * order. Before the configuration is initialized the list is empty, so masks "100" and "101"
    * then give only content, plus system for "101".
    */
   public static final List<String>
      getAllOtherNormalIndexTypeNames()
   {
      if (!ConfigurationManager.isInitialized())
         return Collections.emptyList();
      else
      {
         List<String> names = new ArrayList<>();
         Iterator<IndexEntryType> types
            = ConfigurationManager.getIndexEntryTypes().
                  getQueryableTypesNormal().iterator();
         while (types.hasNext())
         {
            String name = types.next().getName();
            // These three names are already covered by the fixed entries of the include mask
            // results.
            switch (name)
            {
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
   }

   /**
    * Keeps each character of <code>value</code> where <code>mask</code> has '1' and puts '0'
    * elsewhere.
    **/
   private static String and_strings(String value, String mask)
   {
      // Walks the mask's length, so value must be at least as long as the mask. Example: value
      // "10110" with mask "11100" gives "10100".
      StringBuilder ret = new StringBuilder();

      int len = mask.length();
      for (int i=0; i < len; i++)
      {
         boolean allow = mask.charAt(i)=='1';
         ret.append(allow ? value.charAt(i) : '0');
      }
      return ret.toString();
   }

   
   /** @param store property source
    * @param propName name of the property holding the fqids
    * @param debugSectionInfo describes the section for warnings
    * @return list of long fqids parsed from the property, or empty list if it is blank */
   private static final List<Long> loadFqids(
      GetProperty store,
      final String propName,
      Supplier<String> debugSectionInfo)
   {
      // Blank text gives an empty immutable list, which loadTemplateEntryFqid turns into -1.
      // Example: "12,15" contains only digits and commas, so the old format gives 12 and 15.
      // Example: "12;Docs:3" goes to the new parser, which splits it into "12", read directly, and
      // "Docs:3", resolved through the rapid selector.
      String fqidsFromStore
         = loadString(store, propName);
      if (isBlank(fqidsFromStore))
         return ImmutableList.of();
      else
      {
         ArrayList<String> fqidStrings
            = new ArrayList<>();
         ArrayList<Long> fqidLongs
            = new ArrayList<>();
         // Only digits and commas select the old format; a space, a semicolon or any name sends
         // the text to the new parser.
         if (isNumeric(fqidsFromStore))
         {
            // old comma delim format
            if (NativeTypeConversion.string2list(fqidsFromStore, fqidStrings))
            {
               for (String cur : fqidStrings)
               {
                  // string2long returns the -1 sentinel for an unparsable piece, which is logged
                  // with the section description and skipped, so one bad piece does not fail the
                  // load.
                  long fqid = NativeTypeConversion.string2long(cur, -1);
                  if (fqid != -1)
                     fqidLongs.add(fqid);
                  else
                     Debug.logWarning(
                           "Invalid FQID " + cur + " in section definition "
                         + debugSectionInfo.get());
               }
            }
         }
         else
         {
            StringSplitUtil.parseCommaSpaceSemicolonSeperatedListSkippingQuoted(fqidsFromStore,
                                                                                 fqidStrings);
            // new format
            for (String cur : fqidStrings)
            {
               if (isNumeric(cur))
               {
                  long fqid = NativeTypeConversion.string2long(cur, -1);
                  if (fqid != -1)
                     fqidLongs.add(fqid);
                  else
                     Debug.logWarning(
                           "Invalid FQID spec " + cur + " in section definition "
                           + debugSectionInfo.get());
               }
               else
               {
                  // A non-numeric piece is resolved as rapid selector ids relative to a fresh
                  // URLspec, and each resolved id adds its fqid, so one piece can contribute
                  // several fqids.
                  RapidSelector_
                        .parseTractionIdsFromRsProjectEntryIdList(
                              new URLspec(),
                              cur)
                        .stream()
                        .mapToLong(TractionId::getFqid)
                        .boxed()
                        .forEach(fqidLongs::add);
               }
            }

         }
         return fqidLongs;
      }
   }
   
   /**
    * NEWSPAGE list with no space, user or entry; the constructors use it when given a null list,
    * so getProject and getProfileUser then return null.
    */
   private static final ClassicSectionListProperty defaultSectionListProperty()
   {
      return new ClassicSectionListProperty(
            SectionList.Type.NEWSPAGE,
            null/*project*/,
            null/*profileUser*/,
            null/*targetId*/);
   }
   
   /**
    * Empty text returns true because the loop never runs. Example: "12,15" is numeric and "12 15"
    * stops at the space with false.
    */
   private static final boolean isNumeric(String text)
   {
      boolean ret = true;
      char cur;
      int i=0;
      while (i < text.length())
      {
         cur = text.charAt(i);
         switch (cur)
         {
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
            case ',':
               break;
            default:
               ret = false;
         }
         if (ret)
            i++;
         else
            // stop at the first non-numeric character
            break;
      }
      return ret;
   }
   
   /**
    * Adapter for the stream in getTractionIdsForEdit; each id goes through tractionIdToString with
    * the same context.
    */
   private static final Function<TractionId, String> tractionIdForEdit(Context context)
   {
      return id -> tractionIdToString(context, id);
   }
   
   /** @param id nullable
    * @param context required
    * @return name of <code>id</code> if the user has access to its space; otherwise
    *         {@link TractionId#getFqid()}. <code>null</code> if <code>id</code> is null. */
   private static final String tractionIdToString(
      Context context,
      TractionId id)
   {
      if (id == null)
         return null;
      else
      {
         // The entry's name is shown only if the user can access its space; otherwise the numeric
         // fqid stands in.
         if (((Context_) context)
               .security()
               .checkAccessQ(id.getProject()))
            return id.getName();
         else
            return String.valueOf(id.getFqid());
      }
   }
   
   /** Section types that take a space (<code>proj</code>) setting.
    * 
    * @see #getProj() */
   public static final Set<String> SECTION_TYPES_TAKE_PROJECTS =
      ImmutableSet.of(
         TYPE_RECENT,
         "activethreads",
         "updated",
         "published",
         "unpublished",
         "rejected",
         "unrejected",
         "locked",
         "unlocked",
         "allpagenames",
         "unassignedpagenames",
         "orphanedpagenames",
         "allpagenameoperations",
         "addpagenameoperations",
         "changepagenameoperations",
         "removepagenameoperations",
         "extsearch",
         "tasks",
         "milestones",
         "goals",
         "events");
   
   /** A <code>null</code> title means the title comes from i18n resources. */
   protected String id = null;
   protected boolean active = true;
   protected String title = null;
   /**
    * -2 marks an unset value; getShowTitle replaces it with 0 for DIGEST lists and 1 for all
    * others.
    */
   protected int showtitle = -2;
   protected String desc = null;
   protected String type = null;
   /**
    * Space id or name, "*" for all spaces, or empty for none; makeValid clears it for types
    * outside SECTION_TYPES_TAKE_PROJECTS.
    */
   protected String proj = null;
   protected String search = null;
   protected String labels = null;
   protected String collection = null;
   /**
    * makeValid turns zero and negative limits into -1 and raises max to min when max is set and
    * smaller.
    */
   protected int min = -1;
   protected int max = -1;
   protected boolean duplicates = false;
   /**
    * getVolume maps size to a volume character: 2 gives 'd', and that character decides which show
    * flags makeValid keeps.
    */
   protected int size = 2; //DENSE
   protected int width = 4;
   /**
    * Flag string indexed by SectionDefinition.DocumentDisplayPart ordinal; null is read as
    * "11000", and makeValid masks it by volume.
    */
   protected String show = null;
   /**
    * Mask over the built-in external search document types, read by getDocTypes; the migration
    * wrapper shortens legacy six-character values.
    */
   protected String includedoc = null;
   protected boolean repeat = false;
   /**
    * Stored sort code whose default depends on type (see defaultSorting); getSort may report a
    * different code.
    */
   protected int sort = 2;
   protected String extSearchSort = "";
   protected boolean showadd = false;
   /**
    * Entry fqids for single and multi sections, in stored order; null or empty means none are
    * listed.
    */
   protected List<Long> fqids = null;
   protected String extSearchQueryType = null;
   protected String extSearchFilter = "";
   protected String sourceURL = "";
   /**
    * Status flag string; null means the default "11110" in getCorrectedStatusMask and no statuses
    * in getDocStatuses.
    */
   protected String status = null;
   /**
    * -1 means no template entry; getTemplateId returns null then.
    */
   protected long templateEntryFQID = -1;
   /**
    * Null lets getEntryClass fall back to the class implied by the section type.
    */
   protected String entryClassName = null;
   
   /** Space, comma or semicolon separated list of index entry type names. */
   protected String indexEntryTypeListSpec = null;
   /**
    * Loaded and saved with the server's active-threads setting as the default.
    */
   protected boolean includeEmptyThreads = true;
   /**
    * NONE means no focus range; hasFocusRange compares by identity.
    */
   protected FocusRangeParameters focusRangeParams
         = FocusRangeParameters.NONE;
   /**
    * User code: -101 means none, -10 the current user, -11 the list's profile user, and any value
    * from -1 up is looked up as a user id (see getUser).
    */
   protected int searchAuthorUser = -101;
   /**
    * Same codes as searchAuthorUser; loadInstance reads it only for tasks and events and resets it
    * to -101 otherwise.
    */
   protected int targetUser = -101;
   /**
    * loadInstance sets this only for task, milestone, goal and event sections; elsewhere it is
    * forced to false.
    */
   protected boolean completionStatusAny = false;
   /**
    * Position of this section within its list; getUniqueId and
    * occupiesSamePositionInSameSectionList depend on it.
    */
   private final int number;
   /**
    * Shared scope for this section: list type, space, profile user and entry.
    */
   private ClassicSectionListProperty sectionListProperty;
   
   /** Meant to be used in a legacy context when a full {@link SectionList} has not been loaded or
    * arguments are not supplied. In this context, {@link #getProject()} and
    * {@link #getProfileUser()} will always return <code>null</code>.
    * 
    * @param instanceIndex zero-based */
   public ClassicSectionProperty(int instanceIndex)
   {
      // The index is zero-based and the number one-based, so index 0 gives number 1; the null list
      // becomes the NEWSPAGE default.
      this(instanceIndex + 1, null);
   }
   
   public ClassicSectionProperty(
      SectionList.Type propType,
      Project project,
      User profileUser,
      TractionId containingEntryId)
   {
      // Builds a section list property used by this section alone, with number 0.
      this(new ClassicSectionListProperty(propType, project, profileUser, containingEntryId));
   }
   
   public ClassicSectionProperty(ClassicSectionListProperty sectionListProperty)
   {
      this(0, sectionListProperty);
   }
   
   /** @param number NEVER MODIFY ONCE SECTION LISTS ARE LOADED- THIS IDENTIFIES THIS INSTANCE
    *       AMONGST A LIST
    * @param sectionListProperty nullable */
   public ClassicSectionProperty(
      int number,
      ClassicSectionListProperty sectionListProperty)
   {
      // defaultIfNull replaces a null list with the NEWSPAGE default, so methods reading the list
      // do not meet null after construction.
      this.number = number;
      this.sectionListProperty = defaultIfNull(
            sectionListProperty,
            ClassicSectionProperty::defaultSectionListProperty);
   }
   
   @Override
   public boolean equals(Object other)
   {
      // Requires both the same definition and the same position in a list of the same type and
      // scope; copy() keeps number, list and every compared field, so a copy equals its source.
      if (this == other)
         return true;
      else
         if (other instanceof ClassicSectionProperty otherProperty)
         {
            if (hasSameDefinition(otherProperty)
                && occupiesSamePositionInSameSectionList(otherProperty))
               return true;
            else
               return false;
         }
         else
            return false;
   }
   
   @Override
   public int hashCode()
   {
      // FIXME: might want to cache this...
      return Objects.hash(
            sectionListProperty,
            number,
            id,
            title,
            focusRangeParams,
            min,
            max,
            duplicates,
            size,
            width,
            repeat,
            sort,
            extSearchSort,
            showadd,
            showtitle,
            desc,
            type,
            proj,
            search,
            labels,
            collection,
            show,
            indexEntryTypeListSpec,
            includeEmptyThreads,
            includedoc,
            fqids,
            extSearchQueryType,
            extSearchFilter,
            status,
            templateEntryFQID,
            entryClassName,
            searchAuthorUser,
            targetUser);
   }
   
   @Override
   public String toString()
   {
      // Runs the full title formatting, including i18n lookups, on every call.
      return getTitle();
   }
   
   /** Required. */
   @Override
   public Section createSection(Context context)
   {
      return new SimpleSection(context, this);
   }
   
   @Override
   public final int getNumber()
   {
      return number;
   }
   
   @Override
   public Project getProject()
   {
      // Space of the containing list, not the proj setting, which getProj reports.
      return sectionListProperty.getProject();
   }
   
   @Override
   public TractionId getEntryId()
   {
      return sectionListProperty.getEntryId();
   }
   
   /** @return If there is a project specified on a Recent (or similar) section, that project just
    *         for display as user-created titles, filter expressions, etc. */
   @Override
   public String getProj()
   {
      // Example: proj "5" is looked up by id or name and that space's name is returned. With proj
      // null in a NEWSPAGE list without a space, the result is "*".
      if (proj != null)
      {
         if (proj.equals("*"))
            return "*";
         else
            if (proj.isEmpty())
               return null;
            else
               return Engine.atoms.getProjectFromIdOrName(proj).getName();
      }
      else
      {
         // may be null
         Project project = getProject();
         if (project == null)
            return "*";
         else
            return project.getName();
      }
   }
   
   @Override
   public Project getRequiredProjectForAdd()
   {
      // Tag sections have no fixed space here; getSingleTargetProject chooses their target
      // separately.
      if (isTagQuery())
      {
         return null;
      }
      else
      {
         if (StringUtils.isBlank(proj))
         {
            Project project = getProject();
            if (project == null)
               return null;
            else
               return project;
         }
         else
         {
            // "*" means all spaces, so no single space is required.
            if ("*".equals(proj))
               return null;
            else
               // an invalid project from the prop value is not usable for add
            {
               Project ret
                  = Engine.atoms.getProjectFromIdOrName(proj);
               if (ret.isValid())
                  return ret;
               else
                  return null;
            }
         }
      }
   }
   
   @Override
   public Project getDefaultProjectForAdd(Context context)
   {
      // A required space wins; otherwise the proj setting or the list's space is used, but only
      // where the user may author.
      Project required
         = getRequiredProjectForAdd();
      if (required != null)
         return required;
      else
      {
         // makeValid clears proj for types outside the set, so this finds a proj only when it was
         // set after the last load or save.
         if (!SECTION_TYPES_TAKE_PROJECTS.contains(type))
         {
            if (proj != null)
            {
               Project fromProj
                  = Engine.atoms.getProjectFromIdOrName(proj);
               // A space the user cannot author in falls through to the list's space.
               if (context.getSecurityManager().checkAuthorQ(fromProj))
                  return fromProj;
            }
         }
         // fall back to the section list's space if the user can author there
         Project project = getProject();
         if (project != null)
         {
            if (context.getSecurityManager().checkAuthorQ(project))
               return project;
            else
               return null;
         }
         else
            return null;
      }
   }
   
   @Override
   public final SectionList.Type getPropertyType()
   {
      return sectionListProperty.getType();
   }
   
   @Override
   public String getTitle()
   {
      // A null title means the format comes from i18n resources; a custom title is used as the
      // MessageFormat pattern after quoting.
      String msgformat = title;
      if (msgformat == null)
      {
         String prefix = prefix();
         // The id-specific key is looked up with the generic key's message as the third argument.
         // Example: NEWSPAGE with id "recent" tries "newspage_section_recent_title", then
         // "newspage_section_title"; if the result is still blank, defaultTitleFormat applies.
         msgformat = msg("@sections",
                         prefix + id + "_title",
                         msg("@sections", prefix + TITLE));
         if (isBlank(msgformat))
            msgformat = defaultTitleFormat();
      }
      else
         msgformat = findReplace(msgformat, "'", "''"); // escape quotes for MessageFormat
      Project project = getProject();
      Object[] arguments;
      // Example: format "{0} {1}" with a space displayed as "Docs" and id "recent" gives "Docs
      // recent"; a FRONTPAGE list without a space fills {0} with an empty string.
      if ((project == null)
          && (getPropertyType() != SectionList.Type.FRONTPAGE))
         // no project: keep the {0} placeholder in the title
         arguments = new Object[] { "{0}", id };
      else
         arguments = new Object[] { project==null ? "" : project.getDisplayName(), id };
      try
      {
         // A malformed pattern, such as an unbalanced brace in a custom title, throws
         // IllegalArgumentException; the warning is logged and the raw pattern is returned as the
         // title.
         return MessageFormat.format(msgformat, arguments);
      }
      catch (IllegalArgumentException e)
      {
         Debug.logWarning(Debug.sdk, e, "Bad section title format " + msgformat);
         return msgformat;
      }
   }

   @Override
   public int getShowTitle()
   {
      // The resolved default is stored back into the field, so once this has run, saveInstance
      // writes 0 or 1 instead of -2.
      if (showtitle == -2)
         showtitle = defaultShowTitle();
      return showtitle;
   }

   @Override
   public String getDescription()
   {
      return this.desc;
   }

   @Override
   public String getId()
   {
      return this.id;
   }
   
   /** Identifier built from the section list scope and the section number. */
   @Override
   public String getUniqueId(Context context)
   {
      // Examples: NEWSPAGE with space id 5 and number 3 gives "dashboard_5_3"; ENTRY without an
      // entry gives "entry_current_3". OTHER uses the section id rather than the number, and any
      // type not listed reaches the final return, giving the type name and the number.
      SectionList.Type type
         = getPropertyType();
      switch (type)
      {
         case FRONTPAGE:
            return "home_" + getNumber();
         case NEWSPAGE:
         {
            Project project = sectionListProperty.getProject();
            if (project == null)
               return "dashboard_defaults_" + getNumber();
            else
               return "dashboard_" + project.getId() + "_" + getNumber();
         }
         case USER_PROFILE:
         {
            User profileUser
               = sectionListProperty.getProfileUser();
            if (profileUser == null)
               return "profile_" + getNumber();
            else
               return "profile_" + profileUser.getId() + "_" + getNumber();
         }
         case DIGEST:
         {
            User digestUser
               = sectionListProperty.getProfileUser();
            if (digestUser == null)
               return "digest_defaults_" + getNumber();
            else
               return "digest_" + digestUser.getId() + "_" + getNumber();
         }
         case ENTRY:
         {
            TractionId entryId
               = sectionListProperty.getEntryId();
            if (entryId == null)
               return "entry_current_" + getNumber();
            else
               return "entry_" + entryId.getFqid() + "_" + getNumber();
         }
         case OTHER:
            return type.name() + "_" + getId();
      }
      return type.name() + "_" + getNumber();
   }

   @Override
   public boolean getActive(Context context)
   {
      // An inactive section stays off; for an active one, only extsearch has an associated engine,
      // whose availability then decides.
      if (!active)
      {
         return false;
      }
      else
      {
         // some search engine types may not be available
         SearchEngine engine = getAssociatedSearchEngine(context);
         if (engine == null)
         {
            return true;
         }
         else
         {
            return engine.isAvailable();
         }
      }
   }

   @Override
   public String getType()
   {
      // Only the reported type changes; other code that reads the field still sees "recent" or
      // "rchron".
      return isAuthoredBy() ? "authoredby": type;
   }

   @Override
   public String getLabels()
   {
      // Labels matter only for tag sections; other types report null even if labels is stored.
      if (isTagQuery())
         return labels;
      else
         return null;
   }

   @Override
   public String getCollection()
   {
      return collection;
   }

   @Override
   public String getSearch(Context context)
   {
      // External search and page-name sections use the raw search text. Other types join the
      // non-blank parts of getSearchParts. Example: search "budget", a status clause S and no
      // other parts give "budget AND S".
      if (isExtSearchType() || isPageNameType())
      {
         return search;
      }
      else
      {
         return StringUtil.join(getSearchParts(context).stream().filter(StringUtils::isNotBlank).iterator(), " AND ");
      }
   }

   @Override
   public User getSearchAuthor(Context ctx)
   {
      // The stored code is resolved through getUser, so -10 yields the requesting user and -101
      // yields null.
      return getUser(ctx, searchAuthorUser);
   }

   @Override
   public User getSearchTargetUser(Context ctx)
   {
      return getUser(ctx, targetUser);
   }

   @Override
   public boolean showComplete()
   {
      return completionStatusAny;
   }
   
   @Override
   public String getDocTypes()
   {
      String ret;
      if (isExtSearchType())
      {
         // The includedoc mask is passed with the built-in external search document types; the
         // names of the types it yields are joined with commas.
         Iterator<String> extSearchDocTypeNames
            = Iterators.transform(
                  MaskEncodingString2IndexIterator.createIteratorForIndexedValues(
                        includedoc,
                        DocumentType.getBuiltInDocumentTypesForExternalSearch()),
                  ConfiguredElement::getName);
         ret = StringUtil.join(extSearchDocTypeNames, ',');
      }
      else
         ret = "";
      return ret;
   }
   
   @Override
   public String getDocStatuses()
   {
      String ret;
      if (isExtSearchType())
      {
         // A null status gives null statuses and so a null result, unlike the "11110" default used
         // for local searches.
         Set<Status> statuses
            = getStatuses();
         if (CollectionsUtil.isNullOrEmpty(statuses))
            ret = null;
         else
            ret = StringUtil.join(
                  statuses.stream().map(Status::getChar).iterator(),
                  ',');
      }
      else
         ret = null;
      return ret;
   }

   @Override
   public int getMin()
   {
      return min;
   }

   @Override
   public int getMax()
   {
      return max;
   }


   @Override
   public boolean getDuplicates()
   {
      // External search sections always report duplicates, whatever is stored.
      if (isExtSearchType())
         return true;
      else
         return duplicates;
   }

   @Override
   public String getEntryTypeFilterSpecificTypes()
   {
      return indexEntryTypeListSpec;
   }
   
   @Override
   public DateRange getFocusRange(Date now)
   {
      // The range is computed relative to the supplied time, so the same section yields different
      // dates on different calls.
      return focusRangeParams.asDateRange(now);
   }
   
   @Override
   public boolean hasFocusRange()
   {
      if (focusRangeParams == FocusRangeParameters.NONE)
         return false;
      else
         return true;
   }

   @Override
   public boolean getRepeat()
   {
      return repeat;
   }

   @Override
   public int getSize()
   {
      return size;
   }

   @Override
   public int getWidth()
   {
      return width;
   }
   
   @Override
   public int getSort()
   {
      // overriding
      if (isExtSearchType())
         // indicates engine search referred to extsearch template
         // (non-local query)
         return -1;
      else
         // tag sections sort by tagging date
         if (("addcatpresent".equals(type))
             || ("remcatgone".equals(type)))
         {
            if (sort == 2)
               return 22;
            else
               if (sort == 1)
                  return 21;
         }
      
      return sort;
   }

   @Override
   public String getSearchEngineSort()
   {
      return extSearchSort;
   }

   @Override
   public String getSearchEngineQueryType()
   {
      return extSearchQueryType;
   }

   @Override
   public String getSearchEngineFilter(Context ctx)
   {
      // The author and assignee clauses are each appended with a "+" prefix and a single
      // separating space. A blank base filter such as "  " is reset to "", so the result never
      // starts with a space. With both users the result is the filter, then the author clause,
      // then the assignee clause.
      String effectiveFilter = extSearchFilter;
      User user = getSearchAuthor(ctx);
      if (user != null)
      {
         if (isNotBlank(effectiveFilter))
            effectiveFilter += " ";
         else
            effectiveFilter = "";
         effectiveFilter += "+" + SearchFilter.createEncoding("authorid", user.getId());
      }
      
      user = getSearchTargetUser(ctx);
      if (user != null)
      {
         if (isNotBlank(effectiveFilter))
            effectiveFilter += " ";
         else
            effectiveFilter = "";
         effectiveFilter += "+" + SearchFilter.createEncoding("assigneeid", user.getId());
      }
      
      return effectiveFilter;
   }

   /** Maps the size setting to a volume character. */
   @Override
   public char getVolume()
   {
      char volume;
      // Sizes outside 0, 2, 3, 4 and 5, including 1, map to 't'; makeValid limits page-name
      // sections to size 1 or 2, so they get 't' or 'd'.
      switch (size)
      {
         case 0:
            volume = 's';
            break;
         case 2:
            volume = 'd';
            break;
         case 3:
            volume = 'y';
            break;
         case 4:
            volume = 'n';
            break;
         case 5:
            volume = 'f';
            break;
         default:
            volume = 't';
      }

      return volume;
   }

   @Override
   public SequencedSet<? extends TractionId> getTractionIds()
   {
      final SequencedSet<? extends TractionId> ret;
      // Only single and multi sections list entries; every other type returns null, which
      // getTractionIdsForEdit shows as an empty string.
      if ("single".equals(type) || "multi".equals(type))
      {
         if (CollectionsUtil.isNullOrEmpty(fqids))
            ret = Collections.emptySortedSet();
         else
            ret = fqids.stream()
                  .mapToLong(Long::longValue)
                  .mapToObj(Engine.atoms::getEntryId)
                  .collect(Collectors.toCollection(LinkedHashSet::new));
      }
      else
         ret = null;
      return ret;
   }
   
   @Override
   public TractionId getTemplateId()
   {
      // -1 is the no-template sentinel that loadTemplateEntryFqid produces for a blank property.
      if (templateEntryFQID == -1)
         return null;
      else
         return Engine.atoms.getEntryId(templateEntryFQID);
   }

   @Override
   public EntryClass getEntryClass()
   {
      // Each planning type names its own fallback class; any other type falls back to "_default"
      // when entryClassName is not found.
      if ("tasks".equals(type))
         return getEntryClass("task");
      else
         if ("milestones".equals(type))
            return getEntryClass("milestone");
         else
            if ("goals".equals(type))
               return getEntryClass("goal");
            else
               if ("events".equals(type))
                  return getEntryClass("event");
               else
                  return getEntryClass("_default");
   }

   @Override
   public boolean getShowDocumentPart(SectionDefinition.DocumentDisplayPart part)
   {
      boolean ret;
      // The part's ordinal indexes the flag string, so show must be at least that long; makeValid
      // keeps it at five characters.
      String test = show;
      if (test == null)
         test = "11000";
      char flag = test.charAt(part.ordinal());
      ret = (flag=='1');
      return ret;
   }
   
   @Override
   public boolean includeEmptyThreads()
   {
      return includeEmptyThreads;
   }
   
   @Override
   public boolean getShowAdd(Context context)
   {
      // Checks run from the cheap stored flag through query type, user, permissions and tags to
      // the template entry; the first failure answers false.
      if (!showadd)
         return false;
      
      if (!queryTypeSupportsShowAdd(context))
         return false;
      if (!shouldShowAddForUser(context))
         return false;
      
      if (!userCanAuthorAndReadOwnInTargetProject(context))
         return false;
      
      if (!userCanApplyRequiredTags(context))
         return false;
      
      if (!userCanReadTemplateEntry(context))
         return false;
      
      return true;
   }
   
   @Override
   public boolean canAdd(Context ctx)
   {
      // Same checks as getShowAdd except the stored showadd flag and the per-user preference and
      // author checks.
      if (!queryTypeSupportsShowAdd(ctx))
         return false;
      if (!userCanAuthorAndReadOwnInTargetProject(ctx))
         return false;
      if (!userCanApplyRequiredTags(ctx))
         return false;
      if (!userCanReadTemplateEntry(ctx))
         return false;
      return true;
   }
   
   @Override
   public boolean getRequireConfirmForAdd(Context ctx)
   {
      boolean containsOR = false;
      
      if (!isBlank(search))
      {
         String mysearch = search;
         
         // Wildcard suffixes are removed before parsing; the parse is scoped to the proj space or
         // the list's space.
         mysearch = findReplace(mysearch, "::*", "");
         mysearch = findReplace(mysearch, "::?", "");
         try
         {
            SearchExpression expr = ctx.getSdkFactory().createInfixExpression(mysearch,
                                                                              2,
                                                                              getProjProject());
            
            String prefix = expr.getPrefixExpression();
            // An OR in the parsed prefix form makes confirmation required; a search that fails to
            // parse is logged and answers false.
            containsOR = prefix.contains("(OR");
         }
         catch (InvalidSearchException e)
         {
            Debug.logWarning(Debug.sdk, e, "Invalid search for add? " + mysearch);
            // TODO - this shouldn't happen
         }
      }
      
      return containsOR;
   }
   
   /** Labels to apply to entries added from this section.
    * 
    * @return comma separated list */
   @Override
   public String getLabelsForAdd(Context ctx)
   {
      ArrayList<String> labelList
         = new ArrayList<>();
      // Only tag sections contribute their labels; the parsed search expression adds the rest
      // inside NewTopicArticle.
      if (isTagQuery())
         StringSplitUtil.parseCommaSpaceSemicolonSeperatedListSkippingQuoted(labels, labelList);
      return NewTopicArticle.getAddLabelsString(
            labelList,
            getSearchExpressionForLabelsForAdd(ctx),
            ctx,
            null,
            NewTopicArticle.UnqualifiedLabelNameParseMode.NO);
   }

   /** Property values are basically always stored <em>after</em> <code>makeValid()</code> should
    * have processed them. In other words basically everything gets processed.
    * 
    * @see #saveInstance(GetPutProperty)
    * @see #hasSameDefinition(ClassicSectionProperty) */
   @Override
   public boolean loadInstance(GetProperty store)
   {
      // All reads go through the migration wrapper, so legacy keys and values are seen under
      // current ones.
      store = migrationWrapper(store);
      type = trim(loadString(store, TYPE));
      // Without a type, false is returned and all other fields keep their previous values.
      if (type==null)
         return false;
      else
      {
         id = trim(loadString(store, ID));
         
         active = loadBoolean(store, ACTIVE, true);
         
         // The flag defaults to true, so a store without it gives a null title and the i18n title
         // is used.
         if (loadBoolean(store, TITLERES, true))
            title = null;
         else
            title = trim(loadString(store, TITLE));
         
         showtitle = loadInt(store, SHOWTITLE, -2);
         
         // non-translatable, dynamic user content
         desc = trim(loadString(store, DESC));
         
         proj = trim(loadString(store, PROJ));
         labels = trim(loadString(store, LABELS));
         collection = trim(loadString(store, COLLECTION));
         search = trim(loadString(store, SEARCH));
         
         min = loadInt(store, MIN, -1);
         max = loadInt(store, MAX, -1);
         
         // Read through the wrapper, so a missing focus with the legacy alltime flag set arrives
         // as "all".
         focusRangeParams
            = FocusRangeParameters.fromEncoding(
                  store.getProperty(FOCUS_RANGE));
         
         duplicates = loadBoolean(store, DUPLICATES, false);
         
         size = loadInt(store, SIZE, 2);
         width = loadInt(store, WIDTH, 4);
         
         repeat = loadBoolean(store, REPEAT, false);
         
         // The default depends on type, which is why type is loaded first.
         sort = loadInt(store, SORT, defaultSorting());
         
         extSearchSort = loadString(store, EXTSEARCH_SORT, "");
         
         show = trim(loadString(store, SHOW, "11000"));
         
         includedoc = trim(loadString(store, INCLUDEDOC, "11111"));

         status = trim(loadString(store, STATUS, getDefaultStatusFilter()));

         templateEntryFQID = loadTemplateEntryFqid(store);
         entryClassName = loadString(store, ENTRYCLASS);
         
         // When the key is absent, the wrapper derives the value from the legacy include mask.
         indexEntryTypeListSpec = loadString(store,
                                             INDEX_ENTRY_TYPES);
         
         includeEmptyThreads = loadBoolean(
               store,
               INCLUDE_EMPTY_THREADS,
               ServerConfiguration.getInstance().getServer().getSettings().getActiveThreadsIncludeEmpty());
         
         searchAuthorUser = loadInt(
            store,
            USER,
            -101);
         
         // Only task and event sections keep an assigned user; others are reset to the -101 code
         // for none.
         if ("tasks".equals(type) || "events".equals(type))
            targetUser = loadInt(
                  store,
                  ASSIGNED_USER,
                  -101);
         else
            targetUser = -101;
         
         if (supportsCompletionStatus())
            completionStatusAny = loadBoolean(
               store,
               COMPLETION_STATUS_ANY,
               false);
         else
            completionStatusAny = false;
         
         // Defaults to true when absent, unlike the field's initial false used before any load.
         showadd = loadBoolean(store, SHOWADD, true);
         
         fqids = loadFqids(store, FQIDS);
         
         extSearchQueryType = loadString(store, EXTSEARCH_QUERYTYPE, "");
         
         extSearchFilter = loadString(store, EXTSEARCH_FILTER, "");
         
         // preserved but not displayed
         sourceURL = loadString(store, SOURCEURL, "");
         
         // Runs after every field is read, so its rules see the loaded type, size, limits and show
         // flags.
         makeValid();
         
         return true;
      }
   }

   /** Save values to data store. Loading and storing must be symmetric, the exact reverse of
    * {@link #loadInstance(GetProperty)}. */
   @Override
   public void saveInstance(GetPutProperty store)
   {
      // do this with all values
      makeValid();
      // Write-only view of the store; once configuration is initialized, writes through safe pass
      // through the text-only value transformer. Only id, active, title, showtitle, desc and the
      // labels and search queries go through it; the other keys are written to store directly.
      PutProperty safe = store.toWriteOnly();
      if (ConfigurationManager.isInitialized())
         safe = PropertyValueMappingPutProperty.wrapWithValueTransformer(
                  store,
                  Transformer.inputTextOnlySetting());

      saveString(safe, ID, id);
      saveBoolean(safe, ACTIVE, active, true);
      saveString(safe, TITLE, title);
      saveInt(safe, SHOWTITLE, showtitle, -2);
      // Writes true when there is no custom title, so loadInstance reads the title back as null.
      saveBoolean(store, TITLERES, title==null, true);

      saveString(safe, DESC, desc);

      saveString(store, TYPE, type);
      saveString(store, PROJ, proj);
      saveString(safe, LABELS, labels);
      saveString(store, COLLECTION, collection);
      saveString(safe, SEARCH, search);
      saveInt(store, MIN, min, -1);
      saveInt(store, MAX, max, -1);
      // Written as the encoding, so the legacy alltime key, cleared next, is no longer needed on
      // load.
      saveString(store, FOCUS_RANGE, focusRangeParams.getEncoding());
      // clear the legacy alltime property
      saveString(store, ALLTIME, null);
      saveBoolean(store, DUPLICATES, duplicates, false);
      saveBoolean(store, REPEAT, repeat, false);
      saveInt(store, SIZE, size, 2);
      saveInt(store, WIDTH, width, 4);
      saveString(store, INCLUDEDOC, includedoc, "11111");
      saveString(store, SHOW, show, "11000");
      // The default passed matches loadInstance, both computed from the current type.
      saveInt(store, SORT, sort, defaultSorting());

      saveString(store, EXTSEARCH_SORT, extSearchSort, "");

      saveBoolean(store, SHOWADD, showadd, true);
      saveString(store, EXTSEARCH_QUERYTYPE, extSearchQueryType);
      saveString(store, EXTSEARCH_FILTER, extSearchFilter, "");
      saveString(store, SOURCEURL, sourceURL, "");
      
      // An empty or null list is written as null under FQIDS.
      if (!CollectionsUtil.isNullOrEmpty(fqids))
         saveList(store, FQIDS, fqids, 1);
      else
         saveString(store, FQIDS, null);
      
      saveString(store, STATUS, status, getDefaultStatusFilter());
      
      // loadTemplateEntryFqid reads this back through loadFqids and keeps the first fqid.
      saveLong(store, TEMPLATE, templateEntryFQID, -1);
      
      saveString(store, ENTRYCLASS, entryClassName);
      
      saveString(
            store,
            INDEX_ENTRY_TYPES,
            indexEntryTypeListSpec);
      
      saveBoolean(
            store,
            INCLUDE_EMPTY_THREADS,
            includeEmptyThreads,
            ServerConfiguration.getInstance().getServer().getSettings().getActiveThreadsIncludeEmpty());
      
      saveInt(
            store,
            USER,
            searchAuthorUser,
            -101);
      
      // Saved for every type, though loadInstance reads it back only for tasks and events.
      saveInt(
            store,
            ASSIGNED_USER,
            targetUser,
            -101);
      
      saveBoolean(
            store,
            COMPLETION_STATUS_ANY,
            completionStatusAny,
            false);
   }
   
   /** @return {@code true} if section display-relevant values are the same regardless of section's
    *       containing space or owning user */
   public boolean hasSameDefinition(ClassicSectionProperty other)
   {
      // Leaves out number and list scope, which occupiesSamePositionInSameSectionList covers;
      // equals needs both.
      if (Objects.equals(this.id, other.id)
             && Objects.equals(this.title, other.title)
             && Objects.equals(this.focusRangeParams, other.focusRangeParams)
             && this.min == other.min
             && this.max == other.max
             && this.duplicates == other.duplicates
             && this.size == other.size
             && this.width == other.width
             && this.repeat == other.repeat
             && this.sort == other.sort
             && Objects.equals(this.extSearchSort, other.extSearchSort)
             && this.showadd == other.showadd
             && this.showtitle == other.showtitle
             && Objects.equals(this.desc, other.desc)
             && Objects.equals(this.type, other.type)
             && Objects.equals(this.proj, other.proj)
             && Objects.equals(this.search, other.search)
             && Objects.equals(this.labels, other.labels)
             && Objects.equals(this.collection, other.collection)
             && Objects.equals(this.show, other.show)
             && Objects.equals(this.indexEntryTypeListSpec,
                               other.indexEntryTypeListSpec)
             && Objects.equals(this.includeEmptyThreads,
                               other.includeEmptyThreads)
             
             && Objects.equals(this.includedoc, other.includedoc)
             && Objects.equals(this.fqids, other.fqids)
             && Objects.equals(this.extSearchQueryType, other.extSearchQueryType)
             
             && Objects.equals(this.extSearchFilter, other.extSearchFilter)
             && Objects.equals(this.status, other.status)
             && this.templateEntryFQID == other.templateEntryFQID
             && Objects.equals(this.entryClassName, other.entryClassName)
             && Objects.equals(this.searchAuthorUser,
                               other.searchAuthorUser)
             && Objects.equals(this.targetUser, other.targetUser))
         return true;
      else
         return false;
   }
   
   /** @return {@code true} if section lists have the same type and scoping parameters
    *       ({@link ClassicSectionListProperty#haveSameTypeAndScope(ClassicSectionListProperty,ClassicSectionListProperty)})
    *       and positions within the occupied lists are the same. */
   public boolean occupiesSamePositionInSameSectionList(ClassicSectionProperty otherProperty)
   {
      // A null other property gives false; otherwise both the list type and scope and the number
      // must match.
      if (otherProperty == null)
         return false;
      else
         if (ClassicSectionListProperty.haveSameTypeAndScope(
               this.sectionListProperty,
               otherProperty.sectionListProperty)
               && this.number == otherProperty.number)
            return true;
         else
            return false;
   }
   
   /** Just for debugging, for now... */
   public final String toDebugString()
   {
      // List type followed by whichever comes first of space, entry or profile user; used in fqid
      // warnings during load.
      StringBuilder ret
         = new StringBuilder();
      
      ret.append(sectionListProperty.getType());
      Project project = sectionListProperty.getProject();
      if (project != null)
      {
         ret.append("; space ");
         ret.append(project.getName());
      }
      else
      {
         TractionId entryId = sectionListProperty.getEntryId();
         if (entryId != null)
         {
            ret.append("; entry ");
            ret.append(entryId.getName());
         }
         else
         {
            User user = sectionListProperty.getProfileUser();
            if (user != null)
            {
               ret.append("; user ");
               ret.append(user.getName());
            }
         }
      }
   
      return ret.toString();
   }
   
   public User getProfileUser()
   {
      return sectionListProperty.getProfileUser();
   }
   
   public final void setSectionListProperty(
      ClassicSectionListProperty sectionListProperty)
   {
      // Runs each time a list is assigned; the default applies only while fqids is null or empty.
      this.sectionListProperty = sectionListProperty;
      // a multi section in a space without entries defaults to that space's entry 1
      if ((getProject() != null)
          && (CollectionsUtil.isNullOrEmpty(fqids))
          && ("multi".equals(type)))
      {
         this.fqids = new ArrayList<Long>(1);
         // Resolves entry 1 of the list's space and keeps its fqid as the single listed entry.
         this.fqids.add(((Project_) getProject()).getEntryId(1).fqid());
      }
   }
   
   public String getSourceURL()
   {
      return sourceURL;
   }
   
   /** @return entry names (or fqids where the user lacks access) joined by space and intended for
    *       human editor input, or an empty string if type is not used to list entries manually */
   public String getTractionIdsForEdit(Context context)
   {
      // Entry names, or fqids where access is lacking, joined by single spaces; types that do not
      // list entries give "".
      SequencedSet<? extends TractionId> ids
         = getTractionIds();
      if (ids == null)
         return "";
      else
         return StringUtil.join(
               ids.stream().map(tractionIdForEdit(context)).iterator(),
               ' ');
   }
   
   public String getTemplateIdForEdit(Context ctx)
   {
      // A section without a template yields null.
      return tractionIdToString(ctx, getTemplateId());
   }
   
   /** @return <code>false</code> if this is a section in an invalid state for edit, for example, a
    *       tags search without a tag query */
   public boolean isValid()
   {
      // Validates without collecting messages.
      return isValid(null);
   }
   
   /** @param errors nullable
    * @return <code>false</code> if this is a section in an invalid state for edit, for example, a
    *       tags search without a tag query */
   public boolean isValid(PropEditingErrors errors)
   {
      // Uses getType, so an authored-by recent section passes the type check as "authoredby". Tag
      // sections then need labels and collection sections need a collection name.
      String type = getType();
      if (isBlank(type))
      {
         if (errors != null)
            addErrorMessage(
                  errors,
                  core("section_error_message_type_required"));
         return false;
      }
      else
         if (isTagQuery())
         {
            String labels = getLabels();
            if (isBlank(labels))
            {
               if (errors != null)
                  addErrorMessage(
                        errors,
                        core("section_error_message_labels_required"));
               return false;
            }
            else
               return true;
         }
         else
            if (type.equals("collection"))
            {
               String collection = getCollection();
               if (isBlank(collection))
               {
                  if (errors != null)
                     addErrorMessage(
                           errors,
                           core("section_error_message_collection_required"));
                  return false;
               }
               else
                  return true;
            }
            else
               return true;
   }
   
   /** @return string of length 3 where char0 is 1 if content indexed types enabled, char1 is 1 if
    *       comment is enabled, char2 is 1 if system types are enabled; "110" if
    *       <code>indexEntryTypeListSpec</code> is blank */
   public String getIncludeForEdit()
   {
      // Examples: spec "normal,system" gives "111", spec "comment" gives "010", and a custom
      // content type gives "100". Before configuration is initialized no types resolve, so a
      // non-blank spec gives "000".
      if (isBlank(indexEntryTypeListSpec))
         return "110";
      else
      {
         boolean content = false;
         boolean comments = false;
         boolean other = false;
         Iterator<IndexEntryType> indexTypes = getIndexEntryTypes().iterator();
         // Stops scanning once all three flags are set; the continue statements move to the next
         // type.
         while (indexTypes.hasNext()
                   && !(content
                           && comments
                           && other))
            switch (indexTypes.next().getName())
            {
               case "normal":
                  // normal covers content and comments
                  content = true;
                  comments = true;
                  continue;
               case "comment":
                  comments = true;
                  continue;
               case "system":
                  other = true;
                  continue;
               default:
                  // Any type other than normal, comment and system counts as content.
                  content = true;
            }
         
         StringBuilder ret = new StringBuilder(3);
         ret.append(content ? '1' : '0');
         ret.append(comments ? '1' : '0');
         ret.append(other ? '1' : '0');
         return ret.toString();
      }
   }
   
   public ClassicSectionProperty copy()
   {
      // The copy shares this section's list object and number. A non-empty fqids list becomes an
      // immutable copy, while a null or empty one is the same list object.
      ClassicSectionProperty copy
         = new ClassicSectionProperty(this.number, this.sectionListProperty);
      
      copy.id = this.id;
      copy.active = this.active;
      copy.title = this.title;
      copy.showtitle = this.showtitle;
      copy.desc   = this.desc;
      copy.type   = this.type;
      copy.proj   = this.proj;
      copy.search = this.search;
      copy.labels = this.labels;
      copy.collection = this.collection;
      copy.min  = this.min;
      copy.max  = this.max;
      copy.duplicates = this.duplicates;
      copy.size   = this.size;
      copy.width   = this.width;
      copy.show   = this.show;
      copy.includedoc = this.includedoc;
      copy.repeat = this.repeat;
      copy.sort = this.sort;
      copy.extSearchSort = this.extSearchSort;
      copy.showadd = this.showadd;
      
      if (CollectionsUtil.isNullOrEmpty(this.fqids))
         copy.fqids = this.fqids;
      else
         copy.fqids = ImmutableList.copyOf(this.fqids);
      
      copy.extSearchQueryType = this.extSearchQueryType;
      
      copy.extSearchFilter = this.extSearchFilter;
      copy.sourceURL = this.sourceURL;
      copy.status = this.status;
      
      copy.templateEntryFQID = this.templateEntryFQID;
      
      copy.entryClassName = this.entryClassName;

      copy.indexEntryTypeListSpec = this.indexEntryTypeListSpec;
      copy.includeEmptyThreads = this.includeEmptyThreads;
      copy.focusRangeParams = this.focusRangeParams;
      copy.searchAuthorUser = this.searchAuthorUser;
      copy.targetUser = this.targetUser;
      copy.completionStatusAny = this.completionStatusAny;
      
      return copy;
   }
   
   /** @return URL of a preview of this section, or <code>null</code> for non-GWT skins */
   public String getPreviewUrl(Context_ ctx, TractionUrlGenerator urlgen)
   {
      // Only GWT skins produce a preview URL; others get null.
      Skin skin = ctx.getViewAssembly().getSkin();
      if (skin.isGwtSkin()
             || skin.isGwtRpcSkin())
      {
         TractionUrl url
            = ctx.getSdkFactory().createUrl(false);
         url.setType("sections");
         SectionList.Type propType
            = this.sectionListProperty.getType();
         url.setParameter("sectionlisttype",
                          propType.name().toLowerCase());
         Project proj
            = sectionListProperty.getProject();
         // A list without a space is previewed with "*" as the space.
         if (proj == null)
            url.setProj("*");
         else
            url.setProj(proj.getKey());
         
         User user
            = sectionListProperty.getProfileUser();
         if (user != null)
            url.putIntProperty("userid",
                               user.getId());
         Map<String,String> map
            = new LinkedHashMap<String,String>();
         // saveInstance runs makeValid on this section, so building a preview also normalizes its
         // fields.
         saveInstance(asPutProperty(map).getNamespace("0"));
         url.setParameter(
               "serialization",
               NativeTypeConversion.map2string(map, true));
         
         return TractionUrlGenerator.fullyQualify(urlgen, url.toString());
      }
      else
         return null;
   }
   
   protected ClassicSectionProperty forProject(Project project)
   {
      // Keeps the list type, profile user, entry and number, replacing only the space.
      ClassicSectionProperty ret
         = new ClassicSectionProperty(
               number,
               new ClassicSectionListProperty(
                     sectionListProperty.getType(),
                     project,
                     sectionListProperty.getProfileUser(),
                     sectionListProperty.getEntryId()));
      copyDefinitionTo(ret);
      
      return ret;
   }
   
   /** @return bit mask of the first five status flags, with missing positions taken from the
    *       default status filter */
   protected int getCorrectedStatusMask()
   {
      // Character i sets bit 1 << i, and five characters are read. Example: "11110" sets bits 0 to
      // 3, giving 15.
      String defaultStatus
         = getDefaultStatusFilter();
      String mystatus;
      if (status != null)
         mystatus = VolumeUtil.stretchWithDefaults(this.status, defaultStatus);
      else
         mystatus = defaultStatus;
      
      int statusMask = 0;
      for (int i = 0; i <= 4; i++)
      {
         if (mystatus.charAt(i) == '1')
         {
            // enabled
            statusMask |= 1 << i;
         }
      }
      
      return statusMask;
   }
   
   private final void copyDefinitionTo(
      ClassicSectionProperty ret)
   {
      // Copies every definition field but not number or list; fqids becomes a new mutable list.
      ret.id = this.id;
      ret.active = this.active;
      ret.title = this.title;
      ret.showtitle = this.showtitle;
      ret.desc = this.desc;
      ret.type = this.type;
      ret.proj = this.proj;
      ret.search = this.search;
      ret.labels = this.labels;
      ret.collection = this.collection;
      ret.focusRangeParams = this.focusRangeParams;
      ret.min = this.min;
      ret.max = this.max;
      ret.duplicates = this.duplicates;
      ret.size = this.size;
      ret.width = this.width;
      ret.show = this.show;
      ret.indexEntryTypeListSpec = this.indexEntryTypeListSpec;
      ret.includeEmptyThreads = this.includeEmptyThreads;
      ret.includedoc = this.includedoc;
      ret.repeat = this.repeat;
      ret.sort = this.sort;
      ret.extSearchSort = this.extSearchSort;
      ret.showadd = this.showadd;
      ret.fqids = (this.fqids == null) ? null : new ArrayList<>(this.fqids);
      ret.extSearchQueryType = this.extSearchQueryType;
      ret.extSearchFilter = this.extSearchFilter;
      ret.sourceURL = this.sourceURL;
      ret.status = this.status;
      ret.templateEntryFQID = this.templateEntryFQID;
      ret.entryClassName = this.entryClassName;
      ret.searchAuthorUser = this.searchAuthorUser;
      ret.targetUser = this.targetUser;
      ret.completionStatusAny = this.completionStatusAny;
   }
   
   private Project getProjProject()
   {
      // Unlike getSingleTargetProject, proj is passed to the lookup as stored, with no special
      // case for "*", blank or invalid values.
      if (proj != null)
         return Engine.atoms.getProjectFromIdOrName(proj);
      else
         // may be null
         return getProject();
   }
   
   private final String prefix()
   {
      // Example: a NEWSPAGE list gives "newspage_section_".
      return getPropertyType().name().toLowerCase()
             + "_section_";
   }
   
   private final String defaultTitleFormat()
   {
      String format;
      // FRONTPAGE titles, and DIGEST titles without a space, show only the id; all others put the
      // space before the id.
      switch (getPropertyType())
      {
         case FRONTPAGE:
            format = "{1}";
            break;
         case DIGEST:
            if (getProject()==null)
               format = "{1}";
            else
               format = "{0} {1}";
            break;
         default:
            format = "{0} {1}";
      }
      return format;
   }
   
   private boolean isAuthoredBy()
   {
      // Only recent and rchron sections become authored-by, and only when hasSearchAuthorUser is
      // true.
      if (hasSearchAuthorUser()
             && ((TYPE_RECENT.equals(type))
                 || ("rchron".equals(type))))
         return true;
      else
         return false;
   }
   
   private final boolean hasSearchAuthorUser()
   {
      // The current-user and profile-user codes always count; any other code counts only if the
      // looked-up user is valid.
      boolean result
      = switch (searchAuthorUser)
      {
         case -11, -10 -> true;
         default -> Engine.atoms.getUser(searchAuthorUser).isValid();
      };
      return result;
   }
   
   private final boolean supportsCompletionStatus()
   {
      boolean result;
      // defaultString turns a null type into "", which falls to the default false.
      switch (defaultString(type))
      {
         case "tasks":
         case "milestones":
         case "goals":
         case "events":
            result = true;
            break;
         default:
            result = false;
      }
      return result;
   }
   
   private final boolean supportsOpenClosedStatus()
   {
      // case null keeps a null type from throwing in the switch.
      return switch (type)
      {
         case "tasks" ->
            true;
         case "milestones" ->
            true;
         case "goals" ->
            true;
         // events support completion but not a to do state
         case null, default -> false;
      };
   }

   private final boolean isExtSearchType()
   {
      if ("extsearch".equals(type))
         return true;
      else
         return false;
   }

   private final boolean isPageNameType()
   {
      if (type==null)
         return false;
      else
      {
         boolean ret;
         // Suffix match covers allpagenames, unassignedpagenames, orphanedpagenames and the four
         // pagenameoperations types.
         if (type.endsWith("pagenameoperations")
             || type.endsWith("pagenames"))
            ret = true;
         else
            ret = false;
         return ret;
      }
   }

   private final SearchEngine getAssociatedSearchEngine(Context context)
   {
      // The engine comes from the requesting user's preferences, so availability can differ per
      // user.
      if ("extsearch".equals(type))
      {
         return context.getPersonal().getPreferences().getSearchEngine();
      }
      else
      {
         return null;
      }
   }
   
   private final List<String> getSearchParts(Context context)
   {
      // Order fixes the clause order in getSearch; null and blank parts are filtered out there.
      return Arrays.asList(
            search,
            getSearchExpressionIndexTypes(),
            getSearchExpressionStatuses(),
            getSearchExpressionAuthor(context),
            getSearchExpressionTargetUser(context),
            getSearchExpressionCompletionStatus(context));
   }
   
   private final String getSearchExpressionIndexTypes()
   {
      // getType is used, so authored-by recent sections also skip the index type clause.
      if (hasNativeIndexTypeCompatibleQueryType())
      {
         // these query types handle index entry types themselves
         return null;
      }
      else
         return SearchExpressionBuilder
               .getIndexEntryTypesExpression(getIndexEntryTypes());
   }
   
   private final Set<IndexEntryType> getIndexEntryTypes()
   {
      // The spec is split on commas, spaces or semicolons; before configuration is initialized the
      // set is empty.
      if (ConfigurationManager.isInitialized())
         return ConfigurationManager.getIndexEntryTypes().getIndexEntryTypes(
               StringSplitUtil.parseCommaSpaceSemicolonSeperatedList(indexEntryTypeListSpec));
      else
         return Collections.emptySet();
   }
   
   private final boolean hasNativeIndexTypeCompatibleQueryType()
   {
      return switch (getType())
      {
         case "recent", "authoredby", "rchron", "all", "feed" ->
            true;
         case null, default -> false;
      };
   }
   
   private final String getSearchExpressionStatuses()
   {
      // A mask of 0 adds no status clause. Example: the default "11110" gives mask 15 and four
      // statuses before the type-specific removals.
      int statusMask = getCorrectedStatusMask();
      if (statusMask == 0)
         return null;
      
      EnumSet<Status> statusSet = Status.statusMaskToStatuses(statusMask);
      
      // getType is used, so "authoredby" falls to the default and keeps all selected statuses.
      switch (getType())
      {
         case "published":
         case "unpublished":
         case "rejected":
         case "unrejected":
            // these types select on publication status themselves
            statusSet.remove(Status.PUBLISHED);
            statusSet.remove(Status.DRAFT);
            statusSet.remove(Status.HIDDEN);
            break;
         case "locked":
         case "unlocked":
            statusSet.remove(Status.LOCKED);
            statusSet.remove(Status.UNLOCKED);
            break;
         case null, default:
            break;
      }
      
      return Status.statusesToSearch(statusSet);
   }
   
   private final String getSearchExpressionAuthor(Context context)
   {
      // Authored-by sections add no author clause here; other sections with a resolved author add
      // one.
      if (isAuthoredBy())
         return null;
      else
      {
         User user = getSearchAuthor(context);
         if (user == null)
            return null;
         else
            return SearchExpressionBuilder.getAuthorExpression(user);
      }
   }
   
   private final String getSearchExpressionTargetUser(Context context)
   {
      // Tasks filter on the assigned field and events on invitees; other types add no target
      // clause.
      String targetUserFieldName = switch (type)
      {
         case "tasks" -> "assigned";
         case "events" -> "invitees";
         case null, default -> null;
      };
      if (targetUserFieldName == null)
         return null;
      else
      {
         User user = getSearchTargetUser(context);
         if (user == null)
            return null;
         else
            return SearchExpressionBuilder
                  .getFilterExpression(SearchFilter.createEncoding(
                        targetUserFieldName,
                        user.getId()));
      }
   }
   
   private final String getSearchExpressionCompletionStatus(Context context)
   {
      // Event sections that do not show completed items add a clause excluding completed events.
      if (!this.showComplete() && "events".equals(type))
         return SearchExpressionBuilder
               .getFilterExpression("event_complete", false);
      else
         return null;
   }
   
   private final User getUser(
      Context ctx,
      int userId)
   {
      // Example: the default -101 is below -1 and gives null, so no author or assignee filter
      // applies.
      return switch (userId)
      {
         case -11 -> this.getProfileUser();
         case -10 -> ctx.getUser();
         default -> (userId >= -1) ? Engine.atoms.getUser(userId) : null;
      };
   }
   
   private final Set<Status> getStatuses()
   {
      // Null status means no statuses, not the default mask.
      if (status==null)
         return null;
      else
         return Status.statusMaskToStatuses(getCorrectedStatusMask());
   }
   
   private final EntryClass getEntryClass(String defaultEntryClassName)
   {
      if (!ConfigurationManager.isInitialized())
         return null;
      else
      {
         EntryClass ec
            = ConfigurationManager.getEntryClasses()
                  .getEntryClass(entryClassName);
         // The stored class name is tried first; only when it resolves to nothing is the type's
         // default used.
         if (ec==null && defaultEntryClassName != null)
            return ConfigurationManager.getEntryClasses()
                  .getEntryClass(defaultEntryClassName);
         else
            return ec;
      }
   }
   
   private List<Long> loadFqids(GetProperty store, final String propName)
   {
      // The section description is supplied lazily, so toDebugString runs only when a warning is
      // logged.
      return loadFqids(store, propName, this::toDebugString);
   }
   
   private long loadTemplateEntryFqid(GetProperty store)
   {
      // Only the first template fqid is kept; an empty list gives the -1 sentinel.
      List<Long> templateFQIDs
         = loadFqids(store, TEMPLATE);
      if (templateFQIDs.isEmpty())
         return -1;
      else
         return templateFQIDs.getFirst();
   }
   
   private final boolean isTagQuery()
   {
      if ("addcatpresent".equals(type)
             || "addcat".equals(type)
             || "remcatgone".equals(type)
             || "remcat".equals(type)
             || "cat".equals(type))
         return true;
      else
         return false;
   }
   
   /** @return <code>false</code> if the section is certainly not of a query type that takes an add
    *       ("Compose") link (though add may be additonally be restricted per space) */
   private final boolean queryTypeSupportsShowAdd(Context ctx)
   {
      boolean ret;
      // case null makes a section without a type offer no add link instead of throwing.
      switch (this.type)
      {
         case null:
         case "collection":
         case "multi":
         case "remcat":
         case "remcatgone":
            ret = false;
            break;
         case "updated":
         case "activethreads":
         case "extsearch":
         case "published":
         case "unpublished":
         case "rejected":
         case "unrejected":
         case "locked":
         case "unlocked":
            ret = false;
            break;
         default:
            if (isPageNameType())
               ret = false;
            else
            {
               // Only the resolved author may add to an authored-by section. Example: with code
               // -11 and no profile user, the author is null, which does not match the current
               // user.
               if (isAuthoredBy())
               {
                  User user = getSearchAuthor(ctx);
                  // When the author id is -11 and there is no profile user, user is null and no
                  // add link is offered.
                  if (!Objects.equals(user, ctx.getUser()))
                     // only the author may add to an authored-by section
                     return false;
               }
               ret = true;
            }
      }
      return ret;
   }
   
   private final boolean shouldShowAddForUser(Context ctx)
   {
      // this will suppress all Add links for public modes
      if (!ctx.getUser().isNamedAccount())
         return false;
      
      // sections scoped to another author do not show add
      User author = getSearchAuthor(ctx);
      // A section without an author passes; one scoped to another author suppresses the link.
      if (author != null
          && !ctx.getUser().equals(author))
         return false;
      
      if (!ctx.getUser().getUserPreferences(ctx).getShowAddForSections())
         return false;
         
      return true;
   }

   /** @return <code>null</code> if there is no single target space */
   private final Project getSingleTargetProject(Context ctx)
   {
      Project sectionProject;
      // Without proj, non-tag sections use the list's space and tag sections look for a single
      // authoring space.
      if (proj == null)
         if (!isTagQuery())
         {
            // possibly null
            sectionProject = getProject();
         }
         else
         {
            // the only readable authoring space, or null if there are several
            Project singleProject = null;
            Iterator<? extends Project> authorProjectsIter
               = ctx.getProjects().getAuthor().iterator();
            Project authorProject;
            while (authorProjectsIter.hasNext())
            {
               authorProject = authorProjectsIter.next();
               if (ctx.getSecurityManager().checkReadOwnQ(authorProject))
               {
                  // A second readable authoring space means there is no single target, so the
                  // search ends with null.
                  if (singleProject != null)
                  {
                     // multiple valid
                     singleProject = null;
                     break;
                  }
                  else
                     singleProject = authorProject;
               }
            }
            sectionProject = singleProject;
         }
      else
         if (proj.equals("*")
                || proj.isEmpty())
            sectionProject = null;
         else
         {
            sectionProject =
                  Engine.atoms.getProjectFromIdOrName(proj);
            // A proj that names an invalid space gives no target.
            if (!sectionProject.isValid())
               sectionProject = null;
         }
      return sectionProject;
   }
   
   private final boolean userCanAuthorAndReadOwnInTargetProject(Context ctx)
   {
      boolean ret = false;
      
      // Without a license that permits writing, the answer is false whatever the permissions.
      if (ViewGenUtil_.staticCheckLicensePermitsWriteQ())
      {
         Project singleProject = getSingleTargetProject(ctx);
         TractionSecurityManager security = ctx.getSecurityManager();
         if (singleProject != null)
         {
            // A single target needs both author and read-own rights there.
            ret = security.checkAuthorQ(singleProject) && security.checkReadOwnQ(singleProject);
         }
         else
         {
            // Without a single target, any authoring space with read-own rights is enough.
            for (Project p : ctx.getProjects().getAuthor())
            {
               if (security.checkReadOwnQ(p))
               {
                  ret = true;
                  break;
               }
            }
         }
      }
      return ret;
   }
   
   private final boolean userCanReadTemplateEntry(Context ctx)
   {
      TractionId templateEntryID
         = getTemplateId();
      // A section without a template imposes no read check.
      if (templateEntryID==null)
         return true;
      else
         return (ctx.getSecurityManager().checkReadInModeQ(templateEntryID));
   }
   
   private final boolean userCanApplyRequiredTags(Context ctx)
   {
      if (isTagQuery())
      {
         ArrayList<String> labelStrs
            = new ArrayList<String>();
         // Labels are split on commas, spaces or semicolons, keeping quoted parts whole, as in
         // getLabelsForAdd.
         StringSplitUtil.parseCommaSpaceSemicolonSeperatedListSkippingQuoted(labels, labelStrs);
         Iterator<String> labelsIter
            = labelStrs.iterator();
         String labelStr;
         while (labelsIter.hasNext())
         {
            labelStr = labelsIter.next();
            try
            {
               Iterator<? extends LabelName> labelNames
                  = ctx.getRapidSelector()
                        .parseLabelNames(labelStr,
                                         getProjProject())
                        .iterator();
               LabelName ln;
               while (labelNames.hasNext())
               {
                  ln = labelNames.next();
                  // One label the user may reclassify is enough to allow the add.
                  if (ctx.getSecurityManager().checkReclassifyQ(ln))
                     return true;
               }
            }
            catch (UnrecognizedLabelException e)
            {
               // Unrecognized labels are skipped, so a section whose labels are all unknown
               // answers false.
               Debug.logInfo(Debug.sdk, e, "Ignoring unrecognized label name(s) from " + labelStr);
            }
         }
         return false;
      }
      else
         return true;
   }
   
   private final SearchExpression getSearchExpressionForLabelsForAdd(Context ctx)
   {
      final String toDoSearch;
      // Task, milestone and goal sections that hide completed items add a "to do" label clause, so
      // new entries match the section.
      if (!this.showComplete()
          &&
          this.supportsOpenClosedStatus())
      {
         toDoSearch
                  = LabelType.TOPIC.getRapidSelectorFormattedLabelName(
                  null,
                  "to do",
                  true);
      }
      else
         toDoSearch = null;
      
      String useSearch
         = StringUtil.join(Arrays.asList(search,
                                         toDoSearch),
                           " AND ");
      // With no search and no to-do clause there is no expression, and no extra labels come from
      // it.
      if (isBlank(useSearch))
         return null;
      else
      {
         try
         {
            return ctx.getSdkFactory().createInfixExpression(
                  useSearch,
                  2,
                  getProjProject());
         }
         catch (InvalidSearchException e)
         {
            // A search that does not parse for this user is logged with the section and its space
            // scope, and adds no labels.
            printDebugForInvalidSearch(e);
            return null;
         }
      }
   }

   private int defaultShowTitle()
   {
      // DIGEST sections hide their title by default; all other lists show it.
      if (getPropertyType()==SectionList.Type.DIGEST)
         return 0;
      else
         return 1;
   }
   
   /** Supports retrieving values stored under legacy names.
    * 
    * @param store required
    * @return required */
   private final GetProperty migrationWrapper(GetProperty store)
   {
      // A new wrapper per load; it keeps no state beyond the wrapped store.
      return new MigratedSectionProperties(store);
   }
   
   private int defaultSorting()
   {
      int result;
      // Collection and multi sections default to 100, planning types to 10, and every other type
      // to 2.
      if ("collection".equals(type)
             || "multi".equals(type))
         // collection position
         result = 100;
      else
         if ("tasks".equals(type)
                || "milestones".equals(type)
                || "goals".equals(type))
            result = 10;
         else
            result = 2;
      return result;
   }

   /** <ul><li>Ensure non-positive values for <code>min</code> and <code>max</code> fields default
    * to -1.</li><li>If max is less than min, max is set to min.</li><li>If type is not a
    * space-scoped type, ensure <code>proj</code> is cleared</li><li>Page name sections only use
    * size 1 or 2</li><li>Fix up content/detail settings</li></ul> */
   private final void makeValid()
   {
      // Examples: min 0 becomes -1; with min 5 and max 3, max becomes 5; with max -1 and min 5,
      // max stays -1.
      if (min <= 0)
         min = -1;
      if (max <= 0)
         max = -1;
      if (max != -1 && max < min)
         max = min;

      // Types that do not take a space lose any proj setting.
      if (!SECTION_TYPES_TAKE_PROJECTS.contains(type))
         proj = null;

      // Page-name sections with a size other than 1 or 2 are reset to 2.
      if (isPageNameType() &&
          !(size==1 || size==2))
         size = 2; 


      // The volume from the final size decides which show flags stay. Example: size 1 gives 't',
      // so show "11000" is masked by "10000" to "10000".
      switch (this.getVolume())
      {
         case 'd':
         case 'f':
         case 's':
            and_show("11000");
            break;

         case 'n':
            and_show("11111");
            break;
         case 'y':
            and_show("11100");
            break;
         default:
            and_show("10000");
      }

   }

   /** Masks the show flags with <code>mask</code>. */
   private void and_show(String mask)
   {
      // A null show is treated as "11000" before masking, so show always ends up five characters
      // long.
      show = and_strings(defaultString(show, "11000"), mask);
   }
   
   private final void addErrorMessage(
      PropEditingErrors errors,
      String message)
   {
      // The section's formatted title heads the message, so the error names the section.
      errors.addErrorMessage(
            core("Section_title",
                 new String[] { this.getTitle() }),
            message);
   }

   private final void printDebugForInvalidSearch(InvalidSearchException e)
   {
      // The message names the list type, the section title and the space used for scoping the
      // search.
      Debug.logWarning(Debug.sdk, e,
            "The " + getPropertyType().name().toLowerCase()
            + " section " + this.getTitle()
            + " contains a search expression that could not be evaluated for the requesting user"
            + " (space scoping: "
            + getProjProject() + ")");
   }
}
