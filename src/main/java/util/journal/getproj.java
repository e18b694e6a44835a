/*
 * Extracts chosen projects from a journal into a new journal directory, renumbering project,
 * category, entry and optionally user ids. do_main pulls records through nextEntry, which reads
 * the input through the dcread helpers, using readbody for entry bodies. These helpers echo what
 * they consume into the shared buffer logsb, and each handler keeps, resets or patches that echo
 * before do_main writes it. Project records fill pmap as they are met, and every later translation
 * reads it, so a reference read before its project's record counts as unmapped. main then copies
 * webdav folders, attachments, drafts, user properties and db.properties, rewriting ids in the
 * property maps.
 */
package util.journal;

import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.XMLTagProperty;
import com.bralatix.sdk.props.XMLTagPropertyList;
import com.bralatix.sdk.util.BufferedRandomAccessFile;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.PropertiesUtil;
import com.bralatix.sdk.util.StringSplitUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.log.DebugWriter;
import com.bralatix.sdk.util.log.LogOptions;
import com.bralatix.sdk.util.log.LogWriter;
import com.bralatix.sdk.util.log.OtherLogOptions;
import com.bralatix.sdk.util.log.TeeLogWriter;
import com.tractionsoftware.commons.util.CollectionsUtil;
import com.tractionsoftware.commons.util.ThreadsUtil;

import core.traction.Engine;
import core.traction.sdk.FollowRelationship_;
import core.traction.sdk.mail.input.HeaderLabelRule_;
import core.traction.sdk.util.PMUtil;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
import java.util.function.Function;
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
import tsi.sdk.props.AclEntryData;
import tsi.sdk.props.ClassicSectionProperty;
import tsi.sdk.props.GroupPropertyData;
import tsi.util.i18nUtil;

import util.admin.Util;

public class getproj implements qproject
{

  /**
   * Item kinds in an entry body; readbody switches on the kind returned by dcreadstring, where 254
   * and 255 also serve as the long-length marker and the end marker of that item encoding.
   */
  final static int TextTypeRaw    = 0;
  final static int TextTypeNL     = 1;
  final static int TextTypeMark   = 2;
  final static int TextTypeErr    = 3;

  final static int TextTypeTag    = 4;
  final static int TextTypeRawW   = 5;
  
  /**
   * Destination types stored inside TextTypeParsedConfig items; readbody remaps the long value
   * only for ParseDestAttach and ParseDestpAttach and copies the long of every other type
   * unchanged.
   */
  public final static int ParseDestOp      = 0;
  public final static int ParseDestSizeX   = 1;
  public final static int ParseDestSizeY   = 2;
  public final static int ParseDestSizeZ   = 3;
  public final static int ParseDestProp    = 4;
  public final static int ParseDestSrc     = 5;
  public final static int ParseDestAttach  = 6;
  public final static int ParseDestpSrc    = 7;
  public final static int ParseDestpAttach = 8;
  
  /**
   * The value 8 is shared with ParseDestpAttach, but the two sets are compared in different
   * switches, so they never clash.
   */
  final static int TextTypeItemS  = 8;
  final static int TextTypeItemE  = 9;

  final static int TextTypeCat    = 32;
  final static int TextTypeURL    = 33;
  final static int TextTypeURLA   = 34;
  final static int TextTypeURLB   = 35;
  final static int TextTypeImgRef = 36;
  final static int TextTypeTraction  = 37;
  final static int TextTypeTractionV  = 38;
  final static int TextTypeURLimp = 39;
  final static int TextTypeCatOn  = 40;
  final static int TextTypeCatOff = 41;
  final static int TextTypeRel    = 42;
  final static int TextTypeRecat  = 43;
  final static int TextTypeSumm   = 44;
  final static int TextTypeEffectivity = 46;

  final static int TextTypeAdmin  = 50;
  final static int TextTypeEmailHeader   = 51;
  final static int TextTypeEmailBody     = 52;
  
  final static int TextTypeInflator      = 60;
  final static int TextTypeInternal      = 61;
  final static int TextTypeEntryProperties = 62;
  final static int TextTypeConfigureToken  = 63;
  final static int TextTypeWikiLink = 64;
  final static int TextTypeWikiLinkOp      = 65;
  final static int TextTypeLink = 66;
  final static int TextTypeLinkOptions = 67;
  final static int TextTypeGrammar     = 68;
  final static int TextTypeParsedConfig   = 69;
  final static int TextTypeOpaqueType   = 70;
  final static int TextTypeTractionU   = 71;
  
  final static int TextTypeLongStr     = 254;
  final static int TextTypeEOF         = 255;

  /**
   * Static, so shared by all instances; readbody adds the text length of TextTypeEffectivity and
   * TextTypeInternal items to it.
   */
  static int sum = 0;

  /**
   * Both branches name getproj.log: inside a logs directory relative to the process's current
   * directory when one exists, otherwise in the engine's working directory.
   */
  private static final LogOptions getLogOptions() {
     // if a logs directory exists under the working directory, then use it
     File logsDir = new File("logs");
     if ( logsDir.exists() ) {
        return OtherLogOptions.createInstanceForCustomLogFile(
                 "getproj",
                 new File( logsDir, LOG_FILE_NAME ),
                 true  );// append existing to get historic output
     } else {
        return OtherLogOptions.createInstanceForCustomLogFile(
                 "getproj",
                 new File( Engine.env.getWorkingDirectory(), LOG_FILE_NAME ),
                 true );//append existing
     }
  }
  
  private static final LogWriter getGetProjLogWriter() {
     return new LogWriter( getLogOptions() );
  }
  
  /**
   * Writer behind log, logWarning, logError and the timers: a tee sends each line both to the log
   * file and to standard error, the latter through an OutputStreamWriter in the platform default
   * charset.
   */
  private static final DebugWriter createLogAndConsoleWriter(
          LogWriter logWriter ) {
     
     final TeeLogWriter teeLogAndConsole = 
             new TeeLogWriter("log");
     teeLogAndConsole.add( logWriter );
     final OutputStreamWriter err = new OutputStreamWriter( System.err );
     teeLogAndConsole.add( err );
     
     final DebugWriter logAndConsole =
             new DebugWriter(
                       teeLogAndConsole,
                       "log",
                       "getproj logging" );
     
     logAndConsole.setEnabled( true );
     
     return logAndConsole;
  }
  
  /**
   * Writer behind logInfo, which reaches only the log file, so per-user notices from
   * mvuserproperties stay off the console.
   */
  private static final DebugWriter createLogOnlyWriter(
          LogWriter logWriter ) {

     final TeeLogWriter teeLogOnly = 
             new TeeLogWriter("info");
     teeLogOnly.add( logWriter );
     
     final DebugWriter logOnly =
             new DebugWriter(
                       teeLogOnly,
                       "info",
                       "getproj info logging" );
     
     logOnly.setEnabled( true );
     
     return logOnly;
  }
  
  private static final String LOG_FILE_NAME = "getproj.log";
  
  /**
   * Receives an echo of what the dcread helpers consume; handlers reset it to drop what was read
   * or rebuild it to patch ids. nextEntry gives it a fresh buffer per record, and readbody swaps
   * in its own accumulated buffer when it finishes.
   */
  servio logsb;
  /**
   * Old category id to category name, filled from every category record whether or not the
   * category is kept.
   */
  Hashtable<Integer,String> cats = new Hashtable<>();
  /**
   * Set by -keepUnmappedFqids; TranslatableSectionProperty.translate then keeps section fqids and
   * templates whose project has no mapping instead of dropping them.
   */
  boolean keepUnmappedFqids = false;
  /**
   * Null unless -filteruser was given; then holds the old user ids to keep, grown from keepname
   * matches and the authors of kept entries, and user records, user principals and profile files
   * with other ids are dropped.
   */
  HashSet<Integer> keepuser = null;
  HashSet<String> keepname = null;
  /**
   * Lowercase user name to translated user id, rebuilt from user records; when an id shows up
   * under a new name, the earlier name is removed.
   */
  HashMap<String,Integer> userlist = null;
  /**
   * Lowercase user name to that user's permission string after project renames; a linked instance
   * reads it through othergproj and appends it to its own user lines.
   */
  HashMap<String,String> userperm = null;
  /**
   * Old user id to new user id; null means user ids are copied unchanged.
   */
  HashMap<Integer,Integer> xlateuserlist = null;
  /**
   * Journal attributes from the last journal-attributes record, after group and ACL mapping; a
   * linked instance with project processing off reads them.
   */
  Hashtable<String, String> global_props = null;
  int maxuserid = -1;
  /**
   * Only a master copies attribute blocks and writes journal attributes in non-entry records; main
   * sets it.
   */
  boolean master = false;
  
  getproj othergproj = null;
  
  public void setOtherGetProj(getproj g) {
    othergproj = g;
  }

  public void setMaster() {
    master = true;
  }
  
  public HashMap<String,Integer> getUserList()
  {
    return userlist;
  }
  
  public void setXlateUserList(HashMap<Integer,Integer> h) {
    xlateuserlist = h;
  }
  
  public int getMaxUid() {
    return maxuserid;
  }
  
  public void setMaxUid(int v) {
    maxuserid = v;
  }
  
  /**
   * When true every project record is selected, whatever wantprojs holds.
   */
  boolean force_all = false;

  public void doallprojects() {
    force_all = true;
  }

  public void dontallprojects() {
    force_all = false;
  }
  /**
   * When false, project records create no new mappings, so only ids already in pmap translate, and
   * journal attributes get othergproj's global_props as merge source.
   */
  boolean setprojprocessing = true;

  public void setprocess(boolean flag) {
    setprojprocessing = flag;
  }
  
  private final LogWriter logWriter;
  private final DebugWriter logAndConsole;
  private final DebugWriter logOnly;
  
  /**
   * The log writers are opened here, so creating an instance already fixes the log file location.
   */
  public getproj()
  {
    logWriter = getGetProjLogWriter();
    logAndConsole = createLogAndConsoleWriter( logWriter );
    logOnly = createLogOnlyWriter( logWriter );
  }
  
  /**
   * readLineUTF8 drops the line end, so the echo adds a newline back; end of input becomes an
   * IOException rather than a null, so a record never continues with a missing line.
   */
  private String dcreadline(BufferedRandomAccessFile f) throws IOException
  {
    String st = f.readLineUTF8();
    if ( st == null ) {
       throw new IOException("Failed to read a UTF-8 line.");
    }
    logsb.writestringUTF8(st);
    logsb.write('\n');
    return st;
  }

  /**
   * Each byte becomes one char with the same value, so the result only suits ASCII such as the hex
   * fields dchexbytes parses; every byte is echoed. A negative read raises EOFException, which
   * nextEntry treats as the end of the journal.
   */
  private String dcreadbytes(BufferedRandomAccessFile f, int num) throws IOException
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < num; i++) {
      int b = f.read();
      if (b < 0 || b > 255)  {
        throw (new EOFException());
      }
      char c = (char)b;
      sb.append(c);
      logsb.write(c);
    }

    return sb.toString();
  } // dcreadbytes
  
  /**
   * Sixteen F digits are mapped to -1 because 2^64-1 exceeds Long.MAX_VALUE and Long.parseLong
   * would throw on it. For example, with num 4, "00FF" gives 255, and with num 8, "FFFFFFFF" gives
   * 4294967295, which callers narrow to the int -1.
   */
  private long dchexbytes(BufferedRandomAccessFile f, int num) throws IOException
  {
    String str = dcreadbytes(f, num);
    if (num == 16 && str.equals("FFFFFFFFFFFFFFFF")) {
      return(-1);
    }
    return(Long.parseLong(str, 16));
  }

  /**
   * Reads one length-prefixed item and returns its kind. A first byte below 127 is the kind,
   * followed by a one-byte length; 255 is the end marker and returns at once with no text; 254 is
   * followed by the kind and an int length; any other byte is the kind plus 128, followed by a
   * short length. The text is echoed through outtxt and appended to sb when given.
   */
  private int dcreadstring(BufferedRandomAccessFile f, StringBuilder sb) throws IOException
  {
    int cmd = servio.readunsignedbyte(f);
    int len;
    
    if(cmd < 127) {
      len = servio.readunsignedbyte(f);
    } else if (cmd == 255) {
      logsb.writebyte((byte)cmd);
      return(cmd);
    } else if (cmd == 254) {
      cmd = servio.readunsignedbyte(f);
      len = servio.readint(f);
    } else {
      len = servio.readshort(f);
      
      // the medium-length form stores the command with 128 added
      cmd-=128;
    }
    
    String st = servio.readstringUTF8(f, len);
    
    outtxt(logsb, st, cmd);
    
    if(sb != null) sb.append(st);
    
    return(cmd);
  }
  
  /**
   * Writes the smallest form that fits the UTF-8 byte length, so a copy can use a shorter header
   * than its input did. For example, a 300-byte text of kind 0 is too long for a one-byte length
   * and goes out as byte 128, short 300 and the text; dcreadstring reads all three forms back.
   */
  protected static void  outtxt(servio sb, String s, int cmd)
  {
    int len = servio.getUTF8StringLen(s);
    if(len <= 255) {
      sb.writebyte((byte)cmd);
      sb.writebyte((byte)len);
    } else if (len <= 32767) {
      sb.writebyte((byte)(cmd+128));
      sb.writeshort((short)len);
    } else {
      sb.writebyte((byte)-2);
      sb.writebyte((byte)cmd);
      sb.writeint(len);
    }
    sb.writestringUTF8(s);
  }

  
  /**
   * Only groups and ACL principals are remapped in journal attributes; the table is changed in
   * place and returned.
   */
  Hashtable<String,String> process_journal_attributes(Hashtable<String,String>  attributes, Map<String,String> mergefrom)
  {
     fix_project_acl_and_groups_data("acl_data", "groups_data", attributes, mergefrom);
    return(attributes);
  }

  /**
   * True if a value looks like a null value.
   */
  private static final boolean looksLikeNullValue(String val) {
     if ( "%NULL!".equals(val) || "null".equals(val) ) {
        return true;
     } else {
        return false;
     }
  }
  
  /**
   * Blank or null-looking values are left alone, so only a real serialized list is parsed and
   * written back.
   */
  void fixSpecialCats(final Map<String, ? super String> attributes )
  {
     final GetPutProperty props = 
             SimpleProperties.asGetPutProperty( attributes );
     final String specialCats =
             SimpleProperties.loadString( props, "specialcats" );
     if ( StringUtils.isBlank( specialCats ) || 
          looksLikeNullValue( specialCats ) ) {
        return;
     }
     
     fixSpecialCatsImpl( props );
  }

    /**
     * Loads the specialcats namespace as a list of tags, maps each tag's id with getNewCatId and
     * saves the whole list back as one serialization. An id whose project is not kept, or whose
     * mapping throws a runtime exception, is saved as null after logging. For example, with old
     * project 5 mapped to 2, id 0x00050003 becomes 0x00020003.
     */
    @SuppressWarnings({"ThrowableResultIgnored", "UseSpecificCatch"})
    private final void fixSpecialCatsImpl( final GetPutProperty props ) {

        final XMLTagPropertyList<XMLTagProperty> prop =
                new XMLTagPropertyList<>(
                    new ArrayList<>(),XMLTagProperty.class );
        prop.loadInstance( props.toReadOnly().getNamespace( "specialcats" ) );

        for ( XMLTagProperty cur : prop.getList() ) {
            final int oldCatId = 
                    SimpleProperties.loadInt( cur, "id" );
            try {
                final int newCatId = getNewCatId( oldCatId );
                if ( newCatId < 0 ) {
                   // if we couldn't map the category ID, then remove it
                   // from the list
                   SimpleProperties.saveString( cur, "id", null );
                   continue;
                }
                SimpleProperties.saveLong( cur, "id", newCatId );
            } catch ( RuntimeException e ) {
                logError( e, "Ignoring specialcat " + cur );
                SimpleProperties.saveString( cur, "id", null );
            }
        }

        SimpleProperties.saveString(props, "specialcats", prop.getSerialization());

    }
  
  /**
   * Lazy match of a :: reference ended by a colon or space, so "::docs: x" yields "docs"; a name
   * at the very end of the text, with nothing after it, is not matched.
   */
  private final static Pattern colonColonProject = 
          Pattern.compile( "::(.+?)[: ]" );
  
  /**
   * Matches a whitespace-delimited token of a name followed by digits, with the name in group 2;
   * the lazy name leaves the trailing digits to the number, so "docs123" yields "docs" and "a1b2"
   * yields "a1b".
   */
  private final static Pattern projectEntry = 
          Pattern.compile( "(\\A|\\s)([^\\s]+?)[0-9]+(\\s|\\z)" );


  /**
   * Principal encoding prefixes for Traction groups and users.
   */
  private static final String TRACTION_GROUP_ENCODING_PREFIX = "traction:g:";
  private static final String TRACTION_USER_ENCODING_PREFIX  = "traction:u:";


  /**
   * Reads the propName namespace of store as a list of XML tags and converts each into type,
   * giving a mutable list that fix_mail_rules filters.
   */
  private final <T extends ComplexProperty> List<T> getListFromXmlTagProperty(
      final GetProperty store, final String propName, final Class<T> type ) {
    return XMLTagPropertyList.toComplexPropertyList( 
            store.getNamespace( propName ), 
            XMLTagProperty.class, type ).getList();
  }
  
  /**
   * Inverse of getListFromXmlTagProperty: serializes list as tags and saves it into the propName
   * namespace.
   */
  private final <E extends ComplexProperty> void setListAsXmlTagProperty(
          final GetPutProperty store, final String propName, final List<E> list ) {
     XMLTagPropertyList.fromComplexPropertyList( 
        list, propName, XMLTagProperty.class ).saveInstance( 
             store.getNamespace( propName ) );
  }
  
  /**
   * True when field names, through a :: reference, any project that wanted rejects; wildcard names
   * are skipped and a null field gives false.
   */
  public boolean includes_old_projects(final String field) {
    
     if ( field != null ) {
        final Matcher matcher =
                colonColonProject.matcher( field );
        while ( matcher.find() ) {
           final String proj = matcher.group( 1 );
           
           // wildcards are not project names
           if ( proj.equals( "*" ) || proj.equals( "?" ) ) continue;
           if ( ! wanted( proj ) ) return true;
        }
     }
     
     return false;
  }
  
  /**
   * Same test for name-plus-number tokens such as "docs123", checking only the name part with
   * wanted.
   */
  public boolean includes_old_project_entry(final String field) {

     if ( field != null ) {
        final Matcher matcher =
                projectEntry.matcher( field );
        while ( matcher.find() ) {
           final String proj = matcher.group( 2 );
           if ( ! wanted( proj ) ) return true;
        }
     }
     
     return false;
  }
  
  /**
   * Invalid numbers are logged, unmapped ids are dropped silently, and a null from list2string
   * removes the key; a value that does not parse as a list leaves dbprops untouched. For example,
   * "3,5" with 3 mapped to 1 and 5 unmapped becomes "1".
   */
  public final void fix_project_skip_list(
       final String name, 
       final Map<? super String, ? super String> dbprops) {
     // this parses a list of [projid,]+ and mutates
     // to the new projid, filtering out missing ones
     final ArrayList<String> skiplist0 = new ArrayList<>();
     if ( NativeTypeConversion.string2list(
              (String)dbprops.get(name), skiplist0 ) ) {
        final ArrayList<String> skiplist1 = new ArrayList<>();
        for ( String skip : skiplist0 ) {
           final int oldProjId = 
                   NativeTypeConversion.string2int( skip, -1 );
           if ( oldProjId != -1 ) {
              final int newProjId = getNewProjId( oldProjId );
              if ( newProjId != -1 ) skiplist1.add( String.valueOf( newProjId ) );
           } else {
              logWarning( "Unknown projid in skiplist: " + skiplist0 + " (" + skip + ")" );
           }
        }
        final String newvalue = NativeTypeConversion.list2string( skiplist1, false );
        if ( newvalue != null ) {
           dbprops.put(name, newvalue );
        } else {
           dbprops.remove(name);
        }
     }
  }
  

  
  /**
   * Returns the definition with ids translated, or the input itself when it is blank,
   * null-looking, not a parsable map, or its section list fails to load.
   */
  public final String fix_sections(String prop)
  {
     if ( StringUtils.isBlank( prop ) || 
             looksLikeNullValue( prop ) ) {
        return prop;
     }
     
      final HashMap<String, String> map = new HashMap<>();
      if ( NativeTypeConversion.string2map(prop, map) ) {
         final String ret = fix_sections_map(map);
         if ( ret != null ) return ret;
      }
      
     // under all failure conditions just return it 
     // as-is -- (that might still be wrong, but better
     // than nothing?);
     return prop;
  }
  
  /**
   * Section property that also carries the include setting and can rewrite its own project, fqid
   * and template references; fix_sections_map loads a list of these, translates each and saves
   * them back. proj, labels, search, fqids, templateEntryFQID and active come from
   * ClassicSectionProperty.
   */
  public static final class TranslatableSectionProperty 
                       extends ClassicSectionProperty {
  
     private String include;
  
     public TranslatableSectionProperty(final int instanceIndex) {
        super(instanceIndex);
     }
  
     /**
      * include is read before the superclass loads the rest, and the superclass result decides
      * success.
      */
     @Override
     public final boolean loadInstance(final GetProperty store) {
        include = store.getProperty("include");
        return super.loadInstance( store );
     }
  
     /**
      * A section with include set is saved with entrytypesfilter cleared; without include the
      * include key is cleared instead.
      */
     @Override
     public final void saveInstance(final GetPutProperty store) {
        super.saveInstance(store);

        if ( include != null ) {
           store.putProperty("include", include);
           store.putProperty("entrytypesfilter", null);
        } else {
           store.putProperty("include", null);
        }
     }
     
     /**
      * Translate this property using the provided getproj
      * instance.
      */
     public final void translate(final getproj pj) {
        
        // A reference that cannot survive the move turns the section inactive rather than removing
        // it.
        boolean makeInactive = false;
        
        // proj is  numeric project (either a single project
        // or a special current alias
        // labels and search are untouched since
        // they have project names inline, not ids
        if ( proj != null && ! proj.equals( "*" ) ) {
           // A numeric proj is mapped, and an unmapped one becomes the string "-1" because
           // getNewProjId returns -1; for example "5" with 5 mapped to 2 becomes "2", while a
           // non-numeric value stays as it is.
           final int oldprojid =
                   NativeTypeConversion.string2int( proj, -1 );
           if ( oldprojid != -1 ) {
              final int newprojid = 
                      pj.getNewProjId( oldprojid );
              proj = String.valueOf(newprojid);
           }
        }
           
        if ( pj.includes_old_projects(labels) ) {
           makeInactive = true;
        }
        
        if ( pj.includes_old_projects(search) ) {
           makeInactive = true;
        }

        // Unmapped fqids are dropped unless keepUnmappedFqids is set; a list that was non-empty
        // and ends up empty deactivates the section.
        if ( ! CollectionsUtil.isNullOrEmpty(fqids) ) {
           final List<Long> newList = new ArrayList<>();
           
           for ( Long oldFqid : fqids ) {
              final long newFqid = pj.getNewFqid(oldFqid);
              if ( newFqid != -1 ) {
                 newList.add(newFqid);
              } else {
                 if ( pj.keepUnmappedFqids ) {
                    newList.add(oldFqid);
                 }
              }
           }
           fqids = newList;
           // check for empty fqids
           if ( fqids.isEmpty() ) {
              makeInactive = true;
           }
        }

        // A negative template means none and is left alone; an unmapped one is kept only under
        // keepUnmappedFqids.
        if ( templateEntryFQID >= 0 ) {
           final long newTemplateEntryFQID =
                   pj.getNewFqid( templateEntryFQID );
           if ( newTemplateEntryFQID != -1 ) {
              templateEntryFQID = newTemplateEntryFQID;
           } else if ( ! pj.keepUnmappedFqids ) {
              // it's out of the 
              // scope of the export/merge
              templateEntryFQID = -1;
           }
        }
        
        if ( makeInactive ) {
           active = false;
        }
        
        
     }
  
  }
  
  /**
   * Resolves an entry id spec to the entry's old fqid, not the new one; the name goes through
   * oprojs, which holds only selected projects, so a spec naming another project, or lacking a
   * name or a non-negative entry number, gives -1.
   */
  public final long tractionid2fqid(final String tractionIdSpec) {
     final RsProjectEntryID pei =
             RsProjectEntryID.fromEntryIdSpec( tractionIdSpec );
     if ( pei.projectName != null && pei.entry >= 0 ) {
        final int oldProjId = 
                getOldProjectId( pei.projectName );
        if ( oldProjId != -1 ) {
           return entry.fqid(oldProjId, pei.entry);
        }
     } 
     return -1;
  }
  
  /**
   * Blank input gives -1, so callers can filter every failure with one fqid >= 0 test.
   */
  private final long getRawFqidFromFqidOrTractionIdSpec(final String idStr) {
     if ( StringUtils.isBlank( idStr ) ) return -1;
     // a plain non-negative number is taken as a raw fqid;
     // anything else as a Traction ID spec
     if ( StringUtil.isNonNegativeNumber(idStr) ) {
        return NativeTypeConversion.stringToLong(idStr, -1);
     } else {
        return tractionid2fqid( idStr );
     } 
  }
  
  /**
   * Works on one map in two steps: first each *_fqids and *_template value is normalized to
   * numeric old fqids, resolving entry id specs and dropping ids that do not resolve; then the
   * section list is loaded from the map, translated and saved back, and the map is serialized.
   * Returns null when the section list fails to load, so fix_sections falls back to the original
   * string.
   */
  private final String fix_sections_map(final HashMap<String,String>  map)
  {
     final GetPutProperty props = 
             SimpleProperties.asGetPutProperty(map);
     
     for ( String propName : props.getPropertyNames() ) {
        if ( propName.endsWith( "_fqids" ) ) {
           // deliberately not loading the props as a list
           // because the delimiter is inconsistent
           final String idListStr = props.getProperty(propName);
           final List<String> list =
                   StringSplitUtil
                       .parseCommaSpaceSemicolonSeperatedListSkippingQuoted(idListStr);
           final StringBuilder newVal = new StringBuilder();
           for ( String idStr : list ) {
              final long fqid = 
                      getRawFqidFromFqidOrTractionIdSpec(idStr);
              if ( fqid >= 0 ) {
                 if ( ! newVal.isEmpty() ) {
                    newVal.append( "," );
                 }
                 newVal.append(fqid);
              }
           }
           // A list in which nothing resolves keeps its original text.
           if ( ! newVal.isEmpty() ) {
              props.putProperty(propName, newVal.toString());
           }
        } else if ( propName.endsWith( "_template" ) ) {
           final String idStr = props.getProperty(propName);
           final long fqid = 
                   getRawFqidFromFqidOrTractionIdSpec(idStr);
           if ( fqid >= 0 ) {
              props.putProperty( propName, String.valueOf( fqid ) );
           }
        }
     }
     
     final ArrayList<TranslatableSectionProperty> sections =
             new ArrayList<>();
     final ComplexPropertyList<TranslatableSectionProperty> list =
             new ComplexPropertyList<>( null, sections, 
                                        TranslatableSectionProperty.class);
     if ( list.loadInstance( props.toReadOnly() ) ) {
        for ( TranslatableSectionProperty section : sections ) {
           section.translate(this);
        }
        list.saveInstance(props);
        return NativeTypeConversion.map2string(map, false);
     } else {
        return null;
     }

  }
  
  /**
   * A null result, which comes from an absent or blank value, reaches putOrRemove and leaves the
   * key absent.
   */
  public final void fix_sections(
       final String                        name, 
       final Map<? super String, ? super String> dbprops) {
     
     String prop = (String)dbprops.get(name);
     prop = fix_sections(prop);
     CollectionsUtil.putOrRemove( dbprops, name, prop );
  }
  
  /**
   * Process a group id (which is projid-groupid).
   * 
   * On success, return the updated group ID; otherwise
   * return null.
   */
  public final String fix_group_id(final String id) {
     // For example "5-12" with project 5 mapped to 2 returns "2-12", keeping the dash and
     // everything after it; an id without a dash is returned untouched.
     final int dash =
             id.indexOf('-');
     if ( dash == -1 ) {
        return id;  // return it unchanged
     } else {
        final int oldProjId =
                NativeTypeConversion.string2int( id.substring( 0, dash ), -1 );
        final int newProjId =
                getNewProjId( oldProjId );
        if ( newProjId != -1 ) {
           return newProjId + id.substring( dash );
        } else {
           return null;
        }
     }
  }

  /**
   * If the specified principal is a user or group Traction
   * principal, return a new principal that maps it to the 
   * new journal.
   */
  private final String getNewPrincipalEncoding(
          String encoding) {

     // Group principals follow fix_group_id and become null when their project is gone; user
     // principals become null when keepuser excludes them and otherwise get the id from
     // xlateuserlist; any other encoding is returned unchanged.
     if ( encoding.startsWith( TRACTION_GROUP_ENCODING_PREFIX ) ) {
        // remove prefix and map it 
        final String oldid = encoding.substring( TRACTION_GROUP_ENCODING_PREFIX.length() );
        final String newid = fix_group_id( oldid );
        if ( newid != null ) {
           return TRACTION_GROUP_ENCODING_PREFIX + newid;
        } else {
           return null;
        }
     } else if ( encoding.startsWith( TRACTION_USER_ENCODING_PREFIX ) ) {
        // check to see if we need to remove this due
        // to filtering or alter it due to renumbering
        
        final String userid = 
                encoding.substring( TRACTION_USER_ENCODING_PREFIX.length() );
        try {
           final int uid = Integer.parseInt(userid);
           if ( keepuser != null && ! keepuser.contains(uid) ) {
              return null;
           } else if ( xlateuserlist != null ) {
              encoding = 
                      encoding.substring(0,TRACTION_USER_ENCODING_PREFIX.length()) +
                      xlateuserlist.get(uid).toString();
           } 
        } catch ( NumberFormatException e ) {
           // log and ignore the failure
           System.err.println( "encoding exception in " + encoding );
        }
     }
     return encoding;
  }
  
  /**
   * Both values are serialized maps: each is parsed, loaded as a property list, edited in place,
   * written into the cleared map and serialized again, with putOrRemove dropping the key on a null
   * result. Blank and null-looking values are skipped.
   */
  private final void fix_project_acl_and_groups_data(
          String aclkey,  
          String groupskey,
          Map<? super String, ? super String> attributes, 
          Map<? super String, ? super String> mergefrom) {

     String groupsdata = (String)attributes.get(groupskey);
     if (StringUtils.isNotBlank(groupsdata) && !looksLikeNullValue(groupsdata)) {
        final HashMap<String,String> groupmap = new HashMap<>();
        NativeTypeConversion.string2map(groupsdata, groupmap);

        final ArrayList<GroupPropertyData> groups = new ArrayList<>();
        final ComplexPropertyList<GroupPropertyData> list = new ComplexPropertyList<>(null, groups, GroupPropertyData.class);

        list.loadInstance(SimpleProperties.asGetProperty(groupmap));
        // Indexes step back after each removal (i--, j--), so the element that shifts into the
        // freed slot is still visited.
        for (int i = 0; i < groups.size(); i++) {
           final GroupPropertyData data = groups.get(i);

           //
           // check for pid-groupid; if so, then
           // map to the new projectid and write it
           // if there is no mapping, then drop the group
           data.id = fix_group_id( data.id );
           if ( data.id == null ) {
              groups.remove( i-- );
           }

           // we may also have encoded users
           for (int j = 0; j < data.principalEncodings.size(); j++) {
              String principal = data.principalEncodings.get(j);
              principal = getNewPrincipalEncoding(principal);
              if (principal != null)
                 data.principalEncodings.set(j, principal);
              else
                 data.principalEncodings.remove(j--);
           }
        }

        groupmap.clear();
        list.saveInstance(SimpleProperties.asGetPutProperty(groupmap));
        groupsdata = NativeTypeConversion.map2string(groupmap, true);
        CollectionsUtil.putOrRemove( attributes, groupskey, groupsdata );
     }

     // map the principal of each ACL entry; drop entries
     // whose principal no longer maps
     String acldata = (String)attributes.get(aclkey);
     if (StringUtils.isNotBlank(acldata) && !looksLikeNullValue(acldata)) {
        final HashMap<String,String> aclmap = new HashMap<>();
        NativeTypeConversion.string2map(acldata, aclmap);

        final ArrayList<AclEntryData> acls = new ArrayList<>();
        final ComplexPropertyList<AclEntryData> list = new ComplexPropertyList<>(null, acls, AclEntryData.class);

        list.loadInstance(SimpleProperties.asGetProperty(aclmap));
        for (int i = 0; i < acls.size(); i++) {
           final AclEntryData data = acls.get(i);
           data.principalEncoding = getNewPrincipalEncoding(data.principalEncoding);
           // if we are no longer part of the group that we
           // care about, we can just skip it.
           if (data.principalEncoding == null) {
              acls.remove(i--);
           }
        }

        aclmap.clear();
        list.saveInstance(SimpleProperties.asGetPutProperty(aclmap));
        acldata = NativeTypeConversion.map2string(aclmap, true);
        CollectionsUtil.putOrRemove( attributes, aclkey, acldata );
     }
  }

  /**
   * project_members holds a project-qualified group id; it is mapped like a group and removed when
   * its project is not kept.
   */
  private final void fix_members_group(final Hashtable<String,String> attributes )
  {
      final String membersGroupId = attributes.get("project_members");
      if (StringUtils.isNotBlank(membersGroupId) && !looksLikeNullValue(membersGroupId)) {
          final String fix_group_id = fix_group_id(membersGroupId);
          CollectionsUtil.putOrRemove( attributes, "project_members", fix_group_id );
      }
  }
  
  /**
   * Process a CSV list of int project IDs.  This is used
   * for the 'favorite_projects' property in userprops, for
   * example.
   */
  private final void fix_projids_list(final String key, 
                                      final Map<? super String, ? super String> attributes )
  {
     // The LinkedHashSet keeps first-seen order and drops duplicates produced by mapping; for
     // example "3,5,3" with 3 mapped to 1 and 5 unmapped becomes "1".
     String val = 
             Objects.toString( attributes.get( key ), null );
     
     if ( StringUtils.isBlank(val) || looksLikeNullValue( val ) ) {
        return;
     }
     
     final List<Integer> ids =
             new ArrayList<>();
     final Set<Integer> newIds = 
             new LinkedHashSet<>();
     NativeTypeConversion.stringToList( val, ids, false, NativeTypeConversion.STRING2INTEGER, "," );
     
     for ( Integer id : ids ) {
        int newId = getNewProjId( id );
        if ( newId != -1 ) {
           newIds.add( newId );
        }
     }
     
     val = NativeTypeConversion.listToString( newIds, false );
     CollectionsUtil.putOrRemove( attributes, key, val );
  }

  /**
   * Process a project ID, using a -1 null value; "%NULL!" is
   * also accepted as a null value.
   */
  private final void fix_projid(final String key, 
                                final Map<? super String, ? super String> attributes )
  {
     // Blank, null-looking and "-1" values are left as they are; any other value must be an
     // integer, or Integer.parseInt throws NumberFormatException.
     String val = 
             Objects.toString( attributes.get( key ), null );
     
     if ( StringUtils.isBlank(val) || 
          looksLikeNullValue( val ) ||
          val.equals("-1")) {
        return;
     }
     
     final long projId =
             getNewProjId( Integer.parseInt( val ) );
     
     if ( projId == -1 ) {
        // because -1 is how we store a null project id
        val = null;
     } else {
        val = String.valueOf( projId );
     }
     
     
     CollectionsUtil.putOrRemove( attributes, key, val );
  }

  /**
   * Given an entry id we are processing, translate it
   * using the project mapping we had set up.
   * Value of -1 is a OK null value
   */
  private final void fix_entryid(final String key, 
                                 final Map<? super String, ? super String> attributes )
  {
     // Same pattern with fqids: for example 21474836484 (project 5 in the high 32 bits, 4 in the
     // low) with 5 mapped to 2 becomes 8589934596, and an unmapped project removes the key.
     String val = 
             Objects.toString( attributes.get( key ), null );
     
     if ( StringUtils.isBlank(val) || 
             looksLikeNullValue( val ) ||
             val.equals("-1")) {
        return;
     }
     
     final long fqid =
             getNewFqid( Long.parseLong( val ) );
     
     if ( fqid == -1 ) {
        // the entry is not part of the new journal
        val = null;
     } else {
        val = String.valueOf( fqid );
     }
     
     CollectionsUtil.putOrRemove( attributes, key, val );
  }
  
  private final void fix_startpage(final String key, 
                                   final Map<? super String, ? super String> attributes )
  {
     // A start page naming an unwanted project through a :: reference or a name-plus-number token
     // is removed rather than rewritten.
     final String startpage = 
             Objects.toString( attributes.get( key ), null );
     
     if ( startpage != null ) {
        if ( includes_old_projects(startpage) ||
                includes_old_project_entry(startpage) ) {
           attributes.remove(key);
        }
     }
     
  }
  
  private final void fix_mail_rules(
       final Map<? super String, ? super String> attributes ) 
  {
     // mailto and mailcats are index-aligned, the n-th address going with the n-th category, so a
     // pair is dropped together when its category's project is not wanted; when one list is
     // longer, its tail is not examined. Lists are saved only when something changed.
     final MapPropertyStore store = 
             new MapPropertyStore( "attributes to fix", attributes );
     final List<String> toList = new ArrayList<>();
     SimpleProperties.loadList( store, "mailto", toList, 1 );
     
     final List<RsProjectTypeValue> catList =
         getListFromXmlTagProperty( store, "mailcats", RsProjectTypeValue.class );
     boolean changed = false;
     
     final Iterator<String> toIter = toList.iterator();
     final Iterator<RsProjectTypeValue> catIter = catList.iterator();

     while ( toIter.hasNext() && catIter.hasNext() ) {
        // we iterate the iterators in parallel so that
        // we can modify them simultaneously
        toIter.next();
        final RsProjectTypeValue cat = catIter.next();
        if (    cat.projectName != null &&
             ! wanted( cat.projectName ) ) {
           changed = true;
           toIter.remove();
           catIter.remove();
        }
     }
     
     if ( changed ) {
        SimpleProperties.saveList( store, "mailto", toList, 1, true );
        setListAsXmlTagProperty( store, "mailcats", catList );
     }
     
     // lastly, a list of HeaderLabelRule (mailheadermatchers);
     // drop the rules whose label names a project not being kept
     final List<HeaderLabelRule_> headerLabelRules =
             getListFromXmlTagProperty( store, "mailheadermatchers", HeaderLabelRule_.class);
     changed = false;
     final Iterator<HeaderLabelRule_> iter =
             headerLabelRules.iterator();
     while ( iter.hasNext() ) {
        final HeaderLabelRule_ cur = iter.next();
        final RsProjectTypeValue ptv = cur.getLabel();
        if ( ptv != null && 
             ptv.projectName != null &&
             ! wanted( ptv.projectName ) ) {
           iter.remove();
           changed = true;
        }
     }
     if ( changed ) {
        setListAsXmlTagProperty( store, "mailheadermatchers",
                                 headerLabelRules );
     }


  }

  /**
   * For certain properties names, their values need to
   * be scoured for old FQIDs and updated (rewritten)
   * or removed
   */
  private final void fix_order_props(final Map<? super String,? super String> attributes) {
    
     // rewritten entries are collected and added after iterating
     final Iterator<? extends Map.Entry<? super String, ? super String>>
             iter = attributes.entrySet().iterator();

     // Old keys go through the iterator and new ones wait in updates, because a put during
     // iteration would make the fail-fast iterators of HashMap and Hashtable throw
     // ConcurrentModificationException.
     final Map<String,String> updates = new HashMap<>();

     while ( iter.hasNext() ) {
        final Map.Entry<? super String,? super String> e =
                iter.next();

        // we need the string value of the key
        final String keyStr = 
                Objects.toString( e.getKey(), null );

        if ( keyStr == null ) continue;

        final Matcher m =
                PMUtil.PROJ_ATTR_NAME_FORMAT_ORDER.matcher(keyStr);
        if ( ! m.matches() ) continue;

        // intentionally iter.remove the old key/val; 
        // there is a chance that we might not re-add
        iter.remove();

        // we need the old string value
        final String valueStr = 
                Objects.toString( e.getValue(), null );
        
        if ( StringUtils.isBlank( valueStr ) || 
             looksLikeNullValue( valueStr ) ) {
           continue;
        }
        
        // the key ends in an fqid and the value is a comma
        // separated list of fqids.  Rewrite the key if that fqid
        // has a new mapping, and keep only the listed fqids that
        // map.  If none remain, the key is dropped.
        
        final long newFqid = getNewFqid( 
                NativeTypeConversion.stringToLong( m.group(2), -1 ) );
        // A key whose fqid has no mapping stays removed together with its value.
        if ( newFqid == -1 ) continue;
        
        final List<Long> list = new ArrayList<>();
        NativeTypeConversion.stringToList( valueStr, list, false,
                          NativeTypeConversion.STRING2LONG, "," );
        
        final StringBuilder newValue = new StringBuilder();
        for ( Long oldOrderedFqid : list ) {
           final long newOrderedFqid = getNewFqid(oldOrderedFqid);
           if ( newOrderedFqid != -1 ) {
              if ( newValue.length() > 0 ) {
                 newValue.append(",");
              }
              newValue.append(newOrderedFqid);
           }
        }
        if ( newValue.length() > 0 ) {
           updates.put( m.group(1) + newFqid, newValue.toString() );
        }
     }
     attributes.putAll(updates);
  
  }
  
  private final void fix_followlist(
          final String key,
          final Map<? super String,? super String> attributes ) {
     // A follow record survives only when its fqid maps; its user id is translated when
     // xlateuserlist is set, and an id missing from that table is reported on standard error and
     // kept. An empty result removes the key.
     final MapPropertyStore asPropStore =
            new MapPropertyStore( "user props", attributes );
     String val = SimpleProperties.loadString( asPropStore, key, null );
     
     if ( val == null ) {
        // nothing to do
        return;
     }
     
     final List<FollowRelationship_> following =
          
            ComplexPropertyList.getListFromSerialization( val, FollowRelationship_.class );
     
     final List<FollowRelationship_> newFollowing =
             new ArrayList<>();
     for ( FollowRelationship_ f : following ) {
        long newFollowRecordId = getNewFqid( f.followRecordFqid );
        
        int userId = f.followUserId;
        if ( xlateuserlist != null ) {
           final Integer fid = Integer.valueOf( userId );
           final Integer nid = xlateuserlist.get ( fid );
           if ( nid == null ) {
              System.err.println( "Something is wrong - can't find xlate uid " + userId );
           } else {
              userId = nid;
           }
        }
        
        if ( newFollowRecordId != -1 ) {
           newFollowing.add( new FollowRelationship_( 
                   userId, newFollowRecordId ) );
        }
     }
     
     if ( newFollowing.isEmpty() ) {
        val = null;
     } else {
        val = ComplexPropertyList.getSerializationFromList( newFollowing );
     }
     
     CollectionsUtil.putOrRemove( attributes, key, val );
     
  }
  
  private final void fix_user_principal(
          final Map<? super String,? super String> attributes ) {
     
     // A principal that maps to null, such as a user excluded by keepuser, is left in place; only
     // a changed, non-null encoding is written.
     final String principalEncoding =
             Objects.toString(attributes.get("principal"), null);
     
     if ( StringUtils.isBlank( principalEncoding ) ) return;
     
     final String newEncoding = 
             getNewPrincipalEncoding( principalEncoding );
     if ( newEncoding != null && ! principalEncoding.equals( newEncoding ) ) {
        attributes.put("principal", newEncoding );
     }
  }
  
  /**
   * Rewrites one project's attribute table in place: special categories, news page sections,
   * moderation project, groups and ACL, members group, sidebar entry, mail rules and order
   * properties. An unmapped moderation project is removed rather than set to -1.
   */
  Hashtable<String,String> process_project_attributes(String projName, int oldprojid, Hashtable<String,String> attributes, Hashtable<String,String> mergefrom)
  {
     fixSpecialCats(attributes);
     fix_sections("newspagesections_data", attributes);
    
     // keys: moderationprojid, acl_data, groups_data, project_members
    int oldModerationProjid = 
            NativeTypeConversion.string2int( 
                attributes.get("moderationprojid"), -1 );
    if ( oldModerationProjid != -1 ) {
       int newModerationProjid = getNewProjId( oldModerationProjid );
       if ( newModerationProjid != -1 ) {
          attributes.put( "moderationprojid", 
                          String.valueOf( newModerationProjid ) );
       } else {
          attributes.remove( "moderationprojid" );
       }
    }
     fix_project_acl_and_groups_data("acl_data", "groups_data", attributes, mergefrom);
     fix_members_group( attributes );
     // sidebar --> fix Fqid
     fix_entryid( "sidebarid_fqid", attributes );
     
     fix_mail_rules( attributes );
     
     // tag properties
     fix_order_props( attributes );
     
     return(attributes);
  }

  /**
   * User attributes in the journal get the same rewriting as the user .prop files, through
   * process_user_shared.
   */
  Hashtable<String,String> process_user_attributes(String username, int userid, Hashtable<String,String> attributes)
  {
     process_user_shared( attributes );
     
    return(attributes);
  }

  /**
   * Convert a fqid comma separated list to 
   * fqids; drop fqids for entries that won't be in the new journal.
   */
  private final String fix_fqids(final String prop) {
     // Tokens must be plain numbers, as Long.parseLong throws otherwise; -1 and fqids of unkept
     // projects are dropped. For example, 4294967297 (project 1, entry 1) with project 1 mapped to
     // 0 becomes 1.
     if(StringUtils.isBlank(prop)) return(prop);

     List<String> list = StringSplitUtil.parseCommaSpaceSemicolonSeperatedListSkippingQuoted(prop);
     List<Long> keep = new ArrayList<>();
     
     for(String n : list){
        n = n.trim();
        if(n.isEmpty()) continue;
        
        long fqid = Long.parseLong(n);
        if (fqid!=-1 && isEntryInJournal(fqid) ) {
           keep.add( getNewFqid(fqid) );
        }
     }

     // join the fqids without padding
     return StringUtil.join(keep, ',');
  }
  
  /**
   * Parses the property text, rewrites edit_sections and edit_children, and serializes it again;
   * readbody stores the result as the new TextTypeEntryProperties item.
   */
  String process_entry_attributes(long oldfqid, String properties)
  {
     final EntryProperties eprops = EntryProperties.loadEntryProperties(properties);
     String edit_sections = eprops.getProperty("edit_sections");
     if(edit_sections != null) {
        edit_sections = fix_sections(edit_sections);
        eprops.putProperty("edit_sections", edit_sections);
     }
     String edit_children;
     if((edit_children = eprops.getProperty("edit_children")) != null) {
        // edit_children is a list of FQIDs; translate them and
        // drop the ones that are not being exported
        edit_children = fix_fqids(edit_children);
        eprops.putProperty("edit_children", edit_children);
     }
     return(EntryProperties.saveEntryProperties(eprops));
  }

  String process_rapid_selector_expression(String rs, int oldprojid, long oldfqid)
  {
    return(null);
  }
  
  Hashtable<String,String> process_category_attributes(long oldcatid, Hashtable<String,String> attributes)
  {
    return(attributes);
  }

  /**
   * Copy an entry body, rewriting project, entry and category ids
   * and dropping references to projects that are not exported.
   */
  void readbody(BufferedRandomAccessFile f, long oldfqid) throws IOException
  {
    // Each pass moves the output so far from logsb into cursb, empties logsb, reads one item whose
    // echo lands in logsb, and lets the case keep, rewrite or reset that echo before the next pass
    // moves it. After the end marker the accumulated bytes become logsb for nextEntry to collect.
    boolean loop = true;
    servio cursb = new servio();
    
    entryLoop:
    while(loop) {
      StringBuilder nsb = new StringBuilder();

      cursb.write(logsb.getData());
      logsb.reset();
      
      int cmd = dcreadstring(f, nsb);
      
      switch(cmd) {
      // Kinds without ids are copied as echoed; continue and break both just end the pass here.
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
        continue;
        
      // An error item carries two more strings, copied unchanged.
      case TextTypeErr:
        dcreadstring(f, null);
        dcreadstring(f, null);
        break;

      // The item text is the category id in hex. A kept category is re-emitted as the kind, a
      // length byte of 8 and writeint of the new id; an unkept one is removed from the body.
      case TextTypeCat:
      case TextTypeCatOn:
      case TextTypeCatOff: {
        // find catid and map it
        int cid = Integer.parseInt(nsb.toString(),16);
        if(isCatInJournal(cid)) {
          logsb.getData();
          logsb.reset();
          logsb.writebyte((byte)cmd);
          logsb.writebyte((byte)8);
          logsb.writeint(getNewCatId(cid));
        } else {
          logsb.reset();
        }
        break;
      }

      // URLA carries one more string and URLB four; all are copied unchanged.
      case TextTypeURLA:
        dcreadstring(f, null);
        break;

      case TextTypeURLB:
        dcreadstring(f, null);
        dcreadstring(f, null);
        dcreadstring(f, null);
        dcreadstring(f, null);
        break;

      // The kind and its first string are parked in cursb1 so the reference string after them can
      // be rewritten alone. If the parameters exceed 14 characters and have '+' at position 12,
      // hex digits 13 to 16 count string pairs to copy before the real image string; otherwise the
      // reference starts at position 12 of the same string.
      case TextTypeImgRef: {
        dcreadstring(f, null); // rpm
        StringBuilder psb = new StringBuilder();
        // parse rdrc
        servio cursb1 = new servio();
        
        cursb1.write(logsb.getData());
        logsb.reset();
        dcreadstring(f, psb);

        String parm = psb.toString();
        if(parm.length() > 14) {
          // rpm may contain first a count to skip, then print.
          // count marked as a +

          if(parm.charAt(12)=='+') {
            int num = Integer.parseInt(parm.substring(13,17),16);
            while(num-->0) {
              dcreadstring(f, null); // skip
              dcreadstring(f, null); // skip
            }
            cursb1.write(logsb.getData());
            logsb.reset();

            // Now, the next string should be the image
            psb = new StringBuilder();
            dcreadstring(f, psb);
            parm = psb.toString();
            byte[] b = logsb.getData();
            for(int i=0;i<4;i++) cursb1.write(b[i]);
            logsb.reset();
          } else {
            byte[] b = logsb.getData();
            for(int i=0;i<16;i++) cursb1.write(b[i]);
            logsb.reset();
            parm = parm.substring(12);
          }

          // A reference not starting with 'x' holds a 16-digit hex fqid and a 4-digit number and
          // gets the new fqid; when the entry's project is not kept, both logsb and the parked
          // head are reset, removing the image item. Other references are copied without their
          // last character and ended with a newline.
          if(parm.length()>1 && parm.charAt(0) != 'x') {
            long ment = Long.parseLong(parm.substring(0,16),16);
            int mid = Short.parseShort(parm.substring(16,20),16);
            if(isEntryInJournal(ment)) {
              logsb.writelong(getNewFqid(ment));
              logsb.writeshort((short)mid);
              logsb.write('\n');
            } else {
              logsb.reset();
              cursb1.reset();
            }
          } else {
            for(int i=0;i<parm.length()-1;i++) logsb.write(parm.charAt(i));
            logsb.write('\n');
          }
        }
        // cursb1 holds the head of the item and logsb the rewritten tail, which the next pass
        // appends after it.
        cursb.write(cursb1.getData());
        break;
      }

      // The text holds 4 hex digits of flags and 12 of message id, whose bits above 32 are the old
      // project id; 'F' at position 4 leaves the item as is. An unkept project turns the link into
      // raw text of project name and low 32 bits in decimal, e.g. "docs" and 42 give "docs42".
      // Otherwise bytes 4 to 11 of the echo are replaced by writeint of flags shifted 16 left OR
      // new id, e.g. flags 1 and project 7 give 0x00010007.
      case TextTypeTraction: {
        String s = nsb.toString();
        
        if(s.charAt(4) == 'F') {
          continue;
        }

        int flags = Integer.parseInt(s.substring(0,4),16);
        long messid = Long.parseLong(s.substring(4,16),16);
        int oldpjid = (int)(messid>>32);
        int cpid;

        if((cpid = getNewProjId(oldpjid)) == -1) {
          // project not exported: replace the link by plain text
          logsb.reset();
          String cvttext = 
                  getProjectName(oldpjid)+(messid&0xffffffffL);
          outtxt(logsb, cvttext, TextTypeRaw);
          continue;
        }

        byte[] b = logsb.getData();
        logsb.reset();
        for(int i=0;i<4;i++) logsb.write(b[i]);
        logsb.writeint((flags<<16) | cpid);
        for(int i=12;i<b.length;i++) logsb.write(b[i]);
        break;
      }

      // Two more strings, copied unchanged.
      case TextTypeTractionV:
        dcreadstring(f, null);
        dcreadstring(f, null);
        break;

      // The text holds an 8-digit category id, two 16-digit fqids and a 4-digit number. The
      // relation survives only when the category and both entries belong to kept projects; the
      // first four echoed bytes stay and the rest are replaced by the translated values.
      case TextTypeRel: {
        byte[] b = logsb.getData();
        logsb.reset();
        for(int i=0;i<4;i++) logsb.write(b[i]);
        String cs = nsb.toString();
        int cid = (int)servio.dehexify(cs.substring(0,8));
        long subj = servio.dehexify(cs.substring(8,24));
        long obj = servio.dehexify(cs.substring(24,40));
        short oid = (short)servio.dehexify(cs.substring(40,44));
        boolean ok = false;
        if(isCatInJournal(cid) && isEntryInJournal(subj) && isEntryInJournal(obj)) {
          logsb.writeint(getNewCatId(cid));
          logsb.writelong(getNewFqid(subj));
          logsb.writelong(getNewFqid(obj));
          logsb.writeshort(oid);
          ok = true;
        }
        if(!ok) logsb.reset();
        break;
      }

      // Reads a subject fqid, a 4-digit number and two counted lists of 8-digit category ids,
      // compacting each list to the ids whose project maps, e.g. 0x00030005 becomes 0x00090005
      // when project 3 maps to 9. An unkept subject empties both lists. The hex echo is discarded,
      // and the item is written again in binary only when a category remains.
      case TextTypeRecat: {
        long subj = dchexbytes(f,16);
        int sid = (int)dchexbytes(f,4);

        int numsub = (int)dchexbytes(f,4);
        int [] subs = new int[numsub];
        int cnt = 0;
        for(int i=0;i<numsub;i++) {
          subs[cnt] = (int)dchexbytes(f,8);
          int cc;
          if((cc = getNewProjId(subs[cnt] >> 16)) != -1) {
            subs[cnt] = cc << 16 | subs[cnt] & 0xffff;
            cnt++;
          }
        }
        numsub = cnt;

        int numadd = (int)dchexbytes(f,4);
        int [] adds = new int[numadd];
        cnt = 0;
        for(int i=0;i<numadd;i++) {
          adds[cnt] = (int)dchexbytes(f,8);
          int cc;
          if((cc = getNewProjId(adds[cnt] >> 16)) != -1) {
            adds[cnt] = cc << 16 | adds[cnt] & 0xffff;
            cnt++;
          }
        }
        numadd = cnt;

        int nsubj;
        if((nsubj = getNewProjId((int)(subj >> 32))) != -1) {
          subj = (long)nsubj << 32 | subj & 0xffffffffL;
        } else {
          numadd = 0;
          numsub = 0;
        }

        logsb.reset();
        if(numadd == 0 && numsub == 0) break;

        logsb.writebyte((byte)TextTypeRecat);
        logsb.writebyte((byte)0);
        logsb.writelong(subj);
        logsb.writeshort((short)sid);
        logsb.writeshort((short)numsub);
        for(int i=0;i<numsub;i++) logsb.writeint(subs[i]);
        logsb.writeshort((short)numadd);
        for(int i=0;i<numadd;i++) logsb.writeint(adds[i]);
        break;
      }

      case TextTypeSumm: {
        // summary items are dropped
        int num = (int)dchexbytes(f,4);
        while(num-->0) {
          int type = (int)dchexbytes(f,4);
          switch(type) {
          case 1:
            dcreadstring(f, null);
            break;
          case 2:
            dcreadstring(f, null);
            dcreadstring(f, null);
            break;
          case 3:
          case 4:
            dchexbytes(f,16);
            dchexbytes(f,16);
            break;
          default:
            break;
          }
        }
        logsb.reset();
        break;
      }

      // One string and two 16-digit values follow; all are consumed and the item is dropped.
      case TextTypeEffectivity:
        sum += nsb.length();
        dcreadstring(f, null);
        dchexbytes(f,16);
        dchexbytes(f,16);
        logsb.reset();
        break;

      // A 4-digit count of span strings follows; all are copied.
      case TextTypeEmailHeader: {
        int num = (int)dchexbytes(f,4);
        while (num-->0) dcreadstring(f, null) ; // span attr
        break;
      }

      case TextTypeInternal:
        sum += nsb.length();
        break;

      // The rewritten text goes out under the same kind through outtxt, which computes the new
      // length.
      case TextTypeEntryProperties: {
        String str = process_entry_attributes(oldfqid, nsb.toString());
        logsb.reset();
        outtxt(logsb, str, cmd);
        break;
      }

      // One string, then a 4-digit count of string pairs, all copied unchanged.
      case TextTypeConfigureToken: {
        dcreadstring(f, null);
        int num = (int)dchexbytes(f,4);
        while (num-->0) {
          dcreadstring(f, null);
          dcreadstring(f, null);
        }
        break;
      }

      // The text holds a 4-digit op and an 8-digit project id; when op has bit 0x04 or 0x10 set, a
      // label string follows. Project -1 stays -1, an unkept project drops the item, and otherwise
      // bytes 8 to 15 of the echo are replaced by writeint of the new id.
      case TextTypeWikiLinkOp: {
        short op = Short.parseShort(nsb.substring(0,4),16);
        int projid = (int)Long.parseLong(nsb.substring(4,12),16);
        if((op & 0x14) != 0) {
          dcreadstring(f, null); // link label
        }
        
        int cpid = projid;
        if(projid != -1 && (cpid = getNewProjId(projid)) == -1) {
          logsb.reset();
          continue;
        }
        
        byte[] b = logsb.getData();
        logsb.reset();
        for(int i=0;i<8;i++) logsb.write(b[i]);
        logsb.writeint(cpid);
        for(int i=16;i<b.length;i++) logsb.write(b[i]);
        break;
      }

      // The text starts with a 2-digit target kind and a 4-digit pair count, where a leading 'F'
      // means no pairs; the pairs and the URL string are copied, and the target kind decides how
      // many more strings follow and which ids change.
      case TextTypeLink: {
        String lstr = nsb.toString();
        short typ = Short.parseShort(lstr.substring(0,2),16);
        String amt = nsb.substring(2,6);
        short len;
        if(amt.charAt(0) == 'F') {
          len = -1;
        } else {
          len = Short.parseShort(amt,16);
        }
        if(len > 0) {
          for(int i=0;i<len;i++) {
            dcreadstring(f, null);
            dcreadstring(f, null);
          }
        }
        StringBuilder lurl = new StringBuilder();
        dcreadstring(f, lurl);
        switch(typ) {
          case TextTypeURLA:
            dcreadstring(f, null);
            break;
          case TextTypeURLB:
            dcreadstring(f, null);
            dcreadstring(f, null);
            dcreadstring(f, null);
            break;

          // imgd captures the link so far; when the reference after position 12 of the parameters
          // names a kept entry, the new fqid, number and remaining characters overwrite imgd from
          // offset 22. A reference to an unkept entry drops the link and its three trailing
          // strings; a reference starting with 'x', or parameters of 14 characters or fewer, leave
          // it unchanged.
          case TextTypeImgRef: {
            byte[] imgd = logsb.getData();
            logsb.reset();
            String parm = lstr.substring(6);
            
            boolean writeout = true;
            if(parm.charAt(0) != 'x' && parm.length() > 14) {
              parm = parm.substring(12);
              long ment = Long.parseLong(parm.substring(0,16),16);
              int mid = Short.parseShort(parm.substring(16,20),16);
              if(isEntryInJournal(ment)) {
                logsb.writelong(getNewFqid(ment));
                logsb.writeshort((short)mid);
                for(int i=20;i<parm.length()-1;i++) logsb.write(parm.charAt(i));
              } else {
                writeout = false;
              }
              // patch the translated reference into the copied image data
              byte[] nimgd = logsb.getData();
              for(int i=0;i<nimgd.length;i++) {
                imgd[22 + i] = nimgd[i];
              }
            }
            logsb.reset();
            if(writeout) {
              cursb.write(imgd);
            }
            dcreadstring(f, null);
            dcreadstring(f, null);
            dcreadstring(f, null);
            if(!writeout) {
              logsb.reset();
            }
            break;
          }
          
          // Like the standalone link, but the message id leads the parameters; an unkept project
          // becomes raw text of name and low 32 bits, a kept one has bytes 10 to 17 replaced by
          // writeint of the new id.
          case TextTypeTraction: {
            String s = lstr.substring(6);
            if(s.charAt(0) == 'F') {
              break;
            }
            
            long messid = Long.parseLong(s.substring(0,16),16);
            // flags and project fields are parsed but not used
            Integer.parseInt(s.substring(16,20),16);
            Integer.parseInt(s.substring(20,24),16);
            int oldpjid = (int)(messid>>32);
            int cpid;
            if((cpid = getNewProjId(oldpjid)) == -1) {
              logsb.reset();
              String cvttext = 
                      getProjectName(oldpjid)+(messid&0xffffffffL);
              outtxt(logsb, cvttext, TextTypeRaw);
              break;
            }

            byte[] b = logsb.getData();
            logsb.reset();
            for(int i=0;i<10;i++) logsb.write(b[i]);
            logsb.writeint(cpid);
            for(int i=18;i<b.length;i++) logsb.write(b[i]);
            break;
          }
          case TextTypeTractionV:
            dcreadstring(f, null);
            break;
          // One more string follows. The 4-digit project id at positions 6 to 9 changes only when
          // it is at most 32767: an unkept project becomes raw text of "WikiLink to", project
          // name, dash and URL, a kept one has bytes 10 to 13 replaced by writeshort of the new
          // id.
          case TextTypeWikiLink: {
            dcreadstring(f, null);
            int projid = Integer.parseInt(lstr.substring(6,10),16);
            if(projid <= 32767) {
              int cpid;
              if((cpid = getNewProjId(projid)) == -1) {
                logsb.reset();
                String cvttext = "WikiLink to "+getProjectName(projid)+"-"+lurl;
                outtxt(logsb, cvttext, TextTypeRaw);
                break;
              }
              byte[] b = logsb.getData();
              logsb.reset();
              for(int i=0;i<10;i++) logsb.write(b[i]);
              logsb.writeshort((short)cpid);
              for(int i=14;i<b.length;i++) logsb.write(b[i]);
            }
            break;
          }
          case TextTypeTractionU:
            dcreadstring(f, null);
            break;
          default:
            break;
          }
          break;
      }

      case TextTypeParsedConfig: {
        // Sub-items are read until 255, with continue entryLoop as the only exit. If any
        // attachment destination points into an unkept project, its values are still consumed, and
        // at the end the whole item is replaced by a kind-0 text saying the destination was not
        // imported.
        boolean writeout = true;

        while(true) {
          // 0 entry
          //   3+8(entrytype)+8(entry)
          // 1 string
          //   n
          // FF done
          int itype = servio.readunsignedbyte(f);
          logsb.writebyte((byte)itype);

          if(itype == 255) {
            if(!writeout) {
              logsb.reset();
              outtxt(logsb, "Destination project not imported", 0);
            }
            continue entryLoop;
          }
          int dtype = servio.readunsignedbyte(f);
          logsb.writebyte((byte)dtype);

          switch(itype) {
          case 0:
            long ltype = servio.readlong(f);
            if(dtype == ParseDestAttach || dtype == ParseDestpAttach) {
              if(isEntryInJournal(ltype)) {
                logsb.writelong(getNewFqid(ltype));
                logsb.writebyte((byte)servio.readunsignedbyte(f));
                logsb.writebyte((byte)servio.readunsignedbyte(f));
                logsb.writelong(servio.readlong(f));
              } else {
                writeout = false;
                servio.readunsignedbyte(f);
                servio.readunsignedbyte(f);
                servio.readlong(f);
              }
            } else {
              logsb.writelong(ltype);
            }
            break;
            
          case 1:
            dcreadstring(f, null);
            break;
          default:
            System.err.println("Unknown ParsedConfig Type");
          }
        }
      }

      // One byte follows the end marker; it is consumed and copied.
      case TextTypeEOF:
        loop = false;
        dcreadbytes(f, 1);
        break;

      // An unknown kind has no known length rule, so it cannot be skipped and aborts the run with
      // the file position.
      default:
        logWarning("\n\nBad tag " + cmd + " " + f.getFilePointer());
        throw new TractionRuntimeException(
                "Can't process tag " + cmd + " at " + f.getFilePointer() + "." );

      }
    }
    
    // The last pass's bytes are added and the whole body becomes logsb, where nextEntry collects
    // it.
    cursb.write(logsb.getData());
    logsb = cursb;
  }

  /**
   * Lowercase names of projects to extract, each mapped to an empty string; delpmap stores null,
   * which get reports the same as absent.
   */
  HashMap<String,String> wantprojs = new HashMap<>();
  /**
   * Lowercase project name to new id, assigned in the order project records are met.
   */
  HashMap<String,Integer> nprojs = new HashMap<>();
  /**
   * Lowercase project name to old id, for selected projects only.
   */
  HashMap<String,Integer> oprojs = new HashMap<>();
  /**
   * Lowercase old project name to its new name, from name=newname arguments or addren.
   */
  HashMap<String,String> renproj = new HashMap<>();
  /**
   * Warped name of a selected project to the string it was registered with; wanted and cvtProj use
   * it for names taken from webdav paths.
   */
  HashMap<String,String> warpedproj = new HashMap<>();

  int pjcnt = 0;

  /**
   * Indexed by old project id: the new id, or -1 when the project is not extracted; pmapstr holds
   * the name in original case and pmapdt the date of the record that introduced it.
   */
  ArrayList<Integer> pmap = new ArrayList<>();
  ArrayList<String> pmapstr = new ArrayList<>();
  ArrayList<Date> pmapdt = new ArrayList<>();

  public static final int MAX_PORTABLE_FILENAME = 128;
  /**
   * Created on first need in getWarpedWebdavName and reused after that.
   */
  private MessageDigest md5Helper = null;
  private final MD5Encoder md5Encoder = new MD5Encoder();

  public String getWarpedWebdavName(String name)
  // Convert a wiki entry to a warped portable name.
  {
    // Non-Latin names are Base64- and then URL-encoded for easier file
    // system compatibility; overlong results are shortened with an MD5 suffix.
    if (i18nUtil.isBasicLatin(name) == false) {
      name = new String(
              Base64.encode(name.getBytes(StandardCharsets.UTF_8)),
                                           StandardCharsets.US_ASCII );
      // URLEncoder percent-encodes the '+', '/' and '=' of the Base64 alphabet; it uses the
      // platform default charset, which makes no difference for this ASCII input.
      name = URLEncoder.encode(name);



      // Names of 128 characters or more are cut to their first 95 characters, an underscore and
      // the MD5Encoder form of a digest over the full encoded name.
      if (name.length() >= MAX_PORTABLE_FILENAME) {
        if (this.md5Helper == null) {
          try {
            this.md5Helper = MessageDigest.getInstance("MD5");
          }
          catch (NoSuchAlgorithmException ex) {
            throw new TractionRuntimeException("Can't load MD5 MessageDigest.");
          }
        }

        if (this.md5Helper != null) {
          final String md5 = this.md5Encoder.encode(this.md5Helper.digest(name.getBytes(StandardCharsets.US_ASCII)));
          name = name.substring(0, 95) + '_' + md5;
        }
      }
    }

    return name;
  }

   /**
    * An all-digit name is an old project id and is wanted when pmap maps it; other names are
    * looked up lowercase in wantprojs, and any name may also match a warped name exactly. For
    * example "12" asks getNewProjId(12), while "3d" skips the wantprojs lookup because it starts
    * with a digit.
    */
   @Override
  public boolean wanted(String name) //name == project name
  {
    if(Character.isDigit(name.charAt(0))) {
      int i;
      for(i=1;i<name.length();i++) {
        if(Character.isDigit(name.charAt(i))) continue;
        break;
      }
      if(i == name.length()) {
        int pjid = Integer.parseInt(name);
        if(getNewProjId(pjid) != -1) return(true);
      }
    } else {
      if(wantprojs.get(name.toLowerCase()) != null) return(true);
    }
    if(warpedproj.get(name) != null) return(true);
    return(false);
  }

  /**
   * For a warped name, renproj is looked up with the lowercase string it was registered with, and
   * a hit gives the lowercased warped form of the new name; otherwise the warped name comes back
   * unchanged. A name starting with a digit is parsed whole as an old project id and becomes its
   * new id, "-1" when unmapped.
   */
  @Override
  public String cvtProj(String name) //name == project name
  {
    String pjn;
    if((pjn = warpedproj.get(name)) != null) {
      String nname;
      if((nname = renproj.get(pjn.toLowerCase())) != null) 
         name = getWarpedWebdavName(nname).toLowerCase();
    } else if(Character.isDigit(name.charAt(0))) {
      int pjid = Integer.parseInt(name);
      int newid = getNewProjId(pjid);
      name = Integer.toString(newid);
    }
    return(name);
  }

  /**
   * Withdraws an old project: pmap answers -1 from now on and its name and warped name no longer
   * pass wanted, while nprojs and oprojs keep their entries.
   */
  public void delpmap(int pjid) {
    pmap.set(pjid,-1);
    String pname = getProjectName(pjid).toLowerCase();
    wantprojs.put(pname, null);
    warpedproj.put(getWarpedWebdavName(pname), null);
  }

  /**
   * Keys are lowercase, so the name must be passed lowercase to be found.
   */
  public Integer projexists(String name)
  {
    return(nprojs.get(name));
  }

  public void addren(String old, String newstr)
  {
    renproj.put(old.toLowerCase(), newstr);
  }

  /**
   * Old ids at or past the end of pmap, or with a null slot, log a warning and give -1; a negative
   * id makes ArrayList.get throw IndexOutOfBoundsException, which isProjectInJournal catches.
   */
  @Override
  public int getNewProjId(int oldpj)
  {
    if(oldpj >= pmap.size()) {
       logWarning("Failed to resolve project ID = " + oldpj + " >= " + pmap.size());
      return(-1);
    }
    Integer newpj = pmap.get(oldpj);
    if(newpj == null) {
       logWarning("Failed to resolve project ID -- no mapping specified?");
      return(-1);
    }
    else return(newpj);
  }

  /**
   * Without a translation table ids pass through unchanged; an id missing from the table gives -1.
   */
  public int getNewUserId(int olduid)
  {
    if(xlateuserlist == null) return(olduid);
    Integer newuid = xlateuserlist.get(olduid);
    if(newuid == null) return(-1);
    else return(newuid);
  }

  @Override
  public String getNewProjName(String oldproj)
  {
    return renproj.get(oldproj.toLowerCase());
  }

  /**
   * The project sits in the high 32 bits: for example 0x0000000500000007 with project 5 mapped to
   * 2 becomes 0x0000000200000007, and an unmapped project gives -1.
   */
  @Override
  public long getNewFqid(long oldFQID)
  {
    long newFQID;
    int oldid, newpj;

    oldid = (int)(oldFQID >> 32);
    if((newpj = getNewProjId(oldid)) < 0) return(-1);
    newFQID = (((long)newpj) << 32 | oldFQID&0xffffffffL);
    return(newFQID);
  }

  /**
   * The project sits above bit 16: for example 0x00050003 with project 5 mapped to 2 becomes
   * 0x00020003.
   */
  @Override
  public int getNewCatId(int oldCatId)
  {
    int newCatId;
    int oldid, newpj;

    oldid = (oldCatId >> 16);
    if((newpj = getNewProjId(oldid)) < 0) return(-1);
    newCatId = (newpj << 16 | oldCatId&0xffff);
    return(newCatId);
  }

  /**
   * Returns the name as written in the input; the id must be below pmapstr's size.
   */
  @Override
  public String getProjectName(int oldprojectid)
  {
    return(pmapstr.get(oldprojectid));
  }
  
  /**
   * Only selected projects are in oprojs, so any other name gives -1.
   */
  @Override
  public int getOldProjectId(String name)
  {
    Integer id;
    if((id = oprojs.get(name.toLowerCase())) != null) return(id);
    return -1;
  }

  /**
   * Turns the exception from a negative id into false, so fqids and category ids of -1 count as
   * outside the journal.
   */
  boolean isProjectInJournal(int oldpj)
  {
     try {
        return(getNewProjId(oldpj) != -1);
     } catch (IndexOutOfBoundsException e) {
        return(false);
     }
  }

  boolean isEntryInJournal(long fqid)
  {
    return(isProjectInJournal((int)(fqid >> 32)));
  }

  boolean isCatInJournal(int catid)
  {
    return(isProjectInJournal(catid >> 16));
  }

  /**
   * Registers one project argument: "Docs=Manual" marks "docs" as wanted and records "Manual" as
   * its new name, and the warped form of the lowercase name is mapped to the whole argument. When
   * the project record is met, nextEntry may call this again with the bare lowercase name,
   * replacing that value.
   */
  private void addprojtoprocess(String proj)
  {
    String pname = proj.toLowerCase();
    int eqpos;

    if((eqpos = proj.indexOf('=')) >= 0) {
      pname = proj.substring(0,eqpos).toLowerCase();
      renproj.put(pname, proj.substring(eqpos+1));
    }


    wantprojs.put(pname, "");
    warpedproj.put(getWarpedWebdavName(pname), proj);
  }

  /**
   * Each line is one project argument; a trailing carriage return is removed so files with CRLF
   * line ends work.
   */
  private void loadfile(String filename) throws IOException
  {
    BufferedRandomAccessFile bra;
    String s;

    bra = new BufferedRandomAccessFile(filename, "r");

    while( (s = bra.readLineUTF8()) != null) {
      int lastchar = s.length()-1;
      if(lastchar >= 0 && s.charAt(lastchar) == '\r') {
        s = s.substring(0, lastchar);
      }
      addprojtoprocess(s);
    }
    bra.close();

  }

  /**
   * Each line is one user name, compared exactly with the names in user records.
   */
  private void loaduserfile(String filename) throws IOException
  {
    BufferedRandomAccessFile bra;
    String s;

    bra = new BufferedRandomAccessFile(filename, "r");

    while( (s = bra.readLineUTF8()) != null) {

      if(s.endsWith("\r")) {
        s = s.substring(0, s.length()-1);
      }
      keepname.add(s);
    }
    bra.close();
  }

  /**
   * Handles the timer start/stop messages for the master timer.
   */
  private static final Function<Boolean, String> MASTER_TIMER_MESSAGES =
          starting -> starting ?
                  "Extracting Projects...\n" :
                  "";
  
  public static void main(String argv[])
  {
     
      ThreadsUtil.tryToSetCurrentThreadName("getproj");
      
      Util.basicInitForOtherProcess();

      // Too few arguments print the usage and exit with status 1 before the instance, and so the
      // log file, is created.
      if (argv.length < 3)
      {
        System.err.println("getproj [-keepUnmappedFqids] [-filteruser userfile ] input_journal_dir new_output_dir proj [proj...]");
        System.err.println();
        System.err.println( "Use -keepUnmappedFqids to leave in place FQIDs that appear in section definitions" );
        System.err.println( "(and certain other contexts) even if they are not in the projects being extracted." );
        System.err.println();
        System.err.println("With no parameters, getproj keeps all users in the journal.");
        System.err.println("use -filteruser /dev/null to keep only users who posted to the projs listed");
        System.err.println("userfile should contain usernames to keep, one per line. ");
        System.err.println("optional @projfile contains a list of projects to keep, one per line. ");
        System.err.println();
        System.err.println("Note: parameters are case sensitive. ");
        System.err.println();

        System.exit(1);
      }

      int exitCode = 0 ;
      
      final getproj pj = new getproj();
      System.err.println( "Log file: " + pj.logWriter.getLogFile() );

      // The master timer is held in try-with-resources, so it is closed however the block ends.
      try (
              Resource runningTimer = pj
              .getTimer( MASTER_TIMER_MESSAGES )
              .start()
              ) {

         int next = 0;
         
         if ( argv[next].equals("-keepUnmappedFqids") ) {
            pj.keepUnmappedFqids = true;
            next++;
         }
         
         if ( argv[next].equals("-filteruser") ) {
            next++;
            pj.keepuser = new HashSet<>();
            pj.keepname = new HashSet<>();
            pj.loaduserfile(argv[next]);
            next++;
         }
         
         final int input_jindex = next;
         
         pj.userlist = new HashMap<>();
         pj.userperm = new HashMap<>();
         
         // Everything after the output directory names projects: @name reads them from a file,
         // anything else is registered directly.
         for(int i=input_jindex+2;i<argv.length;i++) {
           if(argv[i].charAt(0) == '@') {
               pj.loadfile(argv[i].substring(1));
           } else {
               pj.addprojtoprocess(argv[i]);
           }
         }
       
         // Files.createDirectory creates one level only, so the parent of the output directory
         // must exist.
         final File newDirectory = new File( argv[input_jindex+1] );
         if ( ! newDirectory.exists() ) {
            Files.createDirectory( newDirectory.toPath() );
         }
         
         pj.setMaster();
         boolean twoPass = false;
         
         // With -filteruser the journal is processed twice. The first pass fills keepuser from
         // keepname and from authors of kept entries; the second, after deleting the first output,
         // runs with that set complete, so user records met before their authors' entries are kept
         // too. userperm is cleared between passes because user records fill it again.
         if (pj.keepuser != null) {
            pj.log("Pass 1 / 2");
            twoPass = true;
         }
         
        pj.do_main(argv[input_jindex]+File.separator+"Journal.db", argv[input_jindex+1]);
        pj.userperm = new HashMap<>();
         
         if (pj.keepuser != null) {
            if ( twoPass ) {
               pj.log("Pass 2 / 2");
            } else {
               pj.log("Pass 1 / 1");
            }
            final File ojf = 
                    new File(argv[input_jindex + 1]+File.separator+"Journal.db");
            Files.deleteIfExists(ojf.toPath());
            
            pj.do_main(argv[input_jindex]+File.separator+"Journal.db", argv[input_jindex+1]);
         }
         
         long start;

         // The remaining copies run after the journal pass; mvuserproperties and mvdbproperties
         // read the keepuser and pmap it filled.
         start = pj.timedStart( "* Processing WebDAV Share Folders..." );
         mvwebdav.move_work_dirs(pj, argv[input_jindex], argv[input_jindex+1]);
         pj.timedEnd(start);

         start = pj.timedStart( "* Processing Raw Attachments..." );
         mvwebdav.move_attach_dirs(pj, argv[input_jindex], argv[input_jindex+1]);
         pj.timedEnd(start);

         start = pj.timedStart( "* Processing Drafts..." );
         final cpdct dr = new cpdct(
                 pj, 
                 new File(argv[input_jindex]), 
                 new File( argv[input_jindex+1] ) );
         dr.copyDraftsCollectionsAndTempFiles();
         pj.logAndConsole.timedEnd(start);

         start = pj.logAndConsole.timedStart( "* Processing user properties..." );
         pj.mvuserproperties(argv[input_jindex], argv[input_jindex+1]);
         pj.timedEnd(start);

         start = pj.timedStart( "* Processing db.properties..." );
         pj.mvdbproperties(argv[input_jindex], argv[input_jindex+1]);
         pj.timedEnd(start);

      } catch ( IOException e ) {
         pj.logError( e, "Unexpected I/O error" );
         exitCode = 1;
      } catch ( RuntimeException e ) {
         pj.logError( e, "Failed" );
         exitCode = 1;
      }
      
      System.exit(exitCode);
  }

  public final Timer getTimer( final Function<Boolean,String> messages ) {
     return logAndConsole.getTimer( messages );
  }
  
  public final long timedStart( String message ) {
     return logAndConsole.timedStart( message );
  }

  public final void timedEnd( long start ) {
     logAndConsole.timedEnd( start );
  }
  
  public final void timedEnd( long start, String message ) {
     logAndConsole.timedEnd( start, message );
  }
  
  /**
   * Message and stack trace go to the log and the console.
   */
  public final void logError( Throwable e, String message ) {
     // this is a rare failure, so just add to both
     logAndConsole.println(message);
     logAndConsole.printStackTrace(e);
  }
  
  public final void logWarning( Throwable e, String message ) {
     logAndConsole.println( e + ": " + message );
  }

  public final void logWarning( String message )
  {
     logAndConsole.println( message );
  }

  public final void logInfo( Throwable e, String message ) {
     logOnly.println( e + ": " + message );
  }

  /**
   * Log file only, unlike the other log methods.
   */
  public final void logInfo( String message ) {
     logOnly.println( message );
  }

  public final void log( String message ) {
     logAndConsole.println( message );
  }
  
  /**
   * Shared by the journal's user attribute tables and the .prop files: skip list, digest, profile
   * and notifier sections, start page, profile entry, profile, status and liveblog projects,
   * favorites, follow list and principal.
   */
  private void process_user_shared(
          final Map<? super String, ? super String> attributes ) {
     // user properties that refer to projects, entries or principals
     fix_project_skip_list("digest_project_skip_list", attributes);
     fix_sections("digestsections_data", attributes);
     fix_startpage("startpage", attributes);
    fix_entryid( "profile_entry_fqid", attributes );

    fix_projid( "profile_projid", attributes );
    fix_projid( "status_projid", attributes );
    fix_projid( "liveblog_projid", attributes );
    
     fix_projids_list( "favorite_projects", attributes );

     fix_sections("profile_sections_data", attributes);
     fix_sections("emailnotifier2_sections_data", attributes);

     fix_followlist( "following_users", attributes );

     fix_user_principal( attributes );
     
  }
  
  /**
   * For each .prop file, the file name gives the old user id; unparsable names are logged and
   * skipped, users outside keepuser are skipped, and users without a new id are noted in the log
   * file only. Properties go through process_user_shared and are saved as the new id's .prop, but
   * an existing target is left as it is; a folder named after the old id is passed to
   * mvdir.copytree with the new id as target name.
   */
  public void mvuserproperties(String inputj, String outputdir)
          throws IOException
  {

     final File oldUsersDirectory = new File( UserPropertiesFile.getUserProfilesRootDirectoryPath( inputj ) );
     final File newUsersDirectory = new File( UserPropertiesFile.getUserProfilesRootDirectoryPath( outputdir ) );
     if (!newUsersDirectory.exists()) {
        if (!newUsersDirectory.mkdirs()) {
           throw new IOException("Failed to create the user profile root directory in destination journal folder (" + newUsersDirectory + ")");
        }
     }

     File[] oldUserPropFilePaths = ConfigurationUtils.getFileChildren(oldUsersDirectory, "prop");

     // Read/translate/rewrite the properties file contents of each of the
     // original user's .prop files.
     for (File oldUserPropFilePath : oldUserPropFilePaths) {
        final String oldUserIdSpec = JavaFileUtil.stripExtension(oldUserPropFilePath.getName());
        final int oldUserId = NativeTypeConversion.stringToInt(oldUserIdSpec, Integer.MIN_VALUE);

        if (oldUserId == Integer.MIN_VALUE) {
           logWarning("Unable to translate user ID spec '" + oldUserIdSpec + "' to a numeric ID.");
           continue;
        }
        else if (keepuser != null) {
           if (!keepuser.contains(oldUserId)) {
              continue;
           }
        }

        final int newUserId = getNewUserId(oldUserId);

        // and then process the properties
        if (newUserId == -1) {
           logInfo("Not copying original user profile properties for user " + oldUserId + " (no new user ID mapping could be determined).");
           continue; 
        }
        else if (oldUserId != newUserId) {
           logInfo("Mapping user original user ID spec " + oldUserIdSpec + " to " + newUserId + " for user profile data.");
        }

        final Properties userProps = new Properties();
        PropertiesUtil.loadPropertiesAllowError(userProps, oldUserPropFilePath);

        process_user_shared( userProps );

        final String newUserPropFileName = newUserId + ".prop";
        final File newUserPropFile = new File(newUsersDirectory, newUserPropFileName);
        if (newUserPropFile.exists()) {
           logInfo("Not copying original user profile properties for user " + oldUserIdSpec + " (" + newUserPropFile + ").");
        }
        else {
           PropertiesUtil.savePropertiesAllowError( userProps, newUserPropFile, "User properties" + " (id=" + JavaFileUtil.stripExtension(newUserPropFile.getName()) + ")" );
        }

        // Copy the remainder of the user's profile folder contents.
        final File udir = new File(oldUsersDirectory, oldUserIdSpec);
        if (udir.isDirectory()) {
           mvdir.copytree(oldUsersDirectory, oldUserIdSpec, newUsersDirectory, String.valueOf(newUserId));
        }
     } // ... for

  }

  /**
   * Rewrites db.properties: digest and front page sections, mail rules, default user projects and
   * sections, default news page sections, trackback project, default skip list, default sidebar
   * entry, default start page and the journal's groups and ACL. An unmapped trackback project is
   * removed.
   */
  public void mvdbproperties(String inputj, String outputdir) 
          throws IOException
  {
    File oldf, newf;

    oldf = new File(inputj+File.separator+"db.properties");
    newf = new File(outputdir+File.separator+"db.properties");

    Properties dbprops = new Properties();
    PropertiesUtil.loadPropertiesAllowError(dbprops, oldf);

    fix_sections("digestsections_data", dbprops );
    fix_sections("frontpagesections_data", dbprops );
    
    fix_mail_rules( dbprops );

    fix_projid( "defaults_u_profile_projid",           dbprops );
    fix_projid( "defaults_u_status_projid",            dbprops );
    fix_projid( "defaults_u_liveblog_projid",          dbprops );
   fix_sections( "defaults_u_digestsections_data",    dbprops );
   fix_sections( "defaults_u_emailnotifier2_sections_data", dbprops );
    fix_sections( "defaults_u_profile_sections_data",  dbprops );
    
    fix_sections( "defaults_p_newspagesections_data",  dbprops );

    int oldtrackback = 
            NativeTypeConversion.string2int( 
                (String) dbprops.get("trackbackprojid"), -1 );
    if ( oldtrackback != -1 ) {
       int newtrackback = getNewProjId( oldtrackback );
       if ( newtrackback != -1 ) {
          dbprops.put( "trackbackprojid", 
                       String.valueOf( newtrackback ) );
       } else {
          dbprops.remove( "trackbackprojid" );
       }
    }
    
    
    fix_project_skip_list( "defaults_u_digest_project_skip_list", 
                           dbprops );
    fix_entryid( "defaults_p_sidebarid_fqid", dbprops );
    
    fix_startpage( "defaults_u_startpage", dbprops );
    
    fix_project_acl_and_groups_data("acl_data", "groups_data", dbprops, new Hashtable<>());
    
    PropertiesUtil.savePropertiesAllowError(dbprops, newf, "Journal properties");
  }

   /**
    * Input journal shared by nextEntry and rewind; do_main replaces it on every run.
    */
   BufferedRandomAccessFile f = null;
   /**
    * Date of the last record header read; null tells nextEntry and do_main that the input is
    * exhausted.
    */
   Date curdate;

   /**
    * Fails unless the journal uses the WebDAV attachment store.
    */
   final private void requireWebdavX( final String journalDbFilePath )
           throws IOException {
      // With db.properties present its attachmentstore decides: blank or "webdav" passes and
      // anything else throws IllegalArgumentException; without that file a webdav directory beside
      // the journal file must exist.
      final File journalFile = new File( journalDbFilePath );
      final File journalDir = journalFile.getParentFile();
      final File dbDotPropsFile = new File( journalDir, "db.properties" );
      if ( dbDotPropsFile.exists() ) {
         final GetProperty store = 
                 SimpleProperties.asGetProperty( PropertiesUtil.loadPropertiesAllowError( dbDotPropsFile ) );
         
         final String fileRepoType = 
                 SimpleProperties.loadString( store, "attachmentstore" );
            if ( ! StringUtils.isBlank( fileRepoType ) ) {
                if ( ! "webdav".equals( fileRepoType ) ) {
                    throw new IllegalArgumentException( "The file attachment store is not supported by "
                            + "getproj/mergeproj. Please migrate journal " + journalDbFilePath 
                            + " to WebDAV before merging. "
                            + "[attachmentstore=" + fileRepoType + "]");
                }
            }
            return;
        }
      
      // without db.properties, we must have a webdav folder
      final File webdavFolder = new File( journalDir, "webdav" );
      if ( webdavFolder.exists() && webdavFolder.isDirectory() ) {
         return;
      }
      
      throw new IllegalArgumentException( "The file attachment store is not supported by " 
              + "mergeproj. Please migrate journal " + journalDbFilePath + " to WebDAV before "
              + "merging. [no webdav folder]" );
   }

  public void do_main(String inputj, String outputdir) 
          throws IOException
  {   
    // A second pass (-filteruser) reopens the input, so the handle of the first pass is closed.
    if (f != null) {
      f.close();
    }
    f = new BufferedRandomAccessFile(inputj,"r");
    boolean done = false;
    try {
       // only the webdav attachment store is supported
       requireWebdavX( inputj );
       // The output dbdriver and its journal handle are both closed by try-with-resources before
       // done is set.
       try ( 
               final dbdriver dbf = new dbfile(outputdir);
               final dbdriver realDriver = dbf.getJournalFd(true)) {
          do_main( realDriver );
       }
       done = true;
    }
      catch(FileNotFoundException e) {
      System.err.println("Cannot open journal input text file ("+e.getMessage()+")");
      throw(e);
    } finally {
      // mergeproj rewinds and reads the input again after a successful run, so it stays open then.
      if (!done) {
        f.close();
      }
    }
  }
  
  /**
   * Writes each record returned by nextEntry at consecutive positions from 1; the closing message
   * reports opos, which is one past the last position written.
   */
  private final void do_main(dbdriver db ) 
          throws IOException {
    long opos = 1;
    
    final long start = logAndConsole.timedStart( "* Processing Journal.db...\r" );
    boolean success = false;
    try {
       servio mbuf;
       curdate = new Date();
       while(nextEntry() != null) {
          mbuf = getEntry();
          db.writeEntry(opos, mbuf);
          opos++;
       }
       success = true;
    } finally {
       logAndConsole.timedEnd( start, 
                            "* Processing Journal.db... #[ " +
                            opos +
                            " ] finshed " +
                            ( success ? "successfully" : "unsuccessfully" ) +
                            "." );
    }
  }
  
  /**
   * Returns the live list, so callers read and can change the mapping in place.
   */
  public ArrayList<Integer> getpmap()
  {
    return(pmap);
  }

  public ArrayList<Date> getpmapdt()
  {
    return(pmapdt);
  }
  /**
   * Needed before reading again after the end, because nextEntry returns null at once while
   * curdate is null.
   */
  public void rewind() throws IOException {
    curdate = new Date();
    f.seek(0);
  }

  /**
   * Reads records until one belongs in the output, leaves its bytes in logsb for getEntry and
   * returns its date, or null at the end. Each record opens with 36 hex characters: the first 8
   * are a length where FFFFFFFF, -1 as int, marks a non-entry record, and characters 12 to 27 are
   * the date in milliseconds.
   */
  public Date nextEntry() 
          throws IOException{
    if(curdate == null) return(curdate);

    try {
      boolean writerec = false;
      while(!writerec) {
        // A fresh buffer per record discards whatever a skipped record echoed.
        logsb = new servio();

        writerec = false;
        String header = dcreadbytes(f, 32+4);

        int len = (int)Long.parseLong(header.substring(0,8),16);
        curdate = new Date(Long.parseLong(header.substring(12,28),16));

        if(len == -1) {
          // non-entry record: typed items up to the 0xFFFF terminator
          dcreadbytes(f, 1);
          boolean lp = true;
          servio cursb = new servio();

          while(lp) {
            cursb.write(logsb.getData());
            logsb.close();
            logsb = new servio();

            int type = (int)dchexbytes(f, 4);
            switch(type) {
          // The 4-digit length is followed by the attribute bytes, which stay in the output only
          // for a master.
          case 0: {
            // attr length
            len = (int)dchexbytes(f, 4);
            dcreadbytes(f, len); // skip over
            if(!master) logsb.reset();
            break;
          }
          // Project ids must arrive in sequence: an id equal to pmap's size first appends an
          // unmapped slot. A selected project, or any project under force_all, gets the next new
          // id, so the first one becomes 0 and the second 1, and is written with that id, its
          // flags and its new name if renamed; attributes of other projects are still read to move
          // past them.
          case 1: {
            // project
            boolean norew = false;

            int pjid = (int)dchexbytes(f, 4);
            if(pjid == pmap.size()) {
              pmap.add(-1);
              pmapdt.add(curdate);
              pmapstr.add("");
            }
            int pflags = (int)dchexbytes(f, 8);
            String nstr = f.readLineUTF8();
            if ( nstr == null ) {
               throw new IOException("Failed to read a UTF-8 line.");
            }
            final String oldname = nstr;
            nstr = nstr.toLowerCase();
            pmapstr.set(pjid,oldname);
            if(force_all || (wantprojs.get(nstr) != null)) {
              norew = true;
              if(setprojprocessing && nprojs.get(nstr) == null) {
                int newid = nprojs.size();
                Integer nobj = newid;
                nprojs.put(nstr,nobj);
                oprojs.put(nstr,pjid);
                pmap.set(pjid,nobj);
                addprojtoprocess(nstr);
              }
            }

            Hashtable<String,String> h = servio.readAttributes(new Hashtable<>(), f);
            h = process_project_attributes(oldname, pjid, h, new Hashtable<>());

            logsb.reset();
            if(norew) {
              logsb.writeshort((short)type);
              logsb.writeshort((short)getNewProjId(pjid));
              logsb.writeint(pflags);
              String npj;
              if( (npj = getNewProjName(oldname)) == null) {
                logsb.writestringUTF8(oldname);
              } else {
                logsb.writestringUTF8(npj);
              }
              logsb.write('\n');
              servio.writeAttributes(logsb, h);
            }
            break;
          }
          // The name is stored for every category; the record is written with the translated id
          // only when its project is kept.
          case 2: {
            // category
            int catid = (int)dchexbytes(f, 8);
            int cflags = (int)dchexbytes(f, 8);
            String catstr = dcreadline(f);
            cats.put(catid,catstr);

            Hashtable<String,String> h = servio.readAttributes(new Hashtable<>(), f);
            h = process_category_attributes((long) catid, h);

            logsb.reset();
            if(isCatInJournal(catid)) {
              logsb.writeshort((short)type);
              logsb.writeint(getNewCatId(catid));
              logsb.writeint(cflags);
              logsb.writestringUTF8(catstr);
              logsb.write('\n');
              servio.writeAttributes(logsb, h);
            }
            break;
          }

          // The user line is a name, a second field and an id separated by colons, optionally
          // followed by a colon and space-separated project=permission tokens. The first two
          // fields are copied, the id is translated, and each token's project is renamed through
          // renproj, so "user1:x:12:docs=rw" with docs renamed to manual becomes
          // "user1:x:12:manual=rw".
          case 16: {
            // user
            String userstr = dcreadline(f);
            int ind   = userstr.indexOf(':');
            int pwind = userstr.indexOf(':',ind+1);
            String username  = userstr.substring(0,ind);
            String num = userstr.substring(pwind+1);
            StringBuilder myperm = new StringBuilder();

            logsb.reset();
            logsb.writeshort((short)type);
            logsb.writestringUTF8(userstr.substring(0,pwind+1));

            int permind;
            int uid;
            if((permind=userstr.indexOf(':',pwind+1)) >= 0 && permind < (userstr.length()-2)) {
              num = userstr.substring(pwind+1,permind);
              uid = Integer.parseInt(num);
              if(xlateuserlist != null) {
                final Integer fid = Integer.valueOf(uid);
                final Integer nid = xlateuserlist.get(fid);
                uid = nid.intValue();
              }
              logsb.writestringUTF8(uid+":");

              int curpos = permind+1;
              boolean looping = true;
              while(looping) {
                String pjpermstr;
                String tok;
                int gap;

                if((gap=userstr.indexOf(' ', curpos)) >= 0) {
                  pjpermstr = userstr.substring(curpos,gap);
                  tok = " ";
                  curpos = gap+1;
                } else {
                  looping = false;
                  pjpermstr = StringUtil.getTrimmedSubstring(userstr, curpos);
                  tok = "";
                }
                if ( pjpermstr.isEmpty() ) break;
                
                int pm = pjpermstr.indexOf('=');
                if(pm >= 0) {
                  String pjstr = pjpermstr.substring(0,pm);
                  String newpj;
                  if((newpj = getNewProjName(pjstr)) != null) {
                    logsb.writestringUTF8(newpj);
                    logsb.writestringUTF8(pjpermstr.substring(pm));
                    myperm.append(newpj);
                    myperm.append(pjpermstr.substring(pm));
                  } else {
                    logsb.writestringUTF8(pjpermstr);
                    myperm.append(pjpermstr);
                  }
                  logsb.writestringUTF8(tok);
                  myperm.append(tok);
                } else {
                  if((gap=userstr.indexOf(' ', curpos)) < 0) {
                    gap = userstr.length();
                  }
                  pjpermstr += userstr.substring(curpos,gap);
                  curpos = gap+1;
                  if(pjpermstr.indexOf('=') < 0) {
                    System.err.println("Not a singled space project \""+pjpermstr+"\"");
                  }
                  break;
                }
              }

              // Permissions the linked instance stored for the same lowercase name are appended
              // after the translated ones.
              String perm;
              if(othergproj != null && (perm=othergproj.userperm.get(username.toLowerCase())) != null) {
                logsb.writestringUTF8(" ");
                logsb.writestringUTF8(perm);
              }
              logsb.write('\n');
            } else {
              // Without a permission list the id is still translated, and the colon after it is
              // written back only when the input had one.
              boolean needcol = false;

              if(permind >= 0) {
                num = userstr.substring(pwind+1,permind);
                needcol = true;
              }
              uid = Integer.parseInt(num);
              if(xlateuserlist != null) {
                final Integer fid = Integer.valueOf(uid);
                final Integer nid = xlateuserlist.get(fid);
                uid = nid.intValue();
              }
              logsb.writestringUTF8(Integer.toString(uid));
              if(needcol) {
                logsb.writestringUTF8(":");
              }

              String perm;
              if(othergproj != null && (perm=othergproj.userperm.get(username.toLowerCase())) != null) {
                logsb.writestringUTF8(":");
                logsb.writestringUTF8(perm);
              }
              logsb.write('\n');
            }
            Hashtable<String,String> h = servio.readAttributes(new Hashtable<>(), f);
            h = process_user_attributes(username, uid, h);
            
            // account for user renames
             
             final Integer userValue = Integer.valueOf(uid);
             final String userKey = username.toLowerCase();
             for ( String existingKey : userlist.keySet() ) {
                if ( ! userlist.get(existingKey).equals( userValue ) ) continue;
                if ( ! existingKey.equals( userKey ) ) {
                  userlist.remove(existingKey);
                  logInfo("User rename '" + existingKey + "' -> '" + userKey + "'");
                }
                break;
             }
             userlist.put(userKey, userValue);

            userperm.put(username.toLowerCase(),myperm.toString());

            if(uid > maxuserid) maxuserid = uid;
            servio.writeAttributes(logsb, h);

            // A user named in the filter file adds its id to keepuser; a user whose id is not
            // there is not written, though it still enters userlist, userperm and maxuserid.
            if(keepuser != null) {
              if(keepname.contains(username)) keepuser.add(uid);
              if(!keepuser.contains(uid)) logsb.reset();
            }
            break;
          }

          // The line is lowercased and kept only when it begins with a wanted project name
          // followed directly by a digit; with a rename only the name part changes, so "docs12"
          // becomes "manual12", and without one the echoed record stays.
          case 17: {
            // entry name rename
            boolean norew = false;
            String str = dcreadline(f);
            str = str.toLowerCase();
            
            Iterator<String> it = wantprojs.keySet().iterator();
            String wpj = null;
            while(it.hasNext()) {
              if(str.startsWith(wpj = it.next()) && Character.isDigit(str.charAt(wpj.length()))) {
                norew = true;
                break;
              }
            }
            if(!norew) {
              logsb.reset();
              break;
            }
            String newpj;
            if( (newpj = getNewProjName(wpj)) != null) {
              logsb.reset();
              logsb.writeshort((short)type);
              logsb.writestringUTF8(newpj);
              logsb.writestringUTF8(str.substring(wpj.length()));
              logsb.writestringUTF8("\n");
            }
            break;
          }

          // A 16-digit fqid and a line, written with the new fqid only when its project is kept.
          case 18: {
            long l = dchexbytes(f, 16);
            String str = dcreadline(f);
            logsb.reset();
            if(isEntryInJournal(l)) {
              logsb.writeshort((short)type);
              logsb.writelong(getNewFqid(l));
              logsb.writestringUTF8(str);
              logsb.write('\n');
            }
            break;
          }
            
          // After the 4-digit length and one skipped byte, readAttributes parses the table. Only a
          // master writes it, as a short size that includes servio's padding, the padding itself
          // and the serialized attributes.
          case 19: {
            // journal attributes
              len = (int)dchexbytes(f, 4);
              f.skipBytes(1);
              Hashtable<String,String> h = servio.readAttributes(new Hashtable<>(), f);
              Hashtable<String, String> oth = null;
              if(!setprojprocessing) oth = othergproj.global_props;
              h = process_journal_attributes(h, oth);
              global_props = h;
              logsb.reset();
              if(!h.isEmpty() && master) {
                 servio nsb = new servio();
                 servio.writeAttributes(nsb, h);
                 byte[] b = nsb.getData();
                 logsb.writeshort((short)type);
                 logsb.writeshort((short)(b.length + servio.szpad()));
                 logsb.writepad();
                 logsb.write(b);
                 nsb.close();
              }
              break;
          }
          case 0xFFFF:
            // end of record
            dcreadbytes(f, 1);
            lp = false;
            break;
          default:
             logAndConsole.println( "\nUnknown token in non-entry type " + type + "@" + f.getFilePointer() );
             throw new TractionRuntimeException( 
                     "Can't process token in non-entry type " +
                     type + " at " + f.getFilePointer() );
        }
      }

      cursb.write(logsb.getData());
      logsb = cursb;
      writerec = true;
      continue;
    }


    int pj = Integer.parseInt(header.substring(0,4),16);
    
    // The last 8 hex digits are the author id; 0xFFFFFFFF becomes -1 and 0xFFFFFF82 becomes -126,
    // their int values, and neither is translated.
    long userid = Long.parseLong(header.substring(28),16);
    if(userid == 0xFFFFFFFFL) userid = -1;
    else if(userid == 0xFFFFFF82L) userid = -126;
    
    // Only for a kept project is the header rewritten: writeshort of the new project id in place
    // of the first four hex digits, and the author id through writeint when translated; when
    // filtering, the author also joins keepuser. For other projects the items are still parsed to
    // move past them, then discarded.
    if(isProjectInJournal(pj)) {
      final Integer useridobj = Integer.valueOf((int)userid);
      
      if(keepuser != null) keepuser.add(useridobj);

      logsb.reset();
      logsb.writeshort((short)getNewProjId(pj));
      int i;
      for(i=4;i<28;i++) logsb.write(header.charAt(i));
      Integer nid;
      if(xlateuserlist == null || userid == -1 || userid == -126) {
        for(i=28;i<header.length();i++) logsb.write(header.charAt(i));
      } else {
        final Integer fid = Integer.valueOf((int)userid);
        nid = xlateuserlist.get(fid);
        if(nid == null) System.err.println("Something is wrong - can't find xlate uid "+userid);
        else logsb.writeint(nid.intValue());
      }
    }
    
    servio cursb = new servio();
    while(true) {
      cursb.write(logsb.getData());
      logsb.close();
      logsb = new servio();

      // Each item starts with a 4-digit type, an 8-digit index and a 16-digit offset, except that
      // 0xFFFF ends the entry.
      int type = (int)dchexbytes(f, 4);
      if(type == 0xFFFF) {
        // end of entry
        dcreadbytes(f, 1);
        break;
      }
      long index = dchexbytes(f, 8);
      long offset = dchexbytes(f, 16);
      switch(type) {
      // index is the category count, with the first two ids packed into offset. An unmapped id is
      // replaced by the last unchecked one, which is checked at the same slot, so order can
      // change: [A, B, C] with B unmapped gives [A', C']. A single remaining id is written with a
      // 0 after it, and none drops the item.
      case 1: {
        // categories: the first two are packed into offset
        int [] newcats = new int[(int)index];
        for(int i=0;i<index;i++) {
          int cid;
          if(i < 2) {
            if(i == 0) cid = (int)(offset>>32);
            else cid = (int)(offset&0xffffffffL);
          } else {
            cid = (int)dchexbytes(f, 8);
          }
          newcats[i] = cid;
        }


        for(int i=0;i<index;i++) {
          newcats[i] = getNewCatId(newcats[i]);
          if(newcats[i] == -1) {
            newcats[i] = newcats[(int)index-1];
            i--;
            if((--index) == 0) break;
          }
        }


        logsb.reset();
        if(index > 0) {
          logsb.writeshort((short)1);
          logsb.writeint((int)index);
          if(index == 1) {
            logsb.writeint(newcats[0]);
            logsb.writeint(0);
          } else {
            for(int i=0;i<index;i++) {
              logsb.writeint(newcats[i]);
            }
          }
        }
        break;
      }
      // Carries only the common fields and is copied as echoed.
      case 4:
        break;
      // index chooses the layout: for 1 and 4 offset holds the project above bit 16, otherwise
      // above bit 32. A second fqid follows, -1 meaning none, and indexes 5, 6, 10 and 14 add an
      // 8-digit value, mapped like a category id for 5. Any unmapped project drops the whole link.
      case 5: {
        // link
        long dobj = dchexbytes(f, 16);
        int doitid = (int)dchexbytes(f, 4);
        boolean skip = false;
        long newso;
        if(index==1||index==4)
        {
          if((newso = getNewProjId((int)(offset >> 16))) == -1) skip = true;
          newso <<= 16;
          newso |= offset&0xffff;
        } else {
          if((newso = getNewProjId((int)(offset >> 32))) == -1) skip = true;
          newso <<= 32;
          newso |= offset&0xffffffffL;
        }

        if(dobj != -1) {
          long newdo;
          if((newdo = getNewProjId((int)(dobj >> 32))) == -1) skip = true;
          dobj = newdo << 32 | dobj&0xffffffffL;
        }

        int misc = -1;
        if(index == 6 || index == 5 || index == 10 || index == 14) {
          misc = (int)dchexbytes(f, 8);
          if(index == 5) {
            int nc;
            if((nc = getNewProjId(misc >> 16)) == -1) skip = true;
            else {
              misc = nc << 16 | misc&0xffff;
            }
          }
        }
        logsb.reset();
        if(!skip) {
          logsb.writeshort((short)5);
          logsb.writeint((int)index);
          logsb.writelong(newso);
          logsb.writelong(dobj);
          logsb.writeshort((short)doitid);
          if(index == 6 || index == 5 || index == 10 || index == 14) {
            logsb.writeint(misc);
          }
        }
        break;
      }
      // Indexes above 4 carry index minus 4 more 4-digit values, copied as echoed.
      case 6:
        if(index > 4) { for(int i=0;i<(index-4);i++) { dchexbytes(f, 4); } }
        break;
      // The body's fqid is the first 12 hex digits of the header, project and entry number
      // together.
      case 16:
        readbody(f, Long.parseLong(header.substring(0,12),16));
        break;

      default:
        logAndConsole.println("\nUnknown token " + type );
        logAndConsole.println( f.getFilePointer() );
         throw new TractionRuntimeException(
                 "Can't process unknown token type " + type +
                 " at " + f.getFilePointer() );
      }
    }

    cursb.write(logsb.getData());
    logsb = cursb;
    // Unless this entry's project is kept, the outer loop goes on to the next record.
    if(isProjectInJournal(pj)) writerec = true;
  }
  } catch (EOFException e) {
    // An EOFException anywhere, even in the middle of a record, ends the scan the same way as the
    // end of the file.
    curdate = null;
  }
    return(curdate);
  }

  /**
   * Valid after nextEntry returned non-null; the next nextEntry call replaces the buffer.
   */
  servio getEntry() {
    return(logsb);
  }
}
