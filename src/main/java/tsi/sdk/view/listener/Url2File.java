package tsi.sdk.view.listener;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.DraftNotVisibleException;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import core.traction.Engine;
import core.traction.journal.atom.User_;
import core.traction.sdk.file.AbstractTempFile;
import core.traction.sdk.util.TempFileUtil;
import core.traction.server.RecursiveRequestUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import tsi.http.RecursiveRequest;
import tsi.sdk.Context_;

/**
 * Requests each configured url and writes the result to the matching file.
 *
 *        <daemon
 *            action="Url2File"
 *            file="/file/to/write.txt"
 *            url="/path?option=PARAMS"
 *
 */
public class Url2File extends TractionView {
    public static final String PROP_NAME_URL = "url";
    public static final String PROP_NAME_FILE = "file";
    public static final String PROP_NAME_UPDATE_PROJECTS = "updateprojects";
    public static final String PROP_NAME_SKIP_PROJECTS = "skipprojects";


    public static final void url2file(Context_ ctx, User_ user, String url, String targetFilePath) throws IOException {
        url2file(ctx, user, url, new File(targetFilePath));
    }

    public static final void url2file(Context_ ctx, User_ user, String url, File targetFile) throws IOException {
        FileData metadata = FileData.createFromFileNameAndContentType("url2file.txt", "text/html");
        // The temp file is registered with the context and also closed when the block ends.
        try (AbstractTempFile temp = TempFileUtil.createNewEmptyTempFile(metadata, false, ctx.user())) {
            ctx.addTransientTempFile(temp);
            url2fileImpl(temp, user, url, targetFile);
        }
    }

    /**
     * The meat of {@link #url2file(Context_, User_, String, File)}.
     */
    private static final void url2fileImpl(TempFile temp, User_ user, String url, File targetFile) throws IOException {
        try (OutputStream out = temp.getOutputStream()) {
            // The response is fully buffered into the temp file before the target is opened, so a
            // failed request leaves the target untouched.
            RecursiveRequestUtil.runRecursiveRequestInSeparateThread("Url2File", url, user, RecursiveRequest.createDefaultHeaders(), out);
            out.flush();
        }
        try (InputStream input = temp.getInputStream()) {
            Debug.logInfo("[Url2File] writing result of request for " + url + " to file " + targetFile.getPath());
            // Opened with "rw" so the existing file is overwritten in place instead of being
            // deleted first.
            try (RandomAccessFile targetFileOutput = new RandomAccessFile(targetFile, "rw")) {
                // The count is an int, so output of 2 GB or more would overflow the length passed
                // to setLength.
                int totalLength = 0;
                byte[] b = new byte[10240];
                for (int bytesRead = input.read(b); bytesRead != -1; bytesRead = input.read(b)) {
                    totalLength += bytesRead;
                    targetFileOutput.write(b, 0, bytesRead);
                }
                // If the output file was longer than the contents that were just written, truncate it
                targetFileOutput.setLength(totalLength);
            }
        }
    }
    

    /**
     * For overriding in callers who want a different way to determine the user for this config object;
     * default is to use the "user=" property value.
     */
    public User_ getUserFromConfig(String defaultUser) {
        String username = SimpleProperties.loadString(config, "user", defaultUser);
        User_ user = null;
        // With no user property and no default, the request runs as the visitor user.
        if (username == null) {
            user = Engine.atoms.getVisitorUser();
        } else {
            user = Engine.atoms.getUser(username);
            // An unknown or invalid user also falls back to the visitor rather than failing.
            if (user == null || !user.isValid()) {
                // This might be the case if the user was deactivated.
                // Instead of failing, let Visitor step in.
                user = Engine.atoms.getVisitorUser();
            }
        }
        return user;
    }

    public Url2File(ViewAssembly assembly) {
        super(assembly);
    }

    @Override
    public void generate() throws IOException {

        // we get this param from the query string
        CTractionUrl url = context.getUrl();

        String event = url.getParameter("event");
        TractionId id = url.getEntry();   // We get the ID

        Debug.event.println("[Url2File] Id from URL was ", id);

        // Need to load the entry so that we can have the Author
        // of the entry set for the user
        String author = null;
        try {
            // The author becomes the default user when the config has no "user" property; if the
            // lookup fails it stays null, which means the visitor.
            author = this.context.getJournal().getEntry(id, jreq).getAuthor().getName();
        } catch(AuthenticationException | DraftNotVisibleException e){
            Debug.logWarning(Debug.event, e, "[Url2File] This may be caused by the current user not being allowed to read the entry that they posted; consider changing the user= in the listener .properties file");
        } catch(JournalException | RuntimeException e){
            Debug.logError(e, "[Url2File] Unexpected error");
        }

        Debug.event.println("[Url2File] received ", event, " event: id=", id);

        String updateprojects = SimpleProperties.loadString(this.config, PROP_NAME_UPDATE_PROJECTS, null);
        // If they gave us the updateproject property, we filter
        if( updateprojects != null && id != null) {
            // We first check to make sure that the given ID
            // is in our list of projects to update
            if( !updateprojects.contains("|" + id.getProject().getName() + "|")) {
                Debug.event.println("[Url2File] Skipping notifier for entry ", id.toString(),
                        " because its project is not on the allow list.");
                return;
            }
        }

        // If they gave us the list of projects to skip. We check for them
        String skipprojects = SimpleProperties.loadString(this.config, PROP_NAME_SKIP_PROJECTS, null);
        if( skipprojects != null && id != null) {
            // We check to see if the ID is in that list
            if( skipprojects.contains("|" + id.getProject().getName() + "|")) {
                Debug.event.println("[Url2File] Skipping notifier for entry ", id.toString(),
                        " because its project is on the skip list.");
                return;
            }
        }
        process(author);
    }

    /**
     * Read the config file, and process the url/file pairs.
     * @param defaultUser
     */
    public void process(String defaultUser) throws IOException {
        User_ user = getUserFromConfig(defaultUser);
        
        List<String> urls = new ArrayList<>();
        List<String> files = new ArrayList<>();

        // Urls and files are paired by position; extra entries in the longer list are ignored.
        SimpleProperties.loadList(this.config, PROP_NAME_URL, urls, 2);
        SimpleProperties.loadList(this.config, PROP_NAME_FILE, files, 2);

        int sz = Math.min(urls.size(), files.size());
        
        for (int i = 0; i < sz; i++) {
            String u = urls.get(i);
            String f = files.get(i);
            url2file(((Context_)this.context), user, u, f);
        }
    }


    @Override
    public int getVolumeIndex() {
        return 0;
    }
}
