package com.bralatix.sdk.edit;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.log.Debug;

import org.apache.commons.lang3.StringUtils;

/**
 * Provides the facility to run the original entry's content (and/or title) through a Transformer
 * obtained by name from a configuration element.
 *
 */
public final class ContentTransformerEntryFilter
   extends EntryFilter {

    /**
     * Name of a configuration property to control which of content/title goes through the Transformer.
     */
    static private final String PROP_NAME_MODE = "mode";

    /**
     * Mode for controlling which of the new entry's content and title get transformed.
     */
    private enum Mode {

        /**
         * Transform the body/content, but not the title.
         */
        BODY_ONLY,

        /**
         * Transform the title, but not the body/content.
         */
        TITLE_ONLY,

        /**
         * Transform both the body/content and the title.
         */
        BOTH;

        /**
         * Matching ignores case; anything unrecognised, including null, means BOTH.
         */
        static public final Mode fromString(String name) {

            if ("body".equalsIgnoreCase(name) || "body_only".equalsIgnoreCase(name))
                return BODY_ONLY;
            else if ("title".equalsIgnoreCase(name) || "title_only".equalsIgnoreCase(name))
                return TITLE_ONLY;
            else
                return BOTH;

        }

    }

    /**
     * Name of the Transformer to use.
     */
    private final String xfName;
    
    /**
     * Which of the content/title to use
     */
    private final Mode mode;
    
    /**
     * Create instance.
     */
    public ContentTransformerEntryFilter(Configuration config) {

        super(config);
                
        xfName = SimpleProperties.loadString(config, "transformer");
        // The transformer name is required; a blank one fails at construction, not at first use.
        if (StringUtils.isBlank(xfName))
            throw missingOrBlankRequiredPropertyException(config, "transformer");
        
        // An absent mode property gives BOTH, so both title and body are transformed by default.
        mode = Mode.fromString(SimpleProperties.loadString(config, PROP_NAME_MODE));
    
    }

    /**
     * Pipe the entry content through the specified Transformer.
     */
    @Override
    public final void process(Context context, /* @Alterable */ NewContentEntry /* @Nonnull */ newEntry) throws SubmitException {
    
        try {

            Debug.entryfilter.println("ContentTransformer (", xfName, ")");
            
            // Looked up on every call, so configuration changes to the Transformer apply without
            // rebuilding this filter.
            Transformer xf = Transformer.getTransformer(xfName);
            
            if (xf == null) {
            
                Debug.logWarning("The " + getName() + " ContentTransformer EntryFilter configuration refers to the \"" + xfName + "\" Transformer configuration, but that does not appear to be a valid Transformer.");
                // A missing Transformer only logs a warning so the entry still submits unchanged.
                return; /* no exception */
                
            } else {
            
                // Apply a filter that is specified as a configuration name
                
                if (mode == Mode.BOTH || mode == Mode.BODY_ONLY) {
                
                    String body = newEntry.getContent();
                    body = xf.transform(body);
                    // Body is set before the title is transformed; if the title step throws, the
                    // body change stays.
                    newEntry.setContent(body);
                    
                }

                if (mode == Mode.BOTH || mode == Mode.TITLE_ONLY) {
                
                    String title = newEntry.getTitle();
                    title = xf.transform(title);
                    newEntry.setTitle(title);
                    
                }
                
            }
        
        } catch (Exception e) {
        
            // All failures are swallowed so a broken filter never blocks submission; the entry may
            // be partly transformed.
            Debug.logWarning(Debug.entryfilter, e, "Failed to apply this ContentTransformerEntryFilter (" + xfName + ")");
            // We'll keep going - it's just an EntryFilter.
            
        }
        
    }

}
