/*
 * Holds the state of one view request as named URL parameters and turns it back into a plain link,
 * a GWT hash-style link or a block of hidden form fields. An instance is filled from a raw URL
 * string, an incoming DataParser, a FormParser with its request data, a map, or a stored property
 * set. Each known name lands in its own field through the set methods, and any other name goes
 * into the parallel keys and values lists. Reads go through getParam, which checks the extra lists
 * first, then the known fields, then the incoming request data. Output goes through getfqurl_,
 * which picks a builder and base, prints type, handler and project, and hands the rest to
 * appendParams_, filtered by a PRINT_ bit mask and an omit list.
 */
package tsi.view;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.FormParser;
import com.bralatix.sdk.RequestData;
import com.bralatix.sdk.UserContext;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.gwt.GwtUrlBuilder;
import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.GetProperty2;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.props.ReadOnlyPropStore;
import com.bralatix.sdk.props.ReadWritePropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.view.HiddenBuilder;
import com.bralatix.sdk.view.UrlBuilder;
import com.bralatix.sdk.view.ViewAssembly;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;

import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import tsi.file.webdav.slide.SlideContext;
import tsi.http.DataParser;
import tsi.http.TsiServletRequest;
import tsi.rs.RsBatchTester;
import tsi.rs.RsDateParser;
import tsi.sdk.UserContext_;
import tsi.sdk.props.MasterPropStore;
import tsi.util.StrFunc;

/**
 * Exposes its parameters through the property interfaces, so SDK property helpers can read, write,
 * save and load it like any other property store.
 */
public final class URLspec implements GetProperty2, PutProperty, ComplexProperty {

  /**
   * Key for the fragment in incoming data and saved properties; getParam and setParam route it to
   * the append field.
   */
  public static final String APPEND = "2313576";
  /**
   * Key for the base path in incoming data and saved properties; getParam and setParam route it to
   * the base field.
   */
  public static final String BASE   = "3321afd"; 
  public static final String HANDLER = "handler";
  public static final String PROJ = "proj";
  public static final String SDATE = "sdate";
  public static final String EDATE = "edate";
  public static final String TYPE = "type";
  public static final String CAT = "cat";
  public static final String REC = "rec";
  public static final String BRIEF = "brief";
  public static final String RSIN = "rsin";
  public static final String MODS = "mods";
  public static final String INACTIVE = "inactive";
  public static final String RS   = "rs";
  public static final String PAGE = "page";
  public static final String FIND = "find";
  public static final String ETF = "tf";
  public static final String AF = "af";

  public static final String CLIENT = "client";

  public static final String MODULE = "module";
  public static final String FORM = "form";

  /**
   * Goes through getParam, so property readers see extra keys, known fields and finally the
   * incoming data.
   */
  @Override
  public final String getProperty(String name) {
    return getParam(name);
  }

  /**
   * Built by getAllParams, so a known field appears only while it is non-null, while every extra
   * key and incoming name appears.
   */
  @Override
  public final String[] getPropertyNames() {
    return getAllParams().toArray(new String[0]);
  }
  
  /**
   * Goes through setParam, so a null value clears a known field or removes an extra key.
   */
  @Override
  public final void putProperty(String name, String value) {
    setParam(name, value);
  }

  /**
   * Scheme and host prefix that setBase takes from base; empty when the base has no '//' part,
   * which getFullyQualified reads as not fully qualified.
   */
  private String root = "";
  /**
   * Default base path; setBase(null) restores it.
   */
  private String base = "/traction";
  /**
   * Fragment that toString prints after '#'; null means no fragment.
   */
  private String append = null;
  private String handler = null;
  private String proj = null;
  private String sdate = null;
  private String edate = null;
  private String type = null;
  private String cat = null;
  private String rec = null;
  private String brief = null;
  private String rsin = null;
  private String mods = null;
  private String inactive = null;
  private String rs   = null;
  private String page = null;
  private String find = null;
  private String client = null;
  private String entryTypeFilter = null;
  private String authorFilter = null;
  private String module = null;
  private String form = null;
  /**
   * Set by setForm, even for null. getfqurl_ prints form only when this is true, so a form
   * assigned straight to the field by the FormParser constructor or loadInstance is not printed.
   */
  private boolean keepForm = false;
  private UserContext userContext = null;

  /**
   * Stays -1 until setIface is called.
   */
  private int iface = -1;

  protected Skin skin = null;
  protected Configuration viewconfig = null; 

  /**
   * Names of parameters that are not standard fields, with values at the same index in values.
   * Both lists stay null until the first extra name is set, and setParamSlow always adds or
   * removes from both together so the indexes stay aligned.
   */
  private List<String> keys = null;
  private static final String KEYS = "keys";
  private List<String> values = null;
  private static final String VALUES = "values";
  
  /**
   * Forward slice count, 1 by default; setEdate reads it from an edate suffix, plusSlice raises
   * it, and it is written as the second number of edate*bslc-fslc.
   */
  private int fslc = 1;
  private static final String FSLC = "fslc";
  
  /**
   * Backward slice count, 1 by default; minusSlice raises it, and it is written as the first
   * number of the edate suffix.
   */
  private int bslc = 1;
  private static final String BSLC = "bslc";
  
  /**
   * Outgoing key taken from the user in setUserContext and printed as the inv parameter on every
   * built URL.
   */
  private String invitationKey = null;
  
  /**
   * Key read from the incoming inv parameter; getParam("inv") returns this one, not the outgoing
   * key.
   */
  private String incomingInvitationKey = null;
  
  /**
   * Starts from the field defaults; setSdate(null) only clears the cached date range here.
   */
  public URLspec(){
    setSdate(null);
  }

  /**
   * Parses url without decoding names or values and strips the server part from the base.
   */
  public URLspec(String url)
    throws MalformedURLException {
     this(url, false);
  }

  /**
   * Parses url, decoding names and values when unencode is true, and strips the server part from
   * the base.
   */
  public URLspec(String url, boolean unencode)
    throws MalformedURLException {
     this(url, unencode, true);
  }

  /**
   * Incoming request data, if any. getParamSlow and getRawParam fall back to it, getAllParams
   * lists its names, and keepParameters copies it in.
   */
  public DataParser dp = null;
  public FormParser fm = null;

  /**
   * Each entry goes through setParamSlow, so known names match ignoring case and any other name
   * becomes an extra key; an extra name with a null value is dropped.
   */
  public URLspec(Map<String, String> parameters) {
    parameters.forEach( (k,v) -> setParamSlow(k, v) );
  }

  /**
   * Builds the spec for a form submission. Sticky parameters come first; then proj, type, cat,
   * rec, rsin and find come from the parser's getters, and the remaining fields come from the
   * request data.
   */
  public URLspec(FormParser fm, RequestData reqdata) {
    // the datarequest is used for things like handler
    this.fm = fm;
    // Assigned straight to the field instead of through setForm, so keepForm stays false and form
    // is not printed back out.
    form = reqdata.getValue("form");

    String stickyparams = fm.getStickyParams(); // sticky params are carried over from the request
    if ( stickyparams != null) {
      // Names are split on commas, spaces and semicolons, and each one's request value is set only
      // when getParam has nothing for it yet.
      ArrayList<String> sticky = StrFunc.parseCommaSpaceSemicolonSeperatedList(stickyparams, true);
      int sz = sticky.size();
      for ( int i=0; i<sz; i++) {
        String name = sticky.get(i);
        String value = reqdata.getValue(name);
        // At this point only form and earlier sticky names can answer, because dp is still null; a
        // name listed twice therefore keeps its first value.
        if ( getParam(name) == null )
          setParam(name, value);
      }
    }
    // These setters run after the sticky loop and overwrite any sticky value given under the same
    // standard name.
    setProj(fm.getProject());
    setType(fm.getViewType());
    setCat(fm.getLabels());
    setRec(fm.getEntriesRequested());
    setRsin(fm.getPreviousRapidSelectorExpr());

    setRs(reqdata.getValue("rs"));
    setFind(fm.getSearchExpr());
    DateRange focus = fm.getFocusRange();
    // A standard range keeps the request's own sdate and edate strings, so setEdate parses any
    // slice suffix. Any other range is converted to start and end strings in the URL date format.
    if (focus instanceof StandardDateRange) {
      setSdate(reqdata.getValue("sdate"));
      setEdate(reqdata.getValue("edate"));
    } else {
      SimpleDateFormat urlformat = DateFormats.getUrlDateFormat();
      String[] focusparams = StandardDateRange.createStandardDate(focus, urlformat);
      setSdate(focusparams[0]);
      setEdate(focusparams[1]);
    }
    // These names are not standard fields, so setParam stores them as extra keys; a null request
    // value adds nothing.
    setParam("theme", reqdata.getValue("theme"));
    setParam("lang", reqdata.getValue("lang"));
    setParam("style", reqdata.getValue("style"));
    setParam("visitor", reqdata.getValue("visitor"));

    setInactive(reqdata.getValue("inactive"));
    setMods(reqdata.getValue("mods"));
    setHandler(reqdata.getValue("handler"));
    setPage(reqdata.getValue("page"));
    setClient(reqdata.getValue("client"));
    setModule(reqdata.getValue("module"));

    setParam("cacheid", reqdata.getValue("cacheid"));
    setParam("avoidcache", reqdata.getValue("avoidcache"));

    // Only a DataParser is kept as dp; any other request data is used during construction only.
    if ( reqdata instanceof DataParser ) {
      DataParser dp = (DataParser) reqdata;
      this.dp = dp;
    }
    setEntryTypeFilter(reqdata.getValue(URLspec.ETF));
    setAuthorFilter(reqdata.getValue(URLspec.AF));
    // The incoming invitation key is read only when the request data was a DataParser.
    if ( this.dp != null ) {
      setIncomingInvitationKey(this.dp.getValue("inv"));
    }
  }
  
  // if you pass in a plain request data
  public URLspec(DataParser dp) {
    // Each standard field, plus base and the incoming inv key, is read by its exact name. setForm
    // below makes keepForm true even when form is absent.
    setAppend(dp.getValue(URLspec.APPEND));
    setHandler(dp.getValue(URLspec.HANDLER));
    setProj(dp.getValue(URLspec.PROJ));
    setSdate(dp.getValue(URLspec.SDATE));
    setEdate(dp.getValue(URLspec.EDATE));

    setType(dp.getValue(URLspec.TYPE));
    setCat(dp.getValue(URLspec.CAT));
    setRec(dp.getValue(URLspec.REC));
    setBrief(dp.getValue(URLspec.BRIEF));
    setRsin(dp.getValue(URLspec.RSIN));
    setMods(dp.getValue(URLspec.MODS));

    setInactive(dp.getValue(URLspec.INACTIVE));
    setRs(dp.getValue(URLspec.RS));
    setPage(dp.getValue(URLspec.PAGE));
    setFind(dp.getValue(URLspec.FIND));
    setClient(dp.getValue(URLspec.CLIENT));
    setModule(dp.getValue(MODULE));
    setForm(dp.getValue(FORM));
    setEntryTypeFilter(dp.getValue(URLspec.ETF));
    setAuthorFilter(dp.getValue(URLspec.AF));
    // A missing base makes setBase restore the default path and an empty root.
    setBase(dp.getValue(URLspec.BASE));
    setIncomingInvitationKey(dp.getValue("inv"));

    // Kept so later lookups for names not held here fall through to the request.
    this.dp = dp;
  }
    
  /**
   * Alot of things can be  put on a url.  
   * @param stripServer true if the server part of the base needs to be stripped off, otherwise false.
   *
   * There are some special cases here:
   * 1. A # in a parameter is assumed to be the start of an append
   *
   * Note: this is all broken down into some base and a simple name value pair array
   */
  public URLspec(String url, boolean unencode, boolean stripServer)
    throws MalformedURLException {

    // A null url leaves every field at its default.
    if ( url == null )
      return;

    // Without a '?' the whole string becomes the base, unstripped, and no parameters are read.
    int i = url.indexOf('?');
    if ( i == -1 ) {
      base = url;
    } else {
      // Assigned directly instead of through setBase, so root stays empty and getFullyQualified is
      // false even for an absolute url.
      base = url.substring(0, i);
      if ( stripServer ) {
        int k = base.indexOf("//");
        if ( k != -1 ) {
          k = base.indexOf('/', k + 2);
          base = k != -1 ? base.substring(k) : "";
        }
      }
      String rest = url.substring(i+1);
      // The fragment is cut off before splitting: for 'a=1#top' the fragment is 'top' and only a=1
      // is parsed.
      i = rest.indexOf('#');
      if ( i != -1 ) { // strip the append
        append = rest.substring(i+1);
        rest = rest.substring(0, i);
      }
      // The tokenizer skips empty segments from '&&'; a segment without '=' fails the whole parse.
      StringTokenizer t = new StringTokenizer(rest, "&", false); // treat & as list of name value pairs
      while ( t.hasMoreTokens() ) {
        String work = t.nextToken();
        int eq = work.indexOf('=');      
        if ( eq == -1 )
          throw new MalformedURLException("parameters are incorrectly formatted");
        String key = work.substring(0, eq);
        // Only the first '=' splits, so 'q=a=b' gives name q and value 'a=b'.
        String value = work.substring(eq + 1);
        if ( unencode ) {
          key = FormUtil.unmake_url(key);
          value = FormUtil.unmake_url(value);
        }
        // With append true a repeated extra name joins its values, so 'x=1&x=2' stores x as '1,2';
        // a repeated standard name keeps its last value.
        setParamSlow(key, value, true);
      }
    }
  }

  /**
   * generate it based on the user's preferences
   **/
  public String getDefaultEdate() {
    // Uses the current user's default slice when a user context is set, otherwise the master
    // store's default interpreter.
    if ( getUser() ==  null ) {
      return MasterPropStore.getDefaultUserDataInterpreter().getDefaultSlice();
    } else {
      return getUser().getUserDataInterpreter().getDefaultSlice();
    }
  }

  private DateRange daterange_ = null;
  /**
   * Built lazily and cached until a date or slice change calls expire_daterange.
   */
  public final DateRange daterange(){
    if (daterange_==null) {
      String edt;
      // The suffix is left off only when both slices are equal and at most 1. With bslc 2, fslc 1
      // and edate 'E' the end becomes 'E*2-1'; with both at 1 it is just 'E'.
      if (bslc<=1 && fslc<=1 && bslc==fslc) {
        edt = edate;  
      } else {
        edt = edate + '*' + bslc + '-' + fslc;
      }
      daterange_ = new StandardDateRange(sdate,edt);
    }
    return daterange_;
  }
  private final void expire_daterange(){
    daterange_ = null;
  }

  /**
   * Adds val forward slices. An unset edate is first replaced by the default, so the slice suffix
   * has an end to attach to.
   */
  public void plusSlice(int val) {
    expire_daterange();
    if (edate==null) {
      edate = getDefaultEdate();
    }
    fslc += val;
  }

  /**
   * Adds val backward slices, filling an unset edate with the default first, as plusSlice does.
   */
  public void minusSlice(int val) {
    expire_daterange();
    if (edate==null) {
      edate = getDefaultEdate();
    }
    bslc += val;
  }

  public int getForwardSlice() {
    return fslc;
  }

  public int getBackwardSlice() {
    return bslc;
  }

  public void moveSlice(int val) {
    URLgen.moveSliceOnUrl(val, this);
  }
    
  /**
   * True selects mode 1 and false selects mode 0; the base is rebuilt either way.
   */
  public void setFullyQualified( boolean fq ) {
    int mode = fq ? 1 : 0;
    setFullyQualifyMode( mode );
  }

  /**
   * True only when the last setBase value held '//' followed by a path slash.
   */
  public boolean getFullyQualified() {
    return root != null && root.length() > 0;
  }

  /**
   * Value of mode_ until setFullyQualifyMode is called.
   */
  public static final int FQ_MODE_UNSET = -3; 

  public void setFullyQualifyMode(int mode) {
    setFullyQualifyMode(mode, true);
  }

  /**
   * The base becomes the prefix for the mode plus the default path, and setBase then derives root
   * from it.
   */
  public void setFullyQualifyMode(int mode, boolean trustHostPort) {
    String fqbase = TsiServletRequest.getFqBaseForMode(mode, trustHostPort);
    mode_ = mode;
    setBase(fqbase + "/traction");
  }

  private int mode_ = FQ_MODE_UNSET;
  public int getFullyQualifyMode() {
    return mode_;
  }
  
  /**
   * Copied by copy and compared in equals.
   */
  private boolean permalinks = false;
  public boolean getPermalinkMode() {
    return permalinks;
  }
  public void setPermalinkMode(boolean mode) {
    permalinks = mode;
  }
  
  private boolean encodeprojectnames = false;

  /**
   * Formats for getProj(int): the raw value, the first project only, or the expanded list.
   */
  public static final int PROJ_FORMAT_URL = 1;
  public static final int PROJ_FORMAT_SINGLE = 2;
  public static final int PROJ_FORMAT_MULTIPLE = 3;

  public boolean getUrlEncodeProjectNamesMode() {
    return encodeprojectnames;
  }
  public void setUrlEncodeProjectNamesMode(boolean mode) {
    encodeprojectnames = mode;
  }


  public String getRoot() {
    return root;
  }
  
  public String getBase() {
    return base;
  }

  /** 
   * @param b the base, set null for the default of /traction
   **/
  public void setBase(String b) {
    if ( b == null ) {
      base = "/traction";
      root = "";
    } else {
      base = b;
      root = "";
      int k = b.indexOf("//"); 
      if ( k != -1 ) {
        k = b.indexOf('/', k + 2);
        if ( k != -1 ) {
          root = b.substring(0, k);
        }
      }
    }
  }

  /**
   * Flags passed as baseflag to the URL builder methods below.
   */
  static final int BASE_CURRENT = 0;
  static final int BASE_MASTER  = 1;
  static final int BASE_SLAVE   = 2;

  public String getBase(int baseflag) {
    return base;
  }

  public String getAppend() {
    return append;
  }

  public void setAppend(String append) {
    this.append = append;
  }

  public void removeAppend() {
    setAppend(null);
  }

  public String getHandler() {
    return handler;
  }

  public void setHandler(String handler) {
    this.handler = handler;
  }

  public void removeHandler() {
    setHandler(null);
  }

  public String getProj() {
    return getProj(false);
  }

  public String getProj(int format) {
    // PROJ_FORMAT_URL returns proj unchanged, '*' included; PROJ_FORMAT_MULTIPLE expands it, and
    // any other value gives the first project.
    if (format == PROJ_FORMAT_URL) {
      return proj;
    } else {
      return getProj(format == PROJ_FORMAT_MULTIPLE);
    }
  }

  public String getProj(boolean allowMultiple) {
    if (allowMultiple) {
      return getExpandedProj();
    } else {
      return getSingleProj();
    }
  }

  private String singleProj_ = null;
  /**
   * Cached first entry of the expanded list, so 'a,b' gives 'a'. A null proj gives null, and
   * because null also means not cached it is recomputed on each call.
   */
  private String getSingleProj() {
    if (singleProj_==null) {
      String exp = getExpandedProj();
      if (exp==null) {
        singleProj_=null;
      } else {
        int i = exp.indexOf(',');
        if (i==-1) {
          singleProj_= exp;
        } else {
          singleProj_=exp.substring(0, i);
        }
      }
    }
    return singleProj_;
  }

  private String expandedProj_ = null;
  /**
   * '*' becomes the sorted project names joined by commas, or stays '*' when there are no
   * projects. Any other value is returned as is. The result is cached until setProj clears it.
   */
  private String getExpandedProj() {
    if (expandedProj_==null) {
      if (isProjEqualsStar()) {
        List<? extends Project_> projs = Engine.atoms.getProjects();
        // Collections.sort reorders the list the engine returned, in place.
        Collections.sort(projs);
        Iterator<? extends Project_> iter = projs.iterator();
        if (iter.hasNext()) {
          StringBuilder sb = new StringBuilder();
          sb.append(iter.next().getName());
          while (iter.hasNext()) {
            sb.append(',');
            sb.append(iter.next().getName());
          }
          expandedProj_ = sb.toString();
        } else {
          expandedProj_ = this.proj;
        }
      } else {
        expandedProj_ = this.proj;
      }
    }
    return expandedProj_;
  }

  public boolean isProjEqualsStar() {
    return "*".equals(proj);
  }

  /**
   * True when the first project differs from the full list, which means the expanded value has a
   * comma; false when proj is null.
   */
  public boolean hasMultipleProjs() {
    String single = getProj(false);
    return (single!=null && !single.equals(getProj(true)));
  }

  public void setProj(String proj) {
    // Both caches derive from proj, so every change to it must clear them.
    this.proj = proj;
    singleProj_ = null;
    expandedProj_ = null;
  }

  public void removeProj() {
    setProj(null);
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public void removeType() {
    setType(null);
  }

  public String getCat() {
    return cat;
  }

  public void setCat(String cat) {
    this.cat = cat;
  }

  public void removeCat() {
    setCat(null);
  }

  public String getRec() {
    return rec;
  }

  public void setRec(String rec) {
    this.rec = rec;
  }

  public void removeRec() {
    setRec(null);
  }

  public String getBrief() {
    return brief;
  }

  public void setBrief(String brief) {
    this.brief = brief;
  }

  public void removeBrief() {
    setBrief(null);
  }


  public String getRsin() {
    return rsin;
  }

  public void setRsin(String rsin) {
    this.rsin = rsin;
  }

  public void removeRsin() {
    setRsin(null);
  }

  public String getMods() {
    return mods;
  }

  public void setMods(String mods) {
    this.mods = mods;
  }

  public void removeMods() {
    setMods(null);
  }

  public String getInactive() {
    return inactive;
  }

  public void setInactive(String inactive) {
    this.inactive = inactive;
  }

  public void removeInactive() {
    setInactive(null);
  }


  public String getRs() {
    return rs;
  }

  public void setRs(String rs) {
    this.rs = rs;
  }

  public void removeRs() {
    setRs(null);
  }


  public String getSdate() {
    return sdate;
  }

  public void setSdate(String sdate) {
    // An empty string and a value equal to today's date in URL format are both stored as null, so
    // an absent sdate stands for today.
    expire_daterange();
    if (sdate!=null && sdate.equals("")) {
      sdate = null;
    }
    if (sdate!=null) {
      // Formats the current time on each call.
      String today = RsDateParser.urlformat().format(new Date());
      if (today.equals(sdate)) {
        sdate=null;
      }
      this.sdate = sdate;
    } else {
      this.sdate = null;
    }
  }

  public void removeSdate() {
    removeSdate(false);
  }

  public void removeSdate(boolean force) {
    // With force the field is set to null directly instead of through setSdate.
    if (force){
      sdate = null;
    } else {
      setSdate(null);
    }
  }


  public String getFqedate() {
    // Always carries the slice suffix, even for 1 and 1: edate 'E' with default slices gives
    // 'E*1-1'. An unset edate uses the default slice.
    return edate != null ? fqedate(edate) : fqedate(getDefaultEdate());
  }


  private String fqedate(String edate) {
    return edate + "*" + Integer.toString(getBackwardSlice()) + "-" + Integer.toString(getForwardSlice());
  }

  /**
   * True after edate is cleared or set to the user's default; appendParams_ then leaves edate off
   * the URL.
   */
  private boolean isDefaultEdate = false;

  /**
   * Output kinds for getfqurl_: a plain link, hidden form fields, or a link that may switch to GWT
   * hash style.
   */
  static final int MAKE_URL = 0;
  public static final int MAKE_HIDDEN = 1;
  public static final int MAKE_GWT_URL = 2;

  /**
   * Bit flags for the mask passed to the builders; PRINT_ALL has every bit set.
   */
  static final int PRINT_ALL = -1;
  static final int PRINT_PROJ = 1;
  static final int PRINT_SDATE = 2;
  static final int PRINT_EDATE = 4;
  static final int PRINT_TYPE = 16;
  static final int PRINT_CAT = 32;
  static final int PRINT_REC = 64;
  static final int PRINT_BRIEF = 128;
  static final int PRINT_MODS = 2048;
  static final int PRINT_HANDLER = 4096;
  static final int PRINT_INACTIVE = 8192;
  static final int PRINT_RS = 16384;
  static final int PRINT_RSIN = 32768;
  static final int PRINT_PAGE = 65536;
  static final int PRINT_FIND = 131072;
  static final int PRINT_CLIENT = 262144;
  static final int PRINT_MODULE = 524288;
  static final int PRINT_FORM = 1048576;
  static final int PRINT_ETF = 2097152;
  static final int PRINT_AF = 4194304;

  /**
   * Each REMOVE_ value is the complement of its PRINT_ bit, so ANDing it into a mask clears just
   * that parameter; REMOVE_ALL is the empty mask.
   */
  static final int REMOVE_ALL = 0;
  static final int REMOVE_PROJ = ~PRINT_PROJ;
  static final int REMOVE_SDATE = ~PRINT_SDATE;
  static final int REMOVE_EDATE = ~PRINT_EDATE;
  static final int REMOVE_TYPE = ~PRINT_TYPE;
  static final int REMOVE_CAT = ~PRINT_CAT;
  static final int REMOVE_REC = ~PRINT_REC;
  static final int REMOVE_BRIEF = ~PRINT_BRIEF;
  static final int REMOVE_MODS = ~PRINT_MODS;
  static final int REMOVE_HANDLER = ~PRINT_HANDLER;
  static final int REMOVE_INACTIVE = ~PRINT_INACTIVE;
  static final int REMOVE_RS = ~PRINT_RS;
  static final int REMOVE_RSIN = ~PRINT_RSIN;
  static final int REMOVE_PAGE = ~PRINT_PAGE;
  static final int REMOVE_FIND = ~PRINT_FIND;
  static final int REMOVE_CLIENT = ~PRINT_CLIENT;
  static final int REMOVE_MODULE = ~PRINT_MODULE;
  static final int REMOVE_FORM = ~PRINT_FORM;
  static final int REMOVE_ETF = ~PRINT_ETF;
  static final int REMOVE_AF = ~PRINT_AF;

  public String getEdate() {
    return edate;
  }

  public void setEdate(String edate) {
    // The default flag is cleared first and is set again only by the branches below.
    isDefaultEdate = false;
    expire_daterange();
    // Null means the default end date: both slices go back to 1 and the flag keeps edate off the
    // URL.
    if ( edate == null ) {
      this.edate = null;
      isDefaultEdate = true;
      fslc = 1;
      bslc = 1;
      return;
    } else if (edate.equals(this.edate)) {
      // Setting the same value again resets both slices to 1 and leaves the default flag false.
      fslc = 1;
      bslc = 1;
      return;
    } if( !RsBatchTester.RUNNING ){
      // The default check is skipped while the batch tester runs. It compares the full value
      // before any slice suffix is removed.
      User_ user = getUser();
      if ( user != null && edate.equals(getDefaultEdate()) )
        isDefaultEdate = true;
      else
        isDefaultEdate = false;
    }    
    // an edate may carry its slices as edate*backward-forward
    int s = edate.indexOf('*');
    if (s==-1) {
      bslc = 1;
      fslc = 1;
    } else {
      // Example: 'E*2-3' gives s=1 and m=3, so bslc becomes 2, fslc becomes 3 and edate becomes
      // 'E'.
      final int m = edate.indexOf('-', s);
      final int len = edate.length();
      // With no '-' after the star, m is -1 and the slices keep their earlier values. Non-numeric
      // slice text, such as 'E*-3', makes Integer.valueOf throw NumberFormatException.
      if ( s+1<len && m<=len && s+1<=m ) {
        bslc = Integer.valueOf(edate.substring(s+1,m));
        fslc = Integer.valueOf(edate.substring(m+1));
      }
      edate = edate.substring(0,s);
    }
    this.edate = edate;
  }

  public void removeEdate() {
    setEdate(null);
  }

  public String getPage() {
    return page;
  }

  public void setPage(String page) {
    this.page = page;
  }

  public void removePage() {
    setPage(null);
  }

  public String getFind() {
    return find;
  }

  public void setFind(String find) {
    this.find = find;
  }

  public void removeFind() {
    setFind(null);
  }

  public String getClient() {
    return client;
  }

  public void setClient(String client) {
    this.client = client;
  }

  public void removeClient() {
    setClient(null);
  }

  public String getAuthorFilter() {
    return authorFilter;
  }

  public void setAuthorFilter(String authorFilter) {
    this.authorFilter = authorFilter;
  }

  public void removeAuthorFilter() {
    setAuthorFilter(null);
  }

  public String getModule() {
    return module;
  }

  public void setModule(String module) {
    this.module = module;
  }

  public void removeModule() {
    setModule(null);
  }

  public String getForm() {
    return form;
  }

  public void setForm(String form) {
    // keepForm becomes true even for null, so removeForm sets it too.
    this.form = form;
    this.keepForm = true;
  }

  public void removeForm() {
    setForm(null);
  }

  public String getEntryTypeFilter() {
    return entryTypeFilter;
  }

  public void setEntryTypeFilter(String entryTypeFilter) {
    this.entryTypeFilter = entryTypeFilter;
  }

  public void removeEntryTypeFilter() {
    setEntryTypeFilter(null);
  }

  public User_ getUser() {
    // Null when no context is set; otherwise the context's user, cast to the engine's user type.
    if (userContext == null) {
      return null;
    }
    return (User_) userContext.getUser();
  }

  public UserContext getUserContext(){
    return userContext;
  }

  public void setUserContext(UserContext userContext) {
    // The context must be non-null, because its user is read at once. The outgoing invitation key
    // comes from that user, or is null when the user is null.
    setUser(userContext, getInvitedUserKey((User_) userContext.getUser()));
  }

  public void setUser(User_ user) {
    // Wraps the user in a context and derives the invitation key from it.
    setUserContext(UserContext_.forUser(user));
  }
  
  private void setUser(UserContext userContext, String invitationKey) {
    this.userContext = userContext;
    this.invitationKey = invitationKey;
  }

  private final void setIncomingInvitationKey(String key) {
    this.incomingInvitationKey = key;
  }
  
  private static final String getInvitedUserKey(User_ user) {
    if (user==null) {
      return null;
    }
    // The key comes from the user's data interpreter, through its invitation, as the URL parameter
    // value.
    return user.getUserDataInterpreter().getInvitation().getKeyUrlParameter();
  }

  public int getIface() {
    return iface;
  }
  public void setIface(int iface) {
    this.iface = iface;
  }

  public boolean isGwtSkin() {
    // This and the two GWT checks below are false whenever no skin is set.
    return skin!= null && skin.isGwtSkin();
  }

  public boolean isGwtRpcSkin() {
    return skin!= null && skin.isGwtRpcSkin();
  }

  public boolean isGwtView() {
    return isGwtView(type);
  }

  private boolean isGwtView(String type) {
    return skin!=null && skin.isGwtView(type);
  }

  public Skin getSkin() {
    return skin;
  }

  public boolean isHashStyleOk() {
    // Only a GWT RPC skin allows hash-style links. They are on when there is no view
    // configuration, and otherwise follow its gwturls flag, which defaults to true.
    if( isGwtRpcSkin() ){
      return(
        viewconfig==null || 
        SimpleProperties.loadBoolean(viewconfig, "gwturls", true)
      );
    } else {
      return false;
    }
  }

  public void setViewAssembly(ViewAssembly viewAssembly) {
    // Takes both the skin and the configuration from the assembly; setSkin changes only the skin.
    this.skin = viewAssembly.getSkin();
    this.viewconfig = viewAssembly.getConfiguration();
  }

  public void setSkin(Skin skin) {
    this.skin = skin;
  }
  
  public String getGwtUrl(TsiServletRequest req) {
    // only for gwt views of a gwt skin, and not for daemon or listener requests
    if (skin!=null && skin.isGwtSkin() && skin.isGwtView(type) )
        if (getParam("daemon")==null && getParam("listener")==null ) {
        // Works on a copy, so the incoming values, path and state type leave this instance
        // unchanged.
        URLspec copy = copy();
        // Pulls in every incoming parameter and overwrites copied fields of the same names.
        copy.keepParameters();
        // drop the project unless it was given in the incoming data
        if (dp!=null && dp.getValue(PROJ)==null) {
          copy.setProj(null);
        }
        // Sets the request's slide path as an extra path parameter when there is one.
        String path = SlideContext.getSlideUri(req);
        if (path!=null) {
          copy.setParam("path",path);
        }
        // The skin's state for this view replaces the type, without any leading '/'.
        String state = skin.getGwtState(type);
        if (state!=null) {
          if (state.startsWith("/")) {
            state = state.substring(1);
          }
          copy.setType(state);
        }
        // toString builds with MAKE_GWT_URL and adds the fragment, if any.
        return copy.toString();
      } else {
        return null;
      }   
    return null;
  }

  // if you are keeping a FormParser then call this when you already have a pointer to the incoming data
  public void keepParameters() {
    // Each incoming name goes through setParam, so known names overwrite fields and other names
    // become extra keys; a null incoming value removes an existing extra key. Without incoming
    // data nothing changes.
    if ( dp != null ) {
      int sz2 = dp.getPropertyNames().length;
      for ( int i=0; i<sz2; i++ ) {
        String myproperty = dp.getPropertyNames()[i];
        setParam(myproperty, dp.getProperty(myproperty));
      }
    }
  }


  /**
   * this finds the value in either the standard place or the not
   * standard place
   */
  public String getParam(String axis) {

    // Lookup order is extra keys, then known fields, then getParamSlow.
    if (keys != null) {
      int i = keys.indexOf(axis);
      if (i != -1) {
        return values.get(i);
      }
    }

    // These checks compare references, so they match only when the caller passes the constant
    // itself or an identical interned literal. Any other string falls through to getParamSlow,
    // which compares ignoring case.
    if (axis == URLspec.RS)
      return getRs();
    if (axis == URLspec.INACTIVE)
      return getInactive();
    if (axis == URLspec.MODS)
      return getMods();
    if (axis == URLspec.RSIN)
      return getRsin();
    if (axis == URLspec.BRIEF)
	    return getBrief();
    if (axis == URLspec.REC)
      return getRec();
    if (axis == URLspec.CAT)
      return getCat();
    if (axis == URLspec.TYPE)
      return getType();
    if (axis == URLspec.EDATE)
      return getEdate();
    if (axis == URLspec.SDATE)
      return getSdate();
    // Returns only the first project, not the raw or expanded value.
    if (axis == URLspec.PROJ)
      return getProj();
    if (axis == URLspec.HANDLER)
      return getHandler();
    if (axis == URLspec.BASE)
      return getBase();
    if (axis == URLspec.APPEND)
      return getAppend();
    if (axis == URLspec.PAGE)
      return getPage();
    if (axis == URLspec.FIND)
      return getFind();
    if (axis == CLIENT)
      return getClient();
    if (axis == MODULE)
      return getModule();
    if (axis == FORM)
      return getForm();
    if (axis == ETF)
      return getEntryTypeFilter();  
    if (axis == AF)
      return getAuthorFilter();
    if (axis == "inv")
      return incomingInvitationKey;
    return getParamSlow(axis);
  }
  
  public String [] getParamValues(String name) {
    ArrayList<String> list = new ArrayList<String>();
    // SimpleProperties.loadList reads this object by name; when it reports false, an empty array
    // is returned.
    if (SimpleProperties.loadList(this, name, list, 1)) {
      return list.toArray(new String[list.size()]);
    } else {
      return new String[0];
      
    }
  }
  
  public String getRawParam(String name) {
    // Prefers the raw value from the incoming data; without incoming data it falls back to
    // getParam.
    return dp!=null ? dp.getRawValue(name) : getParam(name);
  }

  public String getParamSlow(String axis) {
    // Repeats the extra key lookup, then matches known names ignoring case, then asks dp; null
    // when nothing matches and there is no dp.
    if (keys != null) {
      int i = keys.indexOf(axis);
      if (i != -1) {
        return values.get(i);
      }
    }

    if ( axis.equalsIgnoreCase(URLspec.RS))
      return getRs();
    if ( axis.equalsIgnoreCase(URLspec.INACTIVE))
      return getInactive();
    if ( axis.equalsIgnoreCase(URLspec.MODS))
      return getMods();
    if ( axis.equalsIgnoreCase(URLspec.RSIN))
      return getRsin();
    if ( axis.equalsIgnoreCase(URLspec.BRIEF))
	    return getBrief();
    if ( axis.equalsIgnoreCase(URLspec.REC))
      return getRec();
    if ( axis.equalsIgnoreCase(URLspec.CAT))
      return getCat();
    if ( axis.equalsIgnoreCase(URLspec.TYPE))
      return getType();
    if ( axis.equalsIgnoreCase(URLspec.EDATE))
      return getEdate();
    if ( axis.equalsIgnoreCase(URLspec.SDATE))
      return getSdate();
    if ( axis.equalsIgnoreCase(URLspec.PROJ))
      return getProj();
    if ( axis.equalsIgnoreCase(URLspec.HANDLER))
      return getHandler();
    if ( axis.equalsIgnoreCase(URLspec.BASE))
      return getBase();
    if ( axis.equalsIgnoreCase(URLspec.APPEND))
      return getAppend();
    if ( axis.equalsIgnoreCase(URLspec.PAGE))
      return getPage();
    if ( axis.equalsIgnoreCase(URLspec.FIND))
      return getFind();
    if ( axis.equalsIgnoreCase(URLspec.CLIENT))
      return getClient();
    if (axis.equalsIgnoreCase(MODULE))
      return getModule();
    if (axis.equalsIgnoreCase(FORM))
      return getForm();
    if (axis.equalsIgnoreCase(ETF))
      return getEntryTypeFilter();  
    if (axis.equalsIgnoreCase(AF))
      return getAuthorFilter();
      if (axis.equalsIgnoreCase("inv"))
        return incomingInvitationKey;
    if (dp!=null) {
      return dp.getValue(axis);
    } 
    return null;
  }

  public void removeAxis(String axis) {
    // setParam with null clears a known field or removes an extra key.
    setParam(axis, null); // will null it all
  }

  /**
   * Set the parameters in the standard spot on the url. The append is
   * always on the end of the URL. If axis is 'proj' then we remove it
   * if value is null. Just sets a new value for the given axis name.
   */
  public void setParam(String axis, String value) {

    // Same reference comparison as getParam. A constant reaches its setter directly, and any other
    // string, even an equal copy, goes to setParamSlow, which compares ignoring case.
    if (axis == URLspec.RS)
      setRs(value);
    else if (axis == URLspec.INACTIVE)
      setInactive(value);
    else if (axis == URLspec.MODS)
      setMods(value);
    else if (axis == URLspec.RSIN)
      setRsin(value);
    else if (axis == URLspec.BRIEF)
	    setBrief(value);
    else if (axis == URLspec.REC)
      setRec(value);
    else if (axis == URLspec.CAT)
      setCat(value);
    else if (axis == URLspec.TYPE)
      setType(value);
    else if (axis == URLspec.EDATE)
      setEdate(value);
    else if (axis == URLspec.SDATE)
      setSdate(value);
    else if (axis == URLspec.PROJ)
      setProj(value);
    else if (axis == URLspec.HANDLER)
      setHandler(value);
    else if (axis == URLspec.BASE)
      setBase(value);
    else if (axis == URLspec.APPEND)
      setAppend(value);
    else if (axis == URLspec.PAGE)
      setPage(value);
    else if (axis == URLspec.FIND)
      setFind(value);
    else if (axis == CLIENT)
      setClient(value);
    else if (axis == MODULE)
      setModule(value);
    else if (axis == FORM)
      setForm(value);
    else if (axis == ETF)
      setEntryTypeFilter(value);
    else if (axis == AF)
      setAuthorFilter(value);
    else if (axis == "inv")
      setIncomingInvitationKey(value);
    else {
      // append is false here, so an existing extra value is replaced rather than joined.
      setParamSlow(axis, value);
    }
  }

  public final Iterator<String> getExtraParams() {
    // Null when no extra key was ever set; the iterator walks the live keys list.
    return keys!=null?keys.iterator():null;
  }

  public final Set<String> getAllParams() {
    // Standard names come first, then extra keys, then incoming names; the linked set drops
    // repeats and keeps first-seen order.
    Set<String> allParams = new LinkedHashSet<String>();
    // Only standard names with a non-null value are listed; base and the fragment key are not
    // among them.
    for(String standard : STANDARD_PARAM_NAMES) {
      if ( getParam(standard)!=null ) {
        allParams.add(standard);
      }
    }
    if ( keys!=null) {
      allParams.addAll(keys);
    }
    if ( dp!=null) {
      for (String name : dp.getPropertyNames()) {
        allParams.add(name);
      }
    }
    return allParams;
  }

  /** prefer setParam **/
  public final void setParamSlow(String axis, String value) {
    setParamSlow(axis, value, false);
  }

  public void setParamSlow(String axis, String value, boolean append) {
    // Standard names match ignoring case and go to their setters. Any other name lives in keys and
    // values: a new name is appended, an existing one is replaced, or is joined with a comma when
    // append is true, and a null value removes the name.
    if ( axis.equalsIgnoreCase(URLspec.RS))
      setRs(value);
    else if ( axis.equalsIgnoreCase(URLspec.INACTIVE))
      setInactive(value);
    else if ( axis.equalsIgnoreCase(URLspec.MODS))
      setMods(value);
    else if ( axis.equalsIgnoreCase(URLspec.RSIN))
      setRsin(value);
    else if ( axis.equalsIgnoreCase(URLspec.BRIEF))
	    setBrief(value);
    else if ( axis.equalsIgnoreCase(URLspec.REC))
      setRec(value);
    else if ( axis.equalsIgnoreCase(URLspec.CAT))
      setCat(value);
    else if ( axis.equalsIgnoreCase(URLspec.TYPE))
      setType(value);
    else if ( axis.equalsIgnoreCase(URLspec.EDATE))
      setEdate(value);
    else if ( axis.equalsIgnoreCase(URLspec.SDATE))
      setSdate(value);
    else if ( axis.equalsIgnoreCase(URLspec.PROJ))
      setProj(value);
    else if ( axis.equalsIgnoreCase(URLspec.HANDLER))
      setHandler(value);
    else if ( axis.equalsIgnoreCase(URLspec.BASE))
      setBase(value);
    else if ( axis.equalsIgnoreCase(URLspec.APPEND))
      setAppend(value);
    else if ( axis.equalsIgnoreCase(URLspec.PAGE))
      setPage(value);
    else if ( axis.equalsIgnoreCase(URLspec.FIND))
      setFind(value);
    else if ( axis.equalsIgnoreCase(URLspec.CLIENT))
      setClient(value);
    else if (axis.equalsIgnoreCase(MODULE))
      setModule(value);
    else if (axis.equalsIgnoreCase(FORM))
      setForm(value);
    else if (axis.equalsIgnoreCase(ETF))
      setEntryTypeFilter(value);
    else if (axis.equalsIgnoreCase(AF))
      setAuthorFilter(value);
    else if (axis.equalsIgnoreCase("inv")) {
      this.setIncomingInvitationKey(value);
    } else if (value != null) {
      // The first extra name creates both lists together.
      if ( keys == null ) {
        keys = new ArrayList<String>();
        values = new ArrayList<String>();
        keys.add(axis);
        values.add(value);
      } else {
        int i = keys.indexOf(axis);
        if ( i == -1 ) {
          keys.add(axis);
          values.add(value);
        } else {
          // Example: with append true, setting x to 1 and then 2 stores '1,2'.
          if (append) {
            value = values.get(i) + "," + value;
          }
          values.set(i, value);
        }
      }
    } else if (keys!=null) {
      // Removes the pair at the same index from both lists, so they stay aligned.
      int i = keys.indexOf(axis);
      if ( i != -1 ) {
        keys.remove(i);
        values.remove(i);
      }
    }
  }

  @Override
  public String toString() {
    return toString(true);
  }

  // the url, encoded or not
  public String toString(boolean encode) {
    // The fragment is joined with '#' by string concatenation, not through the builder.
    if ( append != null)
      return getOtherUrl(BASE_CURRENT, PRINT_ALL, URLspec.MAKE_GWT_URL, encode).toString() + "#" + append;
    return getOtherUrl(BASE_CURRENT, PRINT_ALL, URLspec.MAKE_GWT_URL, encode).toString();
  }

  public String toStringKeepRSIN() {
    return toStringKeepRSIN(true); 
  }

  /**
   * @return String of the url including all the parameters, including rsin (construction set)
   */
  public String toStringKeepRSIN(boolean encode) { // includes rsin in case you really want it
    // Only this path passes keepRsin true, so rsin survives getfqurl_. The fragment goes through
    // the builder's addFragment.
    UrlBuilder ret =  getfqurl_(BASE_CURRENT, type, handler, proj, PRINT_ALL, URLspec.MAKE_GWT_URL, encode, true, null, null);
    appendToURL(ret, append);
    return ret.toString();
  }

  public String toForm() {
    return toForm(null, null);
  }
  public String toForm(Collection<String> omit) {
    return toForm(omit, null);
  }
  
  public String toForm(Collection<String> omit, String browserId) {
    // Hidden fields for every parameter except those named in omit; browserId, when given, becomes
    // a browserid field.
    return getfqurl_(BASE_CURRENT, PRINT_ALL, URLspec.MAKE_HIDDEN, true, omit, browserId).toString();
  }


  /**
   * Copies a URL with the base etc.
   */
  public URLspec copy() {
    // The extra lists are copied, so later changes to one instance leave the other alone, while
    // dp, skin and the configuration are shared. The fully qualify mode, iface, the project-name
    // encoding flag and the cached derived values start at their defaults in the copy.
    URLspec ret = new URLspec();
    // The private setUser keeps the same invitation key instead of deriving it again from the
    // user.
    ret.setUser(userContext, invitationKey);
    ret.root = this.root;
    ret.base = this.base;
    ret.append = this.append;
    ret.handler = this.handler;
    ret.proj = this.proj;
    ret.sdate = this.sdate;
    ret.edate = this.edate;
    ret.isDefaultEdate = this.isDefaultEdate;
    ret.type = this.type;
    ret.cat = this.cat;
    ret.rec = this.rec;
    ret.brief = this.brief;
    ret.rsin = this.rsin;
    ret.mods = this.mods;
    ret.inactive = this.inactive;
    ret.rs = this.rs;
    ret.page = this.page;
    ret.find = this.find;
    ret.client = this.client;
    ret.module = this.module;
    ret.form = this.form;
    ret.permalinks = permalinks;
    if (this.keys!=null) {
      ret.keys = new ArrayList<String>(this.keys);
      ret.values = new ArrayList<String>(this.values );
    }
    ret.fslc = fslc;
    ret.bslc = bslc;
    ret.keepForm= this.keepForm;
    ret.dp = this.dp;
    ret.skin = this.skin;
    ret.viewconfig = this.viewconfig;
    ret.entryTypeFilter = this.entryTypeFilter;
    ret.authorFilter = this.authorFilter;
    ret.incomingInvitationKey = this.incomingInvitationKey;
    return ret;
  }

  public boolean areEqual (String a, String b) {
    // Null equals only null; otherwise the comparison ignores case.
    if(a==null) {
      return b==null;
    } else {
      return a.equalsIgnoreCase(b);
    }
  }

  /**
   * Is the entire URL equal.
   */
  @Override
  public boolean equals(Object other) {
    if ( !(other instanceof URLspec))
      return false;
    URLspec o = (URLspec) other;

    // Each extra key here must have the same value, ignoring case, when looked up through the
    // other instance's getParam.
    if ( keys == null ) {
      if ( o.keys != null)
        return false;
    } else {
      int sz = keys.size();
      for ( int i=0; i<sz; i++ ) {
        if (!values.get(i).toString().equalsIgnoreCase(o.getParam(keys.get(i))))
          return false;
      }
    }
    // The slice counts must match exactly, while string fields below are compared ignoring case.
    if (fslc!=o.fslc)
      return false;
    if (bslc!=o.bslc)    
      return false;

    if (!areEqual(root, o.root))
      return false;
    if (!areEqual(base, o.base))
      return false;
    if (!areEqual(append, o.append))
      return false;
    if (!areEqual(handler, o.handler))
      return false;
    if (!areEqual(proj, o.proj))
      return false;
    if (!areEqual(sdate, o.sdate))
      return false;
    if (!areEqual(edate, o.edate))
      return false;
    if (!areEqual(type, o.type))
      return false;
    if (!areEqual(cat, o.cat))
      return false;
    if (!areEqual(rec, o.rec))
      return false;
    if (!areEqual(brief, o.brief))
      return false;
    if (!areEqual(rsin, o.rsin))
      return false;
    if (!areEqual(mods, o.mods))
      return false;
    if (!areEqual(inactive, o.inactive))
      return false;
    if (!areEqual(rs, o.rs))
      return false;
    if (!areEqual(page, o.page))
      return false;
    if (!areEqual(find, o.find))
      return false;
    if (!areEqual(client, o.client))
      return false;
    if (!areEqual(module, o.module))
      return false;
    if (!areEqual(form, o.form))
      return false;
    if (!areEqual(entryTypeFilter, o.entryTypeFilter))
      return false;
    if (!areEqual(authorFilter, o.authorFilter))
      return false;
    if (!areEqual(incomingInvitationKey, o.incomingInvitationKey) )
      return false;
    return this.keepForm == o.keepForm && this.permalinks==o.permalinks;
  }

  @Override
  public final int hashCode() {
    // A constant, so equal instances always share a hash code.
    return 0;
  }

  @Override
  public void saveInstance(ReadWritePropStore out) {
    // Writes only non-null strings. Root is not saved, because setBase rebuilds it from base when
    // loading.
    if ( base != null )
      SimpleProperties.saveString(out, BASE, base);
    if ( append != null )
      SimpleProperties.saveString(out, APPEND, append);
    if ( handler != null )
      SimpleProperties.saveString(out, HANDLER, handler);
    if ( proj != null )
      SimpleProperties.saveString(out, PROJ, proj);
    if ( sdate != null )
      SimpleProperties.saveString(out, SDATE, sdate);
    if ( edate != null )
      SimpleProperties.saveString(out, EDATE, edate);
    if ( type != null )
      SimpleProperties.saveString(out, TYPE, type);
    if ( cat != null )
      SimpleProperties.saveString(out, CAT, cat);
    if ( rec != null )
      SimpleProperties.saveString(out, REC, rec);
    if ( brief !=null )
      SimpleProperties.saveString(out, BRIEF, brief);
    if ( rsin != null )
      SimpleProperties.saveString(out, RSIN, rsin);
    if ( mods != null )
      SimpleProperties.saveString(out, MODS, mods);
    if ( inactive != null )
      SimpleProperties.saveString(out, INACTIVE, inactive);
    if ( rs  != null )
      SimpleProperties.saveString(out, RS, rs);
    if ( page != null )
      SimpleProperties.saveString(out, PAGE, page);
    if ( find != null )
      SimpleProperties.saveString(out, FIND, find);
    if ( client != null )
      SimpleProperties.saveString(out, CLIENT, client);
    if (module != null)
      SimpleProperties.saveString(out, MODULE, module);
    if (form != null)
      SimpleProperties.saveString(out, FORM, form);
    if (entryTypeFilter != null)
      SimpleProperties.saveString(out, ETF, entryTypeFilter);
    if (authorFilter != null)
      SimpleProperties.saveString(out, AF, authorFilter);   
    // Slice counts are saved unless they are -1.
    if (fslc!=-1)
      SimpleProperties.saveInt(out, FSLC, fslc);
    if (bslc!=-1)
      SimpleProperties.saveInt(out, BSLC, bslc);
    if ( keys != null ) {
      SimpleProperties.saveList(out, KEYS, keys, 1);
      SimpleProperties.saveList(out, VALUES, values, 1);
    }
  }

  @Override
  public boolean loadInstance(ReadOnlyPropStore req) {
    // Base goes through setBase to rebuild root, and proj through setProj to clear its caches. The
    // other fields, sdate and edate included, are assigned directly, so there is no today check
    // and no slice-suffix parsing.
    setBase(SimpleProperties.loadString(req, URLspec.BASE));
    append = SimpleProperties.loadString(req, URLspec.APPEND);
    handler = SimpleProperties.loadString(req, URLspec.HANDLER);
    setProj(SimpleProperties.loadString(req, URLspec.PROJ));
    sdate = SimpleProperties.loadString(req, URLspec.SDATE);
    edate = SimpleProperties.loadString(req, URLspec.EDATE);
    type = SimpleProperties.loadString(req, URLspec.TYPE);
    cat = SimpleProperties.loadString(req, URLspec.CAT);
    rec = SimpleProperties.loadString(req, URLspec.REC);

    brief = SimpleProperties.loadString(req, URLspec.BRIEF);
    rsin = SimpleProperties.loadString(req, URLspec.RSIN);
    mods = SimpleProperties.loadString(req, URLspec.MODS);
    inactive = SimpleProperties.loadString(req, URLspec.INACTIVE);
    rs = SimpleProperties.loadString(req, URLspec.RS);
    page = SimpleProperties.loadString(req, URLspec.PAGE);
    find = SimpleProperties.loadString(req, URLspec.FIND);
    client = SimpleProperties.loadString(req, URLspec.CLIENT);
    module = SimpleProperties.loadString(req, URLspec.MODULE);
    form = SimpleProperties.loadString(req, URLspec.FORM);
    entryTypeFilter = SimpleProperties.loadString(req, URLspec.ETF);
    authorFilter = SimpleProperties.loadString(req, URLspec.AF);
    fslc = SimpleProperties.loadInt(req, URLspec.FSLC);
    bslc = SimpleProperties.loadInt(req, URLspec.BSLC);
    keys = SimpleProperties.loadList(req, KEYS);
    values = SimpleProperties.loadList(req, VALUES);
    // True when any value other than the base was found.
    return ( append != null || handler != null || proj != null || sdate != null || edate != null || type != null || cat != null || rec != null || brief != null || rsin != null || mods != null || inactive != null || rs != null || page != null || find != null || client != null || module != null || form != null || entryTypeFilter != null || authorFilter != null || keys != null || values != null );
  }

  ////////// ALL BELOW DEALS WITH CONVENIENCE V. CONVERSION METHODS

  public static final String STANDARD_PARAM_NAMES[] = { PROJ, SDATE, EDATE, TYPE, CAT, REC, BRIEF, MODS, HANDLER, INACTIVE, RS, RSIN, PAGE, FIND, CLIENT, MODULE, FORM, ETF, AF };

  /**
   * Parallel to STANDARD_PARAM_NAMES: the mask at an index clears the bit of the name at the same
   * index, which appendParams_ relies on when applying omit.
   */
  public static final int STANDARD_REMOVE_MASKS[] = { REMOVE_PROJ, REMOVE_SDATE, REMOVE_EDATE, REMOVE_TYPE, REMOVE_CAT, REMOVE_REC, REMOVE_BRIEF, REMOVE_MODS, REMOVE_HANDLER, REMOVE_INACTIVE, REMOVE_RS, REMOVE_RSIN, REMOVE_PAGE, REMOVE_FIND, REMOVE_CLIENT, REMOVE_MODULE, REMOVE_FORM, REMOVE_ETF, REMOVE_AF };
  /**
   * Every bit except rec and rsin.
   */
  public static final int STANDARD_USER_URL_MASK = PRINT_ALL & ~PRINT_REC & ~PRINT_RSIN;
  
  protected final UrlBuilder getHandlerUrl(int baseflag, String newhandler, int mask) {
    // Plain link that keeps the current type and project and uses a new handler.
    return getfqurl_(baseflag, type, newhandler, proj, mask, URLspec.MAKE_URL, true, false, null, null);
  }

  protected final UrlBuilder getGwtViewUrl(int baseflag, String newtype, int mask) {
    return getGwtViewUrl(baseflag, newtype, null, mask);
  }

  /**
   * A null newtype keeps the current type; the handler is left out.
   */
  protected final UrlBuilder getGwtViewUrl(int baseflag, String newtype, String newproj, int mask) {
    if ( newtype == null ) {
      newtype = type;
    }
    return getfqurl_(baseflag, newtype, null, newproj, mask, URLspec.MAKE_GWT_URL, true, false, null, null);
  }

  /**
   * Plain-link version of getGwtViewUrl.
   */
  protected final UrlBuilder getViewUrl(int baseflag, String newtype, String newproj, int mask) {
    if ( newtype == null ) {
      newtype = type;
    }
    return getfqurl_(baseflag, newtype, null, newproj, mask, URLspec.MAKE_URL, true, false, null, null);
  }

  protected final UrlBuilder getHandlerUrl(int baseflag, String newhandler, String newproj, int mask) {
    // Leaves the type out. A null newproj falls back to the current project only when the mask
    // keeps PRINT_PROJ.
    return getfqurl_(baseflag, null, newhandler, newproj, mask, URLspec.MAKE_URL, true, false, null, null);
  }

  protected final UrlBuilder getCurrentUrl(int baseflag, int mask) {
    return getOtherUrl(baseflag, mask, URLspec.MAKE_URL, true);
  }
    
  protected final UrlBuilder getOtherUrl(int baseflag, int mask, int operation, boolean encode) {
    // Uses the current type, handler and project; rsin is dropped.
    return getfqurl_(baseflag, type, handler, proj, mask, operation, encode, false, null, null);
  }

  private final UrlBuilder getfqurl_(int baseflag, int mask, int operation, boolean encode, Collection<String> omit, String browserId) {
    return getfqurl_(baseflag, type, handler, proj, mask, operation, encode, false, omit, browserId);
  }

  /**
   * Builds the URL in a fixed order: base, gwt.codesvr, type, handler, proj, then the masked
   * fields and the extras.
   */
  private final UrlBuilder getfqurl_(int baseflag, String newtype, String newhandler, String newproj, int mask, int operation, boolean encode, boolean keepRsin, Collection<String> omit, String browserId) {
    // type and handler are printed explicitly below, so they are removed from the mask
    mask &= ~PRINT_HANDLER;
    mask &= ~PRINT_TYPE;

    // form is printed only after setForm has run.
    if( !keepForm ){
      mask &= ~PRINT_FORM;
    }    
    if( !keepRsin ){
      mask &= ~PRINT_RSIN;
    }
    // Example: with newproj null and PRINT_PROJ set, proj is used; with the bit clear, null is
    // passed to the builder as the project.
    if ( (newproj == null) && (mask & PRINT_PROJ) != 0 ) {
      newproj = proj;
    }

    UrlBuilder ub;

    
    // Hidden fields get no base and no gwt.codesvr, only name and value pairs.
    if(operation == URLspec.MAKE_HIDDEN) {
      ub = new HiddenBuilder();
    } else {

      boolean omitBase;

      // Hash style needs a GWT view for the new type, with the current and new handlers each
      // either unset or 'view'.
      if( operation == URLspec.MAKE_GWT_URL && isGwtView(newtype)
        && ( handler==null || handler.equals("view") )
        && ( newhandler==null || newhandler.equals("view") ) 
      ) {
        // If using GWT, convert URL to hash style URL

        ub = new GwtUrlBuilder();
        // In hash style the base is left out whenever isHashStyleOk allows it.
        omitBase = isHashStyleOk();


      } else {
        ub = new UrlBuilder();
        omitBase = false;
      }

      // normal base code
      boolean useNormalBase = true;
      // A base starting with /share is printed as it is. Any other base is replaced by root plus
      // the default path, so only root survives from it.
      if (base!=null && base.startsWith("/share")) {
        useNormalBase = true;
      } else {
        if(!omitBase){
          ub.append(root);
          ub.append("/traction");
        }
        useNormalBase = false;
      }
      if(useNormalBase) {
        ub.append(base);
      }
      // Carried over from this spec's parameters unless the base was left out or the name is
      // omitted.
      if( !omitBase && (omit==null || !omit.contains("gwt.codesvr")) ) {
        URLspec.printParam(ub, "gwt.codesvr", this.getParam("gwt.codesvr"), false);
      }
    }
    if( omit==null || !omit.contains("type") ) {
        URLspec.printParam(ub, "type", newtype, false);
    }
    if( omit==null || !omit.contains("handler") ) {
        URLspec.printParam(ub, "handler", newhandler, false);
    }
    if( omit==null || !omit.contains("proj") ) {
        URLspec.printParam(ub, "proj", encodeProject(newproj, operation, encode), false);
        // Clearing the bit stops appendParams_ from printing proj a second time. When proj is
        // omitted, its remove mask clears the bit there instead.
        mask &= ~PRINT_PROJ;
    }

    appendParams_(ub, mask, operation, encode, omit, browserId );
    return(ub);
  }

  /**
   * No encoding for hidden fields or when encode is false; otherwise the value is URL-encoded as
   * UTF-8. rec uses this too.
   */
  protected static final String encodeProject(String project, int operation, boolean encode){
    return(
      operation==MAKE_HIDDEN || !encode?project:FormUtil.urlEncodeUTF8(project)
    );
  }
    
  private final void appendParams_(UrlBuilder ub, int mask, int operation, boolean encode, Collection<String> omit, String browserId) {

    // Each omitted standard name clears its bit through the parallel mask array. Other omitted
    // names are checked only against the extra keys below.
    if ( omit != null ) {
      for ( int i = 0; i < STANDARD_PARAM_NAMES.length; i++ ) {
        if ( omit.contains(STANDARD_PARAM_NAMES[i])) {
          mask &= STANDARD_REMOVE_MASKS[i];
        }
      }
    }
    // Only a mask of exactly zero returns early. Clearing every named bit from PRINT_ALL still
    // leaves other bits set, so the extras and inv are still printed.
    if ( mask == REMOVE_ALL )
      return;

    // getfqurl_ always clears the type and handler bits, so these two branches print nothing when
    // called from there.
    if ( (mask & PRINT_TYPE) != 0 )
      URLspec.printParam(ub, "type", type, false);
    if ( (mask & PRINT_PROJ) != 0 ) {
	    URLspec.printParam(ub, "proj", encodeProject(proj, operation, encode), false);
    }
    if ( (mask & PRINT_SDATE) != 0 )
      URLspec.printParam(ub, "sdate", sdate, encode);
    // The inner if and else both sit under this condition. A default edate prints nothing, and the
    // suffix appears only when the slices differ from the plain case, as in daterange.
    if ( (!isDefaultEdate) &&  (mask & PRINT_EDATE) != 0 )
    if (bslc<=1 && fslc<=1 && bslc==fslc) {
      URLspec.printParam(ub, "edate", edate,encode);
    } else {
      URLspec.printParam(ub, "edate", edate+"*"+bslc+"-"+fslc,encode);
    }
    if ( (mask & PRINT_CAT) != 0 )
      URLspec.printParam(ub, "cat", cat, encode);
    // rec is encoded by the same rule as the project.
    if ( (mask & PRINT_REC) != 0 )
      URLspec.printParam(ub, "rec", encodeProject(rec, operation, encode), false);
    if ( (mask & PRINT_BRIEF) != 0 )
      URLspec.printParam(ub, "brief", brief, false);
    if ( (mask & PRINT_MODS) != 0 )
      URLspec.printParam(ub, "mods", mods, false);
    if ( (mask & PRINT_HANDLER) != 0 )
      URLspec.printParam(ub, "handler", handler, false);
    if ( (mask & PRINT_INACTIVE) != 0 )
      URLspec.printParam(ub, "inactive", inactive, false);
    if ( (mask & PRINT_RS) != 0 )
      URLspec.printParam(ub, "rs", rs, encode);
    if ( (mask & PRINT_RSIN) != 0 )
      URLspec.printParam(ub, "rsin", rsin, encode);
    if ( (mask & PRINT_PAGE) != 0 )
      URLspec.printParam(ub, "page", page, encode);
    if ( (mask & PRINT_FIND) != 0 )
      URLspec.printParam(ub, "find", find, encode);
    if ( (mask & PRINT_CLIENT) != 0 )
      URLspec.printParam(ub, "client", client, encode);
    if ( (mask & PRINT_MODULE) != 0 )
      URLspec.printParam(ub, "module", module, encode);
    if ( (mask & PRINT_FORM) != 0 )
      URLspec.printParam(ub, "form", form, encode);
    if ( (mask & PRINT_ETF) != 0 )
      URLspec.printParam(ub, "tf", entryTypeFilter, encode);
    if ( (mask & PRINT_AF) != 0 )
      URLspec.printParam(ub, "af", authorFilter, encode);

    // Extra keys are printed in insertion order and skipped when named in omit.
    if ( keys != null) {
      int sz = keys.size();
      for ( int i=0; i<sz; i++ ) {
        String k = keys.get(i);
        if ( omit == null || !omit.contains(k) ) {
          String v = values.get(i);
          URLspec.printParam(ub, k, v, encode);
        }
      }
    }
    // browserid is added only to hidden-field output.
    if(operation == URLspec.MAKE_HIDDEN) {
      if(browserId != null) {
        URLspec.printParam(ub, "browserid", browserId, false);
      }
    }
    // Printed on every output kind while a user with an invitation key is set.
    if (invitationKey!=null) {
      URLspec.printParam(ub, "inv", invitationKey, false);
    }
  }
    
  public static final void printParam(UrlBuilder ub, String label, String value) {
    // This form always encodes the value.
    printParam(ub, label, value, true);
  }

  public static final void printParam(UrlBuilder ub, String label, String value, boolean encode) {
    ub.printParam(label, value, encode);
  }

  public static final void appendToURL(UrlBuilder sb, String append) {
    // The builder adds the fragment itself.
    sb.addFragment(append);
  }

  public final URLgen getUrlgen() {
    // Delegates to URLgen with this spec.
    return URLgen.forUrlSpec(this);
  }

  public final URLgen getUrlgen(boolean makePermalinks, boolean encodePermalinks) {
    return URLgen.forUrlSpec(this, makePermalinks, encodePermalinks);
  }
}
