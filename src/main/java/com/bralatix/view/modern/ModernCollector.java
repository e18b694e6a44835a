/*
 * Shows the collector dialog and applies at most one collection action per request. The
 * constructor asks anonymous users to log in and keeps the request URL. generateImpl then loads
 * the user's IdCollectionSet, dispatches any form trigger to process, and calls display to write
 * the page. Each change in process works on a modifiable version of the current collection, saves
 * it into the set, makes it current and saves the set. Sorting uses two inner comparators that
 * share a sign multiplier for direction and break ties with TRACTION_ID_NATURAL_ORDER.
 */
package com.bralatix.view.modern;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.IdCollection;
import com.bralatix.sdk.IdCollectionSet;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.UserAgent;
import com.bralatix.sdk.iter.CIdCollectionIterator;
import com.bralatix.sdk.iter.ViewActionDisplayIterator;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.ViewGenUtil;
import com.bralatix.view.ClassicTractionView;
import com.bralatix.view.modern.html.modernCollector;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.SequencedSet;

/**
 * ModernCollector displays the collector dialog.
 * <p/>
 * The collector is a popup window used for tracking TractionIds so that they
 * can be acted upon as a group.
 * <p/>
 */
@Deprecated
public class ModernCollector extends ClassicTractionView {

  /////////////////////////////////////////////////////////////////////////////
  //
  // Properties
  //
  /////////////////////////////////////////////////////////////////////////////

  public static final String MODERN_DIALOG_STYLES = "modern_dialog_styles";

  /**
   * Built once when the class loads, from the read-write form action with a null argument plus a
   * query that selects the collector type.
   */
  public static final String COLLECTOR_URL = TractionUrlGenerator.getReadWriteFormAction(null) + "?type=collector";
  public static final String COLLECTOR_WINDOW = "CollectorWindow";
  /**
   * These keys name user-agent properties. getCollectorOpenJS reads the window features, width and
   * height, and display reads the select size and width.
   */
  public static final String MODERN_COLLECTOR_WINDOW_FEATURES = "modern_collector_window_features";
  public static final String MODERN_COLLECTOR_WINDOW_WIDTH = "modern_collector_window_width";
  public static final String MODERN_COLLECTOR_WINDOW_HEIGHT = "modern_collector_window_height";
  public static final String MODERN_COLLECTOR_SELECT_SIZE = "modern_collector_select_size";
  public static final String MODERN_COLLECTOR_SELECT_WIDTH_PX = "modern_collector_select_width_px";

  /**
   * Builds a showCollector call whose single-quoted argument is the window feature string chosen
   * from the user agent's properties.
   */
  public final static String getCollectorOpenJS(Context context) {
    return "showCollector('" + ViewActionDisplay.findWindowFeatures(context.getUserAgent(),
        MODERN_COLLECTOR_WINDOW_FEATURES,
        MODERN_COLLECTOR_WINDOW_WIDTH,
        MODERN_COLLECTOR_WINDOW_HEIGHT)
        + "');";
  }

  /////////////////////////////////////////////////////////////////////////////
  //
  // State
  //
  /////////////////////////////////////////////////////////////////////////////

  private final CTractionUrl url;
  /**
   * Null until generateImpl fills it. process and display both dereference it, so they must only
   * run after that assignment.
   */
  private IdCollectionSet set;

  /**
   * Title of the current collection. display uses it to mark the matching saved collection as
   * selected and to fill the title field.
   */
  private String curtitle = null;

  /////////////////////////////////////////////////////////////////////////////
  //
  // Constructors
  //
  /////////////////////////////////////////////////////////////////////////////

  public ModernCollector(ViewAssembly assembly) {
    super(assembly);

    // make sure the user is logged in
    try {
      // Anonymous users get a login prompt. Construction still goes on afterwards, so the URL is
      // still read below.
      context.getSecurityManager().checkNamedAccountX();
    } catch (AuthenticationException e) {
      TractionSecurityException.sendLoginPrompt(e, context);
    }

    // Kept for the whole request, because process reads every trigger parameter from this URL.
    this.url = context.getUrl();
  }


  /////////////////////////////////////////////////////////////////////////////
  //
  // TractionView Methods
  //
  /////////////////////////////////////////////////////////////////////////////

  // ==============================================================
  //  Page Generation
  // ==============================================================

  @Override
  public void generateImpl() throws IOException {
    // The set is read here, not when the view is made: the view is made before the request's form
    // (CollectorFormParser, form=collector_new) runs its action on the collections.
    set = context.getUser().getIdCollections(context);
    // Taken before any trigger runs. process sets it again at its end, so display sees the title
    // after the action.
    curtitle = set.getCurrent().getTitle();
    // A null trigger means a plain redisplay with no change to the collections.
    String trigger = context.getFormParser().findTrigger();
    if (trigger != null) process(trigger);
    display(context.getWriter());
  }

  // ==============================================================
  //  Volume Logic
  // ==============================================================

  public int getVolumeIndex() {
    return 0;
  }


  /////////////////////////////////////////////////////////////////////////////
  //
  // Processing Methods
  //
  /////////////////////////////////////////////////////////////////////////////

  private static final String TRIGGER_NEW = "New Collection";
  /**
   * Matched against the string returned by findTrigger. Any trigger not listed here changes
   * nothing in process.
   */
  private static final String TRIGGER_OPEN_SAVED = "Open Saved";
  private static final String TRIGGER_DELETE_SAVED = "Delete Saved";
  private static final String TRIGGER_SAVE = "Save Collection";
  private static final String TRIGGER_CLEAR = "Clear Collection";
  private static final String TRIGGER_SORT = "Sort Collection";
  private static final String TRIGGER_DROP_URL = "Drop Url";

  /**
   * Tell the dialog that we've set the selected entries and it can proceed
   * to add them.
   * <p/>
   * Examples:  Add Selected, Add Current, Add Displayed
   */
  public static final String TRIGGER_ADD_IDS = "Add Ids";
  public static final String TRIGGER_EXEC_ACTION = "Exec Action";

  /**
   * Request parameter names that process reads from the URL for the chosen trigger.
   */
  private static final String FORM_SAVED = "saved";
  private static final String FORM_TITLE = "collectiontitle";
  private static final String FORM_SORT_ORDER = "sortorder";
  private static final String FORM_SORT_DIRECTION = "sortdirection";
  private static final String HIDDEN_DROP_URL = "dropurl";


  /**
   * Each branch that changes a collection ends with saveCollection, setCurrent and save, so both
   * the stored collection and the set's notion of current stay in step.
   */
  public void process(String trigger) throws IOException {

    if (TRIGGER_NEW.equals(trigger)) {
      set.newCurrent();
      set.save();
    } else if (TRIGGER_DELETE_SAVED.equals(trigger)) {
      // The saved collection is chosen by its title, which comes from the "saved" parameter.
      String title = url.getParameter(FORM_SAVED);
      set.removeCollection(title);
      set.save();
    } else if (TRIGGER_OPEN_SAVED.equals(trigger)) {
      String title = url.getParameter(FORM_SAVED);
      // Null when no saved collection has that title. In that case nothing is changed and curtitle
      // keeps its earlier value.
      CIdCollection cur = set.getCollection(title);
      if (cur != null) {
        set.setCurrent(cur.getModifiableVersion());
        set.save();
        curtitle = cur.getTitle();
      }
    } else if (TRIGGER_ADD_IDS.equals(trigger)) {
      IdCollection cur = set.getCurrent().getModifiableVersion();
      // A current item wins over the current entry, and only when neither is present are the URL's
      // selected entries added. For example, if the URL names entry 12 and also has three
      // selections, only entry 12 is added.
      TractionId add = url.getCurrentItem();
      if (add == null) add = url.getCurrentEntry();
      if (add != null) cur.addTractionId(add);
      else cur.addTractionIds(url.getEntriesSelected());
      set.saveCollection(cur);
      set.setCurrent(cur);
      set.save();
    } else if (TRIGGER_SAVE.equals(trigger)) {
      // Replaces the collection's contents with the ids displayed on the form, held in an
      // immutable copy, and takes the title from the title field.
      Collection<TractionId> ids = ImmutableList.copyOf(url.getEntriesDisplayed());
      IdCollection cur = set.getCurrent().getModifiableVersion();
      cur.setTractionIds(ids);
      cur.setTitle(url.getParameter(FORM_TITLE));
      set.saveCollection(cur);
      set.setCurrent(cur);
      set.save();
    } else if (TRIGGER_CLEAR.equals(trigger))  {
      IdCollection cur = set.getCurrent().getModifiableVersion();
      // Clearing empties the ids but still stores the title typed in the form.
      cur.setTractionIds(ImmutableList.of());
      cur.setTitle(url.getParameter(FORM_TITLE));
      set.saveCollection(cur);
      set.setCurrent(cur);
      set.save();
    } else if (TRIGGER_SORT.equals(trigger)) {
      String order = url.getParameter(FORM_SORT_ORDER);
      String direction = url.getParameter(FORM_SORT_DIRECTION);

      CollectionElementComparator sorter;
      // The defaults differ by order. Title sorting is ascending unless "descending" is given.
      // Date sorting is descending, newest first, unless "ascending" is given, so a request with
      // neither parameter sorts newest first.
      if ("title".equals(order)) {
        sorter = new TitleComparator();
        if ("descending".equals(direction)) sorter.setDescending();
      } else {
        sorter = new ChronologicalComparator();
        if (!"ascending".equals(direction)) sorter.setDescending();
      }

      IdCollection sort = set.getCurrent().getModifiableVersion();
      // The ids are copied into an ArrayList because List.sort needs a mutable list.
      List<TractionId> elements = new ArrayList<TractionId>(sort.getTractionIds());

      elements.sort(sorter);

      sort.setTractionIds(elements);
      set.saveCollection(sort);
      set.setCurrent(sort);
      set.save();

    } else if (TRIGGER_DROP_URL.equals(trigger)) {
      String dropurl = url.getParameter(HIDDEN_DROP_URL);
      
      // A rapid selector expression might be given to us via the dropped URL,
      // so try that first and fall back to the URL's entries.
      
      SdkFactory sdkfactory = context.getSdkFactory();
      // The dropped URL string is parsed into a TractionUrl so its form parameters and entries can
      // be read.
      TractionUrl dropped = sdkfactory.createUrl(dropurl);
      SequencedSet<? extends TractionId> adds = null;
      String rsexp = dropped.getFormParser().getRapidSelectorExpr();
      // A rapid selector expression is taken from the dropped URL's form first, then from the URL
      // string itself.
      if (rsexp == null) rsexp = UrlUtil.getRsFromUrl(dropurl);
      if (rsexp != null) {
        adds = context.getRapidSelector().extractTractionIds(rsexp, dropped);
      }
      // Covers both a null result and an empty one from the selector, as well as a URL that had no
      // expression at all.
      if (CollectionsUtil.isNullOrEmpty(adds)) {
        adds = dropped.getEntries();
      }
      // When nothing can be found, the collection and set are not saved.
      if (!CollectionsUtil.isNullOrEmpty(adds)) {
        IdCollection cur = set.getCurrent().getModifiableVersion();
        cur.addTractionIds(adds);
        set.saveCollection(cur);
        set.setCurrent(cur);
        set.save();
      }
    }

    // Just in case.
    this.curtitle = set.getCurrent().getTitle();
  }

  /**
   * A little private comparator for sorting the contents of IdCollections
   */
  private abstract static class CollectionElementComparator implements Comparator<TractionId> {
    /**
     * Base results before direction is applied. Multiplying by -1 swaps PRECEDES and SUCCEEDS
     * while EQUALS stays 0.
     */
    protected static final int EQUALS = 0;
    protected static final int PRECEDES = -1;
    protected static final int SUCCEEDS = 1;

    protected int multiplier = 1;

    /**
     * There is no way back to ascending, which works here because process creates a new comparator
     * for each sort.
     */
    public void setDescending() {
      multiplier = -1; // reverse the order
    }
  }

  private class TitleComparator extends CollectionElementComparator {

    Journal journal;

    private TitleComparator() {
      journal = context.getJournal();
    }

    @Override
    public int compare(TractionId t1, TractionId t2) {

      // Ids from one entry are ordered without any journal lookup. Non-item ids come before item
      // ids, and items are ordered by id. The multiplier reverses this too when descending.
      if (t1.isSameEntry(t2)) {
        // within the same entry, ITEM ids sort after the others
        if (t1.getType() == TractionId.ITEM) {

          if (t2.getType() == TractionId.ITEM) {
            int i1 = t1.getId();
            int i2 = t2.getId();

            if (i1 < i2) {
              return multiplier * PRECEDES;
            } else if (i1 > i2) {
              return multiplier * SUCCEEDS;
            } else {
              return multiplier * EQUALS;
            }
          } else {
            return multiplier * SUCCEEDS;
          }
        } else {
          if (t2.getType() == TractionId.ITEM) {
            return multiplier * PRECEDES;
          }
        }

        return multiplier * EQUALS;
      } else {

        // Titles that cannot be read, for whatever exception, stay null.
        String title1 = null;
        String title2 = null;

        try {
          Entry e1 = journal.getEntry(t1, jreq);
          title1 = e1.getTitle();
        } catch (Exception e) { /* ignore the exception, null param */ }

        try {
          Entry e2 = journal.getEntry(t2, jreq);
          title2 = e2.getTitle();
        } catch (Exception e) { /* ignore the exception, null param */ }

        // When ascending, ids with no title sort after titled ones, and two untitled ids fall back
        // to natural order. When descending, untitled ids come first.
        if (title1 == null) {
          if (title2 == null) {
            return multiplier * TRACTION_ID_NATURAL_ORDER.compare(t1, t2);
          } else {
            return multiplier * SUCCEEDS;
          }
        } else if (title2 == null) {
          return multiplier * PRECEDES;
        } else {
          // ret already carries the multiplier. Testing it against EQUALS still works because zero
          // stays zero when negated.
          int ret = multiplier * String.CASE_INSENSITIVE_ORDER.compare(title1, title2);

          if (ret == EQUALS) {
            return multiplier * TRACTION_ID_NATURAL_ORDER.compare(t1, t2);
          } else {
            return ret;
          }
        }
      }
    }

  }


  private class ChronologicalComparator extends CollectionElementComparator {

    Journal journal;

    private ChronologicalComparator() {
      journal = context.getJournal();
    }

    @Override
    public int compare(TractionId t1, TractionId t2) {

      // Ids of the same entry compare equal, and since List.sort is stable they keep their
      // existing relative order.
      if (t1.isSameEntry(t2)) {
        return multiplier * EQUALS;

      } else {

        // Dates that cannot be read, for whatever exception, stay null.
        Date d1 = null;
        Date d2 = null;

        try {
          Entry e1 = journal.getEntry(t1, jreq);
          d1 = e1.getDate();
        } catch (Exception e) { /* ignore the exception, null param */ }

        try {
          Entry e2 = journal.getEntry(t2, jreq);
          d2 = e2.getDate();
        } catch (Exception e) { /* ignore the exception, null param */ }

        // When ascending, undated ids go last, and two undated ids are ordered by their string
        // forms, ignoring case.
        if (d1 == null) {
          if (d2 == null) {
            return multiplier * String.CASE_INSENSITIVE_ORDER.compare(t1.toString(), t2.toString());
          } else {
            return multiplier * SUCCEEDS;
          }
        } else if (d2 == null) {
          return multiplier * PRECEDES;
        } else {
          if (d1.before(d2)) {
            return multiplier * PRECEDES;
          } else if (d2.before(d1)) {
            return multiplier * SUCCEEDS;
          } else {
            // Equal dates are broken by natural order, so distinct entries never tie.
            return multiplier * TRACTION_ID_NATURAL_ORDER.compare(t1, t2);
          }
        }
      }
    }
  }


  /////////////////////////////////////////////////////////////////////////////
  //
  // Display Methods
  //
  /////////////////////////////////////////////////////////////////////////////

  public void display(PrintWriter out) throws IOException {

    // ==============================================================
    // Write the page
    // ==============================================================
    final UserAgent ua = context.getUserAgent();
    // The writer is given the form action and the user agent's select size and width properties.
    final modernCollector mc = new modernCollector(TractionUrlGenerator.getReadWriteFormAction(null),
        ua.getProperty(MODERN_COLLECTOR_SELECT_SIZE),
        ua.getProperty(MODERN_COLLECTOR_SELECT_WIDTH_PX));

    mc.writeOpen(out);

    final ViewGenUtil util = context.getViewGenUtil();
    // The dialog stylesheets, the user agent's dialog styles and the older stylesheet links are
    // written in that order.
    util.writeDialogStylesheets(out);

    // Get some modern properties
    out.print(ua.getProperty(MODERN_DIALOG_STYLES));
    util.writeOldStylesheetLinks(out);

    // Write out the starting collection
    mc.writeAfterStylesheets(out, ua.getJavaScriptURL(),
        url.getProj(), HtmlUtil.getClassicHtmlText(curtitle));

    mc.writeAfterFormHiddens(out);

    // Print saved collections
    CIdCollectionIterator iter = set.getIdCollections();
    // One option is written for each saved collection. sel marks the option whose title equals
    // curtitle, so after Open Saved the opened collection shows as selected.
    while (iter.hasNext()) {
      String cur = iter.next().getTitle();
      mc.writeSavedCollection(out, HtmlUtil.getClassicHtmlText(cur),
          sel(cur.equals(curtitle)));
    }

    mc.writeAfterSavedCollections(out);

    // Print current collection elements
    CIdCollection current = set.getCurrent();
    // Positions shown are 1-based. For example, the third id is labelled "3".
    TractionId[] ids =  current.getTractionIds().toArray(TractionId[]::new);
    Journal journal = context.getJournal();

    TractionId id;
    for (int i = 0, sz = ids.length; i < sz; i++) {
      id = ids[i];
      try {
        // Ids whose entries fail to load are skipped, but their positions are still used. If the
        // second of three fails, the list shows 1 and 3.
        Entry cur = journal.getEntry(id, jreq);
        mc.writeEntry(out,
            id.getName(),
            String.valueOf(i + 1),
            HtmlUtil.getClassicHtmlText(cur.getTitleItem().getContent()));
      } catch (AuthenticationException ae) {
        // do nothing, move to next collection
      } catch (JournalException je) {
        // do nothing, move to next collection
      }
    }

    // With no current title, the title field gets an empty string.
    mc.writeAfterEntries(out, (curtitle == null) ? "" : HtmlUtil.getClassicHtmlText(curtitle));

    // Write collection actions
    ViewActionDisplayIterator actions = context.getTractionView().getViewActionsForView();

    // The same action iterator is walked twice, with reset called between the two passes. The
    // first pass fills the action list and marks the default action as selected.
    if (actions.hasNext()) {
      while (actions.hasNext()) {
        ViewActionDisplay cur = actions.next();

        mc.writeCollectionAction(out,
            cur.getActionName(),
            sel(isDefaultViewAction(cur)),
            cur.getViewDisplayName());
      }
    }

    mc.writeAfterCollectionActions(out);

    // Write out the actions which require new windows

    actions.reset();

    if (actions.hasNext()) {
      while (actions.hasNext()) {
        ViewActionDisplay cur = actions.next();

        // Only actions that open their own window get window properties written for the page
        // script.
        if (cur.getWindowUrl() != null) {
          mc.writeActionWindowProps(out,
              cur.getActionName(),
              cur.getWindowUrl(),
              cur.getWindowName(),
              cur.getWindowFeatures());
        }
      }
    }

    mc.writeAfterJavaScriptData(out);
  }


  // Returns the "selected" option attribute when the flag is set.
  private static String sel(boolean selected) {
    // Returns the option attribute text with a leading space so it can be placed straight after
    // other attribute text.
    if (selected) return " selected";
    else return "";
  }


  /////////////////////////////////////////////////////////////////////////////
  //
  // Comparators
  //
  /////////////////////////////////////////////////////////////////////////////

  /**
   * We need a lexicographically stable ordering - this class creates a natural
   * ordering for <b>TractionIds</b>.
   */
  private static final Comparator<TractionId> TRACTION_ID_NATURAL_ORDER =
      new Comparator<TractionId>() {

        // Orders ids by project name, ignoring case, then by id within the same entry, otherwise
        // by entry number. Ids of different entries never compare as 0.
        @Override
        public int compare(TractionId t1, TractionId t2) {
          String p1 = t1.getProject().getName();
          String p2 = t2.getProject().getName();

          int ret = String.CASE_INSENSITIVE_ORDER.compare(p1, p2);

          if (ret == 0) {
            // if the projects match and it's the same entry,
            // just check the ID comparison
            if (t1.isSameEntry(t2)) {
              int i1 = t1.getId();
              int i2 = t2.getId();

              if (i1 < i2) {
                return -1;
              } else if (i1 > i2) {
                return 1;
              } else {
                return 0;
              }

            } else {
              // if the projects match then just take whichever one
              // is first regardless of any other means of comparison
              int e1 = t1.getEntry();
              int e2 = t2.getEntry();

              // For example, entries 5 and 9 of the same project give -1. Equal entry numbers that
              // are not the same entry give 1.
              if (e1 < e2) {
                return -1;
              } else {
                return 1;
              }
            }
          } else {
            return ret;
          }
        }
      };

}
