/*
 * Holds one configurable page section: what it searches for, how its results are shown, and
 * whether an "Add" action is offered. Settings are read from a property store by loadInstance and
 * written back by saveInstance, and both pass through makevalid. A private wrapper store
 * translates older property names and values while loading. At render time the getters combine the
 * stored fields with the request Context, the section's project and the profile user to build
 * search expressions, filters, titles and permission decisions. The static findSection resolves a
 * client-supplied section reference by id, then by title, then by a 1-based position.
 */
package tsi.sdk.props;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.InvalidSearchException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.Status;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.AdminRecord;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.LeafPropStore2;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropEditingErrors;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.props.PutPropertyTransformed;
import com.bralatix.sdk.props.ReadOnlyPropStore;
import com.bralatix.sdk.props.ReadWritePropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.Section;
import com.bralatix.sdk.view.SubSection;
import com.bralatix.view.action.NewTopicArticle;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.TractionId_;
import core.traction.sdk.util.VolumeUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import tsi.config.ConfigurationManager;
import tsi.sdk.RapidSelector_;
import tsi.sdk.TractionSecurityManager_;
import tsi.view.URLspec;

/**
 * The fields are the persisted settings, except profileUser, project and propType, which come from
 * the constructors and setters. getShowTitle, getSearch, setProject and makevalid can change
 * fields as a side effect, so the same instance should not be read while another thread reloads
 * it.
 */
public class Section_
implements Section, ComplexProperty
{
	// property names

	public static final String ID			= "id";
	/**
	 * These strings are the property-store keys used by loadInstance and saveInstance. Renaming
	 * one changes where the value is persisted. Stored data under the old key is then not found,
	 * unless MigratedSectionPropStore.getOldName maps the new key to the old one.
	 */
	public static final String ACTIVE		= "active";
	public static final String TITLE		= "title";
	public static final String SHOWTITLE	= "showtitle";
	public static final String DESC			= "desc";
	public static final String TITLERES		= "titleres";
	public static final String TYPE			= "type";
	public static final String PROJ			="proj";
	public static final String LABELS		= "labels";
	public static final String COLLECTION	= "collection";
	public static final String SEARCH		= "search";
	public static final String MIN			= "min";
	public static final String MAX			= "max";
	public static final String ALLTIME		= "alltime";
	public static final String DUPLICATES	= "duplicates";
	public static final String SIZE			= "size";
	public static final String WIDTH		= "width";
	public static final String SHOW			= "show";
	public static final String INCLUDE		= "include";
	public static final String REPEAT		= "repeat";
	public static final String SORT			= "sort";
	public static final String SUBSECTIONS	= "sub";
	public static final String SHOWADD		= "showadd";
	public static final String ADDTEXT		= "addtext";
	public static final String FQIDS		= "fqids";
	public static final String INCLUDEDOC	= "includedoc";
	public static final String EXTSEARCH_SORT = "extsearch_sort";
	public static final String EXTSEARCH_QUERYTYPE = "extsearch_querytype";
	public static final String EXTSEARCH_FILTER = "extsearch_filter";
	public static final String SOURCEURL = "sourceurl";
	public static final String STATUS		= "status";
	public static final String TEMPLATE	= "template";
	public static final String ENTRYCLASS = "entryclass";
	public static final String USER			= "user";
	public static final String INDEX_ENTRY_TYPES = "entrytypesfilter";
	public static final String ASSIGNED_USER	= "user_assigned";
	public static final String COMPLETION_STATUS_ANY	= "completion_status_any";

	// show value positions

	public static final int	CHAR_SHOW_TITLES	= 0;
	/**
	 * These are character positions in the show string. getShow reads the same positions 0 to 4
	 * with literal indexes, so the two must stay in step.
	 */
	public static final int	CHAR_SHOW_DETAILS	= 1;
	public static final int	CHAR_SHOW_LABELS	= 2;
	public static final int	CHAR_SHOW_COMMENTS	= 3;
	public static final int	CHAR_SHOW_ATTACHMENTS	= 4;

	public static final String TYPE_RECENT = "recent";

	// finding the section by id or title

	public static final class SectionInfo
	{
		/**
		 * section is null and sectionIndex is -1 when findSection found no match; otherwise
		 * sectionIndex is the 0-based position in the array that was searched.
		 */
		public final Section section;
		public final int sectionIndex;
	
		public SectionInfo ( Section section, int sectionIndex )
		{
			this.section = section;
			this.sectionIndex = sectionIndex;
		}
	}

	/**
	 * Matching happens in three passes, and the first hit wins. First it compares against trimmed
	 * ids, then against trimmed titles with surrounding double quotes removed, then it reads a
	 * 1-based number. For sections [a, b, c] and id "2", the numeric pass picks b with index 1.
	 * The id must not be null, because trim is called on it, and the array entries must not be
	 * null.
	 */
	public static final SectionInfo findSection ( String id, Section[] sections )
	{
		// make lookup resilient to leading and trailing whitespace
	
		Section section = null;
		int sectionIndex = -1;
		id = id.trim();

		// look by id first, case-insensitive
		
		for ( int i = 0; i < sections.length; i++ )
		{
			String sectionId = sections[i].getId();
			if ( sectionId != null && id.equalsIgnoreCase(sectionId.trim()) )
			{
				section = sections[i];
				sectionIndex = i;
				break;
			}
		}
		
		// look by title
		
		if ( section == null )
		{
			// if the client embeds strings in quotes, take them out
			
			if ( id.startsWith("\"") && id.length() > 1 && id.endsWith("\"") )
				id = id.substring(1,id.length()-1);
			
			for ( int i = 0; i < sections.length; i++ )
			{
				String title = sections[i].getTitle();
				if ( title != null && id.equalsIgnoreCase(title.trim()) )
				{
					section = sections[i];
					sectionIndex = i;
					break;
				}
			}
		}
		
		// fall back to a 1-based numeric index

		if ( section == null )
		{
			// string2int falls back to -1 for text that is not a number, so the range check below
			// rejects it.
			int packed = NativeTypeConversion.string2int(id, -1);
			if ( packed > 0 ) // make "0" not a section :)
			{
				// The reference is 1-based while the array is 0-based, so "1" selects index 0. A
				// number larger than the array length leaves the section null.
				int i = packed - 1;
				if ( 0 <= i && i < sections.length )
				{
					section = sections[i];
					sectionIndex = i;
				}
			}
		}
	
		return new SectionInfo(section,sectionIndex);
	}
	
	
	/////////////////////////////////////////////////////////////////////////

	protected static String getDefaultStatusFilter ( )
	{
		// Five characters, one per status bit, as read by getCorrectedStatusMask. loadInstance and
		// saveInstance also use this value as the default, so an override changes which value is
		// treated as unset.
		return "11110";
	}

	private static String and_strings ( String one, String two )
	{
		// The result has the length of two, character by character: one's character where two has
		// '1', else '0'. For one "10110" and two "11100" it is "10100". A null one gives null, and
		// one must be at least as long as two.
		String ret = null == one ? null : "";

		if (null != one)
		{
			for (int i=0; i<two.length(); i++)
			{
				boolean bOne = two.charAt(i) == '1';
				ret += bOne ? one.charAt(i) : '0';
			}
		}

		return ret;
	}

	/////////////////////////////////////////////////////////////////////////

	protected String id			= null;
	/**
	 * When false, getActive returns false before any search-engine check is made.
	 */
	protected boolean active	= true;
	protected String title		= null;
	protected int showtitle		= -2;		// -2 means the real value is to-be-determined based on other settings
	protected String desc		= null;
	protected String type		= null;
	protected String proj		= null;

	protected String search		= null;
	protected String labels		= null;
	protected String collection	= null;

	/**
	 * Only these types keep a proj setting. makevalid clears proj for any other type, and getProj
	 * returns null for them.
	 */
	public static final List<String> SECTION_TYPES_TAKE_PROJECTS = Arrays.asList(
			"recent",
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
	        "goals"
		);
	
	

	/**
	 * min and max of -1 mean no limit; makevalid turns any value of zero or below into -1.
	 */
	protected boolean alltime	= false;
	protected int min			= -1;
	protected int max			= -1;
	protected boolean duplicates	= false;

	/**
	 * size selects the volume letter returned by getVolume. The default 2 gives 'd', and makevalid
	 * then trims show to that volume's mask.
	 */
	protected int size			= 2;
	protected int width			= 4;

	protected String show		= null;

	// filters

	protected String include	= null;
	/**
	 * includedoc is a per-position flag string for external-search document types. Position i maps
	 * to STANDARD_EXTSEARCH_DOCUMENT_TYPES[i] in getDocTypes.
	 */
	protected String includedoc	= null;
	protected boolean repeat	= false;

	/**
	 * The declared default is 2, but loadInstance replaces it with defaultSorting(), which depends
	 * on the type.
	 */
	protected int sort			= 2;
	protected String extSearchSort = "";

	/**
	 * The field starts false, but loadInstance defaults it to true when the store has no value.
	 */
	protected boolean showadd	= false;
	protected String addtext	= null; 

	// type==multi (seriesentry)

	protected long[] fqids		= null;

	// for accessing the various search engines associated with a section
	protected String extSearchQueryType = null;
	/**
	 * These external-search settings are passed through as stored. getSearchEngineFilter adds user
	 * terms to extSearchFilter on every call without changing the field.
	 */
	protected String extSearchFilter = "";
	protected String sourceURL = "";

	// completion status filters

	protected String status    = null;

	// type=tasks settings

	protected long templateEntryFQID = -1;	// -1 for No Template
	/**
	 * A null or unknown name makes getEntryClass fall back to a per-type default class.
	 */
	protected String entryClassName = null;

    // entry types filter spec for an index
    protected String indexEntryTypeListSpec = null;

	// user filters; -101 means none
	protected int searchAuthorUser = -101;
	/**
	 * The user codes are -11 for the profile user, -10 for the requesting user, -1 or above for a
	 * stored user id, and -101 for no user, as decoded by getUser.
	 */
	protected int assignedUser = -101;
	protected boolean completionStatusAny = false;
    
    /**
     * This leaves propType at Newspage and project and profileUser null; copy and loadInstance
     * fill in the rest.
     */
    public Section_()
    {
    }

	/**
	 * setProject runs after setPropertyType, so its "multi" seeding sees the type field, which is
	 * still null here. The seeding only takes effect for instances whose type is already loaded.
	 */
	public Section_ ( PropertyType propType, Project project, User profileUser )
	{
		setPropertyType(propType);
		setProject(project);
		setProfileUser(profileUser);
	}

	/**
	 * Takes project, property type and profile user from the list property; the section settings
	 * themselves come later from loadInstance.
	 */
	public Section_ ( SectionListProperty prop )
	{
		setBasicProperties(prop);
	}
	
	/**
	 * Returns an independent copy bound to another project. The copy goes through setProject, so a
	 * "multi" section without fqids gets seeded from that project.
	 */
	protected Section_ forProject(Project project){
		Section_ ret = copy();
		ret.setProject(project);
		return ret;
	}
	
	/**
	 * Copies every setting field by field; a new field must be added here as well as in equals,
	 * hashCode, loadInstance and saveInstance.
	 */
	private final Section_ copy(){
		Section_ ret = new Section_();
		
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
		ret.alltime = this.alltime;
		ret.min = this.min;
		ret.max = this.max;
		ret.duplicates = this.duplicates;
		ret.size = this.size;
		ret.width = this.width;
		ret.show = this.show;
		ret.include = this.include;
		ret.includedoc = this.includedoc;
		ret.repeat = this.repeat;
		ret.sort = this.sort;
		ret.extSearchSort = this.extSearchSort;
		ret.showadd = this.showadd;
		ret.addtext = this.addtext;
		// fqids is cloned so that changes through one instance do not affect the other; project,
		// profileUser and propType are shared references.
		ret.fqids = this.fqids == null ? null : Arrays.copyOf(this.fqids, this.fqids.length);
		ret.extSearchQueryType = this.extSearchQueryType;
		ret.extSearchFilter = this.extSearchFilter;
		ret.sourceURL = this.sourceURL;
		ret.status = this.status;
		ret.templateEntryFQID = this.templateEntryFQID;
		ret.entryClassName = this.entryClassName;
		ret.indexEntryTypeListSpec = this.indexEntryTypeListSpec;
		
		// These context fields are copied directly, without going through setProject and its
		// seeding.
		ret.profileUser = this.profileUser;
		ret.project = this.project;
		ret.propType = this.propType;
		ret.searchAuthorUser = this.searchAuthorUser;
		ret.assignedUser = this.assignedUser;
		ret.completionStatusAny = this.completionStatusAny;
		
		return ret;
	}

	/**
	 * completionStatusAny, active and subsections are not compared, and fqids is compared by array
	 * contents.
	 */
	@Override
	public boolean equals(Object other){
		
		// profileUser, project and propType are also left out of the comparison, so sections that
		// differ only in context compare equal.
		if (this == other) { return true; }
	    if (!(other instanceof Section_)) { return false; }
	    Section_ o = (Section_) other;

	    // searchAuthorUser and assignedUser are ints, so Objects.equals boxes them; the result is
	    // the same as ==.
	    if (Objects.equals(id, o.id) &&
	    	Objects.equals(title, o.title) &&                             
	    	alltime == o.alltime &&                             
	    	min == o.min &&                             
	    	max == o.max &&                             
	    	duplicates == o.duplicates &&                             
	    	size == o.size &&                             
	    	width == o.width &&                             
	    	repeat == o.repeat &&                             
	    	sort == o.sort &&                             
	    	Objects.equals(extSearchSort, o.extSearchSort) &&                             
	    	showadd == o.showadd &&                             
	    	showtitle == o.showtitle &&                             
	    	Objects.equals(addtext, o.addtext) &&                             
	    	Objects.equals(desc, o.desc) &&                             
	    	Objects.equals(type, o.type) &&                             
	    	Objects.equals(proj, o.proj) &&                             
	    	Objects.equals(search, o.search) &&                             
	    	Objects.equals(labels, o.labels) &&                             
	    	Objects.equals(collection, o.collection) &&                             
	    	Objects.equals(show, o.show) &&                             
	    	Objects.equals(include, o.include) &&                             
	    	Objects.equals(includedoc, o.includedoc) &&                             
	    	Arrays.equals(fqids, o.fqids) &&                             
	    	Objects.equals(extSearchQueryType, o.extSearchQueryType) &&                         
	    	Objects.equals(extSearchFilter, o.extSearchFilter) &&                             
	    	Objects.equals(status, o.status) &&                             
	    	templateEntryFQID == o.templateEntryFQID &&                             
	    	Objects.equals(entryClassName, o.entryClassName) &&                             
	    	Objects.equals(indexEntryTypeListSpec, o.indexEntryTypeListSpec) &&                         
	    	Objects.equals(searchAuthorUser, o.searchAuthorUser) &&                           
	    	Objects.equals(assignedUser, o.assignedUser) &&                            
	    	true) 
	    			{ return true; }                                                 
	    else { return false; }
	}
	
	//You must overwrite this method if you overwrite equals
	@Override
	public int hashCode() {
	    // Must use the same fields as equals; fqids hashes by contents to match.
	    return Objects.hash(id, title, alltime, min, max, duplicates, size, width, repeat, sort, extSearchSort, showadd, showtitle, addtext,
	    		desc, type, proj, search, labels, collection, show, include, includedoc, Arrays.hashCode(fqids), extSearchQueryType, extSearchFilter,
	    		status, templateEntryFQID, entryClassName, indexEntryTypeListSpec,
	    		searchAuthorUser, assignedUser);
	}
	
	/**
	 * This returns the formatted title from getTitle, which can look up a translated string on
	 * each call.
	 */
	@Override
	public String toString(){
		return getTitle();
	}

	// context

	protected User profileUser = null;

	/**
	 * Sets the user that the code -11 resolves to in getUser.
	 */
	protected void setProfileUser ( User profileUser )
	{
		this.profileUser = profileUser;
	}

	public User getProfileUser()
	{
		return this.profileUser;
	}

	protected Project project = null;	// for 'Add' button's default project
	
	/**
	 * For a "multi" section with no fqids, the fqid of the project's entry 1 becomes the single
	 * id. That seed is later saved by saveInstance. The cast means the project must be a Project_.
	 */
	protected void setProject ( Project project )
	{
		this.project = project;
		
		if (null != project)
		{
			if ( (fqids == null || fqids.length == 0) && "multi".equals(type) )
			{
				fqids = new long[1];
				fqids[0] = ((Project_)project).getEntryId(1).fqid();
			}
		}
	}

	@Override
	public Project getProject()
	{
		return this.project;
	}
	
	/**
	 * A blank proj resolves to the section's own project name, or to "*" when there is none. Any
	 * other value except "*" is looked up as an id or name, and the name is returned. For example,
	 * a stored id resolves to that project's name.
	 */
	@Override
	public String getProj()
	{
		if (!SECTION_TYPES_TAKE_PROJECTS.contains(type))
			return null;

		if (StringUtils.isBlank(this.proj))
		{
			return project == null ? "*" : project.getName();
		}
		else if (this.proj.equals("*"))
		{
			return "*";
		}
		else
		{
			// return the name even if the section stores an id
			return core.traction.Engine.atoms.getProjectFromIdOrName(this.proj).getName();
		}
	}
	
	/**
	 * Unlike getProj, this returns a Project and ignores SECTION_TYPES_TAKE_PROJECTS. Tag-query
	 * sections, a "*" setting and unresolvable names give null. A blank setting gives the
	 * section's own project, which may be null.
	 */
	@Override
	public Project getRequiredProjectForAdd(Context context){
		if (isTagQuery()) {
			return null;
		}
		if (this.proj == null || "".equals(this.proj)) {
			if (this.project == null) {
				return null;
			} else {
				return this.project;
			}
		} else {
			if ("*".equals(this.proj)) {
				return null;
			} else {
				Project ret = core.traction.Engine.atoms.getProjectFromIdOrName(this.proj);
				if (ret.isValid()) {
					return ret;
				} else {
					return null;
				}
			}
		}
	}
	
	//meant only for internal use
	private Project getProjProject(){
		// A non-null proj wins even when it is "*" or empty, and it is passed to the lookup as is.
		// The section's project is used only when proj is null.
		if (this.proj != null) {
			return core.traction.Engine.atoms.getProjectFromIdOrName(this.proj);
		} else if (this.project != null) {
			return this.project;
		} else {
			return null;
		}
	}

	/**
	 * Selects the resource-key prefix, the default title pattern and the default showtitle.
	 */
	private PropertyType propType = PropertyType.Newspage;

	protected void setPropertyType ( PropertyType propType )
	{
		this.propType = propType;
	}

	@Override
	public final PropertyType getPropertyType()
	{
		return this.propType;
	}
	
	/**
	 * Called only from the SectionListProperty constructor.
	 */
	private void setBasicProperties ( SectionListProperty prop )
	{
		setProject(prop.getProject());
		setPropertyType(prop.getType());
		setProfileUser(prop.getProfileUser());
	}

	/**
	 * The prefix is the type's mnemonic followed by "_section_". It starts resource keys such as
	 * prefix + id + "_title".
	 */
	private String prefix ()
	{
		return this.propType.mnemonic + "_section_";
	}

	/**
	 * These are MessageFormat patterns in which {0} is the project display name and {1} is the
	 * section id. getTitle supplies both arguments.
	 */
	private String defaultTitleFormat ()
	{
		switch ( this.propType )
		{
		case Frontpage:

			// don't list project display names on front page

			return "{1}";

		case Digest:

			return this.project == null ? "{1}" : "{0} {1}";

		default:

			return "{0} {1}";
		}
	}

	// property interface

	@Override
	public String getTitle ()
	{
		// A custom title is used as a MessageFormat pattern, while a null title falls back to
		// resource strings and then to defaultTitleFormat.
		Object[] arguments;
		String msgformat = this.title;

		if ( msgformat == null )
		{
			// look up a translated title for this section id, falling back to the generic one

			String prefix = prefix();
			// The section-specific key is tried first, and the generic prefix + "title" key is its
			// fallback value. An empty result from both drops to the default pattern.
			msgformat = i18n.msg("@sections",prefix + this.id + "_title",i18n.msg("@sections",prefix + "title"));
			if ( msgformat == null || msgformat.length() == 0 )
				msgformat = defaultTitleFormat();
		}
		else
		{
			// quote ' in any client-supplied message, so it will only accept {'s
			msgformat = FormUtil.findReplace(msgformat, "'", "''");
		}

		// messageformat will ignore any extra arguments
		if ( this.project == null && this.propType != PropertyType.Frontpage )
			arguments = new Object[] { "{0}", this.id };
		else
			arguments = new Object[] {
			
				this.project == null ? "" : this.project.getDisplayName(), this.id 
			};

		// When there is no project outside the front page, argument {0} is the literal text "{0}".
		// The pattern "{0} {1}" with id "recent" therefore yields "{0} recent". On a bad pattern,
		// MessageFormat throws IllegalArgumentException, and the unformatted pattern is returned.
		try {
			return MessageFormat.format(msgformat,arguments);
		} catch (IllegalArgumentException ex) {
		    return msgformat;
		}
	}

	/**
	 * The value -2 is resolved once and written back to the field. A later saveInstance therefore
	 * stores 0 or 1 instead of omitting the default -2.
	 */
	@Override
	public int getShowTitle ( )
	{
		if ( this.showtitle == -2 )
			this.showtitle = defaultShowTitle();
		
		return this.showtitle;
	}
	
	@Override
	public String getDescription ( )
	{
		return null;	// TODO fix this property :-)
	}
	
	/////////////////////////////////////////////////////////////////////////
	
	private boolean isAuthoredBy ()
	{
		// "authoredby" effectively moved to "user"

		boolean ret = false;

		// Any user code other than "none" marks a section as authored-by, but only for the recent
		// and rchron types. For example, searchAuthorUser -10 with type "recent" gives true, while
		// -101 gives false.
		switch ( this.searchAuthorUser )
		{
		case -11:		// profile user
			ret = true;
			break;

		case -10:		// "me"
			ret = true;
			break;

		default:

			ret = this.searchAuthorUser >= -1;
			break;
		}

		ret &= TYPE_RECENT.equals(this.type) || "rchron".equals(this.type);

		return ret;
	}

	private final boolean isPMType ()
	{
		return "tasks".equals(this.type) || "milestones".equals(this.type) || "goals".equals(this.type);
	}

	private final boolean isExtSearchType ()
	{
		return "extsearch".equals(this.type);
	}

	@Override
	public String getId()
	{
		return this.id;
	}

	/**
	 * Only external-search sections depend on the engine: the section is active when the
	 * requesting user's preferred engine reports it is available. Other sections follow the active
	 * flag alone.
	 */
	@Override
	public boolean getActive ( Context context )
	{
		if ( !this.active )
			return false;
	
		SearchEngine<?,?> engine = getAssociatedSearchEngine(context);
		
		if ( engine == null )
			return true;
		else
			return engine.isAvailable();
	}
	
	private final SearchEngine<?,?> getAssociatedSearchEngine ( Context context )
	{
		return isExtSearchType() ? context.getUser().getUserPreferences().getSearchEngine() : null;
	}
	
	@Override
	public String getUrl ( TractionUrlGenerator urlgen )
	{
		return getUrl(urlgen,null);
	}

	@Override
	public String getUrl ( TractionUrlGenerator urlgen, TractionId containingEntry )
	{
		return urlgen.section(containingEntry, this);
	}

	/**
	 * Authored-by sections report the type "authoredby" instead of the stored type. isValid checks
	 * this reported type.
	 */
	@Override
	public String getType ( )
	{
		return isAuthoredBy() ? "authoredby" : this.type;
	}
	
	/**
	 * Only the tag-query types "cat", "addcat" and "addcatpresent" expose labels; every other type
	 * returns null.
	 */
	@Override
	public String getLabels()
	{
		if ( isTagQuery() )
			return this.labels; // includes quals
		else
			return null;
	}

	@Override
	public String getCollection ( )
	{
		return this.collection;
	}

	private static final Map<String, String> include2typesearch = new HashMap<>();

	// document type characters for external search, by position in includedoc
	private static final char[] STANDARD_EXTSEARCH_DOCUMENT_TYPES = { 'e', 'c', 'a', 'm', 'p' };

	static {
		//Mapping of include parameter to search qualifiers
		include2typesearch.put("000", "t(not *)");
		// The three characters turn content, comment and other entries on or off, in that order.
		// For example, "100" yields the qualifier t(content), and "011" yields not t(content).
		include2typesearch.put("100", "t(content)");
		include2typesearch.put("010", "t(comment)");
		include2typesearch.put("001", "not t(content,comment)");
		include2typesearch.put("110", "t(content,comment)");
		include2typesearch.put("011", "not t(content)");
		include2typesearch.put("101", "not t(comment)");
		include2typesearch.put("111", "t(*)");
	}
	
	/**
	 * The result combines the stored search with type, status, author and assignee qualifiers, in
	 * that order. For type "recent" with include "110", no active search and a stored search
	 * "foo", the result is "foo t(content,comment) <status>". The status part is whatever
	 * Status.statusesToSearch builds for the default mask.
	 */
	@Override
	public String getSearch(Context context){
	
		// This overwrites the stored include field, so a later saveInstance persists "110" for
		// activethreads sections.
		if ( "activethreads".equals(this.type))
			this.include = "110";

		// An include value that is not in the map, including null, gives no type qualifier.
		String typeSearch = include2typesearch.get(include);

		if ( isPMType() )
		{
			// no type search filters for planning sections
			typeSearch = null;
		}
		else if ( "110".equals(include) )
		{
			// The "110" filter is dropped when the user hides updates and reclassifications and no
			// search is active. Dropping it then shows all entry types.
			if ( !context.getCurrentScope().getCurrentJournalRequest().getSearchActive() )
			{
				boolean hideOther = context.getUser().getUserPreferences().hideUpdatesAndReclassifications();
	
				if ( hideOther )
					typeSearch = null;
			}
		}
		else if ( "111".equals(include) )
		{
			// The same preference works the other way for "111": the t(*) qualifier is kept only
			// when the user hides the other entries. Otherwise it is dropped.
			if ( !context.getCurrentScope().getCurrentJournalRequest().getSearchActive() )
			{
				boolean hideOther = context.getUser().getUserPreferences().hideUpdatesAndReclassifications();

				if ( !hideOther )
					typeSearch = null;
			}
		}

		String statusSearch = null;

		// A zero mask means no status qualifier. The default "11110" gives mask 15, so the status
		// part is normally present.
		int statusMask = getCorrectedStatusMask();
		if ( statusMask != 0 )
		{
			EnumSet<Status> statusSet = Status.statusMaskToStatuses(statusMask);
	
			// The statuses these types select by themselves are taken out of the set first, so the
			// qualifier does not conflict with the section's own status condition.
			if ( "published".equals(this.type) || "unpublished".equals(this.type) || "rejected".equals(this.type) || "unrejected".equals(this.type) )
			{
				statusSet.remove(Status.PUBLISHED);
				statusSet.remove(Status.DRAFT);
				statusSet.remove(Status.HIDDEN);
			}
			else if ( "locked".equals(this.type) || "unlocked".equals(this.type) )
			{
				statusSet.remove(Status.LOCKED);
				statusSet.remove(Status.UNLOCKED);
			}
	
			statusSearch = Status.statusesToSearch(statusSet);
		}
		
		String qualifiers = null;
		
		if ( typeSearch != null )
		{
			if ( statusSearch == null )
				qualifiers = typeSearch;
			else
				qualifiers = typeSearch + ' ' + statusSearch;
		}
		else if ( statusSearch != null )
		{
			qualifiers = statusSearch;
		}

		// For authored-by sections the author condition comes from the section type, so the
		// a("...") qualifier is added only for the other types.
		if ( !isAuthoredBy() )
		{			
			User user = getSearchAuthor(context);
			
			if ( user != null )
			{
				if ( qualifiers == null )
					qualifiers = "";
				else
					qualifiers += ' ';
				
				// The user name is wrapped in double quotes; the name itself is not escaped.
				qualifiers += ( "a(\"" + user.getName() + "\")" );
			}
		}
		
		// Assignee qualifiers apply only to tasks sections, matching loadInstance, which loads
		// assignedUser only for that type.
		if ( "tasks".equals(this.type) )
		{
			User user = getSearchAssigned(context);
			
			if ( user != null )
			{
				if ( qualifiers == null )
					qualifiers = "";
				else
					qualifiers += ' ';
				
				qualifiers += ( "f(assigned:" + user.getId() + ")" );
			}
		}
				
		// The external-search and pagename types take no qualifiers. For them, and whenever no
		// qualifier was built, the stored search is returned unchanged and may be null.
		if ( qualifiers != null && !isExtSearchType() && !this.type.endsWith("pagenameoperations") && !this.type.endsWith("pagenames") )
		{
			if ( this.search == null )
				return qualifiers;
			else
				return this.search + " " + qualifiers;
		}
		else
		{
			return this.search;
		}
	}

	
	/**
	 * Bit i of the mask is set when character i is '1', so "11110" gives 1+2+4+8 = 15 and "10100"
	 * gives 1+4 = 5. The loop reads exactly five characters of the stretched string.
	 */
	protected int getCorrectedStatusMask()
	{
		// stretch the stored status filter to the default's length and turn it into a bit mask

		final String defaultStatus = getDefaultStatusFilter();

		String mystatus = this.status != null ? VolumeUtil.stretchWithDefaults(this.status,defaultStatus) : defaultStatus;
		int statusMask = 0;
		for ( int i = 0; i <= 4; i++ )
			if ('1' == mystatus.charAt(i))
				statusMask |= (0x01 << i);

		return statusMask;
	}

	@Override
	public String getAuthorId( Context context )
	{
		User user = getSearchAuthor(context);
		
		return user != null ? String.valueOf(user.getId()) : null;
	}
	
	@Override
	public User getSearchAuthor( Context context )
	{
		return getUser(context,this.searchAuthorUser);
	}
	
	@Override
	public User getSearchAssigned( Context context )
	{
		return getUser(context,this.assignedUser);
	}
	
	/**
	 * The code -11 is the profile user and may be null when none was set. The code -10 is the
	 * requesting user, and -1 or above is a stored id looked up in the engine. Any other value,
	 * such as -101, gives null.
	 */
	private User getUser( Context context, int userId )
	{
		switch (userId)
		{
		case -11:
			return getProfileUser();
			
		case -10:
			return context.getUser();
			
		default:
			return userId >= -1 ? core.traction.Engine.atoms.getUser(userId) : null;
		}
	}
	
	/**
	 * This is false for every type except tasks, milestones and goals, because loadInstance resets
	 * completionStatusAny for the others.
	 */
	@Override
	public boolean showCompleted()
	{
		return this.completionStatusAny;
	}
	
	/**
	 * Each '1' in includedoc adds the letter at that position, joined by commas. For example,
	 * "10100" gives "e,a", and all zeros give an empty string. Non-external-search sections return
	 * an empty string.
	 */
	@Override
	public String getDocTypes()
	{
		if (isExtSearchType())
		{
			final StringBuilder ret = new StringBuilder();
			for (int i=0; i < this.includedoc.length(); i++) {
				if ('1' == this.includedoc.charAt(i)) {
					if (ret.length() > 0) {
						ret.append(',');
					}
					ret.append(STANDARD_EXTSEARCH_DOCUMENT_TYPES[i]);
				}
			}
			return ret.toString();
		} else {
			return "";
		}
	}
	
	@Override
	public String getDocStatuses()
	{
		if (isExtSearchType())
		{
			// A null stored status gives null here, although getCorrectedStatusMask would fall
			// back to the default filter. The status characters are joined with commas, and an
			// empty status set also gives null.
			if (null == this.status) return null;

			final EnumSet<Status> statuses = Status.statusMaskToStatuses(getCorrectedStatusMask());
			StringBuilder ret = null;
			for (Status status : statuses) {
				if (ret == null) { ret = new StringBuilder(); }
				else { ret.append(","); }
				ret.append(status.getChar());
			}
			return ret != null ? ret.toString() : null;
		} else {
			return null;
		}
	}

	@Override
	public int getMin()
	{
		return this.min;
	}

	@Override
	public int getMax()
	{
		return this.max;
	}

	@Override
	public boolean getDuplicates()
	{
		//Duplicates are always shown for an External Search.
		if ( isExtSearchType() )
			return true;
	
		return this.duplicates;
	}

	@Override
	public boolean getAllTime()
	{
		return this.alltime;
	}

	@Override
	public boolean getRepeat()
	{
		return this.repeat;
	}

	@Override
	public int getSize()
	{
		return this.size;
	}
	
	@Override
	public int getWidth()
	{
		return this.width;
	}

	/**
	 * External-search sections report -1, which leaves ordering to the engine sort from
	 * getSearchEngineSort.
	 */
	@Override
	public int getSort()
	{
		if ( isExtSearchType() )
			return -1;
		else
			return this.sort;
	}
	
	@Override
	public String getSearchEngineSort()
	{
		return this.extSearchSort;
	}
	
	@Override
	public String getSearchEngineQueryType()
	{
		return this.extSearchQueryType;
	}
	
	/**
	 * The author and assignee ids are appended as required terms, separated by spaces. For
	 * example, an empty filter with author 42 and assignee 7 becomes "+authorid:42 +assigned:7".
	 * This happens for any type, since assignedUser is -101 outside tasks sections.
	 */
	@Override
	public String getSearchEngineFilter( Context context )
	{
		String effectiveFilter = this.extSearchFilter;
		
		User user = getSearchAuthor(context);
		
		if ( user != null )
		{
			if ( effectiveFilter != null && effectiveFilter.length() > 0 )
				effectiveFilter += ' ';
			else
				effectiveFilter = "";
			
			effectiveFilter += ( "+authorid:" + user.getId() );
		}
		
		user = getSearchAssigned(context);
		
		if ( user != null )
		{
			if ( effectiveFilter != null && effectiveFilter.length() > 0 )
				effectiveFilter += ' ';
			else
				effectiveFilter = "";
			
			effectiveFilter += ( "+assigned:" + user.getId() );
		}
		
		return effectiveFilter;
	}

	public String getSourceURL() {
	    return this.sourceURL;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public char getVolume ( )
	{
		// makevalid uses this letter to pick a mask for show; any size outside 0, 2, 3, 4 and 5,
		// including 1, falls to 't'.
		switch (this.size)
		{
		case 0:
			return 's';			// small
		case 2:
			return 'd';			// default
		case 3:
			return 'y';			// young
		case 4:
			return 'n';			// none
		case 5:
			return 'f';			// full menu
		default:
			return 't';			// too small
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	
	//DOUBT: is this a property?
	public String subsections = null;		// display subpage rendering control

	/**
	 * The subsections string is parsed on every call and is never cached.
	 */
	@Override
	public SubSection[] getSubSections ( )
	{
		return SubSection_.getList(this.subsections);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public TractionId[] getTractionIds()
	{
		// Only "single" and "multi" sections list explicit entries; others return null, not an
		// empty array. Each stored fqid is resolved through the engine in order.
		if (!"single".equals(this.type) && !"multi".equals(this.type))
		{
			return null;
		}

		int len = fqids == null ? 0 : fqids.length;
		TractionId[] ret = new TractionId[len];
	
		for (int i=0; i<len; i++)
		{
			ret[i] = core.traction.Engine.atoms.getEntryId(fqids[i]);
		}
	
		return ret;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public TractionId getTemplateId ()
	{
		// The value -1 means no template; any other fqid is resolved through the engine without a
		// validity check.
		if (this.templateEntryFQID == -1)
			return null;
		else
			return core.traction.Engine.atoms.getEntryId(this.templateEntryFQID);
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public EntryClass getEntryClass ()
	{
		// Each planning type has its own fallback class name, and every other type falls back to
		// "_default" when entryClassName does not resolve.
		if ( "goals".equals(this.type) )
			return getEntryClass("goal");
		else if ( "milestones".equals(this.type) )
			return getEntryClass("milestone");
		else if ( "tasks".equals(this.type) )
			return getEntryClass("task");
		else
			return getEntryClass("_default");
	}
	
	private final EntryClass getEntryClass ( final String defaultEntryClassName )
	{
		// note EntryClasses can be deleted, so a section entryclass can be messed up
		
		EntryClass ec = ConfigurationManager.getEntryClasses().getEntryClass(this.entryClassName);
	
		// Two lookups are made: the configured name first, then the default name when the first
		// gives null. The result can still be null when the default class is missing too.
		if ( ec == null && defaultEntryClassName != null )
			ec = ConfigurationManager.getEntryClasses().getEntryClass(defaultEntryClassName);

		return ec;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	
	private boolean getShow ( int c )
	{
		// A null show is read as "11000", so titles and details are on. The string must be at
		// least c+1 characters long.
		String test = this.show != null ? this.show : "11000";
		return test.charAt(c) == '1';
	}
	
	@Override
	public boolean getShowTitles ( )
	{
		return getShow(0);
	}

	@Override
	public boolean getShowDetails ( )
	{
		return getShow(1);
	}

	@Override
	public boolean getShowLabels ( )
	{
		return getShow(2);
	}

	@Override
	public boolean getShowComments ( )
	{
		return getShow(3);
	}

	@Override
	public boolean getShowAttachments ( )
	{
		return getShow(4);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
		
	public String getTractionIdsForEdit (Context context)
	{
		// The result is a space-separated string with a trailing space. For example, a readable
		// entry and an unreadable one give "PageName 39295 ", where the unreadable entry appears
		// only as its fqid. Non-list types give an empty string.
		TractionId[] ids = getTractionIds();
		
		if (ids == null)
			return "";

		final StringBuilder ret = new StringBuilder();
		
		// The cast requires the context's security manager to be a TractionSecurityManager_.
		final TractionSecurityManager_ security = (TractionSecurityManager_)context.getSecurityManager();
			
		for (TractionId id : ids)
		{
			// give a name if allowed, else FQID only
			
			if ( security.checkAccessQ(id.getProject()) )
				ret.append(id.getName());
			else
				ret.append(((TractionId_)id).fqid());

			ret.append(' ');
		}
		
		return ret.toString();
	}
	
	/**
	 * This gives null when no template is set, the entry's string form when its project is
	 * readable, and the bare fqid otherwise.
	 */
	public String getTemplateIdForEdit ( Context context )
	{
		String ret = null;
		
		TractionId templateEntryID = getTemplateId();

		if ( templateEntryID != null )
		{
			TractionSecurityManager_ security = (TractionSecurityManager_)context.getSecurityManager();
		
			if ( security.checkAccessQ(templateEntryID.getProject()) )
				ret = templateEntryID.toString();
			else
				ret = String.valueOf(this.templateEntryFQID);
		}
		
		return ret;
	}
	
	/**
	 * Both branches drop ids that cannot be read, so the result lists only the ids that parse or
	 * resolve. An absent or empty value gives an empty array, never null, so callers can index
	 * after checking the length.
	 */
	private long[] loadFqids( ReadOnlyPropStore store, String propName, String sectionType )
	{
		long[] ret = null;

		String fqidsFromStore = SimpleProperties.loadString(store,propName,null);

		// the ids may be stored as a plain numeric list or as a list of entry names

		if ( fqidsFromStore != null && fqidsFromStore.length() > 0 )
		{
			// Any space or letter sends the value to the name parser. For example, "1001, 39295"
			// contains a space and takes the second branch, where each numeric piece is still read
			// as an fqid.
			boolean isNumeric = isNumeric(fqidsFromStore);
			ArrayList<String> fqidStrings = new ArrayList<String>();
			ArrayList<Long> fqidLongs = new ArrayList<Long>();

			if ( isNumeric )
			{
				// e.g. "1001,39295,39304"

				if ( NativeTypeConversion.string2list(fqidsFromStore, fqidStrings) )
				{
					for ( String cur : fqidStrings )
					{
						// A piece that does not parse comes back as -1 and is skipped.
						long fqid = NativeTypeConversion.string2long(cur,-1);

						if ( fqid != -1 )
							fqidLongs.add(Long.valueOf(fqid));
					}
				}
			}
			else
			{
				// names separated by commas, spaces or semicolons, possibly mixed with numeric fqids

				FormUtil.parseCommaSpaceSemicolonSeperatedList(fqidsFromStore,fqidStrings,true);

				for ( String cur : fqidStrings )
				{
					if ( isNumeric(cur) )
					{
						long fqid = NativeTypeConversion.string2long(cur,-1);
	
						if ( fqid != -1 )
							fqidLongs.add(Long.valueOf(fqid));
					}
					else
					{
						// A name can resolve to several ids, and only the valid ones are kept.
						TractionId[] ids = RapidSelector_.parseTractionIds(new URLspec(), cur);
						
						if ( ids != null )
						{
							for ( TractionId id : ids )
							{
								if ( id.isValid() )
									fqidLongs.add(((TractionId_)id).fqid());
							}
						}
					}
				}
			}

			ret = new long[fqidLongs.size()];
			for ( int i = 0; i < fqidLongs.size(); i++ )
				ret[i] = fqidLongs.get(i).longValue();
		}

		if (null == ret) {
			ret = new long[]{};
		}
		
		return ret;
	}

	/**
	 * Only digits and commas count. For example, "12,34" is numeric and "12 34" is not. An empty
	 * string counts as numeric because the loop never runs.
	 */
	private boolean isNumeric ( String str )
	{
		boolean ret = true;
		
		for ( int i = 0; i < str.length(); i++ )
		{
			switch ( str.charAt(i) )
			{
			case ',':
				break;
			case '0':
				break;
			case '1':
				break;
			case '2':
				break;
			case '3':
				break;
			case '4':
				break;
			case '5':
				break;
			case '6':
				break;
			case '7':
				break;
			case '8':
				break;
			case '9':
				break;
			default:
				ret = false;
				break;
			}
			
			if ( !ret )
				break;
		}
		
		return ret;
	}
	
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	
	private final boolean isTagQuery ()
	{
		// These three types are the tag queries. They switch getLabels, getRequiredProjectForAdd,
		// getSingleTargetProject and getLabelsForAdd to their label-based paths.
		if ( "addcatpresent".equals(this.type) || "addcat".equals(this.type) || "cat".equals(this.type) )
			return true;
		else
			return false;
	}
	
	/**
	 * The switch lists the types that never offer Add; pagename types are caught by suffix below.
	 * Switching on a String requires type to be non-null.
	 */
	private final boolean queryTypeSupportsShowAdd (Context context)
	{
		switch (this.type)
		{
		case "collection":
		case "multi":
			return false;

		case "remcat":
		case "remcatgone":
			return false;
			
		case "updated":
		case "activethreads":
			return false;

		case "extsearch":
			return false;
        
		case "published":
		case "unpublished":
		case "rejected":
		case "unrejected":
		case "locked":
		case "unlocked":
			return false;
		}
		
		if ( this.type != null && (this.type.endsWith("pagenameoperations") || this.type.endsWith("pagenames")) )
		{
			return false;
		}

		// authored-by sections only offer add to their own author

		if ( isAuthoredBy() )
		{
			// Because isAuthoredBy holds, the author code is -11, -10 or a user id. Add is offered
			// only when that author is the requesting user.
			User user = getSearchAuthor(context);
			
			if ( !user.equals(context.getUser()) )
				return false;
		}

		return true;
	}
	
	private final boolean shouldShowAddForUser (Context context)
	{
		// Anonymous users never get the Add button. A section filtered to another author also
		// hides it, and the user's own preference has the final say.
		if ( !context.getUser().isNamedAccount() )
			return false;
	
		User author = getSearchAuthor(context);
					
		if ( author != null && !context.getUser().equals(author) )
			return false;
		
		return context.getUser().getUserPreferences().getShowAddForSections();
	}
	
	/**
	 * For proj null, tag queries pick the single author project the user can read-own, and return
	 * null when there are none or several. Other types use the section's own project. "*", "" and
	 * unresolvable names give null.
	 */
	private final Project getSingleTargetProject ( Context context )
	{
		if ( this.proj == null )
		{
			if ( !isTagQuery() )
			{
				// non-tag queries use the section's own project
				return this.project;
			}
			else
			{
				// the single readable author project, if there is exactly one
				Project singleProject = null;
	
				for ( Project authorProject : context.getProjects().getAuthor() )
				{
					if ( context.getSecurityManager().checkReadOwnQ(authorProject) )
					{
						// A second readable author project means there is no single target, so the
						// method returns null at once.
						if ( singleProject != null )
							return null;
						else
							singleProject = authorProject;
					}
				}
				
				return singleProject;
			}
		}
		else if ( this.proj.equals("*") || this.proj.equals("") )
		{
			// no single project for all spaces or an empty setting
		}
		else
		{
			Project singleProject = core.traction.Engine.atoms.getProjectFromIdOrName(this.proj);
		
			if ( singleProject.isValid() )
				return singleProject;
		}
	
		return null;
	}

	/**
	 * With a single target, the user needs both author and read-own rights there. Without one, any
	 * author project of the journal where the user can read their own entries is enough.
	 */
	private final boolean userCanAuthorAndReadOwnInTargetProject ( Context context )
	{
		Project singleProject = getSingleTargetProject(context);
		TractionSecurityManager security = context.getSecurityManager();
		
		if ( singleProject != null )
		{
			if ( security.checkAuthorQ(singleProject) && security.checkReadOwnQ(singleProject) )
				return true;
			else
				return false;
		}

		for ( Project p : context.getJournal().getProjects(context).getAuthor() )
		{
			if ( security.checkReadOwnQ(p) )
				return true;
		}

		return false;
	}
	
	/**
	 * A section without a template never blocks Add; otherwise the user must be able to read the
	 * template entry.
	 */
	private final boolean userCanReadTemplateEntry ( Context context )
	{
		TractionId templateEntryID = getTemplateId();

		if ( templateEntryID == null )
			return true;
		else
			return context.getSecurityManager().checkReadQ(templateEntryID);
	}
	
	private final boolean userCanApplyRequiredTags ( Context context )
	{
		// required tags are not checked
		return true;
	}
	
	/**
	 * Checks run from cheapest to most costly, and the first failure returns false. The stored
	 * showadd flag and the user's preference gate only this method; canAdd skips them.
	 */
	@Override
	public boolean getShowAdd ( Context context )
	{
		if ( !this.showadd )
			return false;
		
		if ( !queryTypeSupportsShowAdd(context) )
			return false;

		if ( !shouldShowAddForUser(context) )
			return false;
		
		if ( !userCanAuthorAndReadOwnInTargetProject(context) )
			return false;
		
		if ( !userCanApplyRequiredTags(context) )
			return false;
		
		if ( !userCanReadTemplateEntry(context) )
			return false;
		
		return true;
	}

	/**
	 * This runs the same checks as getShowAdd but ignores the showadd flag, the named-account
	 * check and the author and preference checks. It answers whether adding is possible at all.
	 */
	@Override
	public boolean canAdd ( Context context )
	{
		if ( !queryTypeSupportsShowAdd(context) )
			return false;
		
		if ( !userCanAuthorAndReadOwnInTargetProject(context) )
			return false;
		
		if ( !userCanApplyRequiredTags(context) )
			return false;
		
		if ( !userCanReadTemplateEntry(context) )
			return false;
		
		return true;
	}
	
	/**
	 * The search is parsed into prefix form after the "::*" and "::?" markers are removed.
	 * Confirmation is needed when that form contains an "(OR" group, so the new entry's tags are
	 * not fully determined. A blank or unparsable search needs no confirmation.
	 */
	@Override
	public boolean getRequireConfirmForAdd ( Context context )
	{
		boolean containsOR = false;
		if (!StringUtils.isBlank(this.search)) {
			// remove content autocreate indicator
			String mysearch = this.search;
			mysearch = FormUtil.findReplace(mysearch,"::*","");
			mysearch = FormUtil.findReplace(mysearch,"::?","");
			try {
				SearchExpression expr = context.getSdkFactory().createInfixExpression(mysearch, 2, this.getProjProject(), context);
				String prefix = expr.getPrefixExpression();
				containsOR = prefix.indexOf("(OR") != -1;
			} catch (InvalidSearchException e) {
				// an invalid search needs no confirmation
			}
		}
		
		return containsOR;
	}
	
	@Override
	public String getLabelsForAdd ( Context context )
	{
		ArrayList<String> labelList = new ArrayList<String>();
		
		// Tag queries add their own label list first; a parsed search can then contribute more
		// labels through NewTopicArticle.
		if ( isTagQuery() )
			FormUtil.parseCommaSpaceSemicolonSeperatedList(this.labels,labelList,true);

 		SearchExpression expr = null;
        if (!StringUtils.isBlank(this.search)) {
			try {
				expr = context.getSdkFactory().createInfixExpression(this.search, 2, this.getProjProject(), context);
			} catch (InvalidSearchException e) {
				printDebugForInvalidSearch(e, context);
			}
        }
        // An invalid search is logged and passed on as a null expression, so the labels come from
        // the tag list alone.
        return NewTopicArticle.getAddLabelsString(labelList, expr, context, null, NewTopicArticle.UnqualifiedLabelNameParseMode.NO);
	}

	@Override
	@Deprecated
	public String getAddUrl ( Context context )
	{
		// It works on a copy, so the context URL itself is not changed. The URL goes through
		// encodeURL and then cvtForJavaScript before it is embedded in the quoted script argument.
		TractionUrl work = context.getUrl().copy();
	
		work.setType("newentry");
	
		work.setProj(getProj());
	
		if ( this.type != null )
		{
			work.setParameter("edit_labels",getLabelsForAdd(context));
		}
	
		String url = work.toString();
		String features = context.getUserAgent().getNewEntrySpecs();
		return "javascript:processAction('view','NewArticle','','','"+FormUtil.cvtForJavaScript(FormUtil.encodeURL(url))+"','','"+features+"','')";
	}

	@Override
	public String getAddText ( )
	{
		return this.addtext;
	}

	@Override
	public String getIncludeTypes ( )
	{
		return null;
	}
	
	@Override
	public String getExcludeTypes ( )
	{
		return null;
	}
	
	/**
	 * Digest sections hide titles by default (0), and all other property types show them (1).
	 */
	private int defaultShowTitle()
	{
		// used as default value by magic -2 case above
		return this.propType == PropertyType.Digest ? 0 : 1;
	}
	
	/**
	 * Every read during loadInstance goes through this wrapper, so names moved from old keys and
	 * renamed values are translated before parsing.
	 */
	private final ReadOnlyPropStore migrationWrapper ( ReadOnlyPropStore store )
	{
		return new ReadOnlyPropStore(new MigratedSectionPropStore(store));
	}
	
	/**
	 * It is a read-only view over another store. Lookups try the current name first and then the
	 * older name, and values are remapped according to the name they were actually read under.
	 */
	private final static class MigratedSectionPropStore extends LeafPropStore2
	{
		private final ReadOnlyPropStore wrapped;
		
		private MigratedSectionPropStore ( ReadOnlyPropStore wrapped )
		{
			this.wrapped = wrapped;
		}
		
		@Override
		public final String getName()
		{
			return "migrating section props";
		}
		
		@Override
		public final String getProperty ( String name )
		{
			// When the current key has a value, it is remapped by the current name. Both
			// "fastsort" and EXTSEARCH_SORT trigger the sort remap, so a current value like
			// "-docdatetime" still becomes "newest".
			String value = this.wrapped.getProperty(name);
			
			if ( value != null )
			{
				return getRemappedValue(name,value);
			}
			else
			{
				// getOldName returns the name itself for keys that were never renamed, so the
				// fallback repeats the same lookup and gives null for a missing value.
				String oldName = getOldName(name);
				
				if ( oldName == null )
					return null;
				else
					return getRemappedValue(oldName,this.wrapped.getProperty(oldName));
			}
		}
		
		@Override
		public final void putProperty ( String name, String value )
		{
			// read-only
		}
		
		/**
		 * Nothing is written through this view, so nothing is committed, and 0 is returned.
		 */
		@Override
		public final int commitChanges ( AdminRecord rec )
		{
			return 0;
		}
		
		@Override
		public final java.util.Set<String> getPropertyNames()
		{
			return this.wrapped.getPropertyNames();
		}
		
		/**
		 * Only the three external-search keys had older names; every other key maps to itself.
		 */
		private final String getOldName ( String name )
		{
			if ( name == null )
				return null;
			
			switch ( name )
			{
			case EXTSEARCH_SORT:
				return "fastsort";
			case EXTSEARCH_FILTER:
				return "fastfilter";
			case EXTSEARCH_QUERYTYPE:
				return "fastsearchtype";
			default:
				return name;
			}
		}
		
		private final String getRemappedValue ( String nameUsedToLoadValue, String value )
		{
			// any value remapping that's potentially required along altered property loading

			if ( nameUsedToLoadValue == null )
			{
				return value;
			}
			else
			{
				switch ( nameUsedToLoadValue )
				{
				// Two older type values are both read as "extsearch". Once saved again, the
				// section stores the new value.
				case TYPE:
					
					// older search types map to external search
	
					if ( "fastsearch".equals(value) || "attiviosearch".equals(value) )
						return "extsearch";
					else
						return value;
	
				// The date sort values are rewritten: "-docdatetime" becomes "newest" and
				// "+docdatetime" becomes "oldest". Other sort values pass through.
				case "fastsort":
				case EXTSEARCH_SORT:
					
					// older date sort values map to "newest" and "oldest"
					
					if ( "-docdatetime".equals(value) )
						return "newest";
					else if ( "+docdatetime".equals(value) )
						return "oldest";
					else
						return value;
						
				default:
					return value;
				}
			}
		}
	}
	
	/**
	 * The type is read first, because defaultSorting, the tasks-only assignee, the planning-only
	 * completion flag and makevalid all depend on it. A store without a type is rejected with
	 * false before any other field changes.
	 */
	@Override
	public boolean loadInstance(ReadOnlyPropStore store)
	{
		store = migrationWrapper(store);
	
		this.type = StringUtils.trim(SimpleProperties.loadString(store,TYPE,null));
		if ( this.type == null ) return false;	// we must have a declared type now :-)

		this.id = StringUtils.trim(SimpleProperties.loadString(store,ID,null));

		this.active	= SimpleProperties.loadBoolean(store,ACTIVE,true);

		// TITLERES defaults to true, so a stored title is used only when TITLERES is explicitly
		// false; otherwise getTitle takes the resource title.
		if ( SimpleProperties.loadBoolean(store,TITLERES,true) )
		{
			this.title = null;
		}
		else
		{
			this.title = StringUtils.trim(SimpleProperties.loadString(store,TITLE,null));
		}

		this.showtitle = SimpleProperties.loadInt(store,SHOWTITLE,-2);
		this.desc = StringUtils.trim(SimpleProperties.loadString(store,DESC,null));
		this.proj = StringUtils.trim(SimpleProperties.loadString(store,PROJ,null));
		this.labels = StringUtils.trim(SimpleProperties.loadString(store,LABELS,null));
		this.collection	= StringUtils.trim(SimpleProperties.loadString(store,COLLECTION,null));
		this.search = StringUtils.trim(SimpleProperties.loadString(store,SEARCH,null));

		this.min = SimpleProperties.loadInt(store,MIN,-1);
		this.max = SimpleProperties.loadInt(store,MAX,-1);
		this.alltime = SimpleProperties.loadBoolean(store,ALLTIME,false);
		this.duplicates = SimpleProperties.loadBoolean(store,DUPLICATES,false);

		this.size = SimpleProperties.loadInt(store,SIZE,2);
		this.width = SimpleProperties.loadInt(store,WIDTH,4);

		this.repeat = SimpleProperties.loadBoolean(store,REPEAT,false);

		// The sort default depends on the type loaded above, for example 15 for "multi" and 10 for
		// "tasks".
		this.sort = SimpleProperties.loadInt(store,SORT,defaultSorting());
		this.extSearchSort = SimpleProperties.loadString(store,EXTSEARCH_SORT,"");

		this.show = StringUtils.trim(SimpleProperties.loadString(store,SHOW,"11000"));

		this.include = StringUtils.trim(SimpleProperties.loadString(store,INCLUDE,"110"));
		// A four-character include value drops its third character. For example, "1110" becomes
		// "110", which matches the three-character keys of include2typesearch.
		if (4 == this.include.length())
			this.include = this.include.substring(0,2) + this.include.substring(3);

		this.includedoc = StringUtils.trim(SimpleProperties.loadString(store,INCLUDEDOC,"11111"));
		// A six-character includedoc drops its fifth character. For example, "111011" becomes
		// "11101", five flags for the five document-type letters.
		if (6 == this.includedoc.length())
			this.includedoc = this.includedoc.substring(0,4) + this.includedoc.substring(5);

		this.status = StringUtils.trim(SimpleProperties.loadString(store,STATUS,getDefaultStatusFilter()));

		// The template is stored like an fqid list, so a name or number is accepted, and only the
		// first resolved id is kept.
		long[] templateFQIDs = loadFqids(store,TEMPLATE,this.type);	// single id - first is used
		this.templateEntryFQID = ( templateFQIDs == null || templateFQIDs.length == 0 ) ? -1 : templateFQIDs[0];
		
		this.entryClassName = SimpleProperties.loadString(store,ENTRYCLASS,null);
		this.indexEntryTypeListSpec = SimpleProperties.loadString(store,INDEX_ENTRY_TYPES,null);
		this.searchAuthorUser = SimpleProperties.loadInt(store,USER,-101); //searchauthor
		
		// Assignee and completion settings are kept only for the types that use them; other types
		// get -101 and false, whatever is stored.
		if ("tasks".equals(this.type))
			this.assignedUser = SimpleProperties.loadInt(store,ASSIGNED_USER,-101); //assignedUser
		else
			this.assignedUser = -101;
		
		if ( isPMType() )
			this.completionStatusAny = SimpleProperties.loadBoolean(store,COMPLETION_STATUS_ANY,false); //showCompleted
		else
			this.completionStatusAny = false;

		this.subsections = SimpleProperties.loadString(store,SUBSECTIONS,null);

		// When showadd is absent it loads as true, which matches the default saveInstance omits.
		this.showadd = SimpleProperties.loadBoolean(store,SHOWADD,true);
		this.addtext = SimpleProperties.loadString(store,ADDTEXT,null);

		// loadFqids always returns an array, so fqids is never null after a load, though it may be
		// empty.
		this.fqids = loadFqids(store,FQIDS,this.type);

		this.extSearchQueryType = SimpleProperties.loadString(store,EXTSEARCH_QUERYTYPE,"");
		this.extSearchFilter = SimpleProperties.loadString(store,EXTSEARCH_FILTER,"");
		this.sourceURL = SimpleProperties.loadString(store,SOURCEURL,"");

		// makevalid runs before the load is reported, so limits, proj and show are normalised
		// before any getter sees them.
		makevalid();
		return true;
	}
	
	//This is called from loadInstance and saveInstance
	private int defaultSorting() {
		// The defaults are 15 for list types, 10 for planning types and 2 otherwise. saveInstance
		// uses the same value to decide what can be left out, so both must see the same type.
		if( "collection".equals(this.type) || "multi".equals(this.type)) {
			return 15; //TODO add a constant for this
		} else if ("tasks".equals(this.type) || "milestones".equals(this.type) || "goals".equals(this.type)) {
			return 10; //TODO add a constant for this
		} 
		return 2; //TODO add a constant for this
	}
	
	/**
	 * makevalid runs first so normalised values are persisted. Free-text fields (id, active,
	 * title, showtitle, desc, labels, search) go through the input-text transformer once
	 * configuration is initialised, and all other fields are written to the raw store.
	 */
	@Override
	public void saveInstance(ReadWritePropStore store)
	{
		makevalid();

		// text fields go through the input sanitizer once configuration is available
		PutProperty safe = store;
		if (ConfigurationManager.isInitialized())
			safe = new PutPropertyTransformed(store,
				Transformer.inputTextOnlySetting());

		SimpleProperties.saveString(safe,ID,this.id);

		SimpleProperties.saveBoolean(safe,ACTIVE,this.active,true);

		SimpleProperties.saveString(safe,TITLE,this.title);

		SimpleProperties.saveInt(safe,SHOWTITLE,this.showtitle,-2);

		// TITLERES is stored as true exactly when no custom title is set, which loadInstance reads
		// back as "use the resource title".
		SimpleProperties.saveBoolean(store,TITLERES,this.title==null,true);

		SimpleProperties.saveString(safe,DESC,this.desc);
		SimpleProperties.saveString(store,TYPE,this.type);
		SimpleProperties.saveString(store,PROJ,this.proj);
		SimpleProperties.saveString(safe,LABELS,this.labels);
		SimpleProperties.saveString(store,COLLECTION,this.collection);
		SimpleProperties.saveString(safe,SEARCH,this.search);

		SimpleProperties.saveInt(store,MIN,this.min,-1);
		SimpleProperties.saveInt(store,MAX,this.max,-1);
		SimpleProperties.saveBoolean(store,ALLTIME,this.alltime,false);
		SimpleProperties.saveBoolean(store,DUPLICATES,this.duplicates,false);

		SimpleProperties.saveBoolean(store,REPEAT,this.repeat,false);
		SimpleProperties.saveInt(store,SIZE,this.size,2);
		SimpleProperties.saveInt(store,WIDTH,this.width,4);

		SimpleProperties.saveString(store,INCLUDE,this.include,"1110");
		SimpleProperties.saveString(store,INCLUDEDOC,this.includedoc,"11111");

		SimpleProperties.saveString(store,SHOW,this.show,"11000");

		SimpleProperties.saveInt(store,SORT,this.sort,defaultSorting());
		SimpleProperties.saveString(store,EXTSEARCH_SORT,this.extSearchSort,"");
		
		SimpleProperties.saveString(store,SUBSECTIONS,this.subsections,"");

		SimpleProperties.saveBoolean(store,SHOWADD,this.showadd,true);
		SimpleProperties.saveString(store,ADDTEXT,this.addtext,"");

		SimpleProperties.saveString(store, EXTSEARCH_QUERYTYPE, this.extSearchQueryType, null);
		SimpleProperties.saveString(store, EXTSEARCH_FILTER, this.extSearchFilter, "");
		SimpleProperties.saveString(store,SOURCEURL,this.sourceURL, "");

		// fqids are written as a comma-separated list
		
		if (null != this.fqids && this.fqids.length > 0)
		{
			// The ids are written joined by commas, for example "1001,39295". loadInstance reads
			// this back through the numeric branch of loadFqids.
			StringBuilder fqidsString = new StringBuilder();
			fqidsString.append(this.fqids[0]);
			for (int i=1; i<this.fqids.length; i++)
			{
				fqidsString.append(',');
				fqidsString.append(this.fqids[i]);
			}

			SimpleProperties.saveString(store,FQIDS,fqidsString.toString(),"");
		}
		else
			SimpleProperties.saveString(store,FQIDS,null);

		// Values equal to their default are left out of the store, as with the other savers that
		// take a default.
		SimpleProperties.saveString(store,STATUS,this.status,getDefaultStatusFilter());

		SimpleProperties.saveLong(store,TEMPLATE,this.templateEntryFQID,-1);
		SimpleProperties.saveString(store,ENTRYCLASS,this.entryClassName);
		SimpleProperties.saveString(store,INDEX_ENTRY_TYPES,this.indexEntryTypeListSpec,null);
		SimpleProperties.saveInt(store,USER,this.searchAuthorUser,-101);
		SimpleProperties.saveInt(store,ASSIGNED_USER,this.assignedUser,-101);
		SimpleProperties.saveBoolean(store,COMPLETION_STATUS_ANY,this.completionStatusAny,false);
	}

	/**
	 * Limits of zero or below become -1, and a max below min is raised to min: min 5 with max 3
	 * gives max 5. proj is cleared for types that take no project. Pagename types with a size
	 * other than 1 or 2 are reset to size 2. Then show is trimmed to the volume's mask.
	 */
	public void makevalid ()
	{
		if ( this.min <= 0 )
			this.min = -1;
		if ( this.max <= 0 )
			this.max = -1;
		if ( this.max != -1 && this.max < this.min )
			this.max = this.min;

		if ( !SECTION_TYPES_TAKE_PROJECTS.contains(this.type) )
			this.proj = null;	// as it should be

		//Correct a deprecated setting on the fly.
		if  ( ( this.type.endsWith("pagenameoperations") || this.type.endsWith("pagenames") ) &&
				   ( ( size != 1 ) && ( size != 2 ) ) )
			this.size = 2;

		//Make sure on-page explicitly matches volume
		switch ( getVolume() )
		{
			// Each mask keeps only the show flags that the volume allows. For example, size 3
			// ('y') applied to show "11111" gives "11100", and a null show stays null.
			case 's':			and_show("11000");	break;	// small
			case 'd':			and_show("11000");	break;	// default
			case 'y':			and_show("11100");	break;	// young
			case 'n':			and_show("11111");	break;	// none
			case 'f':			and_show("11000");	break;	// full
			case 't':			and_show("10000");	break;	// too small
			default:			and_show("10000");	break;	// too small
		}
	}

	/**
	 * The mask is five characters long, so show must have at least five characters when it is not
	 * null.
	 */
	private void and_show ( String mask )
	{
		this.show = and_strings(this.show,mask);
	}

	/**
	 * Checks without collecting error messages.
	 */
	public boolean isValid(){
		return isValid(null);
	}
	
	/**
	 * Each failure adds a message under a heading built from the section title, when errors is
	 * non-null. The method returns false on the first failing rule.
	 */
	public boolean isValid ( PropEditingErrors errors )
	{
		boolean ret = true;

		// It checks the reported type, so an authored-by section is checked as "authoredby" and
		// needs neither labels nor a collection.
		String type = getType();

		if ( type == null || type.equals("") )
		{
			if ( errors != null )
				errors.addErrorMessage(i18n.core("Section_title",new String[]{getTitle()}),i18n.core("section_error_message_type_required"));
			ret = false;
		}
		else if ( type.equals("cat") || type.equals("addcat") || type.equals("remcat") ||
				  type.equals("addcatpresent") || type.equals("remcatgone") )
		{
			// getLabels returns labels only for tag-query types, so this check sees null for every
			// other type in the list.
			String labels = getLabels();
			
			if ( labels == null || labels.equals("") )
			{
				if ( errors != null )
					errors.addErrorMessage(i18n.core("Section_title",new String[]{getTitle()}),i18n.core("section_error_message_labels_required"));
				ret = false;
			}
		}
		else if ( type.equals("collection") )
		{
			String collection = getCollection();
			
			if ( collection == null || collection.equals("") )
			{
				if ( errors != null )
					errors.addErrorMessage(i18n.core("Section_title",new String[]{getTitle()}),i18n.core("section_error_message_collection_required"));
				ret = false;
			}
		}

		return ret;
	}
	
	/**
	 * The warning names the property type, the section title and the project used to scope the
	 * search; getSearch is not called.
	 */
	private final void printDebugForInvalidSearch (InvalidSearchException e, Context context)
	{
		String message = "The " + this.propType.name().toLowerCase() + " section " + getTitle() + " contains a search expression "
				       + "that could not be evaluated for the requesting user (space scoping: " + getProjProject() + ")";
				
		Debug.logWarning(Debug.sdk,e,message);
	}
	
	/**
	 * Returns the index entry-type filter exactly as stored, which may be null.
	 */
	@Override
	public String getEntryTypeFilterSpecificTypes()
	{
		return indexEntryTypeListSpec;
	}
}
