package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * Get a url for accessing the current message and its references.
 * <p>Loops over the references and, unless the main reference type is 4 or 2, adds the current message at the beginning.</p>
 */
public class UrlUrlgenReferences extends Tag {

    /**
     * Gets all attributes, file name, line number and configuration forwarded, so it reads the
     * same attributes as this tag.
     */
    private final References referencesTag;

    /**
     * Create a UrlUrlgenReferences tag.
     * <p>Creates an UrlUrlgenReferences tag that uses an ordinary {@link References} tag to collect the references.</p>
     */
    public UrlUrlgenReferences(Configuration config) {
        this(config, new References(config));
    }

    /**
     * Create a UrlUrlgenReferences tag.
     * <p>Creates an UrlUrlgenReferences tag that can use any {@link References} tag to collect the references.</p>
     * @param referencesTag A tag that is used to collect the references.
     */
    public UrlUrlgenReferences(final Configuration config, final References referencesTag) {
        super(config);

        this.referencesTag = referencesTag;
    }

    @Override
    public void addAttribute(final Attribute attribute) {
        super.addAttribute(attribute);

        this.referencesTag.addAttribute(attribute);
    }

    @Override
    public void setFilename(final String filename) {
        super.setFilename(filename);

        this.referencesTag.setFilename(filename);
    }

    @Override
    public void setLineNumber(final int lineNumber) {
        super.setLineNumber(lineNumber);

        this.referencesTag.setLineNumber(lineNumber);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter writer) throws IOException {
        final ReferenceIterator iterator = this.referencesTag.getReferenceIterator(scope);

        if(iterator == null) {
            // With no references available, prints "#", which keeps an href valid.
            writer.print("#");
            return;
        }

        final ArrayList<TractionId> ids = new ArrayList<>();
        final ReferenceType myType = iterator.getMainType();
        final Entry msg = scope.getCurrentEntry();
        final TractionId msgid;

        if(msg != null) {
            msgid = msg.getTractionId();
            // The current entry goes first unless the main reference type is RECLASSIFIES or UPDATES; a null type
            // counts as neither.
            if(myType == null || (myType.getType() != ReferenceType.RECLASSIFIES &&
                myType.getType() != ReferenceType.UPDATES)) {
                ids.add(msgid);
            }
        } else {
            msgid = null;
        }

        // The iterator is rewound before the loop so that every reference is visited from the
        // start.
        iterator.reset();

        while (iterator.hasNext()) {
            final TractionId myid = iterator.nextReference().getTractionId();

            // Skips the current entry so it never appears twice; when there is no current entry,
            // msgid is null and nothing is skipped.
            if (!myid.equals(msgid)) {
                ids.add(myid);
            }
        }

        writer.print(scope.getCurrentUrlGenerator().multipleEntries(ids));
    }
}
