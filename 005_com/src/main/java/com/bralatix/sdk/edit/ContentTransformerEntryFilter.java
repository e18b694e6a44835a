/*
 * Applies a named Transformer to a new entry's content, its title or both, acting as an entry
 * filter. setConfiguration reads the transformer name and mode into volatile fields, and process
 * reads them on each call. validateConfiguration only checks that a transformer name is present. A
 * missing transformer, or any exception during transformation, is logged as a warning and never
 * thrown, so the entry goes on unchanged or partly changed.
 */
package com.bralatix.sdk.edit;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;

public final class ContentTransformerEntryFilter extends EntryFilter {
    
    private static final String PROP_NAME_MODE = "mode";
    
    private volatile String xfName;
    private volatile Mode mode;
    
    private enum Mode {
        BODY_ONLY,
        TITLE_ONLY,
        BOTH;
        
        /**
         * Matching ignores case, and anything else gives BOTH. For example, "Title" gives
         * TITLE_ONLY, while "content" or null gives BOTH, since equalsIgnoreCase(null) is false.
         */
        public static final Mode fromString(final String s) {
            if ("body".equalsIgnoreCase(s) || "body_only".equalsIgnoreCase(s)) {
                return BODY_ONLY;
            }
            if ("title".equalsIgnoreCase(s) || "title_only".equalsIgnoreCase(s)) {
                return TITLE_ONLY;
            }
            return BOTH;
        }
    }
    
    @Override
    public final boolean validateConfiguration(final Configuration config,
            final PrintWriter errorStream) 
    {
        // Reads the same property that setConfiguration uses, but does not check that it names an
        // existing Transformer.
        final String textXfName = SimpleProperties.loadString(config,
                "transformer", null);
        if (textXfName == null) {
            errorStream.println("ContentTransformerEntryFilter"
                    + " requires that the \""
                    + "transformer"
                    + "\" be set and refer to a valid Transformer"
                    + " configuration.");
            // Returns true after writing the message when the name is missing, and false
            // otherwise.
            return true;
        }
        return false;
    }

    @Override
    public final void setConfiguration(final Configuration configuration) {
        super.setConfiguration(configuration);
        this.xfName = SimpleProperties.loadString(configuration,
                "transformer", null);
        this.mode = Mode.fromString(SimpleProperties.loadString(configuration,
                PROP_NAME_MODE, null));
    }

    @Override
    public final void process(final Context context, final NewEntry newEntry)
            throws SubmitException 
    {
        try {
            Debug.entryfilter.println("ContentTransformer (", this.xfName,
                    ")");
            // Looked up by name on every call rather than cached in a field.
            final Transformer xf = Transformer.getTransformer(this.xfName);
            if (xf == null) {
                Debug.logWarning("The " + getName() + " ContentTransformer"
                        + " MailFilter configuration refers to the \"" 
                        + this.xfName + "\" Transformer configuration, but"
                        + " that does not appear to be a valid Transformer.");
                return;
            }

            // If setConfiguration has not run, mode is null and neither branch runs.
            if ((this.mode == Mode.BOTH) || (this.mode == Mode.BODY_ONLY)) {
                String body = newEntry.getContent();
                body = xf.transform(body);
                newEntry.setContent(body);
            }
            // The body is already written back before this point, so an exception while
            // transforming the title leaves a transformed body with the original title.
            if ((this.mode == Mode.BOTH) || (this.mode == Mode.TITLE_ONLY)) {
                String title = newEntry.getTitle();
                title = xf.transform(title);
                newEntry.setTitle(title);
            }
        } catch (final Exception e) {
            Debug.logWarning(Debug.entryfilter, e,
                    "Failed to apply this ContentTransformerEntryFilter (" 
                            + this.xfName + ")");
        }
    }
}
