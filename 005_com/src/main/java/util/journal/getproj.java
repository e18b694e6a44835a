/*
 * Copies a journal into a new directory, keeping only the chosen projects and, if asked, only
 * chosen users, while renumbering projects, categories and entries and translating user IDs when a
 * table is set. main fills the wanted-project tables. do_main pulls each kept record from
 * nextEntry, whose reads echo every byte into logsb, so a record passes unchanged unless a handler
 * resets or rewrites that buffer; readbody does the same for each body element. pmap, nprojs and
 * oprojs grow as project records are met, so later records resolve against them. The fix_* helpers
 * rewrite IDs inside property sets, and WebDAV folders, attachments, drafts, user files and
 * db.properties follow the journal.
 */
package util.journal;

import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropNamespace;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.ReadOnlyPropStore;
import com.bralatix.sdk.props.ReadWritePropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.XMLTagProperty;
import com.bralatix.sdk.props.XMLTagPropertyList;
import com.bralatix.sdk.util.BufferedRandomAccessFile;
import com.bralatix.sdk.util.ConcurrentPropertiesFile;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.DebugWriter;
import com.bralatix.sdk.util.log.LogOptions;
import com.bralatix.sdk.util.log.LogWriter;
import com.bralatix.sdk.util.log.OtherLogOptions;
import com.bralatix.sdk.util.log.TeeWriter;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.sdk.FollowRelationship_;
import core.traction.sdk.mail.input.HeaderLabelRule_;
import core.traction.sdk.util.PMUtil;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.util.Base64;
import org.apache.util.MD5Encoder;

import tsi.EntryProperties;
import tsi.atom.data.UserPropertiesFile;
import tsi.config.ConfigurationUtils;
import tsi.entry;
import tsi.journal.dbdriver;
import tsi.journal.dbfile;
import tsi.journal.servio;
import tsi.rs.RsProjectEntryID;
import tsi.rs.RsProjectTypeValue;
import tsi.sdk.admin.acl.AclEntry_;
import tsi.sdk.props.Group_;
import tsi.sdk.props.Section_;
import tsi.servutils;
import tsi.util.i18nUtil;

import util.admin.Util;

public class getproj implements qproject
	{
	/**
	 * Element type codes of an entry body; dcreadstring returns them and readbody dispatches on
	 * them. Codes under 127 fit the one-byte form, and TextTypeLongStr (0xfe) and TextTypeEOF
	 * (0xff) equal the marker bytes that dcreadstring tests for.
	 */
	static final int TextTypeRaw = 0;
	static final int TextTypeNL = 1;
	static final int TextTypeMark = 2;
	static final int TextTypeErr = 3;
	static final int TextTypeTag = 4;
	static final int TextTypeRawW = 5;

	static final int TextTypeItemS = 8;
	static final int TextTypeItemE = 9;

	static final int TextTypeCat = 32;
	static final int TextTypeURL = 33;
	static final int TextTypeURLA = 34;
	static final int TextTypeURLB = 35;
	static final int TextTypeImgRef = 36;
	static final int TextTypeTraction = 37;
	static final int TextTypeTractionV = 38;
	static final int TextTypeURLimp = 39;
	static final int TextTypeCatOn = 40;
	static final int TextTypeCatOff = 41;
	static final int TextTypeRel = 42;
	static final int TextTypeRecat = 43;
	static final int TextTypeSumm = 44;

	static final int TextTypeEffectivity = 46;

	static final int TextTypeAdmin = 50;

	static final int TextTypeEmailHeader = 51;
	static final int TextTypeEmailBody = 52;

	static final int TextTypeInflator = 60;
	static final int TextTypeInternal = 61;
	static final int TextTypeEntryProperties = 62;
	static final int TextTypeConfigureToken = 63;
	static final int TextTypeWikiLink = 64;
	static final int TextTypeWikiLinkOp = 65;
	static final int TextTypeLink = 66;
	static final int TextTypeLinkOptions = 67;
	static final int TextTypeGrammar = 68;
	static final int TextTypeParsedConfig = 69;
	static final int TextTypeOpaqueType = 70;
	static final int TextTypeTractionU = 71;
	
	static final int TextTypeLongStr = 254;
	static final int TextTypeEOF = 255;

	/**
	 * Item types inside a TextTypeParsedConfig element: readbody remaps the long of a ParseDestOp
	 * item whose destination type is ParseDestAttach or ParseDestpAttach, and reads one string
	 * after a ParseDestSizeX item.
	 */
	public static final int ParseDestOp = 0;
	public static final int ParseDestSizeX = 1;
	public static final int ParseDestSizeY = 2;
	public static final int ParseDestSizeZ = 3;
	public static final int ParseDestProp = 4;
	public static final int ParseDestSrc = 5;
	public static final int ParseDestAttach = 6;
	public static final int ParseDestpSrc = 7;
	public static final int ParseDestpAttach = 8;

	/**
	 * Running total of the text lengths of TextTypeEffectivity and TextTypeInternal elements;
	 * being static, it is shared by every instance.
	 */
	static int sum = 0;

	private static final String LOG_FILE_PATH = "logs" + File.separator + "getproj.log";

	/**
	 * Output buffer of the record or element being read. dcreadline, dcreadbytes and dcreadstring
	 * append every byte they read here, so input is copied unchanged unless a handler resets or
	 * rewrites this buffer.
	 */
	servio logsb;
	/**
	 * Category names by old category ID, filled from category records in nextEntry.
	 */
	Hashtable<Integer,String> cats = new Hashtable<Integer,String>();
	/**
	 * Old user IDs to keep; null means no user filtering. It is filled from keepname matches and
	 * from the authors of entries in kept projects.
	 */
	HashSet<Integer> keepuser = null;
	/**
	 * User names from the -filteruser file; a user record whose name is here has its ID added to
	 * keepuser.
	 */
	HashSet<String> keepname = null;
	/**
	 * Lower-cased user name to user ID as written out, updated by every user record.
	 */
	HashMap<String,Integer> userlist = null;
	/**
	 * Lower-cased user name to that user's rewritten project permission string; another instance
	 * reads it through othergproj.
	 */
	HashMap<String,String> userperm = null;

	/**
	 * Old user ID to new user ID; null means IDs are kept as they are.
	 */
	HashMap<Integer,Integer> xlateuserlist = null;
	/**
	 * Journal-wide properties from the last type 19 record, after processing; another instance
	 * reads them through othergproj.
	 */
	Hashtable<String,String> global_props = null;
	int maxuserid = -1;
	/**
	 * When true, type 0 and type 19 non-entry records are written out; otherwise they are dropped.
	 */
	boolean master = false;
	/**
	 * Another instance whose userperm is appended to matching user records, and whose global_props
	 * are passed to process_journal_attributes when setprojprocessing is false.
	 */
	getproj othergproj = null;
	DebugWriter log = null;

	public void setOtherGetProj(getproj g)
		{othergproj = g;}

	public void setMaster()
		{master = true;}

	public HashMap<String,Integer> getUserList()
		{return(userlist);}

	public void setXlateUserList(HashMap<Integer,Integer> h)
		{xlateuserlist = h;}

	public int getMaxUid()
		{return(maxuserid);}

	public void setMaxUid(int v)
		{maxuserid = v;}

	public void doallprojects()
		{force_all = true;}

	public void dontallprojects()
		{force_all = false;}

	/**
	 * When true, every project record is treated as wanted, whatever the argument list says.
	 */
	boolean force_all = false;
	/**
	 * When false, project records hand out no new IDs, so only mappings already in pmap apply.
	 */
	boolean setprojprocessing = true;

	public void setprocess(boolean flag)
		{setprojprocessing = flag;}

	/**
	 * Sends the log to a dedicated file at LOG_FILE_PATH.
	 */
	private static final LogOptions getLogOptions() {
		return OtherLogOptions.createInstanceForCustomLogFile("getproj", new File(LOG_FILE_PATH), true);
    }
    
    private static final LogWriter getGetProjLogWriter() {
    	return new LogWriter(getLogOptions());
    }
    
	/**
	 * Log lines go both to the log file and to standard error through one TeeWriter.
	 */
	public getproj()
		{
		TeeWriter teeWriter = new TeeWriter("log");
		teeWriter.add(getGetProjLogWriter());
		OutputStreamWriter err = new OutputStreamWriter(System.err);
		teeWriter.add(err);
		log = new DebugWriter(teeWriter, "log", "getproj logging", null);
		log.setEnabled(true);
		}

	/**
	 * Reads one UTF-8 line and echoes it, with its newline, into logsb, so the line survives
	 * unless a handler resets the buffer.
	 */
	private String dcreadline(BufferedRandomAccessFile f) throws IOException
		{
		String st = f.readLineUTF8();
		logsb.writestringUTF8(st);
		logsb.write('\n');
		return(st);
		}

	/**
	 * Reads num single-byte characters and echoes each into logsb; record headers and hex fields
	 * are read through here, e.g. num 36 for a record header.
	 */
	private String dcreadbytes(BufferedRandomAccessFile f,int num) throws IOException
		{
		char c;

		StringBuffer sb = new StringBuffer();
		for (int i=0; i < num; i++)
			{
			c = (char)f.read();
			if ((c < 0)||(c > (char)0xff))
				throw new EOFException();
			sb.append(c);
			logsb.write(c);
			}
		return(sb.toString());
		}

	/**
	 * Parses num hex characters as a long; for example '0000002A' gives 42. Sixteen F's give -1,
	 * since Long.parseLong would overflow on that value, and callers use -1 for none or any.
	 */
	private long dchexbytes(BufferedRandomAccessFile f,int num) throws IOException
		{
		String str = dcreadbytes(f,num);
		if ((num == 16)&&(str.equals("FFFFFFFFFFFFFFFF")))
			return(-1);
		return(Long.parseLong(str,16));
		}

	/**
	 * Reads one body element: a type byte, its length, then that many bytes of UTF-8 text, and
	 * echoes it into logsb in the form outtxt picks. Types under 127 carry a one-byte length; 0xff
	 * is the end marker with no length or text; 0xfe is followed by the real type and a four-byte
	 * length; other bytes carry a two-byte length and the type plus 128. Returns the type and
	 * appends the text to sb when sb is given.
	 */
	private int dcreadstring(BufferedRandomAccessFile f,StringBuffer sb) throws IOException
		{
		int cmd = servio.readunsignedbyte(f);
		int len;
		if (cmd < 127)
			len = servio.readunsignedbyte(f);
		else if (cmd == 0xff) // TextTypeEOF
			{
			logsb.writebyte((byte)cmd);
			return(cmd);
			}
		else if (cmd == 0xfe)
			{
			cmd = servio.readunsignedbyte(f);
			len = servio.readint(f);
			}
		else
			{
			len = servio.readshort(f);
			// Takes off the 128 that marks the two-byte length form, so 132 becomes type 4.
			cmd -= 128;
			}

		String st = servio.readstringUTF8(f,len);
		outtxt(logsb,st,cmd);
		if (sb != null)
			sb.append(st);
		return(cmd);
		}

	/**
	 * Writes text in the smallest form dcreadstring accepts: up to 255 bytes as type and a length
	 * byte, up to 32767 as type+128 and a short, longer text as 0xfe, the type and an int. A
	 * 300-byte TextTypeTag text, for example, is written as the byte 132 and the short 300.
	 */
	protected static void outtxt(servio sb,String s,int type)
		{
		int len = servio.getUTF8StringLen(s);
		if (len <= 0xff)
			{
			sb.writebyte((byte)type);
			sb.writebyte((byte)len);
			}
		else if (len <= 0x7fff)
			{
			sb.writebyte((byte)(type + 128));
			sb.writeshort((short)len);
			}
		else
			{
			sb.writebyte((byte)0xfe);
			sb.writebyte((byte)type);
			sb.writeint(len);
			}
		sb.writestringUTF8(s);
		}

	Hashtable<String,String> process_journal_attributes(Hashtable<String,String> attributes,
				Map<String,String> mergefrom)
		{
		// Journal-wide properties only need their ACL and group principals remapped.
		fix_project_acl_and_groups_data("acl_data", "groups_data", attributes, mergefrom);
		return(attributes);
		}

	/*
	 * The "specialcats" property contains properties that themselves have
	 * properties with cat IDs in them, so we have to rebuild them with the
	 * new IDs.
	 */

    void fix_specialcats(Map<? super String,? super String> attributes)
        {
		// Views the attribute map as a property store so the nested specialcats list can be loaded
		// and saved in place; a missing or blank value is left alone.
		MapPropertyStore mapStore = new MapPropertyStore("", attributes);
		if (SimpleProperties.loadString(mapStore, "specialcats", "").trim().length() == 0)
			return;

		XMLTagPropertyList<XMLTagProperty> prop = new XMLTagPropertyList<>(
				new ArrayList<>(),
				XMLTagProperty.class);
		prop.loadInstance(new ReadOnlyPropStore(new PropNamespace("specialcats", mapStore)));
		for (XMLTagProperty cur : prop.getList())
			{
			// Each item's id is an old category ID; getNewCatId replaces it, giving -1 for
			// categories of dropped projects.
			int oldCatId = SimpleProperties.loadInt(cur, "id");
			int newCatId = getNewCatId(oldCatId);
			SimpleProperties.saveLong(cur, "id", newCatId);
			}
		SimpleProperties.saveString(mapStore, "specialcats", prop.getSerialization());
        }

	/**
	 * Loads the XML-tag serialized list stored under propName as a list of typed complex
	 * properties.
	 */
	private final <T extends ComplexProperty> List<T> getListFromXmlTagProperty(PropStore store,
			String propName, Class<T> type)
		{
		return XMLTagPropertyList.toComplexPropertyList(
				new ReadOnlyPropStore(store.getSubSpace(propName)),
				XMLTagProperty.class, type).getList();
		}

	/**
	 * Inverse of getListFromXmlTagProperty: serializes the list under propName, replacing what was
	 * stored there.
	 */
	private final <E extends ComplexProperty> void setListAsXmlTagProperty(PropStore store,
			String propName, List<E> list)
		{
		XMLTagPropertyList.fromComplexPropertyList(list, propName, XMLTagProperty.class)
				.saveInstance(new ReadWritePropStore(store.getSubSpace(propName)));
		}
    
	/**
	 * Returns true if the field references a ::project that isn't being kept.
	 */
	
	private static final Pattern colonColonProject = Pattern.compile("::(.+?)[: ]");
	
	/**
	 * Each ::name must be followed by ':' or a space, e.g. '::sales:open ' yields 'sales'; a name
	 * at the very end of the string is not matched. The wildcards '*' and '?' never count as old
	 * projects.
	 */
	public boolean includes_old_projects(String field)
	    {
	    if (field != null) {
	        String proj;
	        Matcher matcher = colonColonProject.matcher(field);
	        while (matcher.find())
	            {
	            proj = matcher.group(1);
	            if (!proj.equals("*"))
	                if (!proj.equals("?"))
	                    if (!wanted(proj))
	                        return true;
	            }
	        }
	    return false;
	    }
	
	/**
	 * Matches whitespace-bounded words made of a name followed by digits, such as 'ops12',
	 * capturing the name part.
	 */
	private static final Pattern projectEntry = Pattern.compile("(\\A|\\s)([^\\s]+?)[0-9]+(\\s|\\z)");
	
	/**
	 * Returns true when any such word names a project that wanted rejects, e.g. 'ops12' when ops
	 * is not kept.
	 */
	public boolean includes_old_project_entry(String field)
        {
        if (field != null) {
            String proj;
            Matcher matcher = projectEntry.matcher(field);
            while (matcher.find())
                {
                proj = matcher.group(2);
                if (!wanted(proj))
                    return true;
                }
            }
        return false;
        }
	
	/**
	 * Fixes a property holding a list of project IDs: remaps them to the
	 * new IDs, dropping the projects that aren't kept.
	 */

	public final void fix_project_skip_list(String name,
			Map<? super String,? super String> dbprops)
		{
		ArrayList<String> skiplist0 = new ArrayList<>();
		// The property is only touched when string2list parses it. Non-numeric items are logged
		// and dropped; numeric items of dropped projects are dropped silently, and the rest become
		// new IDs.
		if (NativeTypeConversion.string2list((String) dbprops.get(name), skiplist0))
			{
			ArrayList<String> skiplist1 = new ArrayList<>();
			int oldProjId;
			for (String skip : skiplist0)
				{
				oldProjId = NativeTypeConversion.string2int(skip, -1);
				if (oldProjId != -1)
					{
					int newProjId = getNewProjId(oldProjId);
					if (newProjId != -1)
						skiplist1.add(String.valueOf(newProjId));
					}
				else
					{
					log.println("Unknown projid in skiplist: "
							+ skiplist0 + " (" + skip + ")");
					}
				}
			// If list2string yields null for the remaining IDs, the property is removed rather
			// than stored.
			String newvalue = NativeTypeConversion.list2string(skiplist1, false);
			if (newvalue != null)
				{dbprops.put(name, newvalue);}
			else
				dbprops.remove(name);
			}
		}
	
	/**
	 * Rewrites a serialized sections map; a blank value, a value that does not parse as a map, or
	 * one whose sections fail to load is returned unchanged.
	 */
	public final String fix_sections(String prop)
	    {
	    if (StringUtils.isBlank(prop))
	        return prop;
	    HashMap<String, String> map = new HashMap<>();
	    if (NativeTypeConversion.string2map(prop, map))
	        {
	        String ret = fix_sections_map(map);
	        if (ret != null)
	            return ret;
	        }
	    return prop;
	    }

	/**
	 * A section whose project, entry and label references can be remapped to the new IDs.
	 */
	public static final class TranslatableSection extends Section_
        {
        /**
         * Remaps the section's project and entry IDs and deactivates it when it refers to a
         * dropped project. A numeric proj becomes the new ID as a string, which is '-1' for a
         * dropped project; '*' and non-numeric values are left alone.
         */
        public final void translate(getproj pj)
            {
            boolean makeInactive = false;

            if ((proj != null) && !proj.equals("*"))
                {
                int oldprojid = NativeTypeConversion.string2int(proj, -1);
                if (oldprojid != -1)
                    {
                    int newprojid = pj.getNewProjId(oldprojid);
                    proj = String.valueOf(newprojid);
                    }
                }

            // sections that refer to projects not being kept are deactivated
            if (pj.includes_old_projects(this.labels))
                	makeInactive = true;

            if (pj.includes_old_projects(this.search))
                	makeInactive = true;

            if (pj.includes_old_projects(this.subsections))
                	makeInactive = true;

			// Only fqids of kept projects survive; when every one is dropped the section is made
			// inactive.
			if ((fqids != null) && (fqids.length > 0))
			    {
                ArrayList<Long> keep = new ArrayList<>();
				long newfqid;
				for (long oldfqid : fqids)
					{
					newfqid = pj.getNewFqid(oldfqid);
					if (newfqid != -1)
						keep.add(newfqid);
					}
				long [] newfqids = new long[keep.size()];
				for (int i=0; i < keep.size(); i++)
					newfqids[i] = keep.get(i);
		        fqids = newfqids;
		        if (fqids.length == 0)
		            makeInactive = true;
				}

			// A negative template fqid means none and is left; otherwise it becomes -1 if its
			// project is dropped.
			if (templateEntryFQID >= 0)
			    templateEntryFQID = pj.getNewFqid(templateEntryFQID);

            if (makeInactive)
                active = false;
            }
        }

	/**
	 * Turns an entry spec such as 'ops12' into the old fqid of that entry, looking the name up
	 * among projects registered as kept. Returns -1 when the spec lacks a project or entry, or the
	 * project is not kept. The result still uses old IDs.
	 */
	public final long tractionid2fqid(String tractionid)
	    {
	    RsProjectEntryID pei = RsProjectEntryID.fromEntryIdSpec(tractionid);
	    if ((pei.projectName != null) && (pei.entry >= 0))
	        {
	        int oldProjId = getOldProjectId(pei.projectName);
	        if (oldProjId != -1)
	            return entry.fqid(oldProjId, pei.entry);
	        }
	    return -1;
	    }

	/**
	 * Accepts either a raw fqid number or an entry spec; blank gives -1.
	 */
	private final long getRawFqidFromFqidOrTractionIdSpec(String idStr)
        {
        if (StringUtils.isBlank(idStr))
            return -1;
        else if (StringUtil.isNonNegativeNumber(idStr))
            return NativeTypeConversion.stringToLong(idStr, -1);
        else
            return tractionid2fqid(idStr);
        }

	/**
	 * Fixes section data map values; the *_fqids and *_template values are
	 * normalized to fqids and the sections are then translated to the new IDs.
	 */
	private final String fix_sections_map(HashMap<String, String> map)
	    {
        // The first loop only normalizes ID lists to old fqids, because translate later calls
        // getNewFqid, which needs numbers rather than entry specs. For example 'ops12; 4294967297'
        // becomes the old fqid of ops12, a comma, then 4294967297. IDs that do not resolve are
        // dropped, and if none resolves the property is left as it was.
        MapPropertyStore mapStore = new MapPropertyStore("sections", map);

        List<String> idList;
        StringBuilder newVal;

        for (String propName : mapStore.getPropertyNames())
            {
            if (propName.endsWith("_fqids"))
                {
                String idListStr = mapStore.getProperty(propName);
                idList = FormUtil.parseCommaSpaceSemicolonSeperatedList(idListStr, true);
                newVal = new StringBuilder();
                for (String idStr : idList)
                    {
                    long fqid = getRawFqidFromFqidOrTractionIdSpec(idStr);
                    if (fqid >= 0)
                        {
                        if (newVal.length() > 0)
                            newVal.append(",");
                        newVal.append(fqid);
                        }
                    }
                if (newVal.length() > 0)
                    mapStore.putProperty(propName, newVal.toString());
                }
            else if (propName.endsWith("_template"))
                {
                String idStr = mapStore.getProperty(propName);
                long fqid = getRawFqidFromFqidOrTractionIdSpec(idStr);
                if (fqid >= 0)
                    mapStore.putProperty(propName, String.valueOf(fqid));
                }
            }

        ArrayList<TranslatableSection> sections = new ArrayList<>();
        ComplexPropertyList<TranslatableSection> list =
                new ComplexPropertyList<>(null, sections, TranslatableSection.class);
        // Loading fails, and null is returned, when the map does not hold a valid section list.
        if (!list.loadInstance(new ReadOnlyPropStore(mapStore)))
            return null;

        for (TranslatableSection section : sections)
            section.translate(this);

        // The translated sections are saved back into the same map through a fresh store, and the
        // whole map is serialized as the result.
        ReadWritePropStore rwstore = new ReadWritePropStore(new MapPropertyStore("sections", map));
        list.saveInstance(rwstore);

        return NativeTypeConversion.map2string(map, false);
	    }
	
    /**
     * Fixes the named section data property in the given property set.
     */

    public final void fix_sections(String name,
            Map<? super String,? super String> attributes)
        {
        // A missing property stays missing, since fix_sections passes null through.
        String prop = (String) attributes.get(name);
        prop = fix_sections(prop);
        CollectionsUtil.putOrRemove(attributes, name, prop);
        }

    /**
     * Fixes group IDs, which are prefixed with the old project ID.
     */
    
    public final String fix_group_id(String id)
        {
        // prefix is <old project id> + "-"
        int dash = id.indexOf('-');
        if (dash == -1)
            return id;
        
        // convert the prefix, lop off the old project id ...
        int oldProjId = NativeTypeConversion.string2int(id.substring(0, dash), -1);
        int newProjId = getNewProjId(oldProjId);
        // For example '5-members' becomes '0-members' when old project 5 maps to 0; a null result
        // tells callers to drop the group.
        if (newProjId != -1)
            return newProjId + id.substring(dash);
        return null;
        }

    /**
     * Remaps a principal encoding; either user or group
     */
    
    private final String getNewPrincipalEncoding(String encoding)
        {
        // A group principal carries a group ID in fix_group_id form after its prefix; a user
        // principal carries a numeric user ID. Any other encoding is returned unchanged.
        final String TRACTION_GROUP_ENCODING_PREFIX = "traction:g:";
        final String TRACTION_USER_ENCODING_PREFIX = "traction:u:";
        
        if (encoding.startsWith(TRACTION_GROUP_ENCODING_PREFIX))
            {
            String oldid = encoding.substring(TRACTION_GROUP_ENCODING_PREFIX.length());
            // A group of a dropped project makes the whole principal null, so callers remove it.
            String newid = fix_group_id(oldid);
            if (newid != null)
                encoding = TRACTION_GROUP_ENCODING_PREFIX + newid;
            else
                encoding = null;
            }

        else if (encoding.startsWith(TRACTION_USER_ENCODING_PREFIX))
            {
            String userid = encoding.substring(TRACTION_USER_ENCODING_PREFIX.length());
            try {
                Integer uid = Integer.parseInt(userid);
                // With user filtering on, principals of users not kept are dropped; with a
                // translation table, the ID is replaced by its new one.
                if (keepuser!=null && (!keepuser.contains(uid)))
                    return(null);
                if (xlateuserlist!=null)
                    encoding = encoding.substring(0, TRACTION_USER_ENCODING_PREFIX.length()) + xlateuserlist.get(uid).toString();
            } catch (NumberFormatException e) {
                // A non-numeric user ID is reported and the principal kept unchanged.
                System.err.println("encoding exception in "+encoding);
            }
            }
            
        return encoding;        
        }
    
    /**
     * Fixes the principals that show up in the ACL data and the group data,
     * remapping group and user IDs and dropping the ones that aren't kept.
     */

    private final void fix_project_acl_and_groups_data(
            String aclkey, String groupskey,
			Map<? super String,? super String> attributes,
			Map<? super String,? super String> mergefrom)
		{
		// Groups are loaded from the serialized map and each group ID is remapped, a group of a
		// dropped project being removed; each principal is then remapped and removed when
		// getNewPrincipalEncoding returns null.
		String groupsdata = (String) attributes.get(groupskey);
		if (!StringUtils.isBlank(groupsdata))
		    {
		    HashMap<String,String> groupmap = new HashMap<>();
		    NativeTypeConversion.string2map(groupsdata, groupmap);

		    ArrayList<Group_.Data> groups = new ArrayList<>();
		    ComplexPropertyList<Group_.Data> list = new ComplexPropertyList<>(null, groups, Group_.Data.class);
		    list.loadInstance(new ReadOnlyPropStore(new MapPropertyStore("Groups", groupmap)));
		    
		    for (int i=0; i<groups.size(); i++)
		        {
		        Group_.Data data = groups.get(i);
		        data.id = fix_group_id(data.id);
		        // The fix_group_id return may be NULL which indicates that 
		        // we should not keep the group; we'll need to remove 
		        // this group from our parsed data and not store it.
		        if (data.id == null)
		            groups.remove(i--);
		        for (int j=0; j<data.principals.size(); j++)
		            {
                    String principal = data.principals.get(j);
                    principal = getNewPrincipalEncoding(principal);
                    if (principal != null)
                        data.principals.set(j, principal);
                    else
                        data.principals.remove(j--);
		            }
		        }
		    
		    // The map is cleared before saving so keys of removed groups or principals do not
		    // survive next to the new list.
		    groupmap.clear();
		    list.saveInstance(new ReadWritePropStore(new MapPropertyStore("Groups", groupmap)));
		    groupsdata = NativeTypeConversion.map2string(groupmap, true);
	        CollectionsUtil.putOrRemove(attributes, groupskey, groupsdata);
		    }

		// ACL entries are handled the same way: an entry is removed when its principal maps to
		// null.
		String acldata = (String) attributes.get(aclkey);
		if (!StringUtils.isBlank(acldata))
		    {
	        HashMap<String,String> aclmap = new HashMap<>();
	        NativeTypeConversion.string2map(acldata, aclmap);

	        ArrayList<AclEntry_.Data> acls = new ArrayList<>();
	        ComplexPropertyList<AclEntry_.Data> list = new ComplexPropertyList<>(null, acls, AclEntry_.Data.class);
	        list.loadInstance(new ReadOnlyPropStore(new MapPropertyStore("ACLS", aclmap)));

	        for (int i=0; i<acls.size(); i++)
	            {
	            AclEntry_.Data data = acls.get(i);
	            data.principal = getNewPrincipalEncoding(data.principal);
	            if (data.principal == null)
	                acls.remove(i--);
	            }
	        
            aclmap.clear();
            list.saveInstance(new ReadWritePropStore(new MapPropertyStore("ACLS", aclmap)));
            acldata = NativeTypeConversion.map2string(aclmap, true);

            CollectionsUtil.putOrRemove(attributes, aclkey, acldata);
			}
		}

    /**
     * Fixes the project's members group ID.
     */

    private final void fix_members_group(Hashtable<String,String> attributes)
	    {
        // The members group ID has the old project ID as prefix, e.g. '5-members'; the property is
        // removed when that project is dropped.
        String membersGroupId = attributes.get("project_members");
        if (!StringUtils.isBlank(membersGroupId))
            {
            String fix_group_id = fix_group_id(membersGroupId);
            CollectionsUtil.putOrRemove(attributes, "project_members", fix_group_id);
            }
	    }

    /**
     * Fixes a project ID list; these are comma separated lists of project IDs.
     */

    private final void fix_projids_list(String key,
            Map<? super String,? super String> attributes)
        {
        // Missing or blank values are left alone. For '3,7,3' with 3 mapping to 0 and 7 dropped,
        // the result is '0': the LinkedHashSet keeps first-seen order while folding duplicates.
        String val = Objects.toString(attributes.get(key), null);
        if (StringUtils.isBlank(val))
            return;
        List<Integer> ids = new ArrayList<>();
        // using set in pursuit of avoiding duplicate mappings ...
        Set<Integer> newIds = new LinkedHashSet<>();
        NativeTypeConversion.stringToList(val, ids, false, 
                NativeTypeConversion.STRING2INTEGER, ",");
        for (Integer id : ids)
            {
            int newId = getNewProjId(id);
            if (newId != -1)
                newIds.add(newId);
            }
        val = NativeTypeConversion.listToString(newIds, false);
        CollectionsUtil.putOrRemove(attributes, key, val);
        }

    /**
     * Fixes a project ID that's stored in a string; it is removed if the
     * project isn't kept.
     */

    private final void fix_projid(String key,
            Map<? super String,? super String> attributes)
        {
        String val = Objects.toString(attributes.get(key), null);
        if (StringUtils.isBlank(val))
            return;
        // 'null' and '-1' are left as they are since they name no project; any other value must
        // parse as an int.
        if (val.equals("null") || val.equals("-1"))
            return;
        long projId = getNewProjId(Integer.parseInt(val));
        // A dropped project removes the property.
        if (projId == -1)
            val = null;
        else 
            val = String.valueOf(projId);
        CollectionsUtil.putOrRemove(attributes, key, val);
        }

    /**
     * Fixes an entry ID that's stored in a string.
     */

    private final void fix_entryid(String key,
            Map<? super String,? super String> attributes)
        {
        String val = Objects.toString(attributes.get(key), null);
        if (StringUtils.isBlank(val))
            return;
        // Same rule as fix_projid but for an fqid, where the project half of the number decides
        // whether it is kept.
        if (val.equals("null") || val.equals("-1"))
            return;
        long fqid = getNewFqid(Long.parseLong(val));
        if (fqid == -1)
            val = null;
        else 
            val = String.valueOf(fqid);
        CollectionsUtil.putOrRemove(attributes, key, val);
        }

    /**
     * Removes the startpage property if there's project/entry-specific
     * stuff in it from projects that aren't being migrated.
     */

    private final void fix_startpage(String key,
            Map<? super String,? super String> attributes)
        {
        String startpage = Objects.toString(attributes.get(key), null);
        // The whole start page is removed, not edited, when it names a dropped project as '::name'
        // or in an entry word such as 'ops12'.
        if (startpage != null)
            if (includes_old_projects(startpage) || includes_old_project_entry(startpage))
                attributes.remove(key);
        }

    /**
     * We need to remove these things manually when projects aren't being
     * migrated.
     */
    
	private final void fix_mail_rules(Map<? super String, ? super String> attributes)
        {
	    // Wraps the attribute map as a property store so the mail lists are read and written in
	    // place.
	    MapPropertyStore store = new MapPropertyStore("attributes to fix", attributes);
	    
	    // fix the 'to' parameters whose categories are not being ported over
	    List<String> toList = new ArrayList<>();
	    SimpleProperties.loadList(store, "mailto", toList, 1);
        
	    // each 'to' is paired with a 'category'; drop the pairs whose
	    // project isn't kept
		List<RsProjectTypeValue> catList = getListFromXmlTagProperty(store, "mailcats", RsProjectTypeValue.class);
		
        // mailto and mailcats are paired by position, so both iterators advance together and a
        // pair is removed together; if one list is longer, its tail is left untouched. Nothing is
        // saved unless a pair was removed.
        boolean changed = false;
        Iterator<String> toIter = toList.iterator();
        Iterator<RsProjectTypeValue> catIter = catList.iterator();
        while (toIter.hasNext() && catIter.hasNext())
            {
            toIter.next();
            RsProjectTypeValue cat = catIter.next();

            if ((cat.projectName != null) && !wanted(cat.projectName))
                {
                changed = true;
                toIter.remove();
                catIter.remove();
                }
            }
        
        if (changed)
            {
            SimpleProperties.saveList(store, "mailto", toList, 1, true);
            setListAsXmlTagProperty(store, "mailcats", catList);
            }
        
        // Fix the header rules  
   		List<HeaderLabelRule_> headerLabelRules = getListFromXmlTagProperty(store, "mailheadermatchers", HeaderLabelRule_.class);
   		changed = false;
   		Iterator<HeaderLabelRule_> iter = headerLabelRules.iterator();
        HeaderLabelRule_ cur;
        // A header rule is removed when its label names a dropped project; rules without a label
        // or project stay.
        while (iter.hasNext())
            {
            cur = iter.next();
            RsProjectTypeValue ptv = cur.getLabel();
            if ((ptv != null) && (ptv.projectName != null) && !wanted(ptv.projectName))
                {
                iter.remove();
                changed = true;
                }
            }
        if (changed)
            setListAsXmlTagProperty(store, "mailheadermatchers", headerLabelRules);                                                        
        }
	                

    /**
     * Rewrites the *_order properties: the fqids in the keys and values are
     * replaced by the new ones, and entries of projects not kept are dropped.
     */

    private final void fix_order_props(Map<? super String,? super String> attributes)
        {
        // Every key that matches the order-name pattern is removed during iteration; the remapped
        // key and value go into updates and are added after the loop, since the map must not be
        // grown while its iterator is live.
        Iterator<? extends Map.Entry<? super String, ? super String>> iter = attributes.entrySet().iterator();
        Map.Entry<? super String,? super String> e;
        
        String keyStr;
        Matcher m;
        String valueStr;
        long newFqid;
        
        Map<String, String> updates = new HashMap<>();
        
        ArrayList<Long> list;
        StringBuilder newValue;
        
        while (iter.hasNext())
            {
            e = iter.next();
            keyStr = Objects.toString(e.getKey(), null);
            if (keyStr == null)
                continue;

            m = PMUtil.PROJ_ATTR_NAME_FORMAT_ORDER.matcher(keyStr);
            if (!m.matches())
                continue;
            iter.remove();

            valueStr = Objects.toString(e.getValue(), null);
            if (StringUtils.isBlank(valueStr))
                continue;

            // Group 2 of the key is the fqid the order belongs to; a key whose fqid maps to -1 is
            // dropped with its value. For example a key ending in 21474836497 (project 5, entry
            // 17) is re-added ending in 17 when project 5 maps to 0.
            newFqid = getNewFqid(NativeTypeConversion.stringToLong(m.group(2), -1));
            if (newFqid == -1)
                continue;

            list = new ArrayList<>();
            NativeTypeConversion.stringToList(valueStr, list, false,
                    NativeTypeConversion.STRING2LONG, ",");
            newValue = new StringBuilder();
            for (Long oldOrderedFqid : list)
                {
                long newOrderedFqid = getNewFqid(oldOrderedFqid);
                if (newOrderedFqid != -1)
                    {
                    if (newValue.length() > 0)
                        newValue.append(",");
                    newValue.append(newOrderedFqid);
                    }
                }
            // An order whose listed fqids are all dropped is not re-added.
            if (newValue.length() > 0)
                updates.put(m.group(1) + String.valueOf(newFqid), newValue.toString());
            }
        attributes.putAll(updates);
        }

	private final void fix_followlist(String key, Map<? super String,? super String> attributes)
	    {
        // The follow list is serialized in the property; each record fqid is remapped and each
        // user ID translated when a table is set.
        MapPropertyStore asPropStore = new MapPropertyStore("user props", attributes);
        String val = SimpleProperties.loadString(asPropStore, key, null);
        if (val == null)
            return;
        
        List<FollowRelationship_> following =
            ComplexPropertyList.getListFromSerialization(val, FollowRelationship_.class, "Users Being Followed");
        
        List<FollowRelationship_> newFollowing = new ArrayList<>();
        for (FollowRelationship_ f : following)
            {
            long newFollowRecordId = getNewFqid(f.followRecordFqid);
            int userId = f.followUserId;
            if (xlateuserlist!=null) {
				Integer fid = Integer.valueOf(userId);
				Integer nid = xlateuserlist.get(fid);
				// An unmapped user ID is reported and kept as it was.
				if (nid==null) {
					System.err.println("Something is wrong - can't find xlate uid "+userId);
				} else {
	                userId = nid.intValue();
				}
            }

            // Follows of entries in dropped projects are dropped; an empty result removes the
            // property.
            if (newFollowRecordId != -1)
                newFollowing.add(new FollowRelationship_(userId, newFollowRecordId));
            }
        
        if (newFollowing.isEmpty())
            val = null;
        else
            val = ComplexPropertyList.getSerializationFromList(newFollowing, "new follow list");

        CollectionsUtil.putOrRemove(attributes, key, val);
	    }
	
	private final void fix_user_principal(Map<? super String,? super String> attributes)
	    {
	    String principalEncoding = Objects.toString(attributes.get("principal"), null);
	    if (StringUtils.isBlank(principalEncoding))
	        return;
	    String newEncoding = getNewPrincipalEncoding(principalEncoding);
	    // A principal that maps to null is left unchanged here, not removed.
	    if ((newEncoding != null) && (!principalEncoding.equals(newEncoding)))
	        attributes.put("principal", newEncoding);
	    }
	
	Hashtable<String,String> process_project_attributes(String projName,int oldprojid,
			Hashtable<String,String> attributes,Hashtable<String,String> mergefrom)
		{
        // Fixes run in this order: special categories, news page sections, moderation project,
        // ACLs and groups, members group, sidebar entry, mail rules, then order properties. The
        // project's own new ID is already in pmap when this runs, so references to it resolve.
        fix_specialcats(attributes);
        fix_sections("newspagesections_data", attributes);

        int oldModerationProjid = NativeTypeConversion.string2int(attributes.get("moderationprojid"), -1);
        if (oldModerationProjid != -1)
            {
            int newModerationProjid = getNewProjId(oldModerationProjid);
            if (newModerationProjid != -1)
                attributes.put("moderationprojid", String.valueOf(newModerationProjid));
            else
                attributes.remove("moderationprojid");
            }
        
        fix_project_acl_and_groups_data("acl_data", "groups_data", attributes, mergefrom);
        fix_members_group(attributes);

        fix_entryid("sidebarid_fqid", attributes);

        fix_mail_rules(attributes);

        fix_order_props(attributes);
        
		return(attributes);
		}

	Hashtable<String,String> process_user_attributes(String username, int userid,
			Hashtable<String,String> attributes)
		{
		// Journal user records and user property files share process_user_shared, so both get the
		// same fixes.
		process_user_shared(attributes);
		return(attributes);
		}

    /**
     * Fix a comma-separated list of fqids
     */

    private final String fix_fqids(String prop)
	    {
        if (StringUtils.isBlank(prop))
            return prop;

        ArrayList<String> list = FormUtil.parseCommaSpaceSemicolonSeperatedList(prop, true);
        ArrayList<Long> keep = new ArrayList<>();
        for (String id : list)
            if (id.trim().length() > 0)
                {
                long fqid = Long.parseLong(id);
                if ((fqid != -1) && isEntryInJournal(fqid))
                    keep.add(getNewFqid(fqid));
                }
        prop = FormUtil.join(keep, ',');
        if (prop.isEmpty())
            return "";
        else
            return prop.substring(0, prop.length() - 1);
	    }
	
	/**
	 * Rewrites the entry property text of a TextTypeEntryProperties element: edit_sections gets
	 * the section fixes, and edit_children keeps only the remapped fqids of kept projects.
	 */
	String process_entry_attributes(long oldfqid,
			String properties)
		{
		EntryProperties eprops = EntryProperties.loadEntryProperties(properties);
		String edit_sections = eprops.getProperty("edit_sections");
		if (edit_sections != null)
			{
		    edit_sections = fix_sections(edit_sections);
			eprops.putProperty("edit_sections",edit_sections);
			}
		String edit_children;
		if ((edit_children = eprops.getProperty("edit_children")) != null)
		    {
            edit_children = fix_fqids(edit_children);
            eprops.putProperty("edit_children", edit_children);
		    }
		return(EntryProperties.saveEntryProperties(eprops));
		}

	String process_rapid_selector_expression(String rs,int oldprojid,long oldfqid)
		{
		return(null);
		}

	Hashtable<String,String> process_category_attributes(long oldcatid,
			Hashtable<String,String> attributes)
		{
		return(attributes);
		}

	/**
	 * Rewrites one entry body. Each pass moves the finished bytes of logsb onto cursb, reads one
	 * element, which dcreadstring echoes into the emptied logsb, then keeps, rewrites or resets
	 * it. Elements that refer to dropped projects are removed or turned into plain text. The loop
	 * ends at TextTypeEOF, and cursb then becomes logsb so nextEntry picks up the whole body.
	 */
	void readbody(BufferedRandomAccessFile f,long oldfqid) throws IOException
		{
		int cmd;
		StringBuffer nsb;
		boolean loop = true;
		servio cursb = new servio();
		while (loop)
			{
			nsb = new StringBuffer();
			cursb.write(logsb.getData());
			logsb.reset();
			cmd = dcreadstring(f,nsb);
			switch(cmd)
				{
				// These elements carry no IDs and are kept as echoed.
				case TextTypeRaw:
				case TextTypeNL:
				case TextTypeMark:
				case TextTypeTag:
				case TextTypeRawW:
				case TextTypeItemS:
				case TextTypeItemE:
				case TextTypeURL:
				case TextTypeURLimp:
				case TextTypeAdmin:
				case TextTypeEmailBody:
				case TextTypeInflator:
				case TextTypeGrammar:
				case TextTypeOpaqueType:
					break;
				// An error element is followed by two more strings, which are kept.
				case TextTypeErr:
					dcreadstring(f,null);
					dcreadstring(f,null);
					break;
				case TextTypeCat:
				case TextTypeCatOn:
					{
					// The text is the old category ID in hex. A kept category is replaced by its
					// type byte, a length byte of 8 and the new ID as a binary int; a dropped one
					// removes the element.
					int cid = Integer.parseInt(nsb.toString(),16);
					if (isCatInJournal(cid))
						{
						logsb.getData(); // make sure byte array is up to date
						logsb.reset();
						logsb.writebyte((byte)cmd);
						logsb.writebyte((byte)0x8);
						logsb.writeint(getNewCatId(cid));
						}
					else
						logsb.reset();
					}
					break;
				// The extra strings after these URL forms are read so the stream stays aligned,
				// and kept.
				case TextTypeURLA: dcreadstring(f,null); break;
				case TextTypeURLB: dcreadstring(f,null); dcreadstring(f,null); 
					 dcreadstring(f,null); dcreadstring(f,null); break;
				// An image reference: one string, then a parameter whose text from position 12
				// holds a 16-hex-digit fqid and a 4-hex-digit number, or starts with 'x'. Bytes
				// before the parameter are held in cursb1 so they can be dropped with it.
				case TextTypeImgRef:
					dcreadstring(f,null);
					StringBuffer psb = new StringBuffer();
					servio cursb1 = new servio();
					cursb1.write(logsb.getData());
					logsb.reset();
					dcreadstring(f,psb);
					String parm = psb.toString();
					if (parm.length() > 14)
						{
						// A '+' at position 12 means a hex count at positions 13 to 16 of string
						// pairs follows, then the parameter proper; only its first 4 bytes are
						// kept ahead of the rewritten part.
						if (parm.charAt(12) == '+')
							{
							int num = Integer.parseInt(parm.substring(13,17),16);
							while (num-- > 0)
								{
								dcreadstring(f,null);
								dcreadstring(f,null);
								}
							cursb1.write(logsb.getData());
							logsb.reset();
							psb = new StringBuffer();
							dcreadstring(f,psb);
							parm = psb.toString();
							byte [] b = logsb.getData();
							for (int i=0; i < 4; i++)
								cursb1.write((byte)b[i]);
							logsb.reset();
							}
						else
							{
							// Otherwise the first 16 bytes of the element are kept and the
							// parameter is read from position 12.
							byte [] b = logsb.getData();
							for (int i=0; i < 16; i++)
								cursb1.write((byte)b[i]);
							logsb.reset();
							parm = parm.substring(12);
							}
						// An fqid of a kept project is written in binary with the number and a
						// newline; a dropped one clears both buffers, removing the whole
						// reference. A parameter starting with 'x' is copied as text without its
						// last character.
						if ((parm.length() > 1)&&(parm.charAt(0) != 'x'))
							{
							long ment = Long.parseLong(parm.substring(0,16),16);
							int mid = Short.parseShort(parm.substring(16,20),16);
							if (isEntryInJournal(ment))
								{
								logsb.writelong(getNewFqid(ment));
								logsb.writeshort((short)mid);
								logsb.write('\n');
								}
							else
								{
								logsb.reset();
								cursb1.reset();
								}
							}
						else
							{
							for (int i=0; i < parm.length()-1; i++)
								logsb.write(parm.charAt(i));
							logsb.write('\n');
							}
						}
					cursb.write(cursb1.getData());
					break;
				case TextTypeTraction:
					// The text holds 4 hex digits of flags and 12 of message ID, whose upper part
					// is the project; an 'F' at position 4 leaves the element as is. For
					// '0000000500000011' the project is 5 and the entry 17.
					String s = nsb.toString();
					if (s.charAt(4) == 'F')
						break;
					int flags = Integer.parseInt(s.substring(0,4),16);
					long messid = Long.parseLong(s.substring(4,16),16);
					int oldpjid = (int)(messid >> 32);
					int cpid;
					// A dropped project turns the link into raw text of the project name and entry
					// number, e.g. 'ops17'. A kept one keeps the first 4 bytes, writes the new
					// project ID with the flags in the upper 16 bits as a binary int, and keeps
					// bytes from 12 on.
					if ((cpid = pmap.get(oldpjid).intValue()) == -1)
						{
						logsb.reset();
						String cvttext = getProjectName(oldpjid) + Long.toString(messid & 0xffffffffL);
						outtxt(logsb,cvttext,TextTypeRaw);
						}
					else
						{
						byte [] b = logsb.getData();
						logsb.reset();
						for (int i=0; i < 4; i++)
							logsb.write(b[i]);
						logsb.writeint(cpid | (flags << 16));
						for (int i=12; i < b.length; i++)
							logsb.write(b[i]);
						}
					break;
				case TextTypeTractionV:
					dcreadstring(f,null);
					dcreadstring(f,null);
					break;
				case TextTypeCatOff:
					{
					// Same rewrite as TextTypeCat.
					int cid = Integer.parseInt(nsb.toString(),16);
					if (isCatInJournal(cid))
						{
						logsb.getData(); // make sure byte array is up to date
						logsb.reset();
						logsb.writebyte((byte)cmd);
						logsb.writebyte((byte)0x8);
						logsb.writeint(getNewCatId(cid));
						}
					else
						logsb.reset();
					}
					break;
				case TextTypeRel:
					// The text holds a category (8 hex digits), subject and object fqids (16 each)
					// and a 4-digit number. The element is rewritten in binary after its first 4
					// bytes only when the category and both entries are in kept projects;
					// otherwise it is removed.
					byte[] b = logsb.getData();
					logsb.reset();
					for (int i=0; i < 4; i++)
						logsb.write(b[i]);
					String cs = nsb.toString();
					int cid = (int)servio.dehexify(cs.substring(0,8));
					long subj = servio.dehexify(cs.substring(8,24));
					long obj = servio.dehexify(cs.substring(24,40));
					short oid = (short)servio.dehexify(cs.substring(40,44));
					boolean ok = false;
					if (isCatInJournal(cid)&&isEntryInJournal(subj)&&
							isEntryInJournal(obj))
						{
						logsb.writeint(getNewCatId(cid));
						logsb.writelong(getNewFqid(subj));
						logsb.writelong(getNewFqid(obj));
						logsb.writeshort(oid);
						ok = true;
						}
					if (!ok)
						logsb.reset();
					break;
				case TextTypeRecat:
					// After the text come a subject fqid, a number, a count of category IDs to
					// remove with the IDs, then a count of IDs to add with the IDs, all in hex.
					// Categories of dropped projects are filtered out and the rest remapped; kept
					// ones are packed to the front of subs and adds, and cnt becomes the new
					// count.
					long l = dchexbytes(f,16);
					int sid = (int)dchexbytes(f,4);
					int numsub = (int)dchexbytes(f,4);
					int[] subs = new int[numsub];
					int cnt = 0;
					int i;
					for (i=0; i < numsub; i++)
						{
						subs[cnt] = (int)dchexbytes(f,8);
						int cc;
						if ((cc = pmap.get((subs[cnt] >> 16)).intValue()) != -1)
							{
							subs[cnt] = (cc << 16) | (subs[cnt] & 0xffff);
							cnt++;
							}
						}
					numsub = cnt;
					int numadd = (int)dchexbytes(f,4);
					int[] adds = new int[numadd];
					cnt = 0;
					for (i=0; i < numadd; i++)
						{
						adds[cnt] = (int)dchexbytes(f,8);
						int cc;
						if ((cc = pmap.get((adds[cnt] >> 16)).intValue()) != -1)
							{
							adds[cnt] = (cc << 16) | (adds[cnt] & 0xffff);
							cnt++;
							}
						}
					numadd = cnt;
					int nsubj;
					// If the subject's project is dropped, both lists are emptied; a rewritten
					// element with nothing to remove or add is left out altogether.
					if ((nsubj = pmap.get((int)(l >> 32)).intValue()) != -1)
						l = ((long)nsubj << 32) | (l & 0xffffffffL);
					else
						{
						numadd = 0;
						numsub = 0;
						}
					logsb.reset();
					if ((numadd != 0)||(numsub != 0))
						{
						logsb.writebyte((byte)TextTypeRecat);
						logsb.writebyte((byte)0);
						logsb.writelong(l);
						logsb.writeshort((short)sid);
						logsb.writeshort((short)numsub);
						for (i=0; i < numsub; i++)
							logsb.writeint(subs[i]);
						logsb.writeshort((short)numadd);
						for (i=0; i < numadd; i++)
							logsb.writeint(adds[i]);
						}
					break;
				case TextTypeSumm:
					{
					// Summary elements are read past with their typed sub-items and then always
					// removed.
					int nsumm = (int)dchexbytes(f,4);
					while (nsumm-- > 0)
						{
						int stype = (int)dchexbytes(f,4);
						switch(stype)
							{
							case 1:
								dcreadstring(f,null);
								break;
							case 2:
								dcreadstring(f,null);
								dcreadstring(f,null);
								break;
							case 3:
								dchexbytes(f,16);
								dchexbytes(f,16);
								break;
							case 4:
								dchexbytes(f,16);
								dchexbytes(f,16);
								break;
							default:
								break;
							}
						}
					logsb.reset();
					}
					break;
				case TextTypeEOF:
					// The byte after the end marker is read and kept.
					loop = false;
					dcreadbytes(f,1);
					break;
				case TextTypeEffectivity:
					// Effectivity elements are measured into sum, read past with their string and
					// two fqid-sized hex fields, and removed.
					sum += nsb.length();
					dcreadstring(f,null); // 46
					dchexbytes(f,16); // eff_offm
					dchexbytes(f,16); // eff_objm
					logsb.reset();
					break;
				case TextTypeInternal:
					sum += nsb.length();
					break;
				case TextTypeEntryProperties:
					{
					// The property text is rewritten and re-encoded, since its length can change.
					String str = process_entry_attributes(oldfqid,nsb.toString());
					logsb.reset();
					outtxt(logsb,str,cmd);
					}
					break;
				case TextTypeConfigureToken:
					// A token is followed by a string and a hex count of string pairs; all are
					// kept.
					dcreadstring(f,null);
					int num1 = (int)dchexbytes(f,4);
					while (num1-- > 0)
						{
						dcreadstring(f,null);
						dcreadstring(f,null);
						}
					break;
				case TextTypeEmailHeader:
					num1 = (int)dchexbytes(f,4);
					while (num1-- > 0)
						dcreadstring(f,null);
					break;
				case TextTypeWikiLinkOp:
					{
					// The text holds a 4-digit op and an 8-digit project ID; an op with any of the
					// bits 0x14 set is followed by one extra string. A dropped project removes the
					// element; otherwise bytes 8 to 15 are replaced by the new project ID as a
					// binary int, and a project ID of -1 is written as -1.
					short op = Short.parseShort(nsb.toString().substring(0,4),16);
					int projid = (int)Long.parseLong(nsb.toString().substring(4,12),16);
					if ((op & 0x14) != 0)
						dcreadstring(f,null);
					int newpjid = projid;
					if ((projid != -1)&&((newpjid = pmap.get(projid).intValue()) == -1))
						logsb.reset();
					else
						{
						byte [] ob = logsb.getData();
						logsb.reset();
						for (int j=0; j < 8; j++)
							logsb.write(ob[j]);
						logsb.writeint(newpjid);
						for (int j=16; j < ob.length; j++)
							logsb.write(ob[j]);
						}
					}
					break;
				case TextTypeLink:
					{
					// The text starts with a 2-digit link type and a 4-digit count of string
					// pairs, an 'F' first meaning none; then come the pairs, the URL string and
					// the strings of that link type.
					String lstr = nsb.toString();
					short typ = Short.parseShort(lstr.substring(0,2),16);
					String amt = nsb.toString().substring(2,6);
					short len1;
					if (amt.charAt(0) == 'F')
						len1 = -1;
					else
						len1 = Short.parseShort(amt,16);
					while (len1-- > 0)
						{
						dcreadstring(f,null);
						dcreadstring(f,null);
						}
					StringBuffer lurl = new StringBuffer();
					dcreadstring(f,lurl);
					switch(typ)
						{
						case TextTypeURLA:
							dcreadstring(f,null);
							break;
						case TextTypeURLB:
							dcreadstring(f,null);
							dcreadstring(f,null);
							dcreadstring(f,null);
							break;
						case TextTypeImgRef:
							{
							// imgd holds the element so far; when the parameter names a kept
							// entry, the rewritten fqid, number and remaining text are copied over
							// it from byte 22. An entry of a dropped project suppresses the
							// element and the three strings after it.
							byte [] imgd = logsb.getData();
							logsb.reset();
							String lparm = lstr.substring(6);
							boolean writeout = true;
							if ((lparm.charAt(0) != 'x')&&(lparm.length() > 14))
								{
								lparm = lparm.substring(12);
								long ment = Long.parseLong(lparm.substring(0,16),16);
								int mid = Short.parseShort(lparm.substring(16,20),16);
								if (isEntryInJournal(ment))
									{
									logsb.writelong(getNewFqid(ment));
									logsb.writeshort((short)mid);
									for (int j=20; j < lparm.length()-1; j++)
										logsb.write(lparm.charAt(j));
									}
								else
									writeout = false;
								byte [] nimgd = logsb.getData();
								for (int j=0; j < nimgd.length; j++)
									imgd[22+j] = nimgd[j];
								}
							logsb.reset();
							if (writeout)
								cursb.write(imgd);
							dcreadstring(f,null);
							dcreadstring(f,null);
							dcreadstring(f,null);
							if (!writeout)
								logsb.reset();
							}
							break;
						case TextTypeTraction:
							{
							// Same remap as a plain TextTypeTraction, but the 16-digit message ID
							// starts at position 6 and the bytes replaced by the new project ID
							// are 10 to 17.
							String ts = lstr.substring(6);
							if (ts.charAt(0) == 'F')
								break;
							long lmessid = Long.parseLong(ts.substring(0,16),16);
							Integer.parseInt(ts.substring(16,20),16);
							Integer.parseInt(ts.substring(20,24),16);
							int lpjid = (int)(lmessid >> 32);
							int lcpid;
							if ((lcpid = pmap.get(lpjid).intValue()) == -1)
								{
								logsb.reset();
								String cvttext = getProjectName(lpjid) + Long.toString(lmessid & 0xffffffffL);
								outtxt(logsb,cvttext,TextTypeRaw);
								}
							else
								{
								byte [] lb = logsb.getData();
								logsb.reset();
								for (int j=0; j < 10; j++)
									logsb.write(lb[j]);
								logsb.writeint(lcpid);
								for (int j=18; j < lb.length; j++)
									logsb.write(lb[j]);
								}
							}
							break;
						case TextTypeTractionV:
							dcreadstring(f,null);
							break;
						case TextTypeWikiLink:
							{
							dcreadstring(f,null);
							// A 4-digit project ID at position 6 above 32767 is left untouched. A
							// dropped project becomes text such as 'WikiLink to ops-Page', and a
							// kept one has bytes 10 to 13 replaced by the new ID as a short.
							int wpjid = Integer.parseInt(lstr.substring(6,10),16);
							if (wpjid <= 32767)
								{
								int wcpid;
								if ((wcpid = pmap.get(wpjid).intValue()) == -1)
									{
									logsb.reset();
									String cvttext = "WikiLink to " + getProjectName(wpjid) + "-"
											+ lurl.toString();
									outtxt(logsb,cvttext,TextTypeRaw);
									}
								else
									{
									byte [] wb = logsb.getData();
									logsb.reset();
									for (int j=0; j < 10; j++)
										logsb.write(wb[j]);
									logsb.writeshort((short)wcpid);
									for (int j=14; j < wb.length; j++)
										logsb.write(wb[j]);
									}
								}
							}
							break;
						case TextTypeTractionU:
							dcreadstring(f,null);
							break;
						default:
							break;
						}
					}
					break;
				case TextTypeParsedConfig:
					{
					// Parsed config items are raw binary read outside the echoing helpers, so each
					// byte and long is written to logsb explicitly; item type 255 ends the list.
					boolean writeout = true;
					while (true)
						{
						int itype = servio.readunsignedbyte(f);
						logsb.writebyte((byte)itype);
						if (itype == 255)
							break;
						int dtype = servio.readunsignedbyte(f);
						logsb.writebyte((byte)dtype);
						switch(itype)
							{
							case ParseDestOp:
							   long ltype = servio.readlong(f);
							   // An attachment destination carries an fqid to remap and an
							   // attachment number record after it.
							   if ((dtype == ParseDestAttach)||(dtype == ParseDestpAttach))
								   {
								   if (isEntryInJournal(ltype))
									   {
									   logsb.writelong(getNewFqid(ltype));
									   logsb.writebyte((byte)servio.readunsignedbyte(f));
									   logsb.writebyte((byte)servio.readunsignedbyte(f));
									   logsb.writelong(servio.readlong(f));
									   }
								   else
									   {
									   writeout = false;
									   servio.readunsignedbyte(f);
									   servio.readunsignedbyte(f);
									   servio.readlong(f);
									   }
								   }
							   else
								   logsb.writelong(ltype);
							   break;
							case ParseDestSizeX:
							   dcreadstring(f,null);
							   break;
							default:
								System.err.println("Unknown ParsedConfig Type");
							}
						}
					// If any attachment destination lay in a dropped project, the whole element
					// becomes a plain-text notice.
					if (!writeout)
						{
						logsb.reset();
						outtxt(logsb,"Destination project not imported",TextTypeRaw);
						}
					}
					break;
				default:
					// An unknown type means the stream can no longer be followed, so the process
					// exits.
					log.println("\n\nBad tag " + cmd + " " + f.getFilePointer());
					
					System.exit(1);
				}
			}
		cursb.write(this.logsb.getData());
		logsb = cursb;
		}

	/**
	 * Lower-cased names of projects to keep; a null value, as delpmap stores, means not wanted.
	 */
	HashMap<String,String> wantprojs = new HashMap<String,String>();
	/**
	 * Lower-cased project name to new project ID, handed out in the order projects are first
	 * accepted.
	 */
	HashMap<String,Integer> nprojs = new HashMap<String,Integer>();
	/**
	 * Lower-cased project name to old project ID, used to resolve entry specs.
	 */
	HashMap<String,Integer> oprojs = new HashMap<String,Integer>();
	/**
	 * Lower-cased old project name to new name, from 'old=new' arguments.
	 */
	HashMap<String,String> renproj = new HashMap<String,String>();
	/**
	 * Warped WebDAV name to the argument string that registered it.
	 */
	HashMap<String,String> warpedproj = new HashMap<String,String>();
	int pjcnt = 0;
	
	ArrayList<Integer> pmap = new ArrayList<Integer>(); // Integer([ oldid ]) = newid (-1 => project not wanted)
	/**
	 * Old project names and the date each old project slot was first seen, both indexed by old
	 * project ID like pmap.
	 */
	ArrayList<String> pmapstr = new ArrayList<String>();
	ArrayList<Date> pmapdt = new ArrayList<Date>();

    public static final int MAX_PORTABLE_FILENAME = 128;
    
    private MessageDigest md5Helper = null;
    private MD5Encoder md5Encoder = new MD5Encoder();

    /**
     * Names in basic Latin are returned as they are. Others are Base64-encoded from UTF-8, then
     * URL-encoded; if the result reaches MAX_PORTABLE_FILENAME characters, it is cut to 95
     * characters plus '_' and the encoded MD5 digest of the full encoded name.
     */
    public String getWarpedWebdavName(String name)
        {
        if (!i18nUtil.isBasicLatin(name))
            {
            name = new String(Base64.encode(
                    name.getBytes(StandardCharsets.UTF_8)), StandardCharsets.US_ASCII);
            name = URLEncoder.encode(name);
            
            if (name.length() >= MAX_PORTABLE_FILENAME)
                {
                // The digest is created on first use and reused afterwards.
                if (md5Helper == null)
                    {
                    try
                        {
                        md5Helper = MessageDigest.getInstance("MD5");
                        }
                    catch (NoSuchAlgorithmException nsax)
                        {
                        // should not happen.
                        }
                    }
                if (md5Helper != null)
                    {
                    try
                        {
                        String md5 = md5Encoder.encode(
                                md5Helper.digest(name.getBytes("ASCII")));
                        name = name.substring(0, 95) + "_" + md5;
                        }
                    catch (UnsupportedEncodingException ux)
                        {
                        // should not happen.
                        }
                    }
                }
            }
        
        return name;
        }
    
	/**
	 * Digit-only names are old project IDs and count when they map to a new ID; other names are
	 * looked up lower-cased. An exact match on a warped WebDAV name also counts.
	 */
	@Override
	public boolean wanted(String name)
		{
		if (Character.isDigit(name.charAt(0)))
			{
			int i;
			for (i=1; i < name.length(); i++)
				if (!Character.isDigit(name.charAt(i)))
					break;
			if (i == name.length())
				{
				int pjid = Integer.parseInt(name);
				if (getNewProjId(pjid) != -1)
					return(true);
				}
			}
		else if (wantprojs.get(name.toLowerCase()) != null)
			return(true);
		if (warpedproj.get(name) != null)
			return(true);
		return(false);
		}

	/**
	 * A warped name of a renamed project becomes the warped form of the new name, lower-cased. A
	 * name starting with a digit is read as an old project ID and becomes the new ID, which is
	 * '-1' for a dropped project. Other names are returned unchanged.
	 */
	@Override
	public String cvtProj(String name)
		{
		String pjn;
		String nname;

		if ((pjn = warpedproj.get(name)) != null)
			{
			if ((nname = renproj.get(pjn.toLowerCase())) != null)
				name = getWarpedWebdavName(nname).toLowerCase();
			}
		else if (Character.isDigit(name.charAt(0)))
			{
			int pjid = Integer.parseInt(name);
			int newid = getNewProjId(pjid);
			name = Integer.toString(newid);
			}
		return(name);
		}

	/**
	 * Drops a project after the fact: its pmap slot becomes -1, and its names get null values,
	 * which wanted treats as not wanted.
	 */
	public void delpmap(int pjid)
		{
		pmap.set(pjid,-1);
		String pname = getProjectName(pjid).toLowerCase();
		wantprojs.put(pname,null);
		warpedproj.put(getWarpedWebdavName(pname),null);
		}

	public Integer projexists(String name)
		{
		return((Integer)nprojs.get(name));
		}

	public void addren(String old,String newstr)
		{
		renproj.put(old.toLowerCase(),newstr);
		}

	/**
	 * Returns -1 for IDs past the end of pmap or with no mapping; otherwise the new ID, which is
	 * itself -1 for projects not kept.
	 */
	@Override
	public int getNewProjId(int oldpj)
		{
		if (pmap.size() <= oldpj)
			return(-1);
		Integer newpj = pmap.get(oldpj);
		if (newpj == null)
			return(-1);
		return(newpj.intValue());
		}

	/**
	 * Without a translation table IDs map to themselves; with one, an unknown ID gives -1.
	 */
	public int getNewUserId(int olduid)
		{
		if (xlateuserlist == null)
			return(olduid);

		Integer newuid = xlateuserlist.get(olduid);
		if (newuid==null)
			return(-1);
		return(newuid.intValue());
		}

	@Override
	public String getNewProjName(String oldproj)
		{
		return((String)renproj.get(oldproj.toLowerCase()));
		}

	/**
	 * An fqid carries the project in its upper 32 bits and the entry in the lower 32. For example
	 * 21474836497 is project 5, entry 17; with 5 mapped to 0 it becomes 17. Returns -1 when the
	 * project is dropped.
	 */
	@Override
	public long getNewFqid(long oldFQID)
		{
		int oldid = (int)(oldFQID >> 32);
		int newpj;
		if ((newpj = getNewProjId(oldid)) < 0)
			return(-1);
		return(((long)newpj << 32) | (oldFQID & 0xffffffffL));
		}

	/**
	 * A category ID carries the project in its upper 16 bits, so 0x00050003 becomes 0x00010003
	 * when project 5 maps to 1.
	 */
	@Override
	public int getNewCatId(int oldCatId)
		{
		int oldid = oldCatId >> 16;
		int newpj;
		if ((newpj = getNewProjId(oldid)) < 0)
			return(-1);
		return((newpj << 16) | (oldCatId & 0xffff));
		}

	@Override
	public String getProjectName(int oldprojectid)
		{
		// Returns the old name as written in the project record, or an empty string for a slot
		// seen without a record.
		return(pmapstr.get(oldprojectid));
		}

	@Override
	public int getOldProjectId(String name)
		{
		Integer id;
		if ((id = (Integer)oprojs.get(name.toLowerCase())) != null)
			return(id.intValue());
		return(-1);
		}

	/**
	 * An ID outside pmap, including a negative one, counts as not in the journal.
	 */
	boolean isProjectInJournal(int oldpj)
		{
		boolean ret = false;
		try
			{ret = pmap.get(oldpj).intValue() != -1;}
		catch (IndexOutOfBoundsException e)
			{ret = false;}
		return(ret);
		}

	boolean isEntryInJournal(long fqid)
		{return(isProjectInJournal((int)(fqid >> 32)));}

	boolean isCatInJournal(int catid)
		{return(isProjectInJournal((int)(catid >> 16)));}

	/**
	 * An argument 'old=new' keeps project old and renames it to new; the key is lower-cased in
	 * both forms. The warped form of the name is registered so WebDAV folder names match too.
	 */
	private void addprojtoprocess(String proj)
		{
		int eqpos;
		String pname = proj.toLowerCase();
		if ((eqpos = proj.indexOf('=')) >= 0)
			{
			pname = proj.substring(0,eqpos).toLowerCase();
			this.renproj.put(pname,proj.substring(eqpos+1));
			}
		wantprojs.put(pname,"");
		String tpn = getWarpedWebdavName(pname);
		warpedproj.put(tpn,proj);
		}

	/**
	 * Each non-empty line is one project argument; a trailing carriage return is stripped so CRLF
	 * files work.
	 */
	private void loadfile(String filename) throws IOException
		{
		BufferedRandomAccessFile bra = new BufferedRandomAccessFile(filename,"r");
		String s;
		while ((s = bra.readLineUTF8()) != null)
			{
			if (s.isEmpty())
				continue;
			int lastchar = s.length()-1;
			if (s.charAt(lastchar) == '\r')
				s = s.substring(0,lastchar);
			addprojtoprocess(s);
			}
		bra.close();
		}

	/**
	 * Each line is a user name to keep, with a trailing carriage return removed; names are later
	 * compared case-sensitively.
	 */
	private void loaduserfile(String filename) throws IOException
		{
		BufferedRandomAccessFile bra = new BufferedRandomAccessFile(filename,"r");
		String s;
		while ((s = bra.readLineUTF8()) != null)
			{
			if (s.endsWith("\r"))
				s = s.substring(0,s.length()-1);
			keepname.add(s);
			}
		bra.close();
		}

	/* Program inputjdir outputjdir proj [proj...]
		input journal - original immutable journal
		output journal - new journal created
		proj - list of projects to copy
		or @<file> with file containing one line per project
	*/

	public static void main(String [] argv)
		{
		Util.basicInitForOtherProcess(argv);
		
		if (argv.length < 3)
			{
			System.err.println("getproj [-filteruser userfile ] input_journal_dir new_output_dir proj [proj...]");
			System.err.println("");
			System.err.println("With no paramters, getproj keeps all users in the journal.");
			System.err.println("use -filteruser /dev/null to keep only users who posted to the projs listed");
			System.err.println("userfile should contain usernames to keep, one per line. ");
			System.err.println("optional @projfile contains a list of projects to keep, one per line. ");
			System.err.println("");
			System.err.println("Note: parameters are case sensitive. ");
			System.err.println("");
			System.exit(1);
			}

		getproj pj = new getproj();
		long start = pj.log.timedStart("Extracting Projects...\n");

		try
			{
			int input_jindex = 0;

			// -filteruser and its file shift the two journal directory arguments by two.
			if (argv[0].equals("-filteruser"))
				{
				pj.keepuser = new HashSet<Integer>();
				pj.keepname = new HashSet<String>();
				pj.loaduserfile(argv[1]);
				input_jindex = 2;
				}


			pj.userlist = new HashMap<String,Integer>();

			pj.userperm = new HashMap<String,String>();

			// Project arguments follow the two directories; '@file' reads one project per line.
			for (int i=input_jindex+2; i<argv.length; i++)
				{
				if (argv[i].charAt(0) == '@')
					pj.loadfile(argv[i].substring(1));
				else
					pj.addprojtoprocess(argv[i]);
				}
			File nd = new File(argv[input_jindex+1]);
			if (!nd.exists())
				nd.mkdir();
			// This instance writes the journal-wide records of types 0 and 19.
			pj.setMaster();

			if (pj.keepuser != null)
				System.out.println("Keepuser pass#1");
			pj.do_main(argv[input_jindex] + File.separator + "Journal.db",argv[input_jindex+1]);

			pj.userperm = new HashMap<String,String>();
			// A user record is checked against keepuser when it is read, but authors are only
			// added as their entries are read, so the first pass drops users whose entries come
			// later. The second pass rewrites a fresh output with the complete set; pmap and
			// nprojs carry over, so numbering stays the same.
			if (pj.keepuser != null) {
				System.out.println("Keepuser pass#2");
				File ojf = new File(argv[input_jindex+1] + File.separator + "Journal.db");
				ojf.delete();
				pj.do_main(argv[input_jindex] + File.separator + "Journal.db", argv[input_jindex+1]);
			}


			// The remaining steps use the tables the journal pass filled, so they must follow it.
			pj.log.timedStart("* Processing WebDAV Share Folders...");
			mvwebdav.move_work_dirs(pj,argv[input_jindex],argv[input_jindex+1]);
			pj.log.timedEnd();

			pj.log.timedStart("* Processing Raw Attachments...");
			mvwebdav.move_attach_dirs(pj,argv[input_jindex],argv[input_jindex+1]);
			pj.log.timedEnd();

			pj.log.timedStart("* Processing Drafts...");
        	cpdct dr = new cpdct(pj, new File(argv[input_jindex]), new File(argv[input_jindex+1]));
        	dr.copyDraftsCollectionsAndTempFiles();
        	pj.log.timedEnd();
        	
        	pj.log.timedStart("* Processing user properties...");
			pj.mvuserproperties(argv[input_jindex],argv[input_jindex+1]);
			pj.log.timedEnd();

			pj.log.timedStart("* Processing db.properties...");
			pj.mvdbproperties(argv[input_jindex],argv[input_jindex+1]);
			pj.log.timedEnd();

			} catch (IOException e)
				{e.printStackTrace(pj.log);}

		pj.log.timedEnd("Finished.",start);
		}

    /**
     * Fixes shared by user records in the journal and by user property files.
     */
    private void process_user_shared(Map<? super String,? super String> attributes)
        {
        fix_project_skip_list("digest_project_skip_list", attributes);

        fix_sections("digestsections_data", attributes);

        fix_startpage("startpage", attributes);

        fix_entryid("profile_entry_fqid", attributes);
        fix_projid("profile_projid", attributes);
        fix_projid("status_projid", attributes);
        fix_projid("liveblog_projid", attributes);
        fix_projids_list("favorite_projects", attributes);
        fix_sections("profile_sections_data", attributes);
        fix_sections("emailnotifier2_sections_data", attributes);
        fix_followlist("following_users", attributes);
        fix_user_principal(attributes);
        }
    
	/**
	 * Copies each user's .prop file under the new user ID after process_user_shared. Files whose
	 * name is not a number are reported and skipped, users with no new ID are skipped, and an
	 * existing target file is not overwritten. A profile directory named after the old ID is
	 * copied to one named after the new ID.
	 */
	public void mvuserproperties(String inputj,String outputdir) throws IOException
		{

		File oldUsersDirectory = new File(UserPropertiesFile.getUserProfilesRootDirectoryPath(inputj));
		File newUsersDirectory = new File(UserPropertiesFile.getUserProfilesRootDirectoryPath(outputdir));

		if (!newUsersDirectory.exists())
			{
			if (!newUsersDirectory.mkdirs())
				{
				throw new IOException("Failed to create the user profile root directory in destination "
						+ "journal folder (" + newUsersDirectory + ")");
				}
			}

        File[] oldUserPropFilePaths = ConfigurationUtils.getFiles(oldUsersDirectory, "prop");
        for (File oldUserPropFilePath : oldUserPropFilePaths)
            {
            String oldUserIdSpec = FileUtil.removeExtension(oldUserPropFilePath.getName());
            int oldUserId = NativeTypeConversion.stringToInt(oldUserIdSpec, Integer.MIN_VALUE);
            if (oldUserId == Integer.MIN_VALUE)
                {
                log.println("WARNING: Unable to translate user ID spec '"
                        + oldUserIdSpec + "' to a numeric ID.");
                }
            else if (CollectionsUtil.contains(keepuser, oldUserIdSpec))
                {
                continue;
                }
            else
                {
                int newUserId = getNewUserId(oldUserId);
                if (newUserId == -1)
                    {
                    log.println("Not copying original user profile properties"
                        + " for user " + oldUserId
                        + " (no new user ID mapping could be determined).");
                    }
                else
                    {
                    if (oldUserId != newUserId)
                        {
                        log.println("Mapping user original user ID spec"
                            + " " + oldUserIdSpec + " to " + newUserId + " for user profile data.");
                        }

                    Properties userProps = new Properties();
                    FileUtil.loadPropertiesAllowError(userProps, oldUserPropFilePath);
            
                    process_user_shared(userProps);
                    
                    String newUserPropFileName = newUserId + ".prop";
                    File newUserPropFile = new File(newUsersDirectory, newUserPropFileName);
                    
                    if (newUserPropFile.exists())
                        {
                        log.println("Not copying original user profile properties"
                            + " for user " + oldUserIdSpec
                            + " (" + newUserPropFile + ").");
                        }
                    else
                        {
                        FileUtil.savePropertiesAllowError(userProps, newUserPropFile, "User properties (id="
                            + FileUtil.removeExtension(newUserPropFile.getName()) + ")");
                        }
                    
                    // Copy the user's profile directory, if there is one
                    File udir = new File(oldUsersDirectory, oldUserIdSpec);
            		if (udir.isDirectory())
            			{
                  	  	  mvdir.copytree(oldUsersDirectory,oldUserIdSpec,newUsersDirectory,String.valueOf(newUserId));
            			}
                    }
                }
            }
		}

	public void mvdbproperties(String inputj,String outputdir) throws IOException
		{
		// Applies the journal-level fixes to db.properties and writes the result to the output
		// directory: section lists, mail rules, default project and entry IDs, the trackback
		// project, the default skip list, start page and ACL and group data.
		File oldf = new File(inputj + File.separator + "db.properties");
		File newf = new File(outputdir + File.separator + "db.properties");
		Properties dbprops = new Properties();

		FileUtil.loadPropertiesAllowError(dbprops, oldf);
		
		fix_sections("digestsections_data", dbprops);
        fix_sections("frontpagesections_data", dbprops);

		fix_mail_rules(dbprops);
		
		fix_projid("defaults_u_profile_projid", dbprops);
	    fix_projid("defaults_u_status_projid", dbprops);
	    fix_projid("defaults_u_liveblog_projid", dbprops);
	    fix_sections("defaults_u_digestsections_data", dbprops);
	    fix_sections("defaults_u_emailnotifier2_sections_data", dbprops);
	    fix_sections("defaults_u_profile_sections_data", dbprops);
	    fix_sections("defaults_p_newspagesections_data", dbprops);


		// The trackback project is remapped, or removed when dropped.
		int oldtrackback = NativeTypeConversion.string2int((String) dbprops.get("trackbackprojid"), -1);
		if (oldtrackback != -1)
		    {
		    int newtrackback = getNewProjId(oldtrackback);
		    if (newtrackback != -1)
		        dbprops.put("trackbackprojid", String.valueOf(newtrackback));
		    else
		        dbprops.remove("trackbackprojid");
		    }
		
	    fix_project_skip_list("defaults_u_digest_project_skip_list", dbprops);
		
        fix_entryid("defaults_p_sidebarid_fqid", dbprops);
		
		fix_startpage("defaults_u_startpage", dbprops);
		
		// fix the default group/acl data
		fix_project_acl_and_groups_data("acl_data", "groups_data", dbprops, new Hashtable<String,String>());
		
		FileUtil.savePropertiesAllowError(dbprops, newf, "Journal properties");
		}

	/**
	 * Input journal, kept open across nextEntry calls and between passes.
	 */
	BufferedRandomAccessFile f = null;
	/**
	 * Date of the last record header read; null once the input is exhausted, which makes nextEntry
	 * return null at once.
	 */
	Date curdate;

	/**
	 * Lets the run go on only when attachments are stored in WebDAV form. A db.properties naming
	 * the webdav store, the default when the key is absent, passes; one naming another store
	 * throws. With no db.properties, or one that cannot be read, a webdav folder must exist, or an
	 * IllegalArgumentException stops the run.
	 */
	private final void requireWebdavX(String journalDbFilePath) throws IOException
        {
	    File journalFile = new File(journalDbFilePath);
        File journalDir = journalFile.getParentFile();
        File dbDotPropsFile = new File(journalDir, "db.properties");
        if (dbDotPropsFile.exists())
            {
            try {
                String attachStore = SimpleProperties.loadString(
                        ConcurrentPropertiesFile.getInstance(dbDotPropsFile.getPath()).getObjectStoreReadOnly(),
                        "attachmentstore", "webdav");
                if ("webdav".equals(attachStore))
                    return;
                throw new IllegalArgumentException(
                        "The file attachment store is not supported by mergeproj."
                        + " Please migrate journal " + journalDbFilePath
                        + " to WebDAV before merging."
                        + " [" + "attachmentstore" + "=" + attachStore);
                } catch (IOException ox) {}
            }

        File webdavFolder = new File(journalDir, "webdav");
        if (webdavFolder.exists() && webdavFolder.isDirectory())
            return;
        throw new IllegalArgumentException(
                "The file attachment store is not supported by mergeproj."
                + " Please migrate journal " + journalDbFilePath
                + " to WebDAV before merging."
                + " [no webdav folder]");
        }

	/**
	 * Writes every record that nextEntry keeps into a new journal at positions 1, 2 and so on;
	 * opos ends one past the last record written.
	 */
	public void do_main(String inputj,String outputdir) throws IOException
		{
		long opos;

		// A second pass reopens the input, so the handle of the first pass is closed.
		if (f != null) f.close();
		// A journal that cannot be opened ends the process.
		try {f = new BufferedRandomAccessFile(inputj,"r");}
		catch (FileNotFoundException e)
			{log.println("Cannot open journal"); System.exit(1);}
		
		boolean done = false;
		try {
		requireWebdavX(inputj);
        log.timedStart("* Processing Journal.db...\r");

		dbdriver db = null;
		db = new dbfile(outputdir);
		db = db.getJournalFd(true);
		opos = 1;
		// curdate must be non-null for nextEntry to read; a previous pass leaves it null at end of
		// input.
		curdate = new Date();
		while (nextEntry() != null)
			{
			db.writeEntry(opos,getEntry());
			opos++;
			}
        log.timedEnd("* Processing Journal.db... #[ " + opos + " ] done.");
		db.close();
		done = true;
		} finally {
		// mergeproj rewinds and reads the input again after a successful run, so it stays open then.
		if (!done) f.close();
		}
		}

	public ArrayList<Integer> getpmap()
		{return(pmap);}

	public ArrayList<Date> getpmapdt()
		{return(pmapdt);}

	/**
	 * Restarts reading at the beginning of the input and re-arms nextEntry.
	 */
	public void rewind() throws IOException
		{
		curdate = new Date();
		f.seek(0);
		}

	/**
	 * Reads input records until one is kept, leaves its rewritten bytes in logsb for getEntry and
	 * returns its date, or null at end of input. Each record starts with a 36-character hex
	 * header: the entry fqid in characters 0 to 11, or FFFFFFFF in 0 to 7 for a non-entry record,
	 * the date in milliseconds in 12 to 27 and the user ID in 28 to 35.
	 */
	public Date nextEntry() throws IOException
		{
		String body;
		String header;
		String userstr;
		String pjpermstr;
		int type;
		long l;
		int len;
		int catid;
		int pjid;
		int pj;
		int pflags;
		int cflags;
		int i;
		long offset;
		long dobj;
		long index;
		int doitid;
		int misc;
		boolean skip;
		long newso;
		long newdo;
		int [] newcats;

		if (curdate == null)
			return(curdate);
		try {
		while (true)
			{
			boolean writerec = false;
			while (!writerec)
				{
				logsb = new servio();
				writerec = false;
				header = dcreadbytes(f,36);
				len = (int)Long.parseLong(header.substring(0,8),16);
				curdate = new Date(Long.parseLong(header.substring(12,28),16));
				// 'FFFFFFFF' parses to 4294967295, which the int cast turns into -1; such a header
				// starts a non-entry record of typed sub-records ending at type 0xffff.
				if (len == -1)
					{
					dcreadbytes(f,1);
					boolean lp = true;
					servio cursb = new servio();
					boolean norew = false;
					while (lp)
						{
						cursb.write(logsb.getData());
						logsb.close();
						logsb = new servio();

						type = (int)dchexbytes(f,4);
						switch(type)
							{
							// Opaque data of a hex length; kept only by the master instance.
							case 0:
								len = (int)dchexbytes(f,4);
								dcreadbytes(f,len);
								if (!master)
									{
									logsb.reset();
									}
								break;
							case 16:
								// A user line 'name:field:id' with an optional ':perms', where
								// perms are space-separated 'project=permission' tokens. The line
								// is rewritten with the translated ID and renamed projects, the
								// rewritten permissions are stored in userperm, and the other
								// instance's permissions for the same name are appended.
								userstr = dcreadline(f);
								int ind = userstr.indexOf(':');
								int pwind = userstr.indexOf(':',ind+1);
								String username = userstr.substring(0,ind);
								String num = userstr.substring(pwind+1);
								StringBuffer myperm = new StringBuffer();
								logsb.reset();
								logsb.writeshort((short)type);

								logsb.writestringUTF8(userstr.substring(0,pwind+1));

								int uid=-1;
								int permind;
								// Permissions are parsed only when a third colon exists with at
								// least two characters after it.
								if (((permind = userstr.indexOf(':',pwind+1)) >= 0)&&(permind < userstr.length()-2))
									{
									num = userstr.substring(pwind+1,permind);
									uid = Integer.parseInt(num);
									if (xlateuserlist!=null)
										{
										Integer fid = Integer.valueOf(uid);
										Integer nid = xlateuserlist.get(fid);
										uid = nid.intValue();
										}
									logsb.writestringUTF8(Integer.toString(uid)+":");
									int gap;
									int curpos = permind + 1;
									boolean looping = true;
									String tok;
									while (looping)
										{
										if ((gap = userstr.indexOf(' ',curpos)) >= 0)
											{
											pjpermstr = userstr.substring(curpos,gap);
											tok = " ";
											curpos = gap + 1;
											}
										else
											{
											looping = false;
											pjpermstr = userstr.substring(curpos).trim();
											tok = "";
											}
										if (pjpermstr.length() == 0)
											break;
										String newpj;
										int pm = pjpermstr.indexOf('=');
										if (pm >= 0)
											{
											String pjstr = pjpermstr.substring(0,pm);
											if ((newpj = getNewProjName(pjstr)) != null)
												{
												logsb.writestringUTF8(newpj);
												logsb.writestringUTF8(pjpermstr.substring(pm));
												myperm.append(newpj);
												myperm.append(pjpermstr.substring(pm));
												}
											else
												{
												logsb.writestringUTF8(pjpermstr);
												myperm.append(pjpermstr);
												}
											logsb.writestringUTF8(tok);
											myperm.append(tok);
											}
										else
											{
											// A token without '=' is joined with the next word,
											// reported if still without '=', and parsing stops
											// there without writing it.
											if ((gap = userstr.indexOf(' ',curpos)) < 0)
												gap = userstr.length();
											pjpermstr += userstr.substring(curpos,gap);
											curpos = gap + 1;
											if (pjpermstr.indexOf('=') < 0)
												System.err.println("Not a singled space project \"" + pjpermstr + "\"");
											break;
											}
										}
									String perm;
									if ((othergproj != null)&&((perm = othergproj.userperm.get(username.toLowerCase())) != null))
										{
										logsb.writestringUTF8(" ");
										logsb.writestringUTF8(perm);
										}
									logsb.write('\n');
									}
								else
									{
									boolean needcol = false;
									if (permind >= 0)
										{
										num = userstr.substring(pwind+1,permind);
										needcol = true;
										}
									uid = Integer.parseInt(num);
									if (xlateuserlist!=null)
										{
										Integer fid = Integer.valueOf(uid);
										Integer nid = xlateuserlist.get(fid);
										uid = nid.intValue();
										}
									logsb.writestringUTF8(Integer.toString(uid));
									if (needcol)
										logsb.writestringUTF8(":");
									String perm;
									if ((othergproj != null)&&((perm = othergproj.userperm.get(username.toLowerCase())) != null))
										{
										logsb.writestringUTF8(":");
										logsb.writestringUTF8(perm);
										}
									logsb.write('\n');
									}
								Hashtable<String,String> h = servutils.readAttributes(new Hashtable<String,String>(),f);
								h = process_user_attributes(username,uid,h);
								Integer userValue = Integer.valueOf(uid);
								String userKey = username.toLowerCase();
								// If another name already holds this ID, that name is removed and
								// the change logged as a rename, so each ID maps to one name.
								for (String existingKey : userlist.keySet())
									{
									if (!userlist.get(existingKey).equals(userValue))
										continue;
									if (existingKey.equals(userKey))
										break;
									userlist.remove(existingKey);
									log.println("User rename '" + existingKey + "' -> '" + userKey + "'");
									break;
									}
								userlist.put(userKey,userValue);
								userperm.put(userKey,myperm.toString());
								if (uid > maxuserid)
									maxuserid = uid;
								servutils.writeAttributes(logsb,h);

								// With filtering on, a user named in the user file is added to
								// keepuser, and a user not yet in keepuser is not written.
								if (keepuser!=null) {
									if(keepname.contains(username)) keepuser.add(uid);
									if (!keepuser.contains(uid)) {
										logsb.reset();
									}
								}
								break;
							case 2:
								// A category record of hex ID and flags, a name line and
								// attributes, written in binary with the new ID only when its
								// project is kept.
								catid = (int)dchexbytes(f,8);
								cflags = (int)dchexbytes(f,8);
								String catstr = dcreadline(f);
								cats.put(catid,catstr);
								h = servutils.readAttributes(new Hashtable<String,String>(),f);
								h = process_category_attributes(catid,h);
								logsb.reset();
								if (isCatInJournal(catid))
									{
									logsb.writeshort((short)type);
									logsb.writeint(getNewCatId(catid));
									logsb.writeint(cflags);
									logsb.writestringUTF8(catstr);
									logsb.write('\n');
									servutils.writeAttributes(logsb,h);
									}
								break;
							case 1:
								norew = false;
								// A project record. An old ID equal to pmap's size opens a new
								// slot marked -1; any ID must be that or one already seen, since
								// its name is stored with set. A wanted project not yet numbered
								// gets nprojs.size() as its new ID, so new IDs are dense: with old
								// projects 3 and 7 wanted, they become 0 and 1.
								pjid = (int)dchexbytes(f,4);
								if (pjid == pmap.size())
									{
									pmap.add(Integer.valueOf(-1));
									pmapdt.add(curdate);
									pmapstr.add("");
									}

								pflags = (int)dchexbytes(f,8);
								String nstr = f.readLineUTF8();
								String oldname = nstr;
								nstr = nstr.toLowerCase();
								pmapstr.set(pjid, oldname);
								if ((force_all||(wantprojs.get(nstr) != null)))
									{
									norew = true;
									if (setprojprocessing)
										{
										if (nprojs.get(nstr) == null)
											{
											int newid = nprojs.size();
											Integer nobj = newid;
											nprojs.put(nstr,nobj);
											oprojs.put(nstr, Integer.valueOf(pjid));
											pmap.set(pjid,nobj);
											addprojtoprocess(nstr);
											}
										}
									}
								// Attributes are processed for every project, after its mapping is
								// in place; only kept projects are written.
								h = servutils.readAttributes(new Hashtable<String,String>(),f);
								h = process_project_attributes(oldname,pjid,h, new Hashtable<String,String>());
								logsb.reset();
								if (norew)
									{
									logsb.writeshort((short)type);
									logsb.writeshort((short)getNewProjId(pjid));
									logsb.writeint(pflags);
									String npj;
									if ((npj = getNewProjName(oldname)) == null)
										logsb.writestringUTF8(oldname);
									else
										logsb.writestringUTF8(npj);
									logsb.write('\n');
									servutils.writeAttributes(logsb,h);
									}
								break;
							case 18:
								norew = false;
								// An fqid with a line, kept with the remapped fqid when its
								// project is kept.
								l = dchexbytes(f,16);
								String str = dcreadline(f);
								logsb.reset();
								if (isEntryInJournal(l))
									{
									logsb.writeshort((short)type);
									logsb.writelong(getNewFqid(l));
									logsb.writestringUTF8(str);
									logsb.write('\n');
									}
								break;
							case 17:
								norew = false;
								// A line that starts with a wanted project name followed by a
								// digit, such as 'ops12 ...', is kept, and rewritten only when
								// that project is renamed, with the lower-cased remainder. Other
								// lines are dropped.
								body = dcreadline(f);
								body = body.toLowerCase();
								Iterator<String> it = wantprojs.keySet().iterator();
								String wpj = null;
								while (it.hasNext())
									{
									if (body.startsWith(wpj = it.next()))
										if (Character.isDigit(body.charAt(wpj.length())))
											{
											norew = true;
											break;
											}
									}
								if (!norew)
									logsb.reset();
								else
									{
									String newpj;
									if ((newpj = getNewProjName(wpj)) != null)
										{
										logsb.reset();
										logsb.writeshort((short)type);
										logsb.writestringUTF8(newpj);
										logsb.writestringUTF8(body.substring(wpj.length()));
										logsb.writestringUTF8("\n");
										}
									}
								break;
							case 19:
								// Journal-wide properties: a hex length, one skipped byte, then
								// attributes. The processed set is saved in global_props and
								// written only by the master when non-empty, as type, padded
								// length, padding and the attribute bytes.
								len = (int)dchexbytes(f,4);
								f.skipBytes(1);
								h = servutils.readAttributes(new Hashtable<String,String>(),f);
								Hashtable<String,String> oth = null;
								if (!setprojprocessing)
									oth = othergproj.global_props;
								h = process_journal_attributes(h,oth);
								global_props = h;
								logsb.reset();
								if ((h.size() > 0)&&master)
									{
									servio nsb = new servio();
									servutils.writeAttributes(nsb,h);
									byte [] b = nsb.getData();
									logsb.writeshort((short)type);
									logsb.writeshort((short)(b.length + servio.szpad()));
									logsb.writepad();
									logsb.write(b);
									nsb.close();
									}
								break;
							case 0xffff:
								// Ends the non-entry record, which is returned even when all its
								// sub-records were dropped.
								dcreadbytes(f,1); // remove one byte after length
								lp = false;
								break;
							default:
								log.println("\nUnknown token in non-entry type " + type + "@" + f.getFilePointer());
								System.exit(1);
							}
						}
					cursb.write(this.logsb.getData());
					logsb = cursb;
					writerec = true;
					continue;
					}
				// An entry record, whose first 4 header digits are the old project. A user ID of
				// 'FFFFFFFF' means none and becomes -1.
				pj = Integer.parseInt(header.substring(0,4),16);
				long userid = Long.parseLong(header.substring(28),16);
				if (userid == 0xffffffffL) userid=-1L;
				// A kept entry's header becomes the new project ID as a short, header characters 4
				// to 27 unchanged, then the translated user ID as an int or the user characters
				// unchanged. Its author is added to keepuser.
				if (isProjectInJournal(pj))
					{
					Integer useridobj = Integer.valueOf((int)userid);
					if (keepuser!=null) keepuser.add(useridobj);
					logsb.reset();
					logsb.writeshort((short)getNewProjId(pj));
					for (i=4; i < 28; i++)
						logsb.write(header.charAt(i));
					if ((xlateuserlist!=null) && (userid!=-1))
						{
						Integer fid = Integer.valueOf((int)userid);
						Integer nid = xlateuserlist.get(fid);
						if (nid==null)
							System.err.println("Something is wrong - can't find xlate uid "+userid);
						else
							logsb.writeint(nid.intValue());
						}
					else
						{
						for (i=28; i < header.length(); i++)
							logsb.write(header.charAt(i));
						}
					}
				// Entries of dropped projects are still read to their end so the input stays
				// aligned, then discarded.
				servio cursb = new servio();
				while (true)
					{
					cursb.write(logsb.getData());
					logsb.close();
					logsb = new servio();

					type = (int)dchexbytes(f,4);
					if (type == 0xffff)
						{
						dcreadbytes(f,1); // remove one byte after length
						cursb.write(logsb.getData());
						logsb = cursb;
						break;
						}
					index = dchexbytes(f,8);
					offset = dchexbytes(f,16);
					switch(type)
						{
						case 1:
							// A category list: index is the count, and the first two IDs are
							// packed into offset, upper then lower 32 bits; the rest follow in
							// hex.
							newcats = new int[(int)index];
							for (i=0; i < index; i++)
								{
								int catid1;
								if (i < 2)
								   {
									if (i == 0)
										catid1 = (int)(offset >> 32);
									else
										catid1 = (int)(offset & 0xffffffffL);
								   }
								else
									catid1 = (int)dchexbytes(f,8);
								newcats[i] = catid1;
								}
							// A dropped category is overwritten by the last one and the count
							// shrinks, so order is not kept: [A, B, C] with B dropped becomes [A,
							// C]. A single remaining ID is followed by 0, and no IDs at all
							// removes the element.
							for (i=0; i < index; i++)
								{
								newcats[i] = getNewCatId(newcats[i]);
								if (newcats[i] == -1)
									{
									newcats[i] = newcats[(int)index-1];
									i--;
									if (--index == 0)
										break;
									}
								}
							logsb.reset();
							if (index > 0)
								{
								logsb.writeshort((short)type);
								logsb.writeint((int)index);
								if (index == 1)
									{
									logsb.writeint(newcats[0]);
									logsb.writeint(0);
									}
								else
									for (i=0; i < index; i++)
										logsb.writeint(newcats[i]);
								}
							break;
						case 5:
							// A directive: for index 1 or 4 the offset holds the project above bit
							// 16, like a category ID, otherwise above bit 32, like an fqid. The
							// object fqid, unless -1, and for index 5 the misc category are
							// remapped too; any reference to a dropped project removes the
							// directive.
							dobj = dchexbytes(f,16);
							doitid = (int)dchexbytes(f,4);
							skip = false; // skip read operation?
							if ((index == 1)||(index == 4))
							   {
							   if ((newso = pmap.get((int)(offset >> 16)).intValue()) == -1L)
								   skip = true;
							   newso = (newso << 16)|(offset & 0xffffL);
							   }
							else
							   {
							   if ((newso = pmap.get((int)(offset >> 32)).intValue()) == -1L)
								   skip = true;
							   newso = (newso << 32)|(offset & 0xffffffffL);
							   }
							if (dobj != -1) // Directives.ObjectTypeAny
								{
								if ((newdo = pmap.get((int)(dobj >> 32)).intValue()) == -1L)
									skip = true;
								dobj = (newdo << 32)|(dobj & 0xffffffffL);
								}
							misc = -1;
							if ((index == 6)||(index == 5)||(index == 10)||(index == 14))
								{
								misc = (int)dchexbytes(f,8);
								if (index == 5)
									{
									int nc;
									if ((nc = pmap.get((misc >> 16)).intValue()) == -1)
										skip = true;
									else
										misc = (nc << 16) | (misc & 0xffff);
									}
								}
							logsb.reset();
							if (!skip)
								{
								logsb.writeshort((short)5);
								logsb.writeint((int)index);
								logsb.writelong(newso);
								logsb.writelong(dobj);
								logsb.writeshort((short)doitid);
								if ((index == 6)||(index == 5)||(index == 10)||(index == 14))
									logsb.writeint(misc);
								}
							break;
						case 6:
							// For index above 4, index minus 4 extra hex fields follow and are
							// kept.
							if (index > 4) // skip bbox and pathlen
								for (i=0; i < index-4; i++)
									dchexbytes(f,4);
							break;
						case 4:
							break;
						case 16:
							// The body; its fqid is the first 12 hex digits of the header, e.g.
							// '000500000011' is project 5, entry 17.
							readbody(f,Long.parseLong(header.substring(0,12),16));
							break;
						default:
							log.println("\nUnknown token " + type);
							log.println(f.getFilePointer());
							System.exit(1);
						}
					}
				// Only entries of kept projects end the search; others are discarded and the next
				// record is read.
				if (isProjectInJournal(Integer.parseInt(header.substring(0,4),16)))
					writerec = true;
				}
			return(curdate);
			}
		}
		catch (EOFException e)
			{curdate = null;}
		// curdate null makes later calls return null at once, until do_main or rewind sets it
		// again.
		return(curdate);
		}

	/**
	 * The rewritten record for the date nextEntry just returned; the next call replaces it.
	 */
	servio getEntry()
		{return(logsb);}
	}
