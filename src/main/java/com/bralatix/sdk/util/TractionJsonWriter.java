/*
 * Queues comment strings and writes each, followed by a newline, to the output just before the
 * next name is written, so a comment lands ahead of the property it describes.
 */
package com.bralatix.sdk.util;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class TractionJsonWriter extends ExtensibleJsonWriter {
    protected List<String> deferredComments;

    public TractionJsonWriter(Writer out) {
        super(out);
    }

    public ExtensibleJsonWriter comment(String comment) throws IOException {
        // Created lazily; null means no comment has ever been queued.
        if (deferredComments == null) {
            deferredComments = new ArrayList<String>();
        }
        deferredComments.add(comment);
        return this;
    }

    @Override
    protected void beforeName() throws IOException {
        // Comments are written after whatever the superclass's beforeName writes.
        super.beforeName();
        if (deferredComments != null) {
            for (String comment : deferredComments) {
                out.write(comment);
                newline();
            }
            // Clearing keeps each queued comment from being repeated before later names.
            deferredComments.clear();
        }
    }

}
