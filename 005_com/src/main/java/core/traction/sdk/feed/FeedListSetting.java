/*
 * Backs an admin setting that keeps the list of feed subscriptions as one flat string map under
 * the "data" property. A form can subscribe to, modify, delete or refresh a feed, or import many
 * feeds from a CSV file. The Editor's process method loads the stored list sorted by display
 * title, runs a browser id check, dispatches on the form's action and saves whatever new list the
 * action returns. Each change to the stored list is paired with a FeedSet_ operation queued on the
 * FeedEdit container. The editor keeps the selected row index and per-field error messages between
 * process and modifyScope, which renders each feed as a row of strings in the order of KEYS.
 */
package core.traction.sdk.feed;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.AbstractSettingEditor;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.ColumnMapCsvReader;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.sdk.settings.containers.FeedEdit;

public class FeedListSetting extends Setting
{
  /**
   * Column names exposed to the template, in the exact order in which modifyScope fills each feed
   * row; index 0 is id and index 18 is post_attach.
   */
  private static final String[] KEYS = new String[]{
      "id",
      "title",
      "title_x",
      "desc",
      "desc_x",
      "freq",
      "freq_x",
      "url",
      "username",
      "password",
      "realm",
      "active",
      "post",
      "post_proj",
      "post_labels",
      "post_user",
      "last_error",
      "last_update",
      "post_attach"
  };

  /**
   * Property under the store's locals that holds the whole serialized feed list as one map; load
   * and save read and write only this key.
   */
  public static final String PROP_DATA = "data";

  public static final String KEY_ACTION = "action";
  public static final String KEY_ID = "id";

  public static final String ACTION_SUBSCRIBE = "subscribe";
  public static final String ACTION_MODIFY = "modify";
  public static final String ACTION_DELETE = "delete";
  public static final String ACTION_REFRESH = "refresh";
  public static final String ACTION_UPLOADCSV = "uploadcsv";

  public static final String NS_NEW = "new";
  public static final String NS_EDIT = "edit";

  public static final String KEY_URL = "url";
  public static final String KEY_USERNAME = "username";
  public static final String KEY_PASSWORD = "password";
  public static final String KEY_REALM = "realm";

  public static final String KEY_TITLE = "title";
  /**
   * The _x keys carry a "use the default" flag; when it is true, applyFeedSettingsChanges stores
   * null, or -1 for frequency, instead of the typed value.
   */
  public static final String KEY_TITLE_X = KEY_TITLE + "_x";
  public static final String KEY_FEED_DESC = "desc";
  public static final String KEY_FEED_DESC_X = KEY_FEED_DESC + "_x";
  public static final String KEY_FREQ = "freq";
  public static final String KEY_FREQ_X = KEY_FREQ + "_x";

  public static final String KEY_POST = "post";
  public static final String KEY_POST_PROJ = "post_proj";
  public static final String KEY_POST_LABELS = "post_labels";
  public static final String KEY_POST_USER = "post_user";
  public static final String KEY_POST_ATTACH = "post_attach";

  /**
   * URL parameter read by the Editor constructor as the initially selected row index, defaulting
   * to -1 for no selection.
   */
  public static final String PARAM_SELECTED = "selected";

  /**
   * Pairs the feeds read from an uploaded CSV with the exception that stopped the read; when e is
   * set, feeds is an empty list, and when e is null, feeds holds at least one feed.
   */
  private static final class FeedSubscriptionsImportResult
  {
    private final List<FeedSettings_> feeds;
    private final Exception e;

    private FeedSubscriptionsImportResult(List<FeedSettings_> feeds,
        Exception e)
    {
      this.feeds = feeds;
      this.e = e;
    }
  }

  /**
   * Create an operation to subscribe to the given feed.
   *
   * @param settings the feed settings to subscribe to
   * @return the operation.
   */
  private static final Consumer<FeedSet_> getSubscribeToFeedOperation(FeedSettings_ settings)
  {
    // The returned consumer does nothing until the FeedEdit container applies it to its FeedSet_;
    // process saves the stored settings list on its own.
    return (feedSet) ->
        feedSet.addNewFeed(settings);
  }

  /**
   * Create an operation to delete a subscribed feed.
   *
   * @param settings the feed settings to delete
   * @return the operation.
   */
  private static final Consumer<FeedSet_> getDeleteFeedOperation(FeedSettings_ settings)
  {
    return (feedSet) ->
        feedSet.delete(settings);
  }

  /**
   * Create an operation to modify a subscribed feed.
   *
   * @param settings the feed settings to modify
   * @return the operation.
   */
  private static final Consumer<FeedSet_> getModifyFeedOperation(FeedSettings_ settings)
  {
    return (feedSet) ->
        feedSet.modify(settings);
  }

  /**
   * Create an operation to refresh a feed.
   *
   * @param settings the feed settings to refresh
   * @return the operation.
   */
  static final protected Consumer<FeedSet_> getRefreshFeedOperation(FeedSettings_ settings)
  {
    return (feedSet) ->
        feedSet.refresh(settings);
  }

  /**
   * Create an operation to process all feeds set as a result of a CSV
   * import.
   *
   * @param newFeeds the list of new feeds to add
   * @return the operation.
   */
  static final protected Consumer<FeedSet_>
      getProcessFeedSettingsCsvOperation(List<FeedSettings_> newFeeds)
  {
    return (feedSet) ->
        feedSet.addNewFeeds(newFeeds);
  }

  /**
   * Read feed subscriptions from the given CSV file, if possible.
   * Errors encountered when reading the file are handled internally
   * and the returned object will contain both a list of feed
   * subscriptions (empty if an error occurred) and the exception
   * (if any) which occurred. A file without subscriptions counts
   * as an error.
   *
   * @param file the <code>FileInfo</code> containing the CSV file
   * @return the non-null import result
   */
  private static final FeedSubscriptionsImportResult
      readFeedSubscriptionsCsv(FileInfo file)
  {
    // The try-with-resources closes the upload stream on both paths, and the catch also takes the
    // no-subscriptions exception thrown below, so a file that yields no rows is reported through
    // the result instead of propagating.
    try (InputStream input = file.getInputStream())
    {
      List<FeedSettings_> ret = readFeeds(IOUtil.getBufferedUtf8Reader(input));
      int sz = ret.size();
      if (sz == 0)
        throw new TractionRuntimeException("There were no feed "
            + "subscriptions in this file.");
      else
        return new FeedSubscriptionsImportResult(ret, null);
    } catch (Exception e)
    {
      Debug.logError(e,
          "There was a problem importing feed subscriptions from the "
          + "file "
          + file.getFilename());
      // An immutable empty list is returned on failure, so callers must check e before using feeds
      // and must not add to this list.
      return new FeedSubscriptionsImportResult(ImmutableList.of(), e);
    }
  }

  /**
   * Read a list of feeds (for bulk importing) in CSV format from the given
   * reader.
   * @param csv the reader supplying the CSV data
   * @return the feeds read
   * @throws IOException if the CSV data cannot be read
   * @see ColumnMapCsvReader
   */
  private static final List<FeedSettings_> readFeeds(Reader csv) throws IOException
  {
    List<FeedSettings_> feeds = new ArrayList<>();
    // Each feed needs an id; start from the current time in millis
    // and step it for every row so the default ids stay distinct.
    Iterator<GetProperty> data = ColumnMapCsvReader.createInstance(csv);
    long id = System.currentTimeMillis();
    while (data.hasNext())
    {
      feeds.add(data2feed(data.next(), id));
      // Ids step by 17 from the start time t, so rows get t, t+17, t+34 and so on.
      id+=17;
    }
    return (feeds);
  }

  private static final FeedSettings_ data2feed(GetProperty data, long id)
  {
    FeedSettings_ s = new FeedSettings_();
    // withDefaults supplies the generated id only as a fallback, so a row's own id column takes
    // precedence over it.
    data = data.withDefaults(SimpleProperties.asGetProperty(Collections.singletonMap("id",
        Long.valueOf(id).toString()))); // we have to have unique id
    s.loadInstance(data);
    // Runs after loadInstance so that a blank username column also drops the password and realm
    // read from the same row.
    clearEmptyCredentials(s);
    return (s);
  }

  /**
   * Normalises empty credential strings to null. An empty username clears all three credential
   * fields, so a password or realm without a user is not kept, and an empty realm is cleared on
   * its own. Only empty strings count here; whitespace-only values pass through, unlike the checks
   * in subscribe.
   */
  protected static final void clearEmptyCredentials(FeedSettings_ modify)
  {
    // blank input fields always show up as blank strings
    // check if empty username
    if (modify.username != null && modify.username.isEmpty()) {
      modify.username = null;
      modify.password = null;
      modify.realm = null;
    }

    if (modify.realm != null && modify.realm.isEmpty())
      modify.realm = null;
  }

  protected static final void applyFeedSettingsChanges(FeedSettings_ modify,
      GetProperty ns)
  {
    // Copies the edit form's fields onto the existing FeedSettings_ in place, so the caller's list
    // entry itself changes; missing fields become null and do not keep the old value, except for
    // the password.
    modify.url = SimpleProperties.loadString(ns, KEY_URL,
        null);
    modify.username = SimpleProperties.loadString(ns, KEY_USERNAME,
        null);
    modify.realm = SimpleProperties.loadString(ns, KEY_REALM,
        null);
    String password = SimpleProperties.loadString(ns, KEY_PASSWORD,
        null);
    // saved password is *'d out, so filter out here for convenience
    // NOTE: if password isn't changed, then we don't clear it out
    if (!"*******".equals(password))
      modify.password = password;
    // Any saved edit re-activates the feed, whatever its earlier active flag was.
    modify.active = true;

    // Called after the password step, so that a cleared username also wipes a password that was
    // kept.
    clearEmptyCredentials(modify);

    // A missing title field falls back to the literal "---", so only the _x flag yields a null
    // title, which leaves the display title to the live feed.
    boolean default_title = SimpleProperties.loadBoolean(ns,
        KEY_TITLE_X, false);
    if (default_title)
      modify.title = null;
    else
      modify.title = SimpleProperties.loadString(ns, KEY_TITLE,
          "---");

    boolean default_desc = SimpleProperties.loadBoolean(ns,
        KEY_FEED_DESC_X, false);
    if (default_desc)
      modify.desc = null;
    else
      modify.desc = SimpleProperties.loadString(ns, KEY_FEED_DESC,
          "---");

    boolean default_freq = SimpleProperties.loadBoolean(ns,
        KEY_FREQ_X, false);
    if (default_freq)
      modify.freq = -1L;
    else
    {
      modify.freq = SimpleProperties.loadLong(ns,
          KEY_FREQ, -1L);

      // The -1 sentinel is left unscaled so it still means default; for example, 15 minutes
      // becomes 15 * 60000 = 900000 ms.
      if (modify.freq != -1L)
        modify.freq *= 60 * 1000L; // convert from minutes to milliseconds
    }

    modify.post = SimpleProperties.loadBoolean(ns,
        KEY_POST, false);
    modify.post_attach = SimpleProperties.loadBoolean(ns,
        KEY_POST_ATTACH, false);
    // -1 means no project or user was chosen; when posting is on, modify later checks them through
    // getPostProject and getPostUser.
    modify.post_proj = SimpleProperties.loadInt(ns,
        KEY_POST_PROJ, -1);
    modify.post_user = SimpleProperties.loadInt(ns,
        KEY_POST_USER, -1);
    modify.post_labels = SimpleProperties.loadString(ns,
        KEY_POST_LABELS, null);
  }

  protected static List<FeedSettings_> load()
  {
    // Reads from the journal's "feeds" namespace with defaults applied and returns the list
    // unsorted.
    return load(ServerAdmin.getJournalInfo().getJournalDataInterpreter().getPropertiesWithDefaults().getNamespace("feeds"));
  }

  protected static List<FeedSettings_> load(GetProperty store)
  {
    return load(store, null);
  }

  protected static List<FeedSettings_> load(GetProperty store,
      Comparator<FeedSettings_> sort)
  {
    // Only the map under PROP_DATA in store.getLocals() is read; it is copied into a plain HashMap
    // and wrapped again, so ComplexPropertyList parses a flat key-value view.
    HashMap<String,String> map = new HashMap<>();
    SimpleProperties.loadMap(store.getLocals(), PROP_DATA, map);
    GetProperty tempstore = SimpleProperties.asGetProperty(map);
    ArrayList<FeedSettings_> feeds = new ArrayList<>();
    ComplexPropertyList<FeedSettings_> list = new ComplexPropertyList<>(null,
        feeds, FeedSettings_.class);
    // ComplexPropertyList fills feeds as its backing list, which is then sorted in place when a
    // comparator is given.
    list.loadInstance(tempstore);
    if (sort != null)
      feeds.sort(sort);
    return (feeds);
  }

  protected static final void save(PutProperty store,
      List<FeedSettings_> settings)
  {
    // Each save writes the full list, so a feed missing from settings drops out of storage.
    SimpleProperties.saveMap(store, PROP_DATA, getMapForSave(settings),
        false);
  }

  private static final HashMap<String,String> getMapForSave(List<FeedSettings_> settings)
  {
    HashMap<String,String> map = new HashMap<>();
    // Serialises through a GetPutProperty view over map, so that the writes made by saveInstance
    // land in the returned HashMap.
    GetPutProperty store = SimpleProperties.asGetPutProperty(map);
    ComplexPropertyList<FeedSettings_> list = new ComplexPropertyList<>(null,
        settings, FeedSettings_.class);
    list.saveInstance(store);
    return (map);
  }

  @Override
  public SettingEditor getEditor(SettingContainer container)
  {
    return new Editor(container);
  }

  /**
   * Holds per-request form state: the selected row index and the error strings set during process
   * are read later by modifyScope, so one Editor instance must handle both calls for errors and
   * the selection to show.
   */
  public class Editor extends AbstractSettingEditor
  {
    private final FeedEdit feedEditContainer;
    private int selectedFeedIndex;

    /**
     * Error message shown for the "new feed" section, not the "edit feed" section.
     */
    private String newErrorUrl = null;
    private String editErrorUrl = null;
    private String editErrorPostProj = null;
    private String editErrorPostUser = null;

    public Editor(SettingContainer container)
    {
      // The cast ties this editor to FeedEdit containers; any other container type throws
      // ClassCastException here.
      this.feedEditContainer = (FeedEdit)container;
      init(FeedListSetting.this);
      // Seeds the selection from the request URL; actions in process may overwrite it.
      this.selectedFeedIndex = SimpleProperties.loadInt(feedEditContainer.getContext().getUrl(), PARAM_SELECTED, -1);
    }

    public FeedSet_ feedset()
    {
      return (feedEditContainer.getFeedSet());
    }

    @Override
    public boolean process(GetProperty form, GetPutProperty store)
    {
      // The list is sorted by title before dispatch, so the index each action records in
      // selectedFeedIndex matches the row order modifyScope shows.
      List<FeedSettings_> loadedFeedSettings = load(store,
          titleComparator(feedset()));
      List<FeedSettings_> updated = null;
      boolean success = true;
      String action = SimpleProperties.loadString(form,
          KEY_ACTION, "");
      Context context = feedEditContainer.getContext();
      // Each recognised action first runs the security manager's browser id check; an unknown or
      // missing action only logs a warning and returns true without saving.
      switch (action)
      {
        case ACTION_SUBSCRIBE:
          context.getSecurityManager().checkBrowserIdX(context);
          updated = subscribe(loadedFeedSettings, form);
          break;
        case ACTION_DELETE:
          context.getSecurityManager().checkBrowserIdX(context);
          updated = delete(loadedFeedSettings, form);
          break;
        case ACTION_MODIFY:
          context.getSecurityManager().checkBrowserIdX(context);
          updated = modify(loadedFeedSettings, form);
          break;
        case ACTION_REFRESH:
          context.getSecurityManager().checkBrowserIdX(context);
          // Refresh leaves updated null, so nothing is saved; it only queues an operation.
          refresh(loadedFeedSettings, form);
          break;
        case ACTION_UPLOADCSV:
          context.getSecurityManager().checkBrowserIdX(context);
          updated = processUploadedFeedSettingsCsv(loadedFeedSettings, form);
          // Only the CSV upload reports failure to the caller; the other actions return true even
          // when they changed nothing.
          success = (updated != null);
          break;
        default:
          Debug.logWarning("Unrecognized action '"+action+"'.");
          break;
      }
      // subscribe and modify return null on validation failure, which skips the save; delete
      // returns the unchanged list when nothing matched, and that list is saved back as it is.
      if (updated != null)
        save(store, updated);
      return (success);
    }

    /** if successful, returns new list of feeds */
    protected final List<FeedSettings_> subscribe(List<FeedSettings_> targets,
        GetProperty form)
    {
      GetProperty ns = form.getNamespace(NS_NEW);
      FeedSettings_ s = new FeedSettings_();
      // New subscriptions get a GUID, unlike CSV rows, which get time-based ids.
      s.id = FeedSettings_.newGUID();
      s.url = SimpleProperties.loadString(ns, KEY_URL,
          null);
      s.username = SimpleProperties.loadString(ns, KEY_USERNAME,
          null);
      s.password = SimpleProperties.loadString(ns, KEY_PASSWORD,
          null);
      s.realm = SimpleProperties.loadString(ns, KEY_REALM,
          null);
      s.active = true;

      // StringUtils.isWhitespace is true for null, empty or all-whitespace input, so a missing
      // username also drops any password and realm.
      if (StringUtils.isWhitespace(s.username))
      {
        s.username = null;
        s.password = null;
        s.realm = null;
      }

      // defensive
      if (StringUtils.isWhitespace(s.realm))
        s.realm = null;

      boolean register = true;
      // Both checks run even after a blank URL fails, so the duplicate message overwrites the
      // blank-URL message if isSameFeedSource matches.
      if (StringUtils.isBlank(s.url))
      {
        newErrorUrl = "A URL must be specified.";
        register = false;
      }
      // check if already subscribed;
      int i = 0;
      for (FeedSettings_ target : targets)
      {
        if (s.isSameFeedSource(target))
        {
          newErrorUrl = "You are already subscribed to this feed.";
          // Points the selection at the existing subscription, so the user sees which row already
          // has this source.
          selectedFeedIndex = i;
          register = false;
          break;
        }
        i++;
      }
      List<FeedSettings_> new_settings = null;
      if (register)
      {
        new_settings = new ArrayList<>(targets.size()+1);
        new_settings.addAll(targets);
        new_settings.add(s);
        // The operation is queued before the sort and refers to the same object s that is placed
        // in the list.
        feedEditContainer.addFeedSetOperation(getSubscribeToFeedOperation(s), FeedListSetting.this);
        new_settings.sort(titleComparator(feedset()));
        //--- set selectedFeedId ----
        i = 0;
        // After the sort, the new feed's position is found by id; if it sorts between two existing
        // feeds, index 1 is selected.
        for (FeedSettings_ fs : new_settings)
        {
          if (fs.id.equals(s.id))
          {
            selectedFeedIndex = i;
            return (new_settings);
          }
          i++;
        }
      }
      return (new_settings);
    }

    protected final FeedSettings_ get_selected_feed(List<FeedSettings_> searchSettings, GetProperty form)
    {
      // Finds the form's id in the given list and records the match's position in
      // selectedFeedIndex; a missing id or no match returns null and leaves the selection
      // unchanged.
      String id = SimpleProperties.loadString(form, KEY_ID,
          null);
      if (id == null)
        return (null);
      else
      {
        int i = 0;
        for (FeedSettings_ fs : searchSettings)
        {
          if (id.equals(fs.getId()))
          {
            selectedFeedIndex = i;
            return (fs);
          }
          i++;
        }
        return (null);
      }
    }

    /** if successful, returns new list of feeds */
    protected final List<FeedSettings_> delete(List<FeedSettings_> targets,
        GetProperty form)
    {
      FeedSettings_ delete = get_selected_feed(targets, form);
      if (delete != null)
      {
        // Works on a copy so targets stays untouched; the delete operation is queued only when
        // remove actually took an element out.
        ArrayList<FeedSettings_> updated = new ArrayList<>(targets);
        if (updated.remove(delete))
        {
          feedEditContainer.addFeedSetOperation(getDeleteFeedOperation(delete), FeedListSetting.this);
          // The deleted row no longer exists, so the selection is cleared.
          selectedFeedIndex = -1;
          return (updated);
        }
      }
      return (targets);
    }

    /** if successful, returns the list of feeds */
    protected final List<FeedSettings_> modify(List<FeedSettings_> targets,
        GetProperty form)
    {
      List<FeedSettings_> ret = null;
      // Unlike delete, modify edits the found element itself and sorts targets in place, returning
      // the same list object.
      FeedSettings_ modify = get_selected_feed(targets, form);
      if (modify != null)
      {
        GetProperty ns = form.getNamespace(NS_EDIT);

        boolean doModify = true;
        String url = SimpleProperties.loadString(ns, KEY_URL,
            null);
        // A blank URL stops the edit before any field is copied, so the stored feed keeps its old
        // values.
        if (StringUtils.isBlank(url))
        {
          editErrorUrl = "A URL must be specified.";
          doModify = false;
        }

        if (doModify)
        {
          applyFeedSettingsChanges(modify, ns);

          // An invalid project or user switches posting off without refusing the save, so the
          // other changes are still stored and the matching error message is set.
          if (modify.post)
          {
            if (!modify.getPostProject().isValid())
            {
              editErrorPostProj = "Please choose a valid project to enable automatic posting.";
              modify.post = false;
            }
            if (!modify.getPostUser().isValid())
            {
              editErrorPostUser = "Please choose a valid user to enable automatic posting.";
              modify.post = false;
            }
          }
        }

        if (doModify)
        {
          feedEditContainer.addFeedSetOperation(getModifyFeedOperation(modify), FeedListSetting.this);
          // Sorting after the edit keeps the selection on the modified feed even when its new
          // title moves it; indexOf then finds it by equality.
          targets.sort(titleComparator(feedset()));
          selectedFeedIndex = targets.indexOf(modify);
          ret = targets;
        }
      }
      // if not successful, then "recovery" is simply
      // letting the user fix the error.
      return (ret);
    }

    /**
     * Cause a feed to be directly refreshed.
     *
     * @param targets the list of settings to search
     * @param form the form specifying which feed to refresh
     */
    protected final void refresh(List<FeedSettings_> targets, GetProperty form)
    {
      // If no feed matches, nothing is queued and no error is reported.
      FeedSettings_ refresh = get_selected_feed(targets, form);
      if (refresh != null)
        feedEditContainer.addFeedSetOperation(getRefreshFeedOperation(refresh), FeedListSetting.this);
    }

    protected final List<FeedSettings_> processUploadedFeedSettingsCsv(
        List<FeedSettings_> targets, GetProperty form)
    {
      // Only the first uploaded file is read; any other files in the request are ignored.
      List<? extends TempFile> uploaded = feedEditContainer.getContext().getRequest().getFiles();
      if (uploaded.isEmpty())
      {
        mainErrorMessage = "No feeds were added (empty file).";
        return null;
      }
      FeedSubscriptionsImportResult newFeeds = readFeedSubscriptionsCsv(uploaded.getFirst());
      if (newFeeds.e == null)
      {
        if (!newFeeds.feeds.isEmpty())
        {
          // Imported feeds are appended without the duplicate-source check that subscribe makes,
          // and the queued operation receives only the new feeds.
          List<FeedSettings_> new_settings = new ArrayList<>(targets);
          new_settings.addAll(newFeeds.feeds);
          new_settings.sort(titleComparator(feedset()));
          //--- set selectedFeedId ----
          String firstNewFeedId = newFeeds.feeds.getFirst().id;
          // Selects the first imported feed at its position after sorting, found by the id of the
          // first CSV row.
          int i = 0;
          for (FeedSettings_ fs : new_settings)
          {
            if (fs.id.equals(firstNewFeedId))
            {
              selectedFeedIndex = i;
              break;
            }
            i++;
          }
          feedEditContainer.addFeedSetOperation(getProcessFeedSettingsCsvOperation(newFeeds.feeds), FeedListSetting.this);
          mainErrorMessage = null;
          return (new_settings);
        } else
        {
          mainErrorMessage = "No feeds were added, because no feeds "
              + "seemed to be mentioned in the file.";
          return (null);
        }
      }
      {
        // Reached only when the import failed; the exception text, including the no-subscriptions
        // message, becomes the main error.
        mainErrorMessage = newFeeds.e.getMessage();
        return (null);
      }
    }

    /**
     * <p>Orders feeds by display title, case-insensitively, with
     * <code>null</code> titles first; ties are ordered by feed id.
     *
     * @param feedSet the feed set to look at
     * @return the (non-null) comparator
     */
    private Comparator<FeedSettings_> titleComparator(FeedSet_ feedSet)
    {
      // Compares trimmed display titles and treats blank ones as null so they sort first; the id
      // tie-break orders equal titles, for example two feeds titled "news" and "News" order by id.
      return Comparator.comparing(displayTitleProvider(feedSet),
              Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER))
          .thenComparing(FeedSettings_::getId,
              String.CASE_INSENSITIVE_ORDER);
    }

    private static final Function<FeedSettings_,String> displayTitleProvider(FeedSet_ feedSet)
    {
      // Looks up the live feed on every comparison, so the order depends on the FeedSet_ state at
      // the moment of the sort.
      return (s) -> StringUtils.trimToNull(s.getDisplayTitle(feedSet.getFeed(s.id)));
    }

    @Override
    public boolean modifyScope(Scope scope, GetProperty store)
    {
      // If the base class declines the scope, no feed variables are set.
      if (!super.modifyScope(scope, store))
        return (false);
      scope.setVariable("keys", KEYS);
      // Publishes each key's column index as i_<key>, for example i_url is "7", so templates can
      // reach row cells by name.
      for (int i=0; i<KEYS.length; i++)
        scope.setVariable("i_"+KEYS[i], String.valueOf(i));

      scope.setVariable("new_error_url", newErrorUrl);
      scope.setVariable("edit_error_url", editErrorUrl);
      scope.setVariable("edit_error_post_proj", editErrorPostProj);
      scope.setVariable("edit_error_post_user", editErrorPostUser);

      FeedSet_ feedSet = feedset();

      List<FeedSettings_> settingsList = load(store);
      ArrayList<ArrayList<String>> feedlist = new ArrayList<>();
      // The rows are sorted again with the comparator process used, and the selection is remapped
      // through the feed id: the id at the old index is taken and its new position stored.
      settingsList.sort(titleComparator(feedSet));
      String selectedFeedId = null;
      int len = settingsList.size();
      // An out-of-range index, including -1, gives no selection id, so selected_id keeps the index
      // as it was.
      if (selectedFeedIndex >= 0 && selectedFeedIndex < len)
        selectedFeedId = settingsList.get(selectedFeedIndex).id;
      int i = 0;
      for (FeedSettings_ f : settingsList)
      {
        ArrayList<String> cur = new ArrayList<String>();
        FeedHandle ref = feedSet.getFeedRef(f.id);
        // A feed with no handle gives null here, and every cell taken from the live feed then
        // falls back to an empty string.
        Feed_ feed = (ref != null) ? ref.getFeed() : null;
        // KEEP IN SYNC WITH KEYS
        cur.add(Objects.toString(f.id, ""));
        // Shows the stored title, else the live feed's title; the next cell's "t" marks that the
        // default was used.
        cur.add(Objects.toString((f.title != null) ? f.title : (feed != null) ? feed.getTitle() : null, ""));
        cur.add((f.title == null) ? "t" : "f");
        cur.add(Objects.toString((f.desc != null) ? f.desc : (feed != null) ? feed.getDescription() : null, ""));
        cur.add((f.desc == null) ? "t" : "f");
        // Converts milliseconds back to minutes with integer division, for example 900000 / 1000 /
        // 60 = 15.
        cur.add(String.valueOf(f.getFrequency()/1000/60));
        cur.add((f.freq == -1L) ? "t" : "f");
        cur.add(Objects.toString(f.url, ""));
        cur.add(Objects.toString(f.username, ""));
        cur.add("");  // just a dummy value, we obscure the password
        cur.add(Objects.toString(f.realm, ""));
        cur.add(f.active ? "t" : "f");
        cur.add(f.getPost() ? "t" : "f");
        cur.add(String.valueOf(f.post_proj));
        cur.add(Objects.toString(f.post_labels, ""));
        cur.add(String.valueOf(f.post_user));
        cur.add((feed == null) ? "" : Objects.toString(feed.getLastError(), ""));
        cur.add((feed == null) ? "" : Objects.toString(feed.getLastUpdate(), ""));
        cur.add(f.getPostAttachments() ? "t" : "f");
        feedlist.add(cur);
        if (selectedFeedId != null && selectedFeedId.equals(f.id))
          selectedFeedIndex = i;

        i++;
      }
      // Passed to the template as a string holding the selected row's index in feedlist.
      scope.setVariable("selected_id", String.valueOf(selectedFeedIndex));
      scope.setVariable("feedlist", feedlist);
      return (true);
    }
  } // END Editor
}
