/*
 * Base for tokens that keep a raw rapid-selector string, an optional label and a string attribute
 * map, and expose label and attributes through the GetPutProperty name/value interface. Property
 * writes go into the attribute map, while reads of "label" prefer the label field and fall back to
 * the map. The inner RenderToken binds a token to an ItemRenderer so it can be handed to SDK
 * renderers. It forwards name and property lookups to the enclosing token and prints the raw
 * string through the renderer's string mapper, prefixed by '/' when a subclass asks for it.
 */
package core.traction.journal.content.token;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.util.IOUtil;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.rs.RsStringMapper;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class GenericToken extends Token implements GetPutProperty {

    private String raw;
    protected String label;
    protected HashMap<String, String> attributes;

    public GenericToken() {
    }

    public String getRawFormat() {
        return raw;
    }

    public void setRawFormat( final String raw ) {
        this.raw = raw;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel( final String label ) {
        this.label = label;
    }

    /**
     * Returns a copy, so changes made by the caller never reach this token; null when no
     * attributes are held.
     */
    public Map<String,String> getAttributes() {
        return attributes == null
                ? null
                : new HashMap<>( attributes );
    }

    /**
     * A null map leaves the current attributes untouched, while an empty map clears them to null.
     */
    public void setAttributes( final Map<String,String> attributes ) {
        if ( attributes == null ) {
            return;
        }
        if ( attributes.isEmpty() ) {
            this.attributes = null;
        } else {
            this.attributes = new HashMap<>( attributes );
        }
    }

    @Override
    public String getProperty( final String name ) {
        // For "label" the label field wins. attributes.get("label") is used only when that field
        // is null and attributes exist, so a label put via putProperty is visible until setLabel
        // gives a non-null value.
        return switch ( name ) {
            case null -> null;
            case "label" -> label != null || attributes == null ? label : attributes.get( name );
            default -> attributes == null ? null : attributes.get( name );
        };
    }

    @Override
    public void putProperty( final String name, final String value ) {
        if ( value != null ) {
            if ( attributes == null ) {
                attributes = new HashMap<>();
            }
            attributes.put( name, value );
        } else if ( attributes != null ) {
            attributes.remove( name );
        }
    }

    @Override
    public Set<String> getPropertyNames() {
        final Set<String> local;
        if ( label == null ) {
            local = ImmutableSet.of();
        } else {
            local = ImmutableSet.of( "label" );
        }
        if ( attributes == null ) {
            return local;
        } else {
            return Sets.union(
                    Collections.unmodifiableSet( attributes.keySet() ),
                    local
            );
        }
    }

    /**
     * Blank labels print nothing; otherwise a label Foo is written as 'Foo' followed by one space,
     * with the text passed through TokenRenderer's link-text attribute printer.
     */
    protected void printLabel( final Appendable out ) throws IOException {
        final String label = getLabel();
        if ( StringUtils.isNotBlank( label ) ) {
            out.append( '\'' );
            TokenRenderer.printLinkTokenLinkTextAttributeValue( out, label );
            out.append( "' " );
        }
    }

    public void printTokenAttributesForRapidSelectorFormat( final Appendable out ) {
        printTokenAttributesForRapidSelectorFormat( out, null );
    }

    /**
     * skip names attribute keys to leave out; the one-argument form passes null.
     */
    public void printTokenAttributesForRapidSelectorFormat( final Appendable out,
                                                            final Collection<String> skip ) {
        TokenRenderer.printTokenAttributesForRapidSelectorFormat( out, attributes, skip );
    }

    /**
     * Bound to both the enclosing token and the ItemRenderer given at construction; the renderer
     * supplies the string mapper used for printing.
     */
    public abstract class RenderToken implements com.bralatix.sdk.token.Token {

        protected final ItemRenderer rend;

        public RenderToken( final ItemRenderer rend ) {
            this.rend = rend;
        }

        @Override
        public String getName() {
            return GenericToken.this.getName();
        }

        @Override
        public boolean printRapidSelectorFormat( final TokenContext tokenContext, final Appendable out ) {
            return IOUtil.runIOSupplierSafe(
                    () -> printRapidSelectorFormat( tokenContext.applyOutputTextFormat( out ) ),
                    () -> Boolean.TRUE
            );
        }

        @Override
        public String getProperty( final String name ) {
            return GenericToken.this.getProperty( name );
        }

        @Override
        public Set<String> getPropertyNames() {
            return GenericToken.this.getPropertyNames();
        }

        public String getLabel() {
            return GenericToken.this.getLabel();
        }

        /**
         * Prints into a buffer with the bound renderer itself as the token context, so the result
         * follows that renderer's output text format.
         */
        public String getRapidSelectorFormat() {
            final StringBuilder buff = new StringBuilder();
            printRapidSelectorFormat( rend, buff );
            return buff.toString();
        }

        private final boolean printRapidSelectorFormat( final Appendable formattedOut ) throws IOException {
            return printBasicRapidSelectorFormat( rend.getStringMapper(), formattedOut );
        }

    }

    /**
     * Subclasses returning true from escapeRapidSelector get a leading '/'; e.g. raw abc is handed
     * to the mapper after '/' was written, and the mapper's result is returned as is.
     */
    protected final boolean printBasicRapidSelectorFormat( final RsStringMapper mapper,
                                                           final Appendable formattedOut )
            throws IOException
    {
        if ( escapeRapidSelector() ) {
            formattedOut.append( '/' );
        }
        return mapper.printSpecificExpression( formattedOut, raw );
    }

    protected boolean escapeRapidSelector() {
        return false;
    }

}
