package core.traction.sdk.feed;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.feed.input.Feed;
import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.httpclient.BasicCredentials;
import com.bralatix.sdk.util.httpclient.HttpCredentials;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;

import java.net.URI;
import java.util.Objects;

/**
 * Settings for a feed, persisted as properties.
 */
public class FeedSettings_ implements ComplexProperty {
    /** The default refresh frequency for new feeds (30 minutes) */
    public static long DEFAULT_FREQUENCY = 30 * 60 * 1000;

    // settings names
    public static final String ID = "id";
    /**
     * Property keys used by loadInstance and saveInstance; renaming one orphans values already
     * stored under the old key.
     */
    public static final String TITLE = "title";
    public static final String TITLE_X = "title_x";
    public static final String DESC = "desc";
    public static final String DESC_X = "desc_x";

    public static final String FREQ = "freq";
    public static final String FREQ_X = "freq_x";

    public static final String URL = "url";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String REALM = "realm";

    public static final String ACTIVE = "active";

    public static final String POST_PROJ = "post_proj";
    public static final String POST_LABELS = "post_labels";
    public static final String POST_USER = "post_user";
    public static final String POST = "post";
    public static final String POST_ATTACH = "post_attach";

    /**
     * The id of this feed. New ids are made from the current timestamp
     * (see newGUID()).
     */
    protected String id = null;

    // Display settings
    protected String title = null;
    protected String desc = null;

    // Source settings
    protected String url = null;

    protected String username = null;
    protected String password = null;
    protected String realm = null;

    // Frequency to auto-update this feed
    protected long freq = -1L;

    // inactive feeds are not scheduled for refresh
    protected boolean active = true;


    // Posting settings (or at least defaults)
    /** The index of the project to post into */
    protected int post_proj = -1;
    /** The index of the user to post the feed entries as */
    protected int post_user = -1;
    /** Comma-delimited list of labels to be used when posting a feed */
    protected String post_labels = null;
    /** Should the feed be posted? */
    protected boolean post = false;
    /** Should attachments be posted? */
    protected boolean post_attach = false;

    public String getId() {
        return id;
    }
    public String getTitle() {
        return title;
    }
    public String getDescription() {
        return desc;
    }
    public String getUrl() {
        return url;
    }
    public String getUsername() {
        return username;
    }
    public String getPassword() {
        return password;
    }
    public String getRealm() {
        return realm;
    }
    /**
     * -1 means not set; 30 * 60 * 1000 = 1,800,000 ms is used then. A stored 0 is returned as 0.
     */
    public long getFrequency() {
        return freq != -1 ? freq : DEFAULT_FREQUENCY;
    }
    public boolean getActive() {
        return active;
    }
    /**
     * The stored int is narrowed to short; values outside -32768..32767 wrap.
     */
    public Project getPostProject() {
        return Engine.atoms.getProject((short) this.post_proj);
    }
    public User getPostUser() {
        return Engine.atoms.getUser(this.post_user);
    }
    public String getPostLabels() {
        return post_labels;
    }
    /**
     * True only when posting is on and both the project and the user resolve as valid.
     */
    public boolean getPost() {
        return post && getPostProject().isValid() && getPostUser().isValid();
    }
    public boolean getPostAttachments() {
        return post_attach;
    }

    /**
     * We only return the feed's title if our title is null. If our
     * title is specified, then we use that. If it's still null, then we return
     * "", because it helps things not to be based on a null value.
     */
    public String getDisplayTitle(Feed feed) {
        // Order: own title, then the feed's title, then "", so callers never get null.
        final String    ret = title != null ? title :
            (feed != null ? feed.getTitle() : null);
        return ret != null ? ret : "";
    }

    /**
     * Loads the settings from the given store. Returns false if no id was
     * stored.
     */
    @Override
    public boolean loadInstance(GetProperty prop) {
        this.id = SimpleProperties.loadString(prop, ID, null);
        this.title = SimpleProperties.loadString(prop, TITLE, null);
        this.desc = SimpleProperties.loadString(prop, DESC, null);
        this.url = SimpleProperties.loadString(prop, URL, null);
        this.username = SimpleProperties.loadString(prop, USERNAME, null);
        // The password goes through the journal-encrypted load/save pair, unlike the other fields.
        this.password = SimpleProperties.loadJournalEncrypted(prop, PASSWORD, null);
        this.realm = SimpleProperties.loadString(prop, REALM, null);
        this.freq = SimpleProperties.loadLong(prop, FREQ, -1);
        this.active = SimpleProperties.loadBoolean(prop, ACTIVE, true);
        this.post_proj = SimpleProperties.loadInt(prop, POST_PROJ, -1);
        this.post_user = SimpleProperties.loadInt(prop, POST_USER, -1);
        this.post_labels = SimpleProperties.loadString(prop, POST_LABELS, null);
        this.post = SimpleProperties.loadBoolean(prop, POST, false);
        this.post_attach = SimpleProperties.loadBoolean(prop, POST_ATTACH, false);
        // A store with no id gives false even though all other fields were loaded.
        return id != null;
    }

    @Override
    public void saveInstance(GetPutProperty props) {
        SimpleProperties.saveString(props, ID, this.id);
        SimpleProperties.saveString(props, TITLE, this.title);
        SimpleProperties.saveString(props, DESC, this.desc);
        SimpleProperties.saveString(props, URL, this.url);
        SimpleProperties.saveString(props, USERNAME, this.username);
        SimpleProperties.saveJournalEncrypted(props, PASSWORD, this.password);
        SimpleProperties.saveString(props, REALM, this.realm);
        // Each default passed to save matches the load default, so a value round-trips unchanged.
        SimpleProperties.saveLong(props, FREQ, this.freq, -1);
        SimpleProperties.saveBoolean(props, ACTIVE, this.active, true);
        SimpleProperties.saveInt(props, POST_PROJ, this.post_proj, -1);
        SimpleProperties.saveInt(props, POST_USER, this.post_user, -1);
        SimpleProperties.saveString(props, POST_LABELS, this.post_labels);
        SimpleProperties.saveBoolean(props, POST, this.post, false);
        SimpleProperties.saveBoolean(props, POST_ATTACH, this.post_attach, false);
    }

    public boolean isValid() {
        return true;
    }

    public String getLogId() {
        return "[" + getId() + "] ";
    }

    /** Returns a new feed ID. This is a string version of current timestamp. */
    public static final String newGUID() {
        // Two ids made in the same millisecond are equal, and FeedSet_ keys its map on the id.
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * Returns whether both settings read from the same source (URL and
     * credentials).
     */
    public boolean isSameFeedSource(FeedSettings_ o) {
        // Source = URL plus all three credential fields; any difference counts as a new source.
        if (Objects.equals(url, o.url)
                && Objects.equals(username, o.username)
                && Objects.equals(password, o.password)
                && Objects.equals(realm, o.realm)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Strips properties which don't matter and return whether the current feed
     * configurations are the same.
     */
    public boolean isSameFeedConfig(FeedSettings_ o) {
        // Title, description and posting fields are left out, so editing them does not rebuild the
        // handle in FeedSet_.
        if (Objects.equals(id, o.id)
                && Objects.equals(url, o.url)
                && Objects.equals(username, o.username)
                && Objects.equals(password, o.password)
                && Objects.equals(realm, o.realm)
                && freq == o.freq
                && active == o.active) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof FeedSettings_ o) {
            // Compares every persisted field; hashCode uses the same set and must be kept in step.
            if (Objects.equals(id, o.id)
                    && Objects.equals(title, o.title)
                    && Objects.equals(desc, o.desc)
                    && Objects.equals(url, o.url)
                    && Objects.equals(username, o.username)
                    && Objects.equals(password, o.password)
                    && Objects.equals(realm, o.realm)
                    && freq == o.freq
                    && active == o.active
                    && post == o.post
                    && post_attach == o.post_attach
                    && post_proj == o.post_proj
                    && post_user == o.post_user
                    && Objects.equals(post_labels, o.post_labels)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, title, desc, url, username, password, realm, freq, active, post, post_attach,
                post_proj, post_user, post_labels);
    }

    @Override
    public String toString() {
        return "FeedSettings_:" + id + " " + Objects.toString(url, "[no URL?]");
    }

    /**
     * Returns the BasicCredentials if the user has credentials, otherwise a
     * null is returned.
     */
    public HttpCredentials getCredentials() {
        String userName = getUsername();
        String password = getPassword();
        // Both name and password are needed; a realm alone yields null.
        if ((userName != null) && (password != null)) {
            return new BasicCredentials(userName, password, getRealm());
        }
        return null;
    }

    /**
     * Returns the url as a URI
     */
    public URI getUri() {
        if (url == null) {
            return null;
        }
        try {
            // A malformed URL is logged and gives null, the same as having no URL.
            return URI.create(url);
        } catch (RuntimeException e) {
            Debug.logWarning(Debug.feed, e, "Unexpected error constructing URI for feed " + url);
            return null;
        }
    }
}
