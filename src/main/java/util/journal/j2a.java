/*
 * Converts a journal of hex-digit headers and length-prefixed strings into a line-oriented text
 * dump. main reads one optional flag and the file arguments, then builds the converter, which logs
 * to a file and to stderr. do_main opens the input, seeks and optionally skips end-of-message
 * markers, then opens the output for do_main_impl. do_main_impl loops over segments: admin blocks
 * become PROJ, CAT and USER records, and message blocks become MSG records whose bodies readbody
 * expands into TOK lines. The cats table links category definitions to later references. On an
 * unknown tag, resync copies raw bytes up to the next marker into a side file and continues in a
 * fresh text file.
 */
package util.journal;

import com.bralatix.sdk.util.BufferedRandomAccessFile;
import com.bralatix.sdk.util.IOUtil;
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import tsi.journal.servio;

import util.admin.Util;

/**
 * Journal converter
 */
public class j2a
{

  /**
   * Token type codes returned by dcreadstring. The trailing notes give the payload strings that
   * each type carries.
   */
  static final int TextTypeRaw           = 0x0; // string
  static final int TextTypeNL            = 0x1; // string
  static final int TextTypeMark          = 0x2; // string
  static final int TextTypeErr           = 0x3; // string
  static final int TextTypeTag           = 0x4; // string
  static final int TextTypeRawW          = 0x5; // string

  static final int TextTypeItemS         = 0x8; // string

  static final int TextTypeItemE         = 0x9; // string

  static final int TextTypeCat           = 0x20; // string
  static final int TextTypeURL           = 0x21; // string
  static final int TextTypeURLA          = 0x22; // string,string
  static final int TextTypeURLB          = 0x23;
  static final int TextTypeImgRef        = 0x24;
  static final int TextTypeTraction      = 0x25; // string
  static final int TextTypeTractionV     = 0x26;
  static final int TextTypeURLimp        = 0x27; // string
  static final int TextTypeCatOn         = 0x28; // string
  static final int TextTypeCatOff        = 0x29; // string
  static final int TextTypeRel           = 0x2A; // string
  static final int TextTypeRecat         = 0x2B;
  static final int TextTypeSumm          = 0x2C;
  static final int TextTypeEffectivity   = 0x2E;
  static final int TextTypeAdmin         = 0x32; // string
  static final int TextTypeEmailHeader   = 0x33;
  static final int TextTypeEmailBody     = 0x34; // string
  static final int TextTypeInflator      = 0x3C; // string
  static final int TextTypeInternal      = 0x3D; // string
  static final int TextTypeEntryProperties = 0x3E; // string
  static final int TextTypeConfigureToken  = 0x3F;

  static final int TextTypeWikiLink      = 0x40; // string
  static final int TextTypeWikiLinkOp    = 0x41;

  static final int TextTypeLink          = 0x42;
  static final int TextTypeLinkOptions   = 0x43;

  static final int TextTypeParsedConfig  = 0x45;
  static final int TextTypeOpaqueType    = 0x46;
  static final int TextTypeTractionU     = 0x47; // string

  /**
   * Header byte that announces a long string: the real type byte and an int length follow it.
   * TextTypeEOF ends a body and carries no text.
   */
  static final int TextTypeLongStr       = 0xFE;
  static final int TextTypeEOF           = 0xFF;

  /**
   * Running total of the text lengths of internal, inflator, entry-properties and effectivity
   * tokens, printed after "Done." when the input ends.
   */
  static int sum = 0;

  /**
   * Run-wide options set by main from argv[0]. Only argv[0] is tested, so at most one of them is
   * set in a run.
   */
  static boolean fixcats = false;
  static boolean checkcats = false;
  static boolean ignorebadcats = false;
  /**
   * Category id to synthesise right after category createcat-1 is defined; 0 turns this off.
   */
  static int createcat = 0;
  static String createcatname = "dummy";

  /** log file debug writer */
  private final DebugWriter log;

  /**
   * Written under the logs directory when one exists, else in the working directory itself.
   */
  private static final String LOG_FILE_NAME = "j2a.log";

  /**
   * prepare for logging
   * <p>
   * We try to write the log file in the logs directory, but we have to check
   * that it exists, because we are graceful with startups in which the logs do
   * not exist (perhaps we've never started).
   */
  private static final LogOptions getLogOptions() {
    File workingDir = Engine.env.getWorkingDirectory();
    File logsDir =  new File(workingDir, "logs");
    if (logsDir.exists()) {
      return OtherLogOptions.createInstanceForCustomLogFile("j2a",
          new File(logsDir, LOG_FILE_NAME), true);
    } else {
      return OtherLogOptions.createInstanceForCustomLogFile("j2a",
          new File(workingDir, LOG_FILE_NAME), true);
    }
  }

  private final static LogWriter getLogWriter() {
    return new LogWriter(getLogOptions());
  }


  /**
   * Reads num bytes as chars. read() gives -1 at end of file, which becomes 0xFFFF when cast to
   * char, so the upper-bound test raises EOFException, and do_main_impl treats that as normal
   * completion.
   */
  private String dcreadbytes(int num) throws IOException
  {
      StringBuilder sb = new StringBuilder();

      for(int i=0;i<num;i++)
      {
	  char c = (char)in.read();
	  if((c < 0) || (c > 0xff))
	  {
	      throw new EOFException();
	  }
	  sb.append(c);
      }
      return sb.toString();
  }
  /**
   * Parses num ASCII hex digits. The all-F 16-digit value maps to -1 because Long.parseLong
   * rejects values above Long.MAX_VALUE. For example, "0010" with num 4 gives 16.
   */
  private long dchexbytes(int num) throws IOException
  {
      String str = dcreadbytes(num);
      if((num == 16) &&
	 (str.equals("FFFFFFFFFFFFFFFF")))
      {
	  return -1;
      }
      else return Long.parseLong(str,16);
  }

  
/**
 * Reads a header byte and returns the type. Below 0x80 the byte is the type and the length is one
 * more byte. From 0x80 to 0xFD the type is the byte minus 0x80 and the length comes from
 * readshort, so 0xA0 means TextTypeCat. 0xFE reads a type byte and an int length. 0xFF returns at
 * once with no text. Type 1 text is decoded as CP1252 and all other types as UTF-8. The text is
 * appended only when sb is non-null.
 */
private int dcreadstring(StringBuffer sb) throws java.io.IOException
  {
	int cmd = servio.readunsignedbyte(in);
	int len;
	if(cmd >= 0x80)
	{
	  if(cmd == TextTypeEOF)
	    return cmd;
	  if(cmd == TextTypeLongStr)
	  {
	    cmd = servio.readunsignedbyte(in);
	    len = servio.readint(in);
	  }
	  else
	  {
	    len = servio.readshort(in);
	    cmd -= 0x80;
	  }
	}
	else
	{
	  len = servio.readunsignedbyte(in);
	}

    String str;

    if(cmd == 1)
    {
      byte[] b = new byte[len];
      in.read(b);
      str = new String(b, "CP1252");		// Win-Latin-1
    }
    else
    {
      str = servio.readstringUTF8(in,len);
    }
	if(sb != null)
	  sb.append(str);
	return cmd;
  }

  /**
   * Copies one follow-on string of a multi-part token, tagging the line with that string's own
   * type.
   */
  void rwstring() throws IOException
  {
	StringBuffer sb = new StringBuffer();
	int cmd = dcreadstring(sb);
	servio.writestringUTF8(out,"    TOK"+cmd+" "+sb.toString()+"\n");
  }

  /**
   * Reads typed strings until TextTypeEOF. Each case consumes exactly the extra fields its type
   * carries, so a miscount would desynchronise every later token. Returns 0 at the end marker.
   * Returns -1 after resync, which tells do_main_impl to restart at the next message header. pid
   * and mid are used only in warnings.
   */
  int readbody(long pid, long mid) throws IOException
  {
    StringBuffer nsb;

    boolean loop = true;

    while(loop) {
      nsb = new StringBuffer();
      // Position before the tag, so that resync can dump the bad token from its first byte.
      long fpos = in.getFilePointer();

      int cmd = dcreadstring(nsb);
      switch(cmd) {
      case TextTypeRaw:
	// Raw text is framed by " ~ " with inner tildes doubled, so "a~b" becomes "~ a~~b ~" and a
	// lone tilde marks the end.
	servio.writestringUTF8(out,"    TOK"+cmd+" ~ "+nsb.toString().replaceAll("~", "~~")+" ~\n");
	break;

      case TextTypeCat:
      case TextTypeCatOn:
      case TextTypeCatOff:
      {
        boolean writeout = true;
        if(checkcats || ignorebadcats) {
          // The text is a hex category id: the high 16 bits are the project and the low 16 bits
          // are the offset, so "0003000A" is project 3, category 10. Only categories defined
          // earlier in this run are in cats.
          int catid = Integer.parseInt(nsb.toString(),16);
          if(cats.get(catid) == null) {
            int projid = (catid >> 16) & 0xffff;
            int catoff = catid & 0xffff;
            if(ignorebadcats) {
              writeout = false;
            } else {
              System.err.println("Warning - Bad category reference."+
                                 "  Project#"+projid+
                                 " Category#"+catoff+"("+catid+
                                 ") in "+pid+"-"+mid);
            }
          }
        }
        if(writeout) {
          servio.writestringUTF8(out,"    TOK"+cmd+" "+nsb.toString()+"\n");
        }
        break;
      }
    case TextTypeSumm:
      {
      // The summary payload is a 4-digit count of items, each with a 4-digit subtype. Subtype 1
      // carries one string, 2 carries two strings, and 3 and 4 carry two 16-digit numbers. Other
      // subtypes consume nothing more.
      int num = (int) dchexbytes(4);
      servio.writestringUTF8(out,"    TOK"+cmd+" "+num+"\n");
      while(num-- > 0) {
	int type = (int) dchexbytes(4);
	switch(type) {
	case 1:
	  {
	    StringBuffer sb = new StringBuffer();
	    dcreadstring(sb);
	    servio.writestringUTF8(out,"    TOK"+cmd+" "+type+" "+sb.toString()+"\n");
	  }
	  break;

	case 2:
	  {
	    StringBuffer sb = new StringBuffer();
	    dcreadstring(sb);
	    servio.writestringUTF8(out,"    TOK"+cmd+" "+type+" "+sb.toString()+"\n");
	    sb = new StringBuffer();
	    dcreadstring(sb);
	    servio.writestringUTF8(out,"    TOK"+cmd+" "+type+" "+sb.toString()+"\n");
	  }
	  break;
	case 3:
	  {
	    long s1 = dchexbytes(16);
	    long s2 = dchexbytes(16);
	    servio.writestringUTF8(out,"    TOK"+cmd+" "+type+" "+s1+" "+s2+"\n");
	  }
	  break;
	case 4:
	  {
	    long s1 = dchexbytes(16);
	    long s2 = dchexbytes(16);
	    servio.writestringUTF8(out,"    TOK"+cmd+" "+type+" "+s1+" "+s2+"\n");
	  }
	  break;
	}
      }
      }
      break;
    case TextTypeRecat:
      {
	// The layout is a 16-digit subject, a 4-digit id, then a removal list and an addition list.
	// Each list is a 4-digit count followed by 8-digit category ids.
	long subj = dchexbytes(16);
	short sid = (short) dchexbytes(4);
	int catid;
	servio.writestringUTF8(out,"    TOK"+cmd+" "+Long.toHexString(subj)+" "+sid+"\n");
	servio.writestringUTF8(out,"    TOK"+cmd+" remove");
	int n1 = (int) dchexbytes(4);
	while(n1-- > 0) {
	  catid = (int) dchexbytes(8);
	  servio.writestringUTF8(out," "+catid);
	}
	servio.writepad(out);
	servio.writestringUTF8(out,"    TOK"+cmd+" add");
	n1 = (int) dchexbytes(4);
	while(n1-- > 0) {
	  catid = (int) dchexbytes(8);
	  servio.writestringUTF8(out," "+catid);
	}
	servio.writepad(out);
      }
      break;

    case TextTypeNL:
    case TextTypeMark:
    case TextTypeErr:
    case TextTypeTag:
    case TextTypeRawW:
    case TextTypeItemS:
    case TextTypeItemE:
    case TextTypeURL:
    case TextTypeTraction:
    case TextTypeURLimp:
    case TextTypeRel:
    case TextTypeAdmin:
    case TextTypeOpaqueType:
      nsb.toString();
      servio.writestringUTF8(out,"    TOK"+cmd+" "+nsb.toString()+"\n");
      break;
    case TextTypeInternal:
    case TextTypeInflator:
    case TextTypeEntryProperties:
      servio.writestringUTF8(out,"    TOK"+cmd+" "+nsb.toString()+"\n");
      // These token types add their text length to sum.
      sum += nsb.length();
      break;
    case TextTypeEffectivity:
      {
        // Effectivity carries the tag text, a second string and two 16-digit millisecond times
        // formatted with df. An all-F value becomes -1, one millisecond before the epoch.
        servio.writestringUTF8(out,"    TOK"+cmd+" "+nsb.toString()+"\n");
        sum += nsb.length();
        StringBuffer sb = new StringBuffer();
        dcreadstring(sb);
        servio.writestringUTF8(out,"    TOK"+cmd+" "+sb.toString()+"\n");
        long es = dchexbytes(16);
        servio.writestringUTF8(out,"    TOK"+cmd+" "+df.format(new Date(es))+"\n");
        long ed = dchexbytes(16);
        servio.writestringUTF8(out,"    TOK"+cmd+" "+df.format(new Date(ed))+"\n");
      }
      break;
    case TextTypeEmailHeader:
      {
        // A count of header strings follows. The closing TOK255 line is written only when the
        // count is positive.
        int num = (int) dchexbytes(4);
        if(num > 0) {
          while(num-- > 0) {
            StringBuffer sb = new StringBuffer();
            dcreadstring(sb);
            servio.writestringUTF8(out,"    TOK"+cmd+" "+sb.toString()+"\n");
          }
          servio.writestringUTF8(out,"    TOK255\n");
        }
      }
      break;
    case TextTypeConfigureToken:
      {
        // A second string and a 4-digit pair count follow the token text, then that many string
        // pairs copied by rwstring. The output line shows the count before the first string.
        StringBuffer nsb1 = new StringBuffer();
        dcreadstring(nsb1);
        int num = (int) dchexbytes(4);
        servio.writestringUTF8(out,"    TOK"+cmd+" ["+num+" ARG] "+nsb.toString()+"\n");
        servio.writestringUTF8(out,"    TOK"+cmd+" "+nsb1.toString()+"\n");
        while(num > 0) {
          num--;
          rwstring();
          rwstring();
        }
      }
      break;
    case TextTypeURLA:
      servio.writestringUTF8(out,"    TOK"+cmd+" "+nsb.toString()+"\n");
      rwstring();
      break;
    case TextTypeURLB:
      servio.writestringUTF8(out,"    TOK"+cmd+" "+nsb.toString()+"\n");
      rwstring();
      rwstring();
      rwstring();
      rwstring();
      break;
    case TextTypeTractionV:
      servio.writestringUTF8(out,"    TOK"+cmd+" "+nsb.toString()+"\n");
      rwstring();
      rwstring();
      break;
    case TextTypeImgRef:
    case TextTypeEmailBody:
      servio.writestringUTF8(out,"    TOK"+cmd+" "+nsb.toString()+"\n");
      break;
    case TextTypeParsedConfig:
      servio.writestringUTF8(out,"    TOK"+cmd+" "+nsb.toString()+"\n");
      // Items are a one-byte type (255 ends the list) and a second byte that is echoed, then a
      // value. Type 0 is 16 hex digits and type 1 is a string. Other types read no value and only
      // warn on stderr.
      for(;;) {
        int itype = servio.readunsignedbyte(in);
        servio.writestringUTF8(out,"    "+itype);
        if(itype == 255)
          break;
        servio.writestringUTF8(out," "+servio.readunsignedbyte(in));
        switch(itype) {
        case 0:
          servio.writestringUTF8(out," "+dchexbytes(16));
          break;
        case 1:
          StringBuffer strv = new StringBuffer();
          dcreadstring(strv);
          servio.writestringUTF8(out," "+strv.toString());
          break;
        default:
          System.err.println("Unknown ParsedConfig Type");
        }
        servio.writestringUTF8(out,"\n");
      }
      break;
    case TextTypeWikiLinkOp:
      {
        servio.writestringUTF8(out,"    TOK"+cmd+" "+nsb.toString()+"\n");
        // The first four hex chars are flag bits. When 0x04 or 0x10 is set an extra string
        // follows, so "0010" reads one more string.
        short op = Short.parseShort(nsb.toString().substring(0,4),16);
        if((op & 0x14) != 0) {
          StringBuffer nsb1 = new StringBuffer();
          dcreadstring(nsb1);
          servio.writestringUTF8(out,"    TOK"+cmd+" "+nsb1.toString()+"\n");
        }
      }
      break;
    case TextTypeLink:
      {
        String lstr = nsb.toString();
        // The text holds two hex chars of link type, four of pair count (a leading F means -1, so
        // no pairs) and then free text. After the pairs comes one string, then the strings
        // specific to the type. For example, "2300020abc" is type 35 (URLB) with 2 pairs, so it
        // reads 4 pair strings, 1 string and 3 more.
        short typ = Short.parseShort(lstr.substring(0,2),16);
        String amt = nsb.toString().substring(2,6);
        short len = (amt.charAt(0) == 'F') ? -1 : Short.parseShort(amt,16);
        servio.writestringUTF8(out,"    TOK"+cmd+" "+typ+" "+len+" "+
                               lstr.substring(6)+"\n");
        while(len-- > 0) {
          rwstring();
          rwstring();
        }
        rwstring();
        switch(typ) {
        case TextTypeURLA:
          rwstring();
          break;
        case TextTypeURLB:
          rwstring();
          rwstring();
          rwstring();
          break;
        case TextTypeImgRef:
          rwstring();
          rwstring();
          rwstring();
          break;
        case TextTypeTractionV:
          rwstring();
          break;
        case TextTypeWikiLink:
          rwstring();
          break;
        case TextTypeTractionU:
          rwstring();
          break;
        }
      }
      break;
    case TextTypeEOF:
      servio.writestringUTF8(out,"    TOK"+cmd+"\n");
      loop = false;
      // Skips the padding that follows the end marker, so the next read lands on an entry header.
      in.skipBytes(servio.szpad());
      break;
    default:
      // For an unknown tag, the current output is closed, bytes from fpos to the next
      // end-of-message are dumped raw, and a new text file takes over. resync already advances
      // cur_index by two, so after this the counter has moved by four: the first resync writes
      // files 0 and 1 and the next writes 4 and 5.
      System.err.println("\n\nBad tag "+cmd+" "+fpos);
      out.close();
      out = resync(fpos);
      System.err.println("Resyncing to "+in.getFilePointer());
      cur_index += 2;
      return -1;
    }
  }
  return 0;
  }

  /**
   * Runs a j2a conversion.
   */
  public static void main(String argv[])
  {
    ThreadsUtil.tryToSetCurrentThreadName("j2a");

    Util.basicInitForOtherProcess(argv);

    int argc = argv.length;
    boolean noerror = false;
    String journalfile = null;
    String outputfile = null;
    long seekpos = 0L;
    long endpos = -1;
    int skipeom = 0;

    // Only argv[0] is tested as an option. -createcat consumes an id and a name, and -skipeom
    // consumes a count. argc is reduced so that it ends as the number of positional arguments.
    int firstparam = 0;
    if(argc >= 2) {
      if(argv[0].equals("-fixcats")) {
        argc--;
        fixcats = true;
        firstparam = 1;
      }
      if(argv[0].equals("-checkcats")) {
        argc--;
        checkcats = true;
        firstparam = 1;
      }
      if(argv[0].equals("-ignorebadcats")) {
        argc--;
        ignorebadcats = true;
        firstparam = 1;
      }
      if(argv[0].equals("-createcat")) {
        argc -= 3;
        createcat = Integer.parseInt(argv[1]);
        createcatname = argv[2];
        firstparam = 3;
      }
      if(argv[0].equals("-skipeom")) {
        argc -= 2;
        skipeom = Integer.parseInt(argv[1]);
        firstparam = 2;
      }
      // Accepts 2 to 4 positional arguments: the journal, the output, then an optional start
      // offset and end offset. Case 4 falls through so that both are set. For example, "-skipeom 2
      // j out 100" gives argc 3, firstparam 2, seekpos 100 and endpos -1.
      if((argc >= 2) && (argc < 5)) {
        switch (argc) {
        case 4:
          endpos = Long.parseLong(argv[firstparam+3]);
        case 3:
          seekpos = Long.parseLong(argv[firstparam+2]);
        }
        outputfile = argv[firstparam+1];
        journalfile = argv[firstparam];
        noerror = true;
      }
    }

    if(!noerror) {
      System.err.println("Syntax j2a [-fixcats|-checkcats|-skipeom #|-ignorebadcats|-createcat catid catname] journalfile outputfile "+
                         "[offset [endoffset]]");
      System.exit(1);
    }

    // I/O failures that escape do_main are printed to the log rather than ending main with an
    // exception.
    j2a converter = new j2a(journalfile,outputfile);
    try {
      converter.do_main(seekpos,endpos,skipeom);
    } catch(IOException e) {
      e.printStackTrace(converter.log);
    }
  }

  /**
   * Formats every millisecond timestamp in the dump, in the default time zone.
   */
  DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:S Z");
  BufferedRandomAccessFile in;

  final String jfile;
  final String ofile;

  /**
   * Current text output. resync replaces it, so later writes go to the newest file.
   */
  BufferedRandomAccessFile out;

  /**
   * Suffix counter for the numbered raw and text files that resync creates.
   */
  int cur_index = 0;

  /**
   * Category id to name, filled from admin CAT records and consulted when checking or fixing
   * category references.
   */
  Hashtable<Integer, String> cats = new Hashtable<Integer, String>();

  public j2a(String jfile, String ofile) {
    this.jfile = jfile;
    this.ofile = ofile;

    // logging output here
    TeeLogWriter teeWriter = new TeeLogWriter("log");
    teeWriter.add(getLogWriter());

    /* also echo the log to stderr */
    OutputStreamWriter err = new OutputStreamWriter(System.err);
    teeWriter.add(err);

    // log it all
    this.log = new DebugWriter(teeWriter, "log", "j2a logging");
    log.setEnabled(true);
  }

  /**
   * copy property name/value pairs to the output
   *
   */
  private void rwprops() throws IOException {
    // Property pairs are a 4-digit count followed by a name line and a value line for each pair.
    // With a count of 0 a single line is still consumed.
    int len = (int) dchexbytes(4);
    if(len != 0) {
      while(len-- > 0) {
        servio.writestringUTF8(out,"    PROP "+ in.readLineUTF8() + "\n");
        servio.writestringUTF8(out,"    PVAL "+ in.readLineUTF8() + "\n");
      }
    } else {
      in.readLineUTF8();
    }
  }

  /**
   * look for the end-of-message
   *
   * @return the position at next character after the EOM
   * @throws IOException
   */
  long lookeom() throws IOException {
    // Scans forward for a newline that directly follows at least four 'F' characters, since any
    // other character resets the count. If the next char is an uppercase hex digit, it seeks back
    // to that char and returns its position, so "FFFF\n0001" returns the position of '0'.
    // Otherwise the peeked char has been consumed and scanning goes on from there.
    int fcnt = 0;
    // look for segment type 0xffff = 4xF's followed by newline
    while(true) {
      char c1 = (char) in.read();
      if((c1 < 0) || (c1 > 0xff)) {
        // EOF
        throw new EOFException();
      }
      if(c1 == 'F') {
        fcnt++;
      } else if(c1=='\n') {
        if(fcnt >= 4) {
          long p = in.getFilePointer();
          c1 = (char) in.read();
          if((c1 < 0) || (c1 > 0xff)) {
            throw new EOFException();
          }
          if(((c1 >= '0') && (c1 <= '9')) ||
             ((c1 >= 'A') && (c1 <= 'F'))) {
            // we found the next segment later, so lets jump there and
            // return
            in.seek(p);
            return p;
          }
        }
        fcnt = 0;
      } else
        fcnt = 0;
    }
  }

  /**
   * <p>
   * do the conversion with logging.  This will create the out file
   * and close it at the end.</p>
   *
   */
  private void do_main(long seekpos, long endpos, int skipeom) throws IOException {
    log.println("Input from journal file:  "+ jfile);
    log.println("Output to text file:      "+ ofile);

    try {
      in = new BufferedRandomAccessFile(jfile,"r");
    } catch (FileNotFoundException e) {
      log.println("Cannot open journal \""+jfile+"\".");
      e.printStackTrace(log);
      System.exit(1);
    }

    try {
      in.seek(seekpos);
      long lpos = 0;
      // Each lookeom call moves past one end-of-message marker, and lpos keeps the position after
      // the last one.
      boolean skipped = skipeom > 0;
      while(skipeom > 0) {
        lpos = lookeom();
        skipeom--;
      }

      if(skipped) {
        log.println("\nEntry apparently at "+lpos);
      }
    } catch (java.io.IOException e) {
      log.println("Cannot seek in journal \""+jfile+"\".");
      e.printStackTrace(log);
      System.exit(1);
    }

    try {
      out = new BufferedRandomAccessFile(ofile,"rw");
    } catch (java.io.IOException e) {
      log.println("Cannot open output \""+ofile+"\".");
      System.exit(1);
    }

    try {
      do_main_impl(seekpos, endpos, skipeom);

    } finally {
      // Closes whichever output is current, including one opened by resync.
      IOUtil.close(out);
    }
  }

  /**
   * <p>
   * do the conversion; the input file is not closed here.</p>
   *
   */
  private final void do_main_impl(long seekpos, long endpos, int skipeom) throws IOException {

    int userid;

    try {
      messages:
      // loop for each MSG segment
      while(true) {
        // The end offset is tested only at message boundaries, so a message that starts before
        // endpos is converted in full.
        long fpos = 0;
        if(endpos != -1) {
          fpos = in.getFilePointer();
          if(fpos >= endpos) {
            return;
          }
        }


        // The message header is a 4-digit project, an 8-digit message id, a 16-digit millisecond
        // date and an 8-digit user. Project 0xffff with message 0xffffffff marks an admin block.
        long pid = dchexbytes(4);
        long mid = dchexbytes(8);
        long mdt = dchexbytes(16);
        userid= (int) dchexbytes(8);
        if((pid == 0xffff) && (mid == 0xffffffffL)) {
          servio.writestringUTF8(out,"ADM "+userid+" "+df.format(new Date(mdt))+"\n");

          in.skipBytes(servio.szpad());
          boolean lp = true;
          while(lp) {
            // Each admin record starts with a 4-digit type, and 0xffff closes the block.
            int type = (int) dchexbytes(4);
            switch(type) {
	      case 0:
	        {
	          int len = (int) dchexbytes(4);
	          servio.writestringUTF8(out,"  JINFO "+dcreadbytes(len)+"\n");
	        }
	        break;
	      case 1:
	        {
	          int pjid = (int) dchexbytes(4);
	          long flags = dchexbytes(8);
	          String str = in.readLineUTF8();
	          servio.writestringUTF8(out,"  PROJ "+pjid+" "+flags+" "+str+"\n");
	          rwprops();
	          servio.writestringUTF8(out,"  EPROJ\n");
	        }
	        break;
	      case 2:
	        {
	          int catid = (int) dchexbytes(8);
	          int flags = (int) dchexbytes(8);
	          String str = in.readLineUTF8();
	          // When the previous offset is unknown, every lower offset in the project is checked.
	          // For example, defining 0x00020003 with only 0x00020000 known warns for offsets 1
	          // and 2, and with fixcats it writes placeholder "Missing" categories before the real
	          // one.
	          if(checkcats || fixcats) {
	            int projid = (catid >> 16) & 0xffff;
	            int catoff = catid & 0xffff;
	            if(catoff > 0) {
	              int checkid = (projid << 16) | (catoff-1);
	              if(cats.get(checkid) == null) {
	                for(int i=0;i<catoff;i++) {
	                  checkid = (projid << 16) | i;
	                  if(cats.get(checkid) == null) {
	                    log.println("Warning - Missing category ."+
	                                 "  Project#"+projid+
	                                 " Category#"+i);
	                    if(fixcats) {
	                      String newcatname = "Missing"+checkid;
	                      cats.put(checkid,newcatname);
	                      servio.writestringUTF8(out,"  CAT "+checkid+" 0 "+newcatname+"\n");
	                      servio.writestringUTF8(out,"  ECAT\n");
	                    }
	                  }
	                }
	              }
	            }
	          }

                  // The category is recorded before its references in message bodies can be
                  // checked.
                  cats.put(catid,str);
                  servio.writestringUTF8(out,"  CAT "+catid+" "+flags+" "+str+"\n");
                  rwprops();
                  servio.writestringUTF8(out,"  ECAT\n");
                  // The synthetic category follows its predecessor, so createcat 0x00020005 is
                  // written just after 0x00020004.
                  if(createcat != 0 && catid == (createcat-1)) {
                    log.println("Creating category ."+
                                "  Project#"+((createcat >> 16) & 0xffff)+
                                " Category#"+(createcat & 0xffff));
                    servio.writestringUTF8(out,"  CAT "+createcat+" 0 "+createcatname+"\n");
                    servio.writestringUTF8(out,"  ECAT\n");
                  }
	        }
	        break;
	      case 0x10:
	        servio.writestringUTF8(out,"  USER "+ in.readLineUTF8() + "\n");
	        rwprops();
	        servio.writestringUTF8(out,"  EUSER\n");
	        break;
	      case 0x11:
	        servio.writestringUTF8(out,"  FLUSH "+ in.readLineUTF8() + "\n");
	        break;
	      case 0x12:
	        servio.writestringUTF8(out,"  MID "+ in.readLineUTF8() + "\n");
	        break;
	      case 0x13:
	        {
	          int sval = (int) dchexbytes(4);
	          servio.writestringUTF8(out,"  GPROP "+sval+"\n");
	          in.skipBytes(servio.szpad());
	          rwprops();
	          servio.writestringUTF8(out,"  EGPROP\n");
	        }
	        break;
	      case 0xffff:
	        in.skipBytes(servio.szpad());
	        lp = false;
	        servio.writestringUTF8(out,"EADM\n");
	        break;
	      default:
	        // An unknown admin record type ends the whole process after the output is closed.
	        log.println("\nUnknown token in non-entry type "+type+"@"+in.getFilePointer());
	        out.close();
	        System.exit(1);
              }
            }
          } else {
	  servio.writestringUTF8(out,"MSG "+pid+" "+mid+" "+userid+" "+df.format(new Date(mdt))+"\n");

	  // loop for each entry segment
	  for(;;) {
	  // An entry is a 4-digit type, with 0xffff ending the message. Otherwise an 8-digit index and
	  // a 16-digit offset follow, and their meaning depends on the type.
	  int type = (int) dchexbytes(4);
	  if(type == 0xffff) {
	    in.skipBytes(servio.szpad());
	    servio.writestringUTF8(out,"EMSG\n");
	    break;
	  } else {
	    long index = (int) dchexbytes(8);
	    long offset = dchexbytes(16);
	    switch(type) {
	    // index is the number of category ids. The first two are packed into the high and low 32
	    // bits of offset, and further ids are read as 8 hex digits each. The CATID label is
	    // written only once an id passes the filter.
	    case 0x01:
	      {
		boolean havewrittentok = false;
		for(int i=0;i<index;i++) {
		  int catid;
		  if(i<2) {
		    if(i==0)
		      catid = (int) (offset >> 32);
		    else
		      catid = (int) (offset & 0xFFFFFFFF);
		  } else {
		    catid = (int) dchexbytes(8);
		  }
		  boolean writeout = true;
		  if(checkcats || ignorebadcats) {
		    if(cats.get(catid) == null) {
		      int projid = (catid >> 16) & 0xffff;
		      int catoff = catid & 0xffff;
		      if(ignorebadcats) {
			writeout = false;
		      } else {
			log.println("Warning - Bad category reference."+
				"  Project#"+projid+
				" Category#"+catoff+"("+catid+
				") in "+pid+"-"+mid);
		      }
		    }
		  }
		  if(writeout) {
		    if(!havewrittentok) {
		      havewrittentok = true;
		      servio.writestringUTF8(out,"  CATID");
		    }
		    servio.writestringUTF8(out," "+catid);
		  }
		}
		if(havewrittentok) {
		  servio.writepad(out);
		}
	      }
	      break;
	    case 0x04:
	      servio.writestringUTF8(out,"  TYPEMSG "+index+" "+offset+"\n");
	      break;
	    case 0x05:
	      {
		// The extra 8-digit value is present only for meta kinds 5, 6, 10 and 14.
		long do0 = dchexbytes(16);
		int  do1 = 0;
		short iid = (short) dchexbytes(4);
		if(index == 6 || index == 5 ||
		   index == 10 || index == 14) {
		  do1 = (int) dchexbytes(8);
		}
		servio.writestringUTF8(out,"  TYPEMETA "+index+" "+
				       Long.toHexString(offset)+" "+
				       Long.toHexString(do0)+
				       " "+iid+
				       " "+do1+
				       "\n");
	      }
	      break;
	    case 0x06:
	      servio.writestringUTF8(out,"  ITEMID");
	      // The first four item ids are 16-bit fields of offset, taken from the most significant
	      // end, so 0x0001000200030004 gives 1 2 3 4. Any further ids take 4 hex digits each.
	      for(int i=0;i<index;i++) {
		short iid;
		if(i<4)
		  iid = (short) ((offset >> ((3-i) * 16)) & 0xffff);
		else
		  iid = (short) dchexbytes(4);
		servio.writestringUTF8(out," "+iid);
	      }
	      servio.writepad(out);
	      break;
	    case 0x10:
	      servio.writestringUTF8(out,"  TYPEBODY "+index+" "+offset+"\n");
	      // A negative result means resync has already moved in to the next marker, so the loop
	      // restarts with a fresh message header.
	      if(readbody(pid,mid)<0)
		continue messages;
	      break;
	    default:
	      log.println("\nUnknown token "+type+" @"+in.getFilePointer());
	      out.close();
              // Backs up 28 bytes so that the type, index and offset hex digits of the unknown entry
              // are included in the raw dump.
              out = resync(in.getFilePointer()-28);
	      continue messages;
	    }
	  }
        }
      }
    }
  } catch(java.io.EOFException e)
  {
    out.close();
    log.println("\n\nDone."+sum);
  }

  }


  /**
   * lookeom scans from the current input position, not from pos, to find where the dump stops. The
   * bytes from pos to that point go to ofile-N-raw, which leaves in at the marker. ofile-(N+1)-txt
   * is then returned as the new output.
   */
  BufferedRandomAccessFile resync(long pos) throws IOException {
    BufferedRandomAccessFile newout =
        new BufferedRandomAccessFile(ofile+"-"+cur_index+"-raw","rw");
    cur_index++;
    long lpos = lookeom();
    in.seek(pos);
    for(long i=pos;i<lpos;i++) {
      newout.write(in.read());
    }
    newout.close();
    newout =
        new BufferedRandomAccessFile(ofile+"-"+cur_index+"-txt","rw");
    cur_index++;
    return newout;
  }
}
