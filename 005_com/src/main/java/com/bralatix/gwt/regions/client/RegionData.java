package com.bralatix.gwt.regions.client;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.bralatix.gwt.traction.client.ViewState;

import java.util.HashMap;

/**
 * A Region represents a specific area of the page that you are hovering over. These allow you to create bindings of
 * events to data type declarations.
 * <p/>
 * The region is declared on an element through its "rg" attribute: the first character is the region type and the
 * rest is parsed as view state data.
 */
public final class RegionData {
// ------------------------------ FIELDS ------------------------------

    /**
     * The region type (use your own values) - for example letters and digits work well for this. This is the first
     * character
     * - so region attributes are written like this: rg="aInit: 5" or rg="bDate: 2016-06-21"
     */
    private final char type;

    /**
     * The region data (everything after {@link #type}), parsed as url data. The base value can be obtained through
     * {@link #getKey()} which is here for convenience.
     */
    private final ViewState data;

    /**
     * The original data string.
     * This will be aInit: 5' or bDate: 2016-06-21'
     */
    private final String regionDataEncoding;

    /**
     * The element that the Region was found on.
     */
    private final Element element;

// --------------------------- CONSTRUCTORS ---------------------------

    /**
     * A convenience method for creating a region from any node.
     *
     * @param node The node to create a region for
     *
     * @return A Region or null if the node is not an element
     */
    public static final RegionData create( final Node node ) {
        if ( Element.is( node ) ) {
            return create( Element.as( node ) );
        }

        return null;
    }

    /**
     * Creates a region or returns null if the Region is not able to be created.
     *
     * @param element If element is null returns null OR if there is not a valid (non-null or empty) region property
     *                returns null, otherwise returns a region for this element.
     *
     * @return The region or null if it isn't a valid region
     */
    public static final RegionData create( final Element element ) {
        String rg = getRegionAttribute( element );
        return rg != null ? new RegionData( rg, element ) : null;
    }

    /**
     * Returns the rg= region definition or null if there isn't one
     *
     * @param element The element from which to return the region
     *
     * @return the rg value or null if it doesn't exist
     */
    public static String getRegionAttribute( final Element element ) {
        // A null tag name is treated as a non-element.
        if ( element == null || element.getTagName() == null ) {
            return null;
        }

        String rg = element.getAttribute( "rg" );
        return rg != null && !rg.isEmpty() ? rg : null;
    }

    /**
     * Convert a string into a region data object that is not bound to an element
     *
     * @param rg The region definition
     *
     * @return a region data object for the definition
     */
    public static final RegionData parse( final String rg ) {
        return new RegionData( rg, null );
    }

    /**
     * Constructor to create a region for an element.
     *
     * @param regionDataEncoding The region property
     * @param element            The element that the region was found
     */
    public RegionData( final String regionDataEncoding, final Element element ) {
        this.regionDataEncoding = regionDataEncoding;
        this.element = element;

        // The first character is the type, the rest is parsed as url data
        if ( regionDataEncoding == null || regionDataEncoding.isEmpty() ) {
            // Empty or null encodings get type '0' and null data. getKey, getProperty and
            // getProperties require non-null data.
            type = '0';
            data = null;
        } else {
            // The first character is the type and the rest is view state. For example "aInit: 5"
            // has type 'a' and data "Init: 5".
            type = regionDataEncoding.charAt( 0 );
            data = ViewState.fromUrl( regionDataEncoding.substring( 1 ) );
        }
    }


// --------------------- GETTER / SETTER METHODS ---------------------

    /**
     * The region type (use your own values) - for example letters and digits work well for this.
     *
     * @return The one character type
     */
    public final char getType() {
        return type;
    }

    /**
     * Returns the original string from the dom
     *
     * @return the original dom string
     */
    public final String getDataString() {
        return regionDataEncoding;
    }

    /**
     * The element that the Region was found on.
     *
     * @return the element that events were fired from
     */
    public final Element getElement() {
        return element;
    }

    /**
     * A region key is something that identifies the group of this region: the raw type of the data if there is one,
     * otherwise its type.
     *
     * @return the region key
     */
    public final String getKey() {
        String rawType = data.getRawType();
        return rawType != null ? rawType : data.getType();
    }

    /**
     * The value of a region data property.
     *
     * @return The value OR null if it doesn't exist.
     */
    public final String getProperty( String name ) {
        return data.getParameter( name );
    }

    /**
     * Gets the properties of this region
     *
     * @return the properties
     */
    public final HashMap<String, String> getProperties() {
        return data.getParameterMap();
    }

    /**
     * Region data equality
     *
     * @param other The object to test against
     *
     * @return true if other has the same encoding and the same element. false if other is not a RegionData
     */
    @Override
    public final boolean equals( final Object other ) {
        if ( !( other instanceof RegionData ) ) {
            return false;
        }

        RegionData otherData = ( RegionData ) other;
        // Identity is compared for the element, so equal strings on different elements are
        // different regions. Two null encodings are equal.
        if ( ( regionDataEncoding == null ? otherData.regionDataEncoding == null
                : regionDataEncoding.equals( otherData.regionDataEncoding ) ) && element == otherData.element ) {
            return true;
        }

        return false;
    }

    @Override
    public final int hashCode() {
        int result = regionDataEncoding != null ? regionDataEncoding.hashCode() : 0;
        return 31 * result + ( element != null ? element.hashCode() : 0 );
    }

    @Override
    public final String toString() {
        return regionDataEncoding;
    }

    /**
     * Gets the view state of this region - can obtain the rest of the properties and data object
     *
     * @return the view state
     */
    public final ViewState getViewState() {
        return data;
    }
}
