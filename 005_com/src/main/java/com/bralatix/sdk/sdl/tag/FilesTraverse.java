/*
 * Renders the tag's children once per file under a directory path taken from the url attribute.
 * eval resolves the path and, only when it is present, hands it to FileUtil.safelyTraverseChildren
 * together with an EachFile callback. For each file, the callback puts the file and its running
 * count into one child scope created for this tag. It then evaluates the children into the shared
 * writer and flushes it. An IOException raised while rendering one file is logged as a warning
 * inside notify and not rethrown.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.File;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;

public class FilesTraverse extends Tag
{
    public FilesTraverse(Configuration config)
    {
        super(config);
    }

    public static final String ATTR_URL = "url";

    public static final String VAR_FILE_COUNT = "current.File.count";

    protected class EachFile implements FileUtil.FileCallback
    {
        private final Scope scope;
        private final PrintWriter out;

        public EachFile(final Scope scope, PrintWriter out)
        {
            this.scope = scope;
            this.out = out;
        }

        public void notify(final File file, final int currentCount)
        {
            try
            {
                // The same child scope serves every file, so these two variables are overwritten
                // on each call and the children only ever see the current file.
                FileTag.setCurrentFile(scope, file);
                scope.setVariable(VAR_FILE_COUNT, currentCount);
                evalChildren(scope, out);
                // Flushing after each file pushes that file's output out before the next file is
                // processed.
                out.flush();
            }
            catch (IOException io)
            {
                Debug.logWarning(Debug.sdltag, io, "");
            }

        }
    }

    @Override
    public final void eval(Scope scope, PrintWriter out)
            throws IOException
    {
        // With no url attribute the null default comes back and the tag writes nothing.
        String dirpath = getDirectoryPath(scope);
        if (dirpath != null)
        {
            traverse(scope, out, dirpath);
        }
    }

    protected String getDirectoryPath(Scope scope)
    {
        return getAttributeValue(ATTR_URL, scope, null);
    }

    protected void traverse(final Scope scope, final PrintWriter out,
            final String dirpath)
    {
        FileUtil.safelyTraverseChildren(scope.getContext(), dirpath,
                new EachFile(scope.create(this), out));
    }
}
