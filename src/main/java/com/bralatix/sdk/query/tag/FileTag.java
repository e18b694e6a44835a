/*
 * Loads the file a tag refers to. The path is the url attribute, or otherwise a path derived from
 * the request using the "default" attribute. The file is then fetched through the journal with the
 * current journal request. When no path results, the main file of a view is an error and any other
 * case yields null.
 */
package com.bralatix.sdk.query.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.File;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.FileUtil;

public class FileTag extends AbstractFileTag {
    /**
     * Attribute for the file URL.
     */
    public static final String ATTR_URL = "url";

    /**
     * initialisation constructor for FileTag.
     */
    public FileTag (final Configuration config) {
        super(config);
    }

    @Override
    protected File getFile(final Scope scope) throws AuthenticationException, DocumentLoadFailedException, MessageException {
        return getFileFromUrl(scope);
    }

    @Override
    protected String getErrorMessage(final Scope scope, final AuthenticationException e) {
        return i18n.core("file_authentication_error_message", new String[]{getUrlForError(scope)});
    }

    /**
     * The url attribute takes precedence; the request-derived path is only used when it is absent.
     */
    protected String getFileUrl(final Scope scope) {
        final String url = getAttributeValue(ATTR_URL, scope);
        if (url != null) {
            return url;
        } else {
            return FileUtil.getPathFromRequest(scope.getContext(), getAttributeValue("default", scope));
        }
    }

    /**
     * The journal request in the scope is passed along with the url, so the lookup follows the
     * current request settings.
     */
    protected final File getFileFromUrl(final Scope scope) throws AuthenticationException, DocumentLoadFailedException, MessageException {
        final String url = getFileUrl(scope);
        if (url == null) {
            return getFileFromNoUrl(scope);
        } else {
            return scope.getContext().getJournal().getFile( url, scope.getCurrentJournalRequest() );
        }
    }

    /**
     * A missing path is an error only for the main file of the view; elsewhere null means no file.
     */
    protected File getFileFromNoUrl(final Scope scope) throws AuthenticationException, DocumentLoadFailedException, MessageException {
        if (isMainFileForView(scope)) {
            throw new MessageException(i18n.core("fileinspect_failure_no_path_message"));
        } else {
            return null;
        }
    }

    /**
     * Authentication error messages show the same path that the load attempted.
     */
    protected String getUrlForError(final Scope scope) {
        return getFileUrl(scope);
    }
}
