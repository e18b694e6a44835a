/*
 * Stores a list of feed subscriptions as a flat string map under the "data" namespace of a setting
 * store, and provides the editor that handles the subscribe, delete, modify, refresh and CSV
 * import form actions. The Editor loads the list sorted by display title, applies one action to
 * get a new or changed list, and saves it back. It also passes a matching Consumer to the FeedEdit
 * container through addFeedSetOperation for the live feed set. modifyScope later reloads the
 * stored list, sorts it the same way and publishes each feed to the page as a row of strings
 * ordered like KEYS, together with the selected index.
 */
package core.traction.sdk.feed;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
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
     * Column order of every row built in modifyScope: the row code appends its values in exactly
     * this sequence, and each key's position is published as i_<key>, so adding or reordering a
     * key means changing both places.
     */
    private static final String KEYS[] = {
        "id","title","title_x",
        "desc","desc_x","freq","freq_x",
        "url","username","password","realm",
        "active","post","post_proj","post_labels","post_user","last_error","last_update","post_attach"
    };
    
    /**
     * Form field names, action values and namespaces read by the Editor; PROP_DATA is the
     * namespace under which load and save keep the whole list.
     */
    public static final String 
        PROP_DATA = "data", // namespace
        KEY_ACTION = "action",
        KEY_ID = "id",
        ACTION_SUBSCRIBE = "subscribe",
        ACTION_MODIFY = "modify",
        ACTION_DELETE = "delete",
        ACTION_REFRESH = "refresh",
        ACTION_UPLOADCSV = "uploadcsv",
        NS_NEW = "new",
        NS_EDIT = "edit",
        KEY_URL = "url",
        KEY_USERNAME = "username",
        KEY_PASSWORD = "password",
        KEY_REALM = "realm",
        KEY_TITLE = "title",
        KEY_TITLE_X = "title_x",
        KEY_FEED_DESC = "desc",
        KEY_FEED_DESC_X = "desc_x",
        KEY_FREQ = "freq",
        KEY_FREQ_X = "freq_x",
        KEY_POST = "post",
        KEY_POST_PROJ = "post_proj",
        KEY_POST_LABELS = "post_labels",
        KEY_POST_USER = "post_user",
        KEY_POST_ATTACH = "post_attach",
        PARAM_SELECTED = "selected"
    ;
    
    /**
     * Returns an operation that adds the given feed to a feed set.
     * 
     * @param settings the feed to subscribe to
     * @return the operation to apply to the feed set
     */
    private static final Consumer<FeedSet_> getSubscribeToFeedOperation (final FeedSettings_ settings)
    {
        return (final FeedSet_ feedSet) -> 
        {
            feedSet.addNewFeed(settings);
        };
    }
    
    /**
     * Each of these factories only captures the settings object; nothing happens to a feed set
     * until the returned Consumer is invoked with one.
     */
    private static final Consumer<FeedSet_> getDeleteFeedOperation (final FeedSettings_ settings)
    {
        return (final FeedSet_ feedSet) -> 
        {
            feedSet.delete(settings);
        };
    }
    
    private static final Consumer<FeedSet_> getModifyFeedOperation (final FeedSettings_ settings)
    {
        return (final FeedSet_ feedSet) -> 
        {
            feedSet.modify(settings);
        };
    }
    
    /**
     * Returns an operation that refreshes the given feed in a feed set.
     * 
     * @param settings the feed to refresh
     * @return the operation to apply to the feed set
     */
    protected static final Consumer<FeedSet_> getRefreshFeedOperation (final FeedSettings_ settings)
    {
        return (final FeedSet_ feedSet) -> 
        {
            feedSet.refresh(settings);
        };
    }

    /**
     * Adds the whole imported batch in a single operation rather than one operation per feed.
     */
    protected static final Consumer<FeedSet_> getProcessFeedSettingsCsvOperation (final List<FeedSettings_> newFeeds)
    {
        return (final FeedSet_ feedSet) -> 
        {
            feedSet.addNewFeeds(newFeeds);
        };
    }
    
    /**
     * Holds either the parsed feeds with a null exception, or an empty list with the exception
     * that stopped the import; callers check e first.
     */
    private final static class FeedSubscriptionsImportResult
    {
        private final List<FeedSettings_> feeds;
        private final Exception e;
        private FeedSubscriptionsImportResult (final List<FeedSettings_> feeds, final Exception e)
        {
            this.feeds = feeds;
            this.e = e;
        }
    }
    
    private final static FeedSubscriptionsImportResult readFeedSubscriptionsCsv (final FileInfo file)
    {
        // Any failure here, whether reading the stream, parsing the CSV or finding no rows, is
        // caught, logged with the file name and returned in the result instead of thrown.
        try (final InputStream input = file.getInputStream();)
        {
            final List<FeedSettings_> ret = readFeeds(IOUtil.getBufferedUtf8Reader(input));
            
            final int sz = ret.size();
            if (sz == 0)
            {
                // An empty file is turned into an error, so its message reaches the page through
                // the catch block below rather than the import silently saving nothing.
                throw new TractionRuntimeException("There were no feed subscriptions in this file.");
            }
            return new FeedSubscriptionsImportResult(ret, null);
        }
        catch (Exception e)
        {
            Debug.logError(e, "There was a problem importing feed subscriptions from the file " 
                + file.getFilename());
            return new FeedSubscriptionsImportResult(ImmutableList.of(), e);
        }
    }
    
    private final static List<FeedSettings_> readFeeds (final Reader csv) throws IOException
    {
        final List<FeedSettings_> feeds = new ArrayList<>();
        final Iterator<GetProperty> data = ColumnMapCsvReader.createInstance(csv);
        // Generated ids start at the current time in milliseconds and step by 17 per row, e.g.
        // starting at 1000 the rows get 1000, 1017, 1034, so the rows of one file get distinct
        // ids.
        long id = System.currentTimeMillis();
        while (data.hasNext())
        {
            feeds.add(data2feed(data.next(), id));
            id += 17;
        }
        return feeds;
    }
    
    private final static FeedSettings_ data2feed (GetProperty data, long id)
    {
        final FeedSettings_ s = new FeedSettings_();
        // The generated id is only supplied as a default, so a row that has its own id column
        // keeps that value.
        data = data.withDefaults(SimpleProperties.asGetProperty(Collections.singletonMap(KEY_ID, Long.valueOf(id).toString())));
        s.loadInstance(data);
        // Credential clean-up runs after loading, so CSV rows with an empty username column do not
        // keep a password or realm.
        clearEmptyCredentials(s);
        return s;
    }

    /**
     * Clears username, password and realm if the username is empty, 
     * and clears the realm if it is empty.
     * 
     * @param modify the settings to clean up
     */
    protected final static void clearEmptyCredentials (FeedSettings_ modify)
    {
        // Only empty strings are cleared here; a username made of spaces is kept, unlike
        // subscribe, which also treats whitespace-only input as empty. An empty username drops
        // password and realm as well.
        if (modify.username != null && modify.username.isEmpty())
        {
            modify.username = null;
            modify.password = null;
            modify.realm = null;
        }
        if (modify.realm != null && modify.realm.isEmpty())
        {
            modify.realm = null;
        }
    }
    
    protected final static void applyFeedSettingsChanges (FeedSettings_ modify, GetProperty ns)
    {
        // url, username and realm are overwritten even when absent from the form, in which case
        // they become null.
        modify.url = SimpleProperties.loadString(ns, KEY_URL, null);
        modify.username = SimpleProperties.loadString(ns, KEY_USERNAME, null);
        modify.realm = SimpleProperties.loadString(ns, KEY_REALM, null);
        
        // the masked placeholder means the password was left unchanged
        final String password = SimpleProperties.loadString(ns, KEY_PASSWORD, null);
        // Any other value, including a missing field (null), replaces the stored password.
        if (!"*******".equals(password))
        {
            modify.password = password;
        }

        // Saving an edit always marks the feed active again.
        modify.active = true;

        clearEmptyCredentials(modify);

        // titles

        boolean default_title = SimpleProperties.loadBoolean(ns, KEY_TITLE_X, false);
        // When the title_x flag is set, the title becomes null, which modifyScope shows as the
        // live feed's own title; otherwise a missing title field yields "---".
        if (default_title)
        {
            modify.title = null;
        }
        else
        {
            modify.title = SimpleProperties.loadString(ns, KEY_TITLE, "---");
        }

        // descriptions

        boolean default_desc = SimpleProperties.loadBoolean(ns, KEY_FEED_DESC_X, false);
        if (default_desc)
        {
            modify.desc = null;
        }
        else
        {
            modify.desc = SimpleProperties.loadString(ns, KEY_FEED_DESC, "---");
        }

        // frequencies (entered in minutes, stored in milliseconds)
        
        boolean default_freq = SimpleProperties.loadBoolean(ns, KEY_FREQ_X, false);
        // -1 means the default frequency and is stored without conversion.
        if (default_freq)
        {
            modify.freq = -1;
        }
        else
        {
            // A value of 15 minutes becomes 15 * 60000 = 900000 ms, which modifyScope divides back
            // to 15 for display.
            modify.freq = SimpleProperties.loadLong(ns, KEY_FREQ, -1);
            if (modify.freq != -1)
            {
                modify.freq *= 60000;
            }
        }

        // posting

        modify.post = SimpleProperties.loadBoolean(ns, KEY_POST, false);
        modify.post_attach = SimpleProperties.loadBoolean(ns, KEY_POST_ATTACH, false);
        // -1 marks no project or user; modify later checks both for validity through
        // getPostProject and getPostUser when posting is on.
        modify.post_proj = SimpleProperties.loadInt(ns, KEY_POST_PROJ, -1);
        modify.post_user = SimpleProperties.loadInt(ns, KEY_POST_USER, -1);
        modify.post_labels = SimpleProperties.loadString(ns, KEY_POST_LABELS, null);
    }
    
    public FeedListSetting (Configuration config)
    {
        super(config);
    }

    @Override
    public SettingEditor getEditor (SettingContainer container)
    {
        // Only a FeedEdit container is supported; any other container logs a configuration warning
        // and gets null, so callers must handle a null editor.
        if (container instanceof FeedEdit)
        {
            return new Editor((FeedEdit)container,this);
        }

        Debug.logWarning(Debug.setup, new ConfigurationException(),"");
        return null;
    }

    /**
     * Editor that processes the feed subscription actions and exposes the 
     * feed list to the page scope.
     */
    public static class Editor extends AbstractSettingEditor
    {
        /**
         * Index into the title-sorted list, read from the "selected" URL parameter (-1 when
         * absent); the actions move it to the feed they touched, and modifyScope publishes it.
         */
        private int selectedFeedIndex;
        /**
         * Error messages set by subscribe and modify and published by modifyScope; null means no
         * error for that field.
         */
        private String newErrorUrl = null;
        private String editErrorUrl = null;
        private String editErrorPostProj = null;
        private String editErrorPostUser = null;

        public Editor (FeedEdit container, Setting setting)
        {
            super(container,setting);
            selectedFeedIndex = SimpleProperties.loadInt(container.getContext().getUrl(), PARAM_SELECTED, -1);
        }

        @Override
        public boolean process (GetProperty form, GetPutProperty store)
        {
            // The list is loaded already sorted by display title, so the indexes the actions store
            // match the order modifyScope later shows.
            List<FeedSettings_> loadedFeedSettings = load(store, titleComparator());
            List<FeedSettings_> updated = null;
            boolean success = true;

            String action = SimpleProperties.loadString(form, KEY_ACTION, "");

            Context context = getContext();

            // Each recognised action calls checkBrowserIdX before changing anything; an unknown
            // action only logs a warning and saves nothing.
            switch (action) // actual selector's value should match the values of ACTION_X constant, respectively
            {
                case ACTION_SUBSCRIBE:
                    context.checkBrowserIdX();
                    updated = subscribe(loadedFeedSettings, form);
                    break;

                case ACTION_DELETE:
                    context.checkBrowserIdX();
                    updated = delete(loadedFeedSettings, form);
                    break;

                case ACTION_MODIFY:
                    context.checkBrowserIdX();
                    updated = modify(loadedFeedSettings, form);
                    break;

                // Refresh changes no stored settings, so updated stays null and nothing is saved.
                case ACTION_REFRESH:
                    context.checkBrowserIdX();
                    refresh(loadedFeedSettings, form);
                    break;

                case ACTION_UPLOADCSV:
                    context.checkBrowserIdX();
                    updated = processUploadedFeedSettingsCsv(loadedFeedSettings, form);
                    // Only a failed CSV upload makes process return false; a rejected subscribe or
                    // modify also leaves updated null but still returns true.
                    if (updated == null)
                    {
                        success = false;
                    }
                    break;

                default:
                    Debug.logWarning("Unrecognized action '" + action + "'.");
                    break;
            }

            // A null list means there is nothing to save, so the store is left untouched.
            if (updated != null)
            {
                FeedListSetting.save(store, updated);
            }
            return success;
        }

        @Override
        public boolean modifyScope (Scope scope, GetProperty store)
        {
            boolean result = super.modifyScope(scope, store);
            if (!result) 
            {
                return false;
            }
            
            // The page looks up row values by position using these i_<key> variables, e.g. i_url
            // is "7" because url is the eighth key.
            scope.setVariable("keys", KEYS);

            for (int i=0; i<KEYS.length; i++)
            {
                scope.setVariable("i_"+KEYS[i], String.valueOf(i));
            }

            scope.setVariable("new_error_url", newErrorUrl);
            scope.setVariable("edit_error_url", editErrorUrl);
            scope.setVariable("edit_error_post_proj", editErrorPostProj);
            scope.setVariable("edit_error_post_user", editErrorPostUser);

            final FeedSet_ feedSet = feedSet();

            // The list is reloaded from the store rather than taken from process, then sorted with
            // the same title comparator, so selectedFeedIndex refers to the same order.
            List<FeedSettings_> settingsList = load(store);

            // processing of the state of feed selection

            ArrayList<ArrayList<String>> feedlist = new ArrayList<>();

            settingsList.sort(FeedListSetting.titleComparator(feedSet));
            String selectedFeedId = null;
            final int len = settingsList.size();
            // The index is turned into a feed id and mapped back by id in the loop below; an index
            // outside 0..len-1 gives no id and is published unchanged.
            if (selectedFeedIndex >= 0 && selectedFeedIndex < len)
            {
                selectedFeedId = settingsList.get(selectedFeedIndex).id;
            }

            int i = 0;

            for (FeedSettings_ f : settingsList)
            {
                ArrayList<String> cur = new ArrayList<>();
                
                // The live feed may be missing from the feed set; then title and description fall
                // back to the stored values and the error and update columns stay empty.
                final FeedHandle ref = feedSet.getFeedRef(f.id);
                final Feed_ feed = (ref != null)
                    ? ref.getFeed()
                    : null;

                cur.add(Objects.toString(f.id,""));
                // A null stored title means the feed's own title is used; the "t"/"f" column that
                // follows records which case applies, and the description works the same way.
                cur.add(Objects.toString((f.title == null && feed != null) ? feed.getTitle() : f.title,""));
                cur.add((f.title==null) ? "t" : "f");
                cur.add(Objects.toString((f.desc == null && feed != null) ? feed.getDescription() : f.desc,""));
                cur.add((f.desc==null) ? "t" : "f");
                // Shown in minutes: 900000 ms / 1000 / 60 = 15.
                cur.add(String.valueOf((f.getFrequency()/1000)/60));
                cur.add((f.freq==-1) ? "t" : "f");
                cur.add(Objects.toString(f.url,""));
                cur.add(Objects.toString(f.username,""));
                // The password column is left blank, so the stored password is not written into
                // the row.
                cur.add("");
                cur.add(Objects.toString(f.realm,""));
                cur.add((f.active) ? "t" : "f");
                cur.add((f.getPost()) ? "t" : "f");
                cur.add(String.valueOf(f.post_proj));
                cur.add(Objects.toString(f.post_labels,""));
                cur.add(String.valueOf(f.post_user));
                cur.add((feed == null) ? "" : Objects.toString(feed.getLastError(),""));
                cur.add((feed == null) ? "" : Objects.toString(feed.getLastUpdate(),""));
                cur.add((f.getPostAttachments()) ? "t" : "f");

                feedlist.add(cur);

                if (selectedFeedId != null && selectedFeedId.equals(f.id))
                {
                    selectedFeedIndex = i;
                }
                
                i++;
            }

            scope.setVariable("selected_id", String.valueOf(selectedFeedIndex));
            scope.setVariable("feedlist", feedlist);

            return true;
        }

        protected final FeedEdit feedEdit ()
        {
            return (FeedEdit)container;
        }

        protected final FeedListSetting feedListSetting ()
        {
            return (FeedListSetting)setting;
        }

        /**
         * Hands the operation, together with this setting, to the FeedEdit container; the actions
         * call this only once they have decided to change the list.
         */
        protected final void addFeedSetOperation (Consumer<FeedSet_> operation)
        {
            feedEdit().addFeedSetOperation(operation, feedListSetting());
        }

        protected final FeedSet_ feedSet ()
        {
            return feedEdit().getFeedSet();
        }

        /**
         * @param targets the current content of the setting map; may be 
         * an empty, newly instantiated array list if the setting data 
         * has not been used until then. 
         * 
         * @param form the submitted form; the new feed is read from its 'new' namespace
         * 
         * @return a new list containing one more item than the input 
         * list, or null if the URL is blank or the feed is already subscribed.
         */
        protected final List<FeedSettings_> subscribe (final List<FeedSettings_> targets, final GetProperty form)
        {
            GetProperty ns = form.getNamespace(NS_NEW);
            FeedSettings_ s = new FeedSettings_();

            // A fresh GUID is assigned here, unlike the CSV import, which uses timestamp-based
            // ids.
            s.id = FeedSettings_.newGUID();
            s.url = SimpleProperties.loadString(ns, KEY_URL, null);
            s.username = SimpleProperties.loadString(ns, KEY_USERNAME, null);
            s.password = SimpleProperties.loadString(ns, KEY_PASSWORD, null);
            s.realm = SimpleProperties.loadString(ns, KEY_REALM, null);
            s.active = true;

            // An empty or whitespace-only username discards all three credentials; a null username
            // is left as it is because isWhitespace(null) is false.
            if (StringUtils.isWhitespace(s.username))
            {
                s.username = null;
                s.password = null;
                s.realm = null;
            }
            if (StringUtils.isWhitespace(s.realm))
            {
                s.realm = null;
            }

            boolean register = true;

            // The duplicate check below still runs after a blank URL, and its message then
            // replaces this one.
            if (StringUtils.isBlank(s.url))
            {
                newErrorUrl = "A URL must be specified.";
                register = false;
            }

            int i = 0;
            for (FeedSettings_ target : targets)
            {
                // isSameFeedSource decides what counts as a duplicate; the existing feed's index
                // is selected so the page points at it.
                if (s.isSameFeedSource(target))
                {
                    newErrorUrl = "You are already subscribed to this feed.";
                    selectedFeedIndex = i;
                    register = false;
                    break;
                }
                i++;
            }
            
            List<FeedSettings_> new_settings = null;
            if (register)
            {
                // A new list is built, so the caller's list is not changed, and the subscribe
                // operation is handed over only on this branch.
                new_settings = new ArrayList<>(targets.size()+1);
                new_settings.addAll(targets);
                new_settings.add(s);
                addFeedSetOperation(getSubscribeToFeedOperation(s));
                
                // sort, then select the newly added feed
                new_settings.sort(titleComparator());
                // After sorting, the new feed is found by id so that selectedFeedIndex matches the
                // sorted order shown on the page.
                i = 0;
                for (FeedSettings_ fs : new_settings)
                {
                    if (fs.id.equals(s.id))
                    {
                        selectedFeedIndex = i;
                        break;
                    }
                    i++;
                }
            }
            
            return new_settings;
        }

        protected final FeedSettings_ get_selected_feed (final List<FeedSettings_> searchSettings, final GetProperty form)
        {
            // Linear search by the form's id; a match also sets selectedFeedIndex to its position
            // in searchSettings, while a missing id or no match returns null and leaves the index
            // unchanged.
            String id = SimpleProperties.loadString(form, KEY_ID, null);

            if (id == null) 
            {
                return null;
            }

            int i = 0;
            for (FeedSettings_ fs : searchSettings)
            {
                if (id.equals(fs.getId()))
                {
                    selectedFeedIndex = i;
                    return fs;
                }
                i++;
            }
            
            // no feed with this id
            return null;
        }

        /**
         * @return a new list without the selected feed, or the unchanged 
         * input list if no feed was selected or it could not be removed.
         */
        protected final List<FeedSettings_> delete (final List<FeedSettings_> targets, final GetProperty form)
        {
            final FeedSettings_ delete = get_selected_feed(targets, form);
            if (delete != null)
            {
                // Works on a copy so the caller's list is unchanged; the delete operation and the
                // cleared selection happen only if remove finds the element.
                final ArrayList<FeedSettings_> updated = new ArrayList<>(targets);
                if (updated.remove(delete))
                {
                    addFeedSetOperation(getDeleteFeedOperation(delete));
                    selectedFeedIndex = -1;
                    return updated;
                }
            }
            // Returning the input list rather than null means process saves it back unchanged.
            return targets;
        }

        /**
         * @return the input list, with the selected feed changed in place, 
         * or null if no feed was selected or the URL is blank. In the latter 
         * case, nothing needs to be saved.
         */
        protected final List<FeedSettings_> modify (final List<FeedSettings_> targets, final GetProperty form)
        {
            List<FeedSettings_> ret = null;
            
            FeedSettings_ modify = get_selected_feed(targets, form);
            if (modify != null)
            {
                GetProperty ns = form.getNamespace(NS_EDIT);
                boolean doModify = true;

                String url = SimpleProperties.loadString(ns, KEY_URL, null);
                // The URL is checked before any field is touched, so a blank URL leaves the stored
                // feed exactly as it was.
                if (StringUtils.isBlank(url))
                {
                    editErrorUrl = "A URL must be specified.";
                    doModify = false;
                }

                if (doModify)
                {
                    applyFeedSettingsChanges(modify, ns);

                    // for posting, check project and user validity

                    if (modify.post)
                    {
                        // An invalid project or user turns posting off but still saves the other
                        // changes; both checks run so that both messages can be shown.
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
                    addFeedSetOperation(getModifyFeedOperation(modify));
                    // Sorts the caller's list in place because a changed title can move the feed;
                    // its new position becomes the selection.
                    targets.sort(titleComparator());
                    selectedFeedIndex = targets.indexOf(modify);
                    ret = targets;
                }
            }
            return ret;
        }

        /**
         * Queues a refresh of the selected feed on the feed set. 
         * See getRefreshFeedOperation().
         */
        protected final void refresh (final List<FeedSettings_> targets, final GetProperty form)
        {
            FeedSettings_ refresh = get_selected_feed(targets, form);
            if (refresh != null)
            {
                addFeedSetOperation(getRefreshFeedOperation(refresh));
            }
        }
        
        protected final List<FeedSettings_> processUploadedFeedSettingsCsv (List<FeedSettings_> targets, GetProperty form)
        {
            final List<? extends TempFile> uploaded = getContext().getRequest().getFiles();

            // An upload with no files is an error; when several files are sent, only the first is
            // read.
            if (uploaded.isEmpty()) 
            {
                mainErrorMessage = "No feeds were added (empty file).";
                return null;
            }
            else
            {
                final FeedSubscriptionsImportResult newFeeds = readFeedSubscriptionsCsv(uploaded.getFirst());
                if (newFeeds.e == null)
                {
                    if (!newFeeds.feeds.isEmpty())
                    {
                        // sort the merged list, then select the first imported feed
                        
                        final List<FeedSettings_> new_settings = new ArrayList<>(targets);
                        new_settings.addAll(newFeeds.feeds);
                        new_settings.sort(titleComparator());
                        
                        // The selection follows the first row of the file to its position in the
                        // sorted merged list.
                        final String firstNewFeedId = newFeeds.feeds.getFirst().id;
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

                        addFeedSetOperation(getProcessFeedSettingsCsvOperation(newFeeds.feeds));
                        mainErrorMessage = null;
                        return new_settings;
                    }
                    else
                    {
                        mainErrorMessage = "No feeds were added, because no feeds seemed to be mentioned in the file.";
                    }
                }
                else
                {
                    // The exception's message becomes the page error, e.g. the empty-file message
                    // thrown in readFeedSubscriptionsCsv.
                    mainErrorMessage = newFeeds.e.getMessage();
                }
                return null;
            }
        }

        private final Comparator<FeedSettings_> titleComparator ()
        {
            return FeedListSetting.titleComparator(feedSet());
        }
    }

    private static final Comparator<FeedSettings_> titleComparator (final FeedSet_ feedSet)
    {
        // Orders by trimmed display title, case-insensitively with null first, then by id, e.g.
        // null, "alpha", "Beta"; two feeds titled "News" fall back to comparing ids.
        return Comparator.comparing(displayTitleProvider(feedSet), Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER))
            .thenComparing(FeedSettings_::getId, String.CASE_INSENSITIVE_ORDER); // fallback when titles are equal
    }
    
    private static final Function<FeedSettings_,String> displayTitleProvider (final FeedSet_ feedSet)
    {
        // The display title is worked out from the stored settings and the live feed looked up by
        // id in the given feed set.
        return (final FeedSettings_ s) -> StringUtils.trimToNull( // whitespace-only titles sort as null
            s.getDisplayTitle(feedSet.getFeed(s.id)));
    }
    
    protected static List<FeedSettings_> load ()
    {
        // Reads the stored list from the "feeds" namespace of the server's journal properties with
        // defaults.
        return load(ServerAdmin.getJournalInfo()
            .getJournalDataInterpreter()
            .getPropertiesWithDefaults()
            .getNamespace("feeds"));
    }
    
    protected static List<FeedSettings_> load (GetProperty store)
    {
        return load(store, null);
    }

    protected static List<FeedSettings_> load (GetProperty store, Comparator<FeedSettings_> sort)
    {
        HashMap<String, String> map = new HashMap<>();
        // The list is first copied into a flat string map from the data namespace of
        // store.getLocals(); ComplexPropertyList then rebuilds FeedSettings_ objects from it into
        // feeds.
        SimpleProperties.loadMap(store.getLocals(), PROP_DATA, map);

        GetProperty tempstore = SimpleProperties.asGetProperty(map);

        ArrayList<FeedSettings_> feeds = new ArrayList<>();
        ComplexPropertyList<FeedSettings_> list = new ComplexPropertyList<>(null, feeds, FeedSettings_.class);

        list.loadInstance(tempstore);
        // A null comparator keeps the order in which the entries were loaded.
        if (sort != null)
        {
            feeds.sort(sort);
        }
        return feeds;
    }

    protected final static void save (PutProperty store, List<FeedSettings_> settings)
    {
        // Mirrors load: the list is flattened into a string map by ComplexPropertyList and written
        // under the data namespace.
        SimpleProperties.saveMap(store, PROP_DATA, getMapForSave(settings), false);
    }

    private static final HashMap<String,String> getMapForSave (List<FeedSettings_> settings)
    {
        HashMap<String, String> map = new HashMap<>();
        GetPutProperty store = SimpleProperties.asGetPutProperty(map);
        ComplexPropertyList<FeedSettings_> list = new ComplexPropertyList<>(null, settings, FeedSettings_.class);
        list.saveInstance(store);
        return map;
    }
}
