package tsi.rs;

import com.bralatix.sdk.token.WikiLink;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Vector;

import tsi.view.URLspec;

/**
 * Holds the keywords and the list data that lookups read.
 */
public class RsData {
  public RsKeywordVector keywords = new RsKeywordVector() ;

  // active list data.
  private RsListData curData = new RsListData() ;

  protected RsData() {
    keywords.init() ;
  }

  /**
   * Updates an existing list with new data.
   * <p>
   * This call thread-safely modifies an existing list by running the update operations over a copy of the original data and
   * then replacing the data atomically after the update operations have completed successfully.
   * 
   * @param project
   *          the project for which the list is supposed to be updated
   * @param type
   *          the type of the list
   * @param typeAxis
   * @param list
   */
  public synchronized void setListSafe(String project, String type, String typeAxis, Vector<RsListEntry> list, boolean projActive) {
    if (Debug.rs.enabled()) {
      Debug.rs.println("-------------------- setListSafe() called --------------------") ;
    }
    // atomic, for parallel calls causing RsLookups
    RsListData copy = getListData().copy() ;
    copy.setList(project, type, typeAxis, list, projActive) ;
    setListData(copy) ;
  }

  /**
   * Overrides an existing list with new data.
   * <p>
   * This call modifies the current list data in place.
   * 
   * @param project
   *          the project for which the list is supposed to be updated
   * @param type
   *          the type of the list
   * @param typeAxis
   * @param list
   */
  public synchronized void setListInit(String project, String type, String typeAxis, Vector<RsListEntry> list,
      boolean projActive) {
    if (Debug.rs.enabled()) {
      Debug.rs.println("------ setListInit(" + project + "," + type + "," + typeAxis
          + ") called ------") ;
    }
    // Changes the live data in place and always stores the axis as "cat", whatever typeAxis was
    // passed.
    curData.setList(project, type, "cat", list, projActive) ;
  }

  public static String[] tokenize(String rstext) {
    return RsLookup.tokenize(rstext) ;
  }

  /**
   * Modes 2, 4 and 5 are handled as 2, and 6 as 1.
   */
  private final int normalize_mode(int mode) {
    switch (mode) {
    case 2:
    case 4:
    case 5:
      mode = 2;
      break;
    case 6:
      mode = 1;
      break;
    default:
      break;
    }
    return mode;
  }

  public static final String removeEscapes(String rsvalue) {
    return removeEscapes(rsvalue, null) ;
  }

  /**
   * Removes leading tabs, spaces and slashes; removed[0] reports whether any were removed, and
   * removed[1] whether more than one was.
   */
  public static final String removeEscapes(String rsvalue, boolean[] removed) {
    int chop = 0;
    if (rsvalue != null) {
      int len = rsvalue.length();
      while (chop < len) {
        switch (rsvalue.charAt(chop)) {
        case '\t':
        case ' ':
        case '/':
          chop++;
          continue;
        default:
          break;
        }
        break;
      }
    }

    String ret;
    boolean rem;
    if (chop > 0) {
      ret = rsvalue.substring(chop);
      rem = true;
    } else {
      ret = rsvalue;
      rem = false;
    }
    if ((removed != null) && (removed.length > 0)) {
      removed[0] = rem;
      if ((chop > 1) && removed.length > 1) {
        System.err.println("removed " + chop + " chars from " + rsvalue);
        removed[1] = true;
      }
    }
    return ret;
  }

  protected RsResponse lookup(String rsvalue, URLspec url, int mode) {
    return lookup(rsvalue, url, mode, null) ;
  }

  protected RsResponse lookup(String rsvalue, RsContext rsctx, int mode) {
    return lookup(rsvalue, rsctx.url, mode, rsctx) ;
  }

  private RsResponse lookup(String rsvalue, URLspec url, int mode, RsContext rsctx) {
    int parseFlags;
    if (mode == 2) {
      parseFlags = 107511648;
    } else {
      parseFlags = 1610612735;
    }

    Debug.rs.println("parseFlags0=" + RsProcessor.parseflags2string(parseFlags));
    // Values with stripped escape characters keep the flags chosen above.
    rsvalue = RsLookup.cleanExpr(rsvalue) ;
    boolean[] escaped = new boolean[1] ;
    rsvalue = removeEscapes(rsvalue, escaped) ;

    // Mode-specific flags apply only when no leading escape characters were removed.
    if (escaped[0] == false) {

      switch (mode) {
      case 4:
        parseFlags = 104883040;
        if (Debug.rs.enabled()) {
          Debug.rs.println("Search mode: " + rsvalue);
        }
        break;
      case 6:
        parseFlags = 570482997;
        break;
      default:
        // Just leave value from above.
        break;
      }

    }
    Debug.rs.println("parseFlags1=" + RsProcessor.parseflags2string(parseFlags));
    return lookup(rsvalue, url, mode, parseFlags, escaped[0], rsctx) ;
  }

  protected final RsResponse lookup(String rsvalue, URLspec url, int mode, int parseFlags) {
    return lookup(rsvalue, url, mode, parseFlags, null) ;
  }

  protected final RsResponse lookup(String rsvalue, RsContext rsctx, int mode, int parseFlags) {
    return lookup(rsvalue, rsctx.url, mode, parseFlags, rsctx) ;
  }

  private RsResponse lookup(String rsvalue, URLspec url, int mode, int parseFlags, RsContext rsctx) {
    boolean[] escaped = new boolean[1] ;
    rsvalue = removeEscapes(rsvalue, escaped) ;
    return lookup(rsvalue, url, mode, parseFlags, escaped[0], rsctx) ;
  }

  private RsResponse lookup(String rsvalue, URLspec url, int mode, int parseFlags, boolean wasEscaped, RsContext rsctx) {
    if (Debug.rs.enabled()) {
      Debug.rs.println("-------------------- lookup(" + rsvalue + ") called " + "--------------------") ;
    }
    RsResponse r = null;
    mode = normalize_mode(mode);

    try {
      try {
        RsLookup l = new RsLookup(this, getListData(), keywords, rsvalue, url, mode, parseFlags, wasEscaped, rsctx);
        r = l.lookup();
        r.getRsText();
      } catch (RsBadTokenException e) {
        // Bit 0x20000000 enables a second attempt that treats the value as a wiki link; without it
        // the token error is passed on.
        if ((parseFlags & 0x20000000) == 0) {
          throw e;
        }
        // Retry the value as a wiki link.
        WikiLink link = WikiLinkProcessor.process(rsvalue);
        String wikirsvalue = link.getRsText();
        RsLookup l = new RsLookup(this, getListData(), keywords, wikirsvalue, url, mode,
            1610612735, wasEscaped, rsctx);
        r = l.lookup();
        // The reply keeps the text the user wrote, not the rewritten wiki form.
        r.rstext = rsvalue;
      }
    } catch (RsException e) {
      Debug.rs.printStackTrace(e);
      throw e;
    } catch (Exception e) {
      Debug.logWarning(Debug.rs, e,
          "An unexpected Exception was encountered while processing the RS expression / value '" + rsvalue
              + "'. This usually means the expression was incomplete.");
      // Any other failure is reported as a syntax error on the value.
      throw new RsSyntaxException(RsLookup.formatXcp("Invalid Syntax", rsvalue));
    }
    return r;
  }

  public boolean labelExists(RsProjectTypeValue ptv, RsLookup lookup) {
    return getListData().findExactMatch(ptv, null, lookup) != null;
  }
  
  // programmatically restore getSetLock
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    // A transient field is not restored on deserialization, so the lock must be rebuilt here or it
    // stays null.
    getSetLock = new Object();
  }
  
  // For Java serialization, don't serialize lock
  private transient Object getSetLock = new Object();  

  // thread-safe for curData
  private RsListData getListData() {
    synchronized (getSetLock) {
      return curData;
    }
  }

  private void setListData(RsListData data) {
    synchronized (getSetLock) {
      curData = data;
    }
  }
}
