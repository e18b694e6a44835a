package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.bralatix.sdk.search.DocumentType;

import java.io.PrintWriter;

/**
 * Is the {@link DocumentType document type} of the current document in a {@link Scope} a
 * {@link DocumentType document type} whose {@link DocumentType#getFamily() family} matches some family.
 * <p>
 * This matcher requires the presence of the property {@link #PROP_NAME_FAMILY}, and {@linkplain #validateConfiguration(Configuration, PrintWriter) enforces} that it at least be non-empty.
 * It requires a document type in the scope; a warning is logged if there is none.
 */
public class DocumentTypeFamilyMatches extends BooleanTag
{
    public static final String PROP_NAME_FAMILY = "family";

    /** The family to match. (non-null) */
    private volatile String matchFamily;

    @Override
    public boolean validateConfiguration(final Configuration config, final PrintWriter errorStream)
    {
        // Rejects the configuration when "family" is missing or empty, which lets isTrue assume a
        // non-null matchFamily.
        if (requireNonEmptyProperty(PROP_NAME_FAMILY, config, errorStream)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void setConfiguration(Configuration config)
    {
        super.setConfiguration(config);
        // Runs after the superclass setup; the field is volatile so that evaluating threads see
        // the most recent configuration.
        this.matchFamily = SimpleProperties.loadString(config, PROP_NAME_FAMILY);
    }

    @Override
    public final boolean isTrue(final Scope scope)
    {
        final DocumentType docType = Entries.getDocumentType(scope);
        if (docType == null) {
            logMissingObjectWarning(scope, DocumentType.class);
            return false;
        }
        // The comparison is exact and case-sensitive, and a null family never matches.
        return this.matchFamily.equals(docType.getFamily());
    }
}
