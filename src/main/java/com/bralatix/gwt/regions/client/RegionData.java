package com.bralatix.gwt.regions.client;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.ViewState;

import java.util.HashMap;

/**
 * Helper class that act as a wrapper around a ViewState and type to represent a single region.
 */
public final class RegionData {
	
	public static final RegionData create(Node node) {
		if (Element.is(node)) {
			return create( Element.as(node) );
		}
		return null;
	}

	public static final RegionData create(Element element) {
		String rg = getRegionAttribute(element);
		return rg != null ? new RegionData(rg, element) : null;
	}


	/**
	 * Get the region data attribute from the passed element.
	 */
	public static String getRegionAttribute(Element element) {
		if (element == null || element.getTagName() == null) {
			return null;
		}
		final String rg = element.getAttribute("rg");
		// An empty rg attribute is treated as no region.
		return rg != null && !rg.isEmpty() ? rg : null;
	}

	public static final RegionData parse(String rg) {
		// Parsed region data has no element.
		return new RegionData(rg, null);
	}
	
	
	//---------------- PRIVATE
	
	private final String regionDataEncoding;
	private final Element element;
	private final char type;
	private final ViewState data;
	
	/**
	 * Construct
	 */
	public RegionData(String regionDataEncoding, Element element) {
		this.regionDataEncoding = regionDataEncoding;
		this.element = element;
		// Null or empty encodings get type '0' and no ViewState, so getKey and getProperty would
		// then dereference null.
		if ( regionDataEncoding == null || regionDataEncoding.isEmpty() ) {
			type = '0';
			data = null;
		} else {
			// The first character is the region type; the rest is parsed as a URL-encoded
			// ViewState.
			type = regionDataEncoding.charAt(0);
			data = ViewState.fromUrl(regionDataEncoding.substring(1));
		}
	}
	
	
	//---------------- 
	
	/**
	 * Get the first letter type of this region data.
	 */
	public final char getType() { return type; }
	
	/**
	 * Get the encoded data string for this region.
	 */
	public final String getDataString() {
		return regionDataEncoding;
	}

	public final Element getElement() { return element; }
	
	/**
	 * The key uniquely identifying the item represented by this region data.
	 */
	public final String getKey() { 
		// The raw type is preferred as the key, with the plain type used when it is absent.
		final String rawType = data.getRawType();
		if ( rawType != null ) return rawType;
		return data.getType();
	}
	
	public final String getProperty(String name) {
		return data.getParameter(name);
	}
	
	public final HashMap<String,String> getProperties() {
		return data.getParameterMap();
	}
	
	@Override
	public final boolean equals(Object other) {
		if ( !(other instanceof RegionData) ) return false;
		RegionData otherData = (RegionData) other;
		// Equal only when both the encoding and the element are the same; an element copy with the
		// same attribute is not equal. hashCode is based on the encoding alone.
		if ( regionDataEncoding == null ? otherData.regionDataEncoding != null
				: !regionDataEncoding.equals(otherData.regionDataEncoding) ) return false;
		// Elements are compared by reference; parsed data with a null element only equals other
		// parsed data.
		if ( element != otherData.element ) return false;
		return true;
	}
	
	@Override
	public final int hashCode() {
		return regionDataEncoding != null ? regionDataEncoding.hashCode() : 0;
	}
	
	@Override
	public final String toString() {
		return regionDataEncoding;
	}

	public final ViewState getViewState() {
		return data;
	}

	public final Options asOptions() {
		return Options.create( getProperties() );
	}
	
	public final JavaScriptObject asNative() {
		return asOptions().getJavaScriptObject();
	}
}
