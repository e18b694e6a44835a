/*
 * Converts a binary journal into line-based text, record by record, from an optional start offset
 * to an optional end offset or the end of the file. do_main reads each record's fixed-width hex
 * header. Administration records become ADM…EADM blocks of USER, PROJ, CAT and other lines, and
 * all other records become MSG…EMSG blocks whose body tokens readbody decodes through
 * dcreadstring. Category records fill the cats table and the per-project verb maps, so they must
 * come before the entries that are checked or filled in against them. When an unknown token
 * appears, resync copies the raw bytes up to the next record into a side file, and output
 * continues in a new numbered text file.
 */
package util.journal;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.BufferedRandomAccessFile;
import com.bralatix.sdk.util.log.DebugWriter;
import com.bralatix.sdk.util.log.LogOptions;
import com.bralatix.sdk.util.log.LogWriter;
import com.bralatix.sdk.util.log.OtherLogOptions;
import com.bralatix.sdk.util.log.TeeLogWriter;
import com.tractionsoftware.commons.util.ThreadsUtil;

import core.traction.Engine;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import tsi.atom.TsiDbAtomUtil;
import tsi.entry;
import tsi.journal.servio;

import util.admin.Util;

/**
 * j2aFix.java
 * ----------
 *   Journal decoder (binary to text)
 *   
 *   Converts a binary journal into a text-based journal for use with atom.Import
 *   
 * Overview
 * --------
 *   It reads a binary journal file and writes out an atomised 
 *   text data file for import into atom. 
 *       
 * Usage
 * -----
 *
 *   java -cp $CP util.journal.j2aFix
 *   
 *   with parameters:
 *      [-createcat catid catname]  -- Insert a category into the output
 *      [-fixcats]                  -- Insert missing category ids before reference categories into the output
 *      [-checkcats]                -- Warn about references to unknown categories
 *      [-ignorebadcats]            -- Drop bad categories
 *      [-skipeom #]                -- Skip past # entry ends before decoding
 *      inputfile                   -- the binary journal
 *      outputfile                  -- the output text file, readable by atom.Import
 *      [offset [endoffset]]        -- start and end positions in the journal
 *      
 */
public class j2aFix 
{
  /**
   * Token codes returned by dcreadstring and dispatched in readbody; each is below 0x80 except the
   * two markers at the end, because dcreadstring treats a first byte of 0x80 or more as a
   * length-form flag.
   */
  static final int TextTypeRaw           = 0;
  static final int TextTypeNL            = 1;
  static final int TextTypeMark          = 2;
  static final int TextTypeErr           = 3;
  static final int TextTypeTag           = 4;
  static final int TextTypeRawW          = 5;
  static final int TextTypeItemS         = 8;
  static final int TextTypeItemE         = 9;
  static final int TextTypeCat           = 32;
  static final int TextTypeURL           = 33;
  static final int TextTypeURLA          = 34;
  static final int TextTypeURLB          = 35;
  static final int TextTypeImgRef        = 36;
  static final int TextTypeTraction      = 37;
  static final int TextTypeTractionV     = 38;
  static final int TextTypeURLimp        = 39;
  static final int TextTypeCatOn         = 40;
  static final int TextTypeCatOff        = 41;
  static final int TextTypeRel           = 42;
  static final int TextTypeRecat         = 43;
  static final int TextTypeSumm          = 44;
  static final int TextTypeEffectivity   = 46;
  static final int TextTypeAdmin         = 50;
  static final int TextTypeEmailHeader   = 51;
  static final int TextTypeEmailBody     = 52;
  static final int TextTypeInflator      = 60;
  static final int TextTypeInternal      = 61;
  static final int TextTypeEntryProperties  = 62;
  static final int TextTypeConfigureToken = 63;
  static final int TextTypeWikiLink      = 64;
  static final int TextTypeWikiLinkOp    = 65;
  static final int TextTypeLink          = 66;
  static final int TextTypeLinkOptions   = 67;
  static final int TextTypeParsedConfig  = 69;
  static final int TextTypeOpaqueType    = 70;
  static final int TextTypeTractionU     = 71;
  
  /**
   * First byte that selects the long form in dcreadstring: the real code follows in the next byte
   * and the length in an int.
   */
  static final int TextTypeLongStr       = 254;
  
  /**
   * First byte that dcreadstring returns at once with no length or payload; it ends a body token
   * stream and also ends a ParsedConfig item list.
   */
  static final int TextTypeEOF           = 255;
  

  /**
   * Running total of the string lengths of Inflator, Internal, EntryProperties and Effectivity
   * tokens, printed after "Done." when decoding finishes.
   */
  static int sum = 0;

  /**
   * Option flags set by main; since main tests only argv[0], at most one of them is on in a run.
   */
  static boolean fixcats = false;
  static boolean checkcats = false;
  static boolean ignorebadcats = false;
  /**
   * Zero means no category is created; otherwise this id is written as an extra CAT right after
   * the category whose id is one less.
   */
  static int createcat = 0;
  static String createcatname = "dummy";


  private static final String LOG_FILE_NAME = "j2aFix.log";
  /**
   * Puts the log file in the logs subdirectory of the working directory when that directory
   * exists, otherwise directly in the working directory.
   */
  private static final LogOptions getLogOptions() {
    final File workingDir = Engine.env.getWorkingDirectory();
    final File logsDir = new File(workingDir, "logs");
    if (logsDir.exists()) {
      return OtherLogOptions.createInstanceForCustomLogFile(
          "getproj", new File(logsDir, LOG_FILE_NAME), true);
    }

    return OtherLogOptions.createInstanceForCustomLogFile(
        "getproj", new File(workingDir, LOG_FILE_NAME), true);
  }

  private static final LogWriter getLogWriter() {
    return new LogWriter(getLogOptions());
  }

  /**
   * Formats the millisecond timestamps of ADM and MSG headers and of Effectivity tokens.
   */
  DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:S Z");

  /**
   * Current text output; after an unknown token it is closed and replaced by the numbered file
   * that resync returns, and it is closed when decoding ends.
   */
  BufferedRandomAccessFile outf;

  /**
   * Counter for side-file names: each resync uses cur_index for the raw copy and cur_index + 1 for
   * the next text file, then callers add 2, giving -0-raw, -1-txt, -2-raw, -3-txt and so on.
   */
  int cur_index = 0;
  
  /**
   * Category ids mapped to names, filled from administration CAT records and from -fixcats
   * placeholders; -checkcats and -ignorebadcats test entry references against it, so an id defined
   * only later in the journal counts as bad.
   */
  Hashtable<Integer, String> cats = new Hashtable<>();

  /**
   * Reads num bytes, each widened to a char from 0 to 255. At end of file read() returns -1, whose
   * char cast is 0xFFFF, so the range test raises EOFException; do_main relies on that exception
   * to finish normally.
   */
  private String dcreadbytes(BufferedRandomAccessFile f, int num) throws IOException {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < num; i++) {
      char c = ((char) f.read());
      if ((c < 0) || (c > 255))
        throw new EOFException();
      sb.append(c);
    }
    return sb.toString();
  }

  /**
   * Parses a fixed-width uppercase hex field of num digits, e.g. "00FF" with num 4 gives 255; text
   * that is not hex raises NumberFormatException.
   */
  private long dchexbytes(BufferedRandomAccessFile f, int num) throws IOException {
    String str = dcreadbytes(f, num);
    // Sixteen F digits exceed Long.MAX_VALUE, so Long.parseLong would throw; this value is mapped
    // to -1 instead.
    if ((num == 16) && (str.equals("FFFFFFFFFFFFFFFF"))) {
      return -1;
    }

    return Long.parseLong(str, 16);
  }

  /**
   * Reads one tagged string (a first byte, a length, then the payload) and returns the token code.
   * A first byte below 0x80 is the code, with a one-byte length. 0xFE is followed by the code byte
   * and an int length. 0xFF is returned at once and leaves sb untouched. Any other byte of 0x80 or
   * more gives the code minus 0x80 with a short length, so 0x81 means code 1. Passing null for sb
   * reads and discards the text.
   */
  private int dcreadstring(BufferedRandomAccessFile f, StringBuffer sb) throws IOException {

    String str;

    int cmd = servio.readunsignedbyte(f);

    int len;

    if (cmd >= 0x80) {
      if (cmd == 0xFF) {
        return cmd;
      }
      else if (cmd == 0xFE) {
        cmd = servio.readunsignedbyte(f);
        len = servio.readint(f);
      } 
      else {
        len = servio.readshort(f);
        cmd -= 0x80;
      }
    } 
    else {
      len = servio.readunsignedbyte(f);
    }

    // Code 1 payloads are raw bytes decoded as CP1252; all other codes go through
    // servio.readstringUTF8 with the same length.
    if (cmd == TextTypeNL) {
      byte b[] = new byte[len];
      f.read(b);
      str = new String(b, "CP1252");
    } 
    else {
      str = servio.readstringUTF8(f, len);
    }
    if (sb != null)
      sb.append(str);

    return cmd;
  }

  // COPY A STRING FROM FILE
  void rwstring(BufferedRandomAccessFile f) throws IOException {
    // Used where a token is followed by a fixed number of further strings; each follow-on string
    // is written with its own code as the TOK number.
    StringBuffer sb = new StringBuffer();
    int cmd = dcreadstring(f, sb);
    servio.writestringUTF8(outf, "    TOK" + cmd + " " + sb.toString() + "\n");
  }
  
  
  /**
   * Reads one number per line from a file in the working directory; lines that do not parse become
   * -1 and are dropped along with any other negative value. A read failure prints the stack trace
   * and yields an empty set, so the verb lookups then find no ids.
   */
  private static final Set<Long> readFqids(final String fileName) {
    try (Stream<String> lines = Files.lines(new File(Engine.env.getWorkingDirectory(), fileName).toPath(),
        StandardCharsets.UTF_8)) {
      return lines
          .mapToLong(str -> NativeTypeConversion.stringToLong(str, -1L))
          .filter(l -> l >= 0L)
          .boxed()
          .collect(Collectors.toSet());
    } catch (final IOException e) {
      e.printStackTrace();
    }

    return new HashSet<>();
  }

  /**
   * Lazy caches, each loaded on first use; the get*VerbId methods remove ids from them, so each
   * listed entry has its misc id filled at most once per run.
   */
  private Set<Long> processFqids = null;

  private final Set<Long> getProcessFqids() {
    if (processFqids == null) {
      processFqids = readFqids("fqids-processes.txt");
    }
    return processFqids;
  }

  private Set<Long> sigIds = null;

  private final Set<Long> getSigFqids() {
    if (sigIds == null) {
      sigIds = readFqids("fqids-sigs.txt");
    }
    return sigIds;
  }

  private Set<Long> sigreqIds = null;

  private final Set<Long> getSigreqFqids() {
    if (sigreqIds == null) {
      sigreqIds = readFqids("fqids-sigreqs.txt");
    }
    return sigreqIds;
  }

  private Set<Long> ipIds = null;

  private final Set<Long> getIpIds() {
    if (ipIds == null) {
      ipIds = readFqids("fqids-ips.txt");
    }
    return ipIds;
  }

  private Set<Long> followUpTaskIds = null;

  private final Set<Long> getFollowUpTaskIds() {
    if (followUpTaskIds == null) {
      followUpTaskIds = readFqids("fqids-followuptasks.txt");
    }
    return followUpTaskIds;
  }

  private Set<Long> taskIds = null;

  private final Set<Long> getTaskIds() {
    if (taskIds == null) {
      taskIds = readFqids("fqids-tasks.txt");
    }
    return taskIds;
  }

  private Set<Long> eventIds = null;

  private final Set<Long> getEventIds() {
    if (eventIds == null) {
      eventIds = readFqids("fqids-events.txt");
    }
    return eventIds;
  }


  /**
   * readbody calls this once per body; a hit makes it write a tom_process type token before any
   * other token.
   */
  private final boolean shouldConvertToProcess(final long pid, final long mid) {
    if (getProcessFqids().contains(getFqid(pid, mid))) {
      return true;
    }

    return false;
  }

  /**
   * Project id part of a verb category's id, mapped to that category id and filled as admin CAT
   * records are read. A later category of the same name in the same project replaces the earlier
   * one, and entries decoded before the category appears find no verb.
   */
  private final Map<Integer, Integer> pid2signsVerbId = new HashMap<>();
  private final Map<Integer, Integer> pid2sigreqVerbId = new HashMap<>();
  private final Map<Integer, Integer> pid2implementsVerbId = new HashMap<>();
  private final Map<Integer, Integer> pid2followsUpOnVerbId = new HashMap<>();
  private final Map<Integer, Integer> pid2tasksVerbId = new HashMap<>();
  private final Map<Integer, Integer> pid2schedulesVerbId = new HashMap<>();

  /**
   * Keyed by the project part that TsiDbAtomUtil derives from the category id, and looked up later
   * with the entry's pid; the other register methods follow the same pattern.
   */
  private final void registerSignsVerb(final int catid) {
    final int pid = TsiDbAtomUtil.projectIdPartFromLabelNameId(catid);
    log.println("Found signs verb for " + pid + " = " + catid);
    pid2signsVerbId.put(pid, catid);
  }

  private final void registerSigreqVerb(final int catid) {
    final int pid = TsiDbAtomUtil.projectIdPartFromLabelNameId(catid);
    log.println("Found sigreg verb for " + pid + " = " + catid);
    pid2sigreqVerbId.put(pid, catid);
  }

  private final void registerImplementsVerb(final int catid) {
    final int pid = TsiDbAtomUtil.projectIdPartFromLabelNameId(catid);
    log.println("Found implements verb for " + pid + " = " + catid);
    pid2implementsVerbId.put(pid, catid);
  }

  private final void registerFollowsUpOnVerb(final int catid) {
    final int pid = TsiDbAtomUtil.projectIdPartFromLabelNameId(catid);
    log.println("Found followsupon verb for " + pid + " = " + catid);
    pid2followsUpOnVerbId.put(pid, catid);
  }

  private final void registerTasksVerb(final int catid) {
    final int pid = TsiDbAtomUtil.projectIdPartFromLabelNameId(catid);
    log.println("Found tasks verb for " + pid + " = " + catid);
    pid2tasksVerbId.put(pid, catid);
  }

  private final void registerSchedulesVerb(final int catid) {
    final int pid = TsiDbAtomUtil.projectIdPartFromLabelNameId(catid);
    log.println("Found schedules verb for " + pid + " = " + catid);
    pid2schedulesVerbId.put(pid, catid);
  }

  /**
   * Narrows both parts to int and combines them with entry.fqid; the result is the key format of
   * all the fqid sets.
   */
  private static final long getFqid(final long pid, final long mid) {
    return entry.fqid((int) pid, (int) mid);
  }

  /**
   * Type of the entry being decoded. It is cleared at each MSG, set to tom_process on conversion,
   * set by an OpaqueType token only while still null, and overwritten by any entry class found in
   * EntryProperties. TYPEMETA handling reads it, so only types seen earlier in the same entry's
   * token stream count.
   */
  private String lastType = null;

  /**
   * Captures the value after _class= up to a comma or double quote, e.g. "_class=task,x=1" yields
   * task.
   */
  private static final Pattern ENTRY_CLASS_PROPERTY = Pattern.compile("_class=([^,\"]+)");

  /**
   * Returns null for blank input, no match, a blank value, or the values _default and related, so
   * those never change lastType.
   */
  private static final String getEntryClassName(final String entryPropsToken) {
    if (StringUtils.isBlank(entryPropsToken)) {
      return null;
    }

    final Matcher m = ENTRY_CLASS_PROPERTY.matcher(entryPropsToken);
    if (m.find()) {
      final String ecName = m.group(1);
      if ("_default".equals(ecName) || "related".equals(ecName)) {
        return null;
      }

      return StringUtils.defaultIfBlank(ecName, null);
    }

    return null;
  }

  /**
   * Returns the signs verb id only when the project has one registered and the entry's fqid is
   * still in fqids-sigs.txt; the fqid is removed on success, so a second call for the same entry
   * returns 0. Zero means nothing was found. The five methods below differ only in map, id file
   * and log text.
   */
  private final int getSignsVerbId(final long pid, final long mid) {
    final Integer signVerbId = pid2signsVerbId.get((int) pid);
    if (signVerbId == null) {
      log.println("Couldn't find signs verb for " + pid);
      return 0;
    }

    final long fqid = getFqid(pid, mid);
    if (getSigFqids().remove(fqid)) {
      return signVerbId;
    }

    // else
    log.println("MSG " + pid + " " + mid + " (" + fqid + ") does not appear to be in the set of known signature entries.");
    return 0;
  }

  private final int getSigreqVerbId(final long pid, final long mid) {
    final Integer sigreqVerbId = pid2sigreqVerbId.get((int) pid);
    if (sigreqVerbId == null) {
      log.println("Couldn't find sigreq verb for " + pid);
      return 0;
    }

    final long fqid = getFqid(pid, mid);
    if (getSigreqFqids().remove(fqid)) {
      return sigreqVerbId;
    }

    // else
    log.println("MSG " + pid + " " + mid + " (" + fqid + ") does not appear to be in the set of known sigreq entries (maybe it was erased?).");
    return 0;
  }

  private final int getImplementsVerbId(final long pid, final long mid) {
    final Integer implementsVerbId = pid2implementsVerbId.get((int) pid);
    if (implementsVerbId == null) {
      log.println("Couldn't find implements verb for " + pid);
      return 0;
    }

    final long fqid = getFqid(pid, mid);
    if (getIpIds().remove(fqid)) {
      return implementsVerbId;
    }

    // else
    log.println("MSG " + pid + " " + mid + " (" + fqid + ") does not appear to be in the set of known IP entries (maybe it was erased?).");
    return 0;
  }

  private final int getFollowsUpOnVerbId(final long pid, final long mid) {
    final Integer followsUpOnVerbId = pid2followsUpOnVerbId.get((int) pid);
    if (followsUpOnVerbId == null) {
      log.println("Couldn't find followsupon verb for " + pid);
      return 0;
    }

    final long fqid = getFqid(pid, mid);
    if (getFollowUpTaskIds().remove(fqid)) {
      return followsUpOnVerbId;
    }

    // else
    log.println("MSG " + pid + " " + mid + " (" + fqid + ") does not appear to be in the set of known follow-up task entries (maybe it was erased?).");
    return 0;
  }

  private final int getTasksVerbId(final long pid, final long mid) {
    final Integer tasksVerbId = pid2tasksVerbId.get((int) pid);
    if (tasksVerbId == null) {
      log.println("Couldn't find tasks verb for " + pid);
      return 0;
    }

    final long fqid = getFqid(pid, mid);
    if (getTaskIds().remove(fqid)) {
      return tasksVerbId;
    }

    // else
    log.println("MSG " + pid + " " + mid + " (" + fqid + ") does not appear to be in the set of known task entries (maybe it was erased?).");
    return 0;
  }

  private final int getSchedulesVerbId(final long pid, final long mid) {
    final Integer schedulesVerbId = pid2schedulesVerbId.get((int) pid);
    if (schedulesVerbId == null) {
      log.println("Couldn't find schedules verb for " + pid);
      return 0;
    }

    final long fqid = getFqid(pid, mid);
    if (getEventIds().remove(fqid)) {
      return schedulesVerbId;
    }

    // else
    log.println("MSG " + pid + " " + mid + " (" + fqid + ") does not appear to be in the set of known event entries (maybe it was erased?).");
    return 0;
  }


  /**
   * Decodes one body token stream up to the 255 token, writing each token as a "    TOK<code>"
   * line. Returns 0 at the normal end. Returns -1 after an unknown code; by then outf has been
   * replaced by a new numbered file and f points at the next record header, so the caller must go
   * straight to the next record.
   */
  int readbody(BufferedRandomAccessFile f, String ofile, long pid, long mid) throws IOException {

    boolean convertedToProcess = false;

    // Conversion writes a tom_process type token before any body token; OpaqueType tokens later in
    // the same body are then dropped, so only this type token is written.
    if (shouldConvertToProcess(pid, mid)) {
      log.println("MSG " + pid + " " + mid + " (" + getFqid(pid, mid) + ") is being converted to a process.");
      servio.writestringUTF8(outf, "    TOK" + TextTypeOpaqueType + " tom_process" + "\n");
      lastType = "tom_process";
      convertedToProcess = true;
    }

    String customType;
    String amt;
    short typ;
    String lstr;

    boolean loop = true;

    tagLoop: while (loop) {
      StringBuffer nsb = new StringBuffer();

      // Saved before the code byte so that a bad token's raw copy begins at its first byte.
      long fpos = f.getFilePointer();

      int cmd = dcreadstring(f, nsb);

      switch (cmd) {

      // Tokens whose whole content is the tagged string; they are copied unchanged.
      case TextTypeNL:
      case TextTypeMark:
      case TextTypeErr:
      case TextTypeTag:
      case TextTypeRawW:
      case TextTypeItemS:
      case TextTypeItemE:
      case TextTypeURL:
      case TextTypeTraction:
      case TextTypeRel:
      case TextTypeAdmin:
      case TextTypeURLimp:
        servio.writestringUTF8(outf, "    TOK" + cmd + " " + nsb.toString() + "\n");
        break;
      case TextTypeCat:
      case TextTypeCatOn:
      case TextTypeCatOff:
        // CHECK FOR PRESENCE OF CATEGORY
        boolean writeout = true;
        // The string holds the category id in hex; the high 16 bits are reported as the project
        // and the low 16 as the category, e.g. 30005 gives project 3, category 5. Without either
        // check option every reference is written.
        if (checkcats || ignorebadcats) {
          // COMPUTE CAT ID
          int catid = Integer.parseInt(nsb.toString(), 16);
          if (cats.get(catid) == null) {
            // BAD CAT
            int projid = (catid >> 16) & 65535;
            int catoff = ((catid) & 65535);
            // CHECK IGNORE FLAG
            if (ignorebadcats) {
              // IGNORE THIS CATEGORY
              writeout = false;
            }
            else { // JUST WARN ABOUT IT
              System.err.println("Warning - Bad category reference."//
                  + "  Project#"//
                  + projid //
                  + " Category#" //
                  + catoff + "(" //
                  + catid //
                  + ") in "//
                  + pid //
                  + "-"//
                  + mid);
            }
          }
        }
        // SEE IF WE ARE WRITING OUT THE CATEGORY
        if (writeout) {
          servio.writestringUTF8(outf, "    TOK" + cmd + " " + nsb.toString() + "\n");
        }
        break;
      // URLA carries one follow-on string, URLB four and TractionV two, each copied by rwstring.
      case TextTypeURLA:
        servio.writestringUTF8(outf, "    TOK" + cmd + " " + nsb.toString() + "\n");
        rwstring(f);
        break;
      case TextTypeURLB:
        servio.writestringUTF8(outf, "    TOK" + cmd + " " + nsb.toString() + "\n");
        rwstring(f);
        rwstring(f);
        rwstring(f);
        rwstring(f);
        break;
      case TextTypeImgRef:
        servio.writestringUTF8(outf, "    TOK" + cmd + " " + nsb.toString() + "\n");
        break;
      case TextTypeTractionV:
        servio.writestringUTF8(outf, "    TOK" + cmd + " " + nsb.toString() + "\n");
        rwstring(f);
        rwstring(f);
        break;
      case TextTypeEmailBody:
        servio.writestringUTF8(outf, "    TOK" + cmd + " " + nsb.toString() + "\n");
        break;
      // Raw text is wrapped in ~ delimiters with each ~ inside doubled, e.g. a~b becomes "~ a~~b
      // ~", so a lone ~ can only be a delimiter.
      case TextTypeRaw:
        // OUTPUT WHAT WE READ
        String str = nsb.toString();
        servio.writestringUTF8(outf, "    TOK" + cmd + " ~ " + str.replaceAll("~", "~~") + " ~\n");
        break;
      // Layout: the token string, a second tagged string, a 4-digit hex pair count, then that many
      // key and value strings. The count line is written first, then the second string, then the
      // pairs.
      case TextTypeConfigureToken:
        StringBuffer nsb1 = new StringBuffer();
        dcreadstring(f, nsb1);
        int num = (int) dchexbytes(f, 4);
        servio.writestringUTF8(outf, "    TOK" + cmd + " [" + num + " ARG] " + nsb.toString() + "\n");
        servio.writestringUTF8(outf, "    TOK" + cmd + " " + nsb1.toString() + "\n");
        while (num > 0) {
          num--;
          // COPY KEY AND DATA
          rwstring(f);
          rwstring(f);
        }
        break;
      // A 4-digit hex count of items, each with a 4-digit hex type: type 1 has one string, type 2
      // two strings, and types 3 and 4 two 16-digit hex numbers; other types read nothing further.
      case TextTypeSumm:
        num = (int) dchexbytes(f, 4);
        servio.writestringUTF8(outf, "    TOK" + cmd + " " + num + "\n");
        while (num-- > 0) {
          int type = (int) dchexbytes(f, 4);
          switch (type) {
          case 1:
            StringBuffer sb = new StringBuffer();
            dcreadstring(f, sb);
            servio.writestringUTF8(outf, "    TOK" + cmd + " " + type + " " + sb.toString() + "\n");
            break;
          case 2:
            sb = new StringBuffer();
            dcreadstring(f, sb);
            servio.writestringUTF8(outf, "    TOK" + cmd + " " + type + " " + sb.toString() + "\n");
            sb = new StringBuffer();
            dcreadstring(f, sb);
            servio.writestringUTF8(outf, "    TOK" + cmd + " " + type + " " + sb.toString() + "\n");
            break;
          case 3:
            long s1 = dchexbytes(f, 16);
            long s2 = dchexbytes(f, 16);
            servio.writestringUTF8(outf, "    TOK" + cmd + " " + type + " " + s1 + " " + s2 + "\n");
            break;
          case 4:
            long i1 = dchexbytes(f, 16);
            long i2 = dchexbytes(f, 16);
            servio.writestringUTF8(outf, "    TOK" + cmd + " " + type + " " + i1 + " " + i2 + "\n");
            break;
          }
        }
        break;
      // Copied as they are; their lengths are added to the running sum.
      case TextTypeInflator:
      case TextTypeInternal:
        servio.writestringUTF8(outf, "    TOK" + cmd + " " + nsb.toString() + "\n");
        sum += nsb.length();
        break;
      // Ignored after conversion to a process; otherwise the first type seen sets lastType, but
      // the token is written every time.
      case TextTypeOpaqueType:
        if (!convertedToProcess) {
          customType = nsb.toString();
          if (lastType == null) {
            lastType = customType;
          }
          servio.writestringUTF8(outf, "    TOK" + cmd + " " + nsb.toString() + "\n");
        }
        break;
      // Items follow until a 255 byte. Each has a type byte and a second byte written as a number,
      // then a tagged string for type 1 or a 16-digit hex number for type 0. An unknown type only
      // prints a warning and reads no value.
      case TextTypeParsedConfig:
        servio.writestringUTF8(outf, "    TOK" + cmd + " " + nsb.toString() + "\n");
        // BODY PARSED CONFIG --- 
        int itype = 0;
        StringBuffer strv = null;
        long longval = 0;
        while (true) {
          itype = servio.readunsignedbyte(f);
          servio.writestringUTF8(outf, "    " + itype);
          if (itype == TextTypeEOF) {
            servio.writestringUTF8(outf, "\n");
            break;
          }
          servio.writestringUTF8(outf, " " + servio.readunsignedbyte(f));
          switch (itype) {
          // 01 is an octal literal equal to 1.
          case 01:
            strv = new StringBuffer();
            dcreadstring(f, strv);
            servio.writestringUTF8(outf, " " + strv.toString());
            break;
          case 0:
            longval = dchexbytes(f, 16);
            servio.writestringUTF8(outf, " " + longval);
            break;
          default:
            System.err.println("Unknown ParsedConfig Type");
          }
          servio.writestringUTF8(outf, "\n");
        }
        break;
      // The first four characters are a hex op type; when bit 0x04 or 0x10 is set, one more string
      // follows, e.g. "0010…" gives 16, and 16 & 0x14 is nonzero.
      case TextTypeWikiLinkOp:
        servio.writestringUTF8(outf, "    TOK" + cmd + " " + nsb.toString() + "\n");
        short optype = Short.parseShort(nsb.toString().substring(0,4), 16);
        if ((optype & (short)(0x14)) != 0) {
          nsb1 = new StringBuffer();
          dcreadstring(f, nsb1);
          servio.writestringUTF8(outf, "    TOK" + cmd + " " + nsb1.toString() + "\n");
        }
        break;
      // String layout: two hex digits of link type, four hex digits of key/value pair count, then
      // text. E.g. "220002abc" gives type 34, 2 pairs and text abc; four pair strings follow, then
      // one string always, then one more because 34 is TextTypeURLA.
      case TextTypeLink:
        lstr = nsb.toString();
        typ = Short.parseShort(lstr.substring(0, 2), 16);
        amt = nsb.toString().substring(2, 6);
        short len1;
        // A count starting with F is taken as -1, meaning no pairs; Short.parseShort would reject
        // a value such as FFFF.
        if (amt.charAt(0) == 'F') {
          len1 = -1;
        }
        else {
          len1 = Short.parseShort(amt, 16);
        }
        servio.writestringUTF8(outf, "    TOK" + cmd + " " + typ + " " + len1 + " " + lstr.substring(6) + "\n");
        if (len1 > 0) {
          while (len1-- > 0) {
            // COPY KEY AND DATA
            rwstring(f);
            rwstring(f);
          }
        }
        rwstring(f);
        // Extra strings by link type: one for URLA, three for URLB and ImgRef, one for TractionV,
        // WikiLink and TractionU, and none for other types.
        switch (typ) {
        case TextTypeURLA:
          rwstring(f);
          break;
        case TextTypeURLB:
        case TextTypeImgRef:
          rwstring(f);
          rwstring(f);
          rwstring(f);
          break;
        case TextTypeTractionV:
        case TextTypeWikiLink:
        case TextTypeTractionU:
          rwstring(f);
          break;
        }
        break;
      // The entry class parsed from the properties string overrides any lastType set by an earlier
      // OpaqueType token.
      case TextTypeEntryProperties:
        // HANDLE ENTRY PROPS TO FETCH TYPE
        String s = nsb.toString();
        servio.writestringUTF8(outf, "    TOK" + cmd + " " + nsb.toString() + "\n");
        String ecName = getEntryClassName(s);
        if (ecName != null) {
          lastType = ecName;
        }
        sum += s.length();
        break;
      // Layout: a 16-digit hex subject, a 4-digit hex sid, then a remove list and an add list,
      // each a 4-digit hex count followed by 8-digit hex category ids. The subject is written back
      // in hex and the ids in decimal.
      case TextTypeRecat:
        long subj = dchexbytes(f, 16);
        short sid = (short) dchexbytes(f, 4);
        servio.writestringUTF8(outf, "    TOK" + cmd + " " + Long.toHexString(subj) + " " + sid + "\n");
        servio.writestringUTF8(outf, "    TOK" + cmd + " remove");
        int n1 = (int) dchexbytes(f, 4);
        while (n1-- > 0) {
          int catid = (int) dchexbytes(f, 8);
          servio.writestringUTF8(outf, " " + catid);
        }
        // The list lines carry no newline of their own; servio.writepad follows each one.
        servio.writepad(outf);
        servio.writestringUTF8(outf, "    TOK" + cmd + " add");
        n1 = (int) dchexbytes(f, 4);
        while (n1-- > 0) {
          int catid = (int) dchexbytes(f, 8);
          servio.writestringUTF8(outf, " " + catid);
        }
        servio.writepad(outf);
        break;
      // After the token string come a second string and two 16-digit hex millisecond timestamps; a
      // field of all F parses to -1 and formats as one millisecond before the epoch.
      case TextTypeEffectivity:
        servio.writestringUTF8(outf, "    TOK" + cmd + " " + nsb.toString() + "\n");

        sum += nsb.length();

        StringBuffer sb = new StringBuffer();
        dcreadstring(f, sb);
        servio.writestringUTF8(outf, "    TOK" + cmd + " " + sb.toString() + "\n");
        long es = dchexbytes(f, 16);
        servio.writestringUTF8(outf, "    TOK" + cmd + " " + df.format(new Date(es)) + "\n");
        long ed = dchexbytes(f, 16);
        servio.writestringUTF8(outf, "    TOK" + cmd + " " + df.format(new Date(ed)) + "\n");
        break;
      // A 4-digit hex count of strings, each written as its own line; a TOK255 line is then added
      // to the output even though no 255 byte is read here.
      case TextTypeEmailHeader:
        num = (int) dchexbytes(f, 4);
        while (num-- > 0) {
          sb = new StringBuffer();
          dcreadstring(f, sb);
          servio.writestringUTF8(outf, "    TOK" + cmd + " " + sb.toString() + "\n");
        }
        servio.writestringUTF8(outf, "    TOK" + TextTypeEOF + "\n");
        break;

      // Ends the body; servio.szpad() bytes after the end byte are skipped before the record's
      // next token header is read.
      case TextTypeEOF:
        // ALWAYS THE END
        servio.writestringUTF8(outf, "    TOK" + cmd + "\n");
        loop = false;
        f.skipBytes(servio.szpad());
        break;
      // An unknown code leaves the rest of the record unreadable, so the bytes from fpos to the
      // next record header go to a raw side file and decoding resumes in a fresh text file.
      default:
        // UNKNOWN TAG -- RESYNC TO NEXT ENTRY
        System.err.println("\n\nBad tag " + cmd + " " + fpos);
        outf.close();
        outf = resync(f, ofile, cur_index, fpos);
        System.err.println("Resyncing to " + f.getFilePointer());
        cur_index += 2;
        return (-1);
      }
    }
    return (0);
  }

  /**
   * Only argv[0] is tested for an option, so at most one option is honoured; each option lowers
   * argc by its own word count and sets firstparam to the index of the journal name. The remaining
   * 2 to 4 words are journal, output, start offset and end offset. E.g. "-skipeom 3 j.bin out.txt
   * 100" leaves argc 3 with firstparam 2, so seekpos is 100.
   */
  public static void main(String[] argv) {
    ThreadsUtil.tryToSetCurrentThreadName("j2aFix");
    Util.basicInitForOtherProcess(argv);
    int argc = argv.length;
    boolean noerror = false;
    String journalfile = null;
    String outputfile = null;
    long seekpos = 0;
    long endpos = -1;
    int skipeom = 0;
    int firstparam = 0;
    if (argc >= 2) {
      if (argv[0].equals("-fixcats")) {
        --argc;
        fixcats = true;
        firstparam = 1;
      }
      if (argv[0].equals("-checkcats")) {
        --argc;
        checkcats = true;
        firstparam = 1;
      }
      if (argv[0].equals("-ignorebadcats")) {
        --argc;
        ignorebadcats = true;
        firstparam = 1;
      }
      // With too few words after -createcat, argc ends below 2 and the syntax message is shown.
      if (argv[0].equals("-createcat")) {
        argc -= 3;
        if (argc >= 0) {
          createcat = Integer.parseInt(argv[1]);
          createcatname = argv[2];
        }
        firstparam = 3;
      }
      if (argv[0].equals("-skipeom")) {
        argc -= 2;
        skipeom = Integer.parseInt(argv[1]);
        firstparam = 2;
      }
      if (argc >= 2 && argc < 5) {
        // Case 4 falls through into case 3, so an end offset is only read together with a start
        // offset.
        switch (argc) {
        case 4:
          endpos = Long.parseLong(argv[firstparam + 3]);
        case 3:
          seekpos = Long.parseLong(argv[firstparam + 2]);
        }
        outputfile = argv[firstparam + 1];
        journalfile = argv[firstparam];
        noerror = true;
      }
    }

    if (!noerror) {
      System.err.println("Syntax j2aFix [-fixcats|-checkcats|-skipeom #|-ignorebadcats|-createcat catid catname] journalfile outputfile [offset [endoffset]]");
      System.exit(1);
    }
    j2aFix fixer = new j2aFix();

    try {
      fixer.do_main(journalfile, outputfile, seekpos, endpos, skipeom);
    }
    catch (IOException e) {
      // IOExceptions that escape do_main are printed to the log.
      e.printStackTrace(fixer.log);
    }
  }

  /**
   * Shared by all methods; every message goes to the log file and to standard error through the
   * tee built in the constructor.
   */
  private final DebugWriter log;
  
  public j2aFix() {
    TeeLogWriter teeWriter = new TeeLogWriter("log");
    LogWriter fileWriter = getLogWriter();
    teeWriter.add(fileWriter);
    OutputStreamWriter err = new OutputStreamWriter(System.err);
    teeWriter.add(err);
    log = new DebugWriter(teeWriter, "log", "j2aFix logging");
    log.setEnabled(true);
  }

  /**
   * Reads a 4-digit hex count of properties, each a name line and a value line in UTF-8, written
   * as PROP and PVAL lines; a count of zero still consumes one line.
   */
  private void rwprops(BufferedRandomAccessFile f) throws IOException {
    int len = (int) dchexbytes(f, 4);
    if (len != 0) {
      while (len-- > 0) {
        servio.writestringUTF8(outf, "    PROP " + f.readLineUTF8() + "\n");
        servio.writestringUTF8(outf, "    PVAL " + f.readLineUTF8() + "\n");
      }
    }
    else {
      f.readLineUTF8();
    }
  }

  // LOOK FOR NEXT END OF ENTRY
  long lookeom(BufferedRandomAccessFile f) throws IOException {
    // Scans for the end of a record: a run of at least four F bytes, then a newline, then a hex
    // digit. It leaves f on that digit and returns its offset, which is the start of the next
    // record header, e.g. "…FFFF\n0003…" returns the offset of the 0. Any other byte resets the
    // run, and end of file raises EOFException.
    int fcnt = 0;
    while (true) {
      char c = ((char) f.read());
      if ((c < 0) || (c > 255))
        throw new EOFException();
      if (c == 'F') {
        fcnt++;
        continue;
      }
      if (c == '\n') {
        if (fcnt >= 4) {
          long p = f.getFilePointer();
          c = ((char) f.read());
          if ((c < 0) || (c > 255))
            throw new EOFException();
          // Only a newline followed by a hex digit counts, since every record header begins with
          // hex digits; otherwise the byte after the newline is consumed and the scan goes on.
          if (((c >= '0') && (c <= '9')) || ((c >= 'A') && (c <= 'F')) ) {
            f.seek(p);
            return (p);
          }
        }
      }
      fcnt = 0;
    }
  }

  /**
   * Opens the journal, seeks to seekpos and skips skipeom record ends, opens the output, then
   * decodes records until endpos or end of file. Each record header is 36 hex digits: 4 for pid, 8
   * for mid, 16 for a millisecond timestamp and 8 for the user id.
   */
  private void do_main(String jfile, String ofile, long seekpos, long endpos, int skipeom) throws IOException {

    log.println("Input from journal file:  " + jfile);
    log.println("Output to text file:     " + ofile);

    BufferedRandomAccessFile f = null;
    // A failure to open or seek the journal ends the process with status 1.
    try {
      f = new BufferedRandomAccessFile(jfile, "r");
    }
    catch (FileNotFoundException e) {
      log.println("Cannot open journal \"" + jfile + "\".");
      e.printStackTrace(log);
      System.exit(1);
    }
    try {
      // DO SEEK (IF NEED BE)
      f.seek(seekpos);
      // With -skipeom n, decoding starts at the nth record start found after seekpos; lpos is only
      // logged.
      long lpos = 0;
      boolean skipped = skipeom > 0;
      while (skipeom > 0) {
        lpos = lookeom(f);
        skipeom--;
      }
      if (skipped) {
        log.println("\nEntry apparently at " + lpos);
      }

    }
    catch (IOException e) {
      log.println("Cannot seek in journal \"" + jfile + "\".");
      e.printStackTrace(log);
      System.exit(1);
    }
    try {
      new File(ofile).delete();
      outf = new BufferedRandomAccessFile(ofile, "rw");
    }
    catch (IOException e) {
      log.println("Cannot open output \"" + ofile + "\".");
      System.exit(1);
    }

    long pid;
    long mid;
    long mdt;
    int userid;
    short iid;
    String lstr;

    try {
      entryLoop: while (true) {

        // SEE IF PAST END OF JOURNAL
        if (endpos != -1) {
          long fpos = f.getFilePointer();
          if (fpos >= endpos) {
            // ALL DONE
            outf.close();
            log.println("\n\nDone." + sum);
            break;
          }
        }

        pid = dchexbytes(f, 4);
        mid = dchexbytes(f, 8);
        mdt = dchexbytes(f, 16);
        userid = (int) dchexbytes(f, 8);
        // This pid and mid pair marks an administration record rather than an entry.
        if ((pid == 0xFFFFL) && (mid == 0xFFFFFFFFL)) {
          // BEGIN ADMINISTRATION TOKEN STREAM
          servio.writestringUTF8(outf, "ADM " + userid + " " + df.format(new Date(mdt)) + "\n");
          f.skipBytes(servio.szpad());
          boolean loopflag = true;
          while (loopflag) {
            // Admin tokens are 4-digit hex types: 16 user, 1 project, 2 category, 17 flush, 18
            // mid, 19 global properties, 0 journal info, and ffff ends the record. Any other type
            // closes the output and exits, since its length cannot be known.
            int type = (int) dchexbytes(f, 4);
            switch (type) {
            case 16:
              servio.writestringUTF8(outf, "  USER " + f.readLineUTF8() + "\n");
              rwprops(f);
              servio.writestringUTF8(outf, "  EUSER\n");
              break;
            case 1:
              int pjid = (int) dchexbytes(f, 4);
              long projFlags = dchexbytes(f, 8);
              lstr = f.readLineUTF8();

              servio.writestringUTF8(outf, "  PROJ " + pjid + " " + projFlags + " " + lstr + "\n");
              rwprops(f);
              servio.writestringUTF8(outf, "  EPROJ\n");
              break;
            case 2:
              int catid = (int) dchexbytes(f, 8);
              int catFlags = (int) dchexbytes(f, 8);
              lstr = f.readLineUTF8();
              // Categories of a project are expected in order of offset. When the previous offset
              // is absent, every lower offset is checked and warned about; under -fixcats each
              // missing one is written as a placeholder CAT named Missing followed by its id and
              // stored in cats, so later checks pass. E.g. id 0x20003 with 0x20002 absent checks
              // offsets 0 to 2 of project 2.
              if (checkcats || fixcats) {
                // COMPUTE CAT ID
                int projid = (catid >> 16) & 65535;
                int catoff = (catid & 65535);
                // MAKE SURE IT IS NEXT CAT
                if (catoff > 0) {
                  int checkid = (projid << 16) | (catoff - 1);
                  if (cats.get(checkid) == null) {
                    // BAD CAT -- THIS CAT IS NOT SEQUENTIAL
                    for (int i = 0; i < catoff; ++i) {
                      // CHECK
                      checkid = (projid << 16) | i;
                      if (cats.get(checkid) == null) {
                        log.println("Warning - Missing category .  Project#"//
                            + projid //
                            + " Category#" //
                            + i);
                        if (fixcats) {
                          String newcatname = "Missing" + checkid;
                          cats.put(checkid, newcatname);
                          servio.writestringUTF8(outf, "  CAT " + checkid + " 0 " + newcatname + "\n");
                          servio.writestringUTF8(outf, "  ECAT\n");
                        }
                      }
                    }
                  }
                }
              }
              // Stored after any placeholders were written, so the placeholders come before it in
              // the output.
              cats.put(catid, lstr);
              servio.writestringUTF8(outf, "  CAT " + catid + " " + catFlags + " " + lstr + "\n");

              // Category names of this form register per-project verb ids that later fill missing
              // TYPEMETA misc ids.
              if ("response:signs".equals(lstr)) {
                registerSignsVerb(catid);
              } else if ("response:sigreq".equals(lstr)) {
                registerSigreqVerb(catid);
              } else if ("response:implements".equals(lstr)) {
                registerImplementsVerb(catid);
              } else if ("response:followsupon".equals(lstr)) {
                registerFollowsUpOnVerb(catid);
              } else if ("response:tasks".equals(lstr)) {
                registerTasksVerb(catid);
              } else if ("response:schedules".equals(lstr)) {
                registerSchedulesVerb(catid);
              }

              rwprops(f);
              servio.writestringUTF8(outf, "  ECAT\n");
              // SEE IF CREATE CAT
              if (createcat != 0) {
                // The created category is written right after its predecessor id, so it falls in
                // sequence; if the predecessor never appears, nothing is created.
                if (catid == createcat - 1) {
                  log.println("Creating category .  Project#"//
                      + ((createcat >> 16) & 65535) //
                      + " Category#" //
                      + (createcat & 65535));
                  servio.writestringUTF8(outf, "  CAT " + createcat + " 0 " + createcatname + "\n");
                  servio.writestringUTF8(outf, "  ECAT\n");
                }
              }
              break;
            case 17:
              servio.writestringUTF8(outf, "  FLUSH " + f.readLineUTF8() + "\n");
              break;
            case 18:
              servio.writestringUTF8(outf, "  MID " + f.readLineUTF8() + "\n");
              break;

            case 19:
              // GPROP
              int sval = (int) dchexbytes(f, 4);
              servio.writestringUTF8(outf, "  GPROP " + sval + "\n");
              f.skipBytes(servio.szpad());
              rwprops(f);
              servio.writestringUTF8(outf, "  EGPROP\n");
              break;

            // Journal info is a 4-digit hex length followed by that many bytes, copied as chars.
            case 0:
              // JOURNAL INFO
              int len = (int) dchexbytes(f, 4);
              servio.writestringUTF8(outf, "  JINFO " + dcreadbytes(f, len) + "\n");
              break;

            // END OF TOKENS IN THIS STREAM
            case 0xffff:
              loopflag = false;
              f.skipBytes(servio.szpad());
              servio.writestringUTF8(outf, "EADM\n");
              break;

            default:
              log.println("\nUnknown token in non-entry type " + type + "@" + f.getFilePointer());
              outf.close();
              System.exit(1);
            }
          }
        }
        else {
          // ENTRY -- ENTRY -- ENTRY -- ENTRY -- ENTRY -- ENTRY //
          lastType = null;

          // lastType has just been cleared, so types never carry over from the previous entry.
          servio.writestringUTF8(outf, "MSG " + pid + " " + mid + " " + userid + " " + df.format(new Date(mdt)) + "\n");

          // BEGIN ENTRY TOKEN STREAM
          while (true) {
            // Entry tokens start with a 4-digit hex type; ffff ends the entry, and every other
            // type is followed by an 8-digit hex index and a 16-digit hex offset whose meaning
            // depends on the type.
            int type = (int) dchexbytes(f, 4);
            if (type == 0xffff) {
              // RESET AND BREAK //
              f.skipBytes(servio.szpad());
              servio.writestringUTF8(outf, "EMSG\n");
              break;
            }

            long index = (int) dchexbytes(f, 8);
            long offset = dchexbytes(f, 16);

            switch (type) {
            // Item ids: index is the count. The first four are packed as 16-bit fields of offset,
            // highest first, and any more are read as 4-digit hex each. E.g. index 2 with offset
            // 0x0001000200000000 writes 1 and 2.
            case 6: {
              servio.writestringUTF8(outf, "  ITEMID");
              for (int i = 0; i < index; ++i) {
                // GET IID
                if (i < 4) {
                  iid = (short) ((offset >> ((3 - i) * 16)) & 0xFFFF);
                }
                else {
                  iid = (short) dchexbytes(f, 4);
                }
                // WRITE IID
                servio.writestringUTF8(outf, " " + iid);
              }
              servio.writepad(outf); 
              break;
            }
            // Categories: index is the count. The first two sit in the high and low 32 bits of
            // offset, and the rest are read as 8-digit hex each. The CATID prefix is written only
            // before the first kept id, so an entry whose ids are all dropped gets no CATID line.
            case 1: {
              // CATEGORIES
              boolean havewrittentok = false;
              int catid;
              for (int i = 0; i < index; ++i) {
                if (i < 2) {
                  // GET FROM offset
                  if (i == 0) {
                    catid = (int) (offset >> 32);
                  }
                  else {
                    catid = (int) (offset & 0xFFFFFFFFL);
                  }
                }
                else {
                  // READ NEXT CATEGORY
                  catid = (int) dchexbytes(f, 8);
                }

                // WRITE OUT IT YES
                boolean writeout = true;
                int projid;
                int catoff;
                // Same check as for category tokens in readbody, but warnings go to the log
                // instead of standard error.
                if (checkcats || ignorebadcats) {

                  if (cats.get(catid) == null) {
                    // BAD CAT
                    projid = (catid >> 16) & 65535;
                    catoff = ((catid) & 65535);
                    // CHECK IGNORE FLAG
                    if (ignorebadcats) {
                      // IGNORE THIS CATEGORY
                      writeout = false;
                    }
                    else { // JUST WARN ABOUT IT
                      log.println("Warning - Bad category reference."//
                          + "  Project#"//
                          + projid //
                          + " Category#" //
                          + catoff + "(" //
                          + catid //
                          + ") in "//
                          + pid //
                          + "-"//
                          + mid);
                    }
                  }
                }
                if (writeout) {
                  if (!havewrittentok) {
                    havewrittentok = true;
                    servio.writestringUTF8(outf, "  CATID");
                  }
                  servio.writestringUTF8(outf, " " + catid);
                }
              }
              if (havewrittentok)
                servio.writepad(outf);
              break;
            }
            case 16: // TYPE BODY //
              servio.writestringUTF8(outf, "  TYPEBODY " + index + " " + offset + "\n");
              // A -1 result means the record was abandoned and f is already at the next record, so
              // no EMSG is written and decoding restarts with the next header.
              if (readbody(f, ofile, pid, mid) < 0) {
                continue entryLoop;
              }
              break;
            case 4: // TYPE MSG TOKEN
              servio.writestringUTF8(outf, "  TYPEMSG " + index + " " + offset + "\n");
              break;
            // Meta tokens read a 16-digit hex meta value, a 4-digit hex iid and, for index 5, 6,
            // 10 or 14, an 8-digit hex misc id.
            case 5: // TYPE META TOKEN

              long meta = dchexbytes(f, 16);
              // GET OUT iid
              iid = (short) dchexbytes(f, 4);
              // FOR CERTAIN TYPES - GET OUT miscId
              int miscId = 0;
              if ((index == 6) || (index == 5) || (index == 0xA) || (index == 0xE) ) {
                miscId = (int) dchexbytes(f, 8);
              }

              // For index 5, a zero misc id is filled from the verb that matches lastType: sig
              // uses signs, sigreq uses sigreq, ip uses implements, qm_nc and qm_ca use
              // followsupon, task uses tasks, and event uses schedules. The verb id is used only
              // when the entry is listed in the matching fqid file; otherwise 0 is kept and
              // logged.
              if (index == 5 && miscId == 0) {
                boolean fixed = false;
                if ("sig".equals(lastType)) {
                  miscId = getSignsVerbId(pid, mid);
                  if (miscId != 0) {
                    fixed = true;
                    log.println("No misc field for semantic MSG " + pid + " " + mid + " (" + getFqid(pid, mid) + "), using " + miscId + " instead for signature entry's signs verb ID");
                  } 
                } else if ("sigreq".equals(lastType)) {
                  miscId = getSigreqVerbId(pid, mid);
                  if (miscId != 0) {
                    fixed = true;
                    log.println("No misc field for semantic MSG " + pid + " " + mid + " (" + getFqid(pid, mid) + "), Using " + miscId + " instead for sigreq entry's sigreq verb ID");
                  } 
                } else if ("ip".equals(lastType)) {
                  miscId = getImplementsVerbId(pid, mid);
                  if (miscId != 0) {
                    fixed = true;
                    log.println("No misc field for semantic MSG " + pid + " " + mid + " (" + getFqid(pid, mid) + "), Using " + miscId + " instead for ip entry's implements verb ID");
                  } 
                } else if ("qm_nc".equals(lastType) || "qm_ca".equals(lastType)) {
                  miscId = getFollowsUpOnVerbId(pid, mid);
                  if (miscId != 0) {
                    fixed = true;
                    log.println("No misc field for semantic MSG " + pid + " " + mid + " (" + getFqid(pid, mid) + "), Using " + miscId + " instead for " + lastType + " entry's followsupon verb ID");
                  } 
                } else if ("task".equals(lastType)) {
                  miscId = getTasksVerbId(pid, mid);
                  if (miscId != 0) {
                    fixed = true;
                    log.println("No misc field for semantic MSG " + pid + " " + mid + " (" + getFqid(pid, mid) + "), Using " + miscId + " instead for task entry's tasks verb ID");
                  } 
                } else if ("event".equals(lastType)) {
                  miscId = getSchedulesVerbId(pid, mid);
                  if (miscId != 0) {
                    fixed = true;
                    log.println("No misc field for semantic MSG " + pid + " " + mid + " (" + getFqid(pid, mid) + "), Using " + miscId + " instead for event entry's schedules verb ID");
                  } 
                }
                if (!fixed) {
                  log.println("No misc field for semantic MSG " + pid + " " + mid + " (" + getFqid(pid, mid) + ") -- last custom entry type / entry class = " + lastType + ")");
                }
              }
              
              // offset and meta are written in hex; index, iid and misc id in decimal.
              servio.writestringUTF8(outf, "  TYPEMETA " + index + " " + Long.toHexString(offset) + " " + Long.toHexString(meta) + " " + iid + " " + miscId + "\n");
              break;
            default:
              log.println("\nUnknown token " + type + " @" + f.getFilePointer());
              outf.close();
              // The 28 is taken off so that the raw copy starts at this token's 4 type digits.
              outf = resync(f, ofile, cur_index, f.getFilePointer() - 28);
              // The closed file ends without an EMSG line for this record; decoding restarts at
              // the next record in the new text file.
              cur_index += 2;
              continue entryLoop;
            } // END SWITCH
          } // END WHILE
        } // ENTRY ENTRY ENTRY ENTRY ENTRY ENTRY //
      } // END WHILE
    }
    catch (EOFException e) {
      // DONE DONE DONE DONE DONE DONE DONE DONE DONE DONE DONE DONE DONE DONE //
      outf.close();
      // Reaching end of file anywhere, even inside a record, is the normal way decoding ends.
      log.println("\n\nDone." + sum);
    }
    catch (IOException | NumberFormatException e) {
      outf.close();
      throw e;
    }
  }


  // RESYNC TO NEXT EOM
  BufferedRandomAccessFile resync(BufferedRandomAccessFile f, String ofile, int cur_index, long pos) throws IOException {
    // COPY THE RAW BYTES UP TO THE NEXT EOM INTO A SEPARATE FILE
    BufferedRandomAccessFile newout = new BufferedRandomAccessFile(ofile + "-" + cur_index + "-raw", "rw");
    // Copies the bytes from pos up to the next record start into ofile-<cur_index>-raw and returns
    // a new text output ofile-<cur_index+1>-txt, e.g. out.txt-0-raw and out.txt-1-txt; f is left
    // at the next record start.
    long lpos;
    boolean atEnd = false;
    try {
      lpos = lookeom(f);
    }
    catch (EOFException e) {
      // With no further record, the copy runs to the end of the file and EOFException is thrown
      // afterwards, so do_main ends.
      lpos = f.getFilePointer();
      atEnd = true;
    }
    // lookeom moved f forward while searching, so f is moved back to pos for the copy; the copy
    // then leaves f at lpos.
    f.seek(pos);
    for (long i = pos; i < lpos; ++i) {
      newout.write(f.read());
    }
    newout.close();
    if (atEnd) {
      throw new EOFException();
    }
    newout = new BufferedRandomAccessFile(ofile + "-" + (cur_index + 1) + "-txt", "rw");
    return newout;
  }

}
