package core.traction.journal.content.token;

import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.util.IOUtil;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.rs.RsStringMapper;

/**
 * <p>Base class for tokens that carry a raw format, an optional label and free-form attributes.</p>
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class GenericToken extends core.traction.journal.content.token.Token implements GetPutProperty {
	/**
	 * <p>The raw format found in the journal entry.</p>
	 */
	private String raw;
	
	/**
	 * <p>The label associated with this token (if any) embedded in the journal entry.</p>
	 */
	protected String label;
	
	/**
	 * <p>Any additional attributes of this token, keyed by attribute name.</p>
	 */
	protected HashMap<String, String> attributes;

	/**
	 * <p>The format of this token in the context of the journal entry containing the token.</p>
	 * @return
	 * The format of this token in the context of the journal entry containing the token.
	 */
	public String getRawFormat(){
		return raw;
	}
	
	/**
	 * <p>Stores the format of this token in the context of the journal entry containing the token.</p>
	 * @param raw
	 * The format of this token in the context of the journal entry containing the token.
	 */
	public void setRawFormat(String raw){
		this.raw = raw;
	}
	
	/**
	 * <p>Gets the label associated with this token (if any) in the journal entry containing the token.</p>
	 * @return
	 * The label associated with this token (if any) in the journal entry containing the token.
	 */
	public String getLabel(){
		return label;
	}
	
	/**
	 * <p>Stores the label associated with this token (if any) in the journal entry containing the token.</p>
	 * @param label
	 * The label associated with this token (if any) in the journal entry containing the token.
	 */
	public void setLabel(String label){
		this.label = label;
	}
	
	/**
	 * <p>Gets the attributes associated with this token in the journal entry containing the token.</p>
	 * @return
	 * a copy of the map of attribute names to value strings, or null if there are none.
	 */
	public Map<String, String> getAttributes(){
		// Returns a fresh copy, so callers may change the map without touching this token; null
		// means no attributes were ever stored.
		return attributes == null ? null : new HashMap<String, String>(attributes);
	}
	
	/**
	 * <p>Stores the attributes for this token in the journal entry containing the token.</p>
	 * @param attributes
	 * a map of attribute names to value strings.
	 */
	public void setAttributes(Map<String, String> attributes){
		// Disregard null attributes
		if(attributes == null) return;
		
		// Sift out empty sets of attributes
		if(attributes.isEmpty()) this.attributes = null;
		
		// Duplicate the contents
		else this.attributes = new HashMap<String, String>(attributes);
	}
	
	/**
	 * "label" is served from the label field; while that field is null, an attribute stored under
	 * the name "label" is returned.
	 */
	public String getProperty(String name){
		return switch(name){
			case null -> null;
			case "label" -> label != null || attributes == null ? label : attributes.get(name);
			default -> attributes == null ? null : attributes.get(name);
		};
	}
	/**
	 * A null value removes the attribute rather than storing null, so the map holds only non-null
	 * values; the map is created lazily on the first put.
	 */
	public void putProperty(String name, String value){
		if(value != null){
			if(attributes == null) attributes = new HashMap<>();
			attributes.put(name, value);
		} else if(attributes != null) attributes.remove(name);
	}
	/**
	 * "label" is listed only when a label is set or any attribute exists; with attributes present
	 * it is always added, even if the label is null.
	 */
	public String[] getPropertyNames(){
		if(attributes == null){
			if(label == null) return new String[0];
			else return new String[] { "label" };
		}
		// A set merges "label" with an attribute of that same name, so it appears once; the order
		// of names is unspecified.
		Set<String> ret = new HashSet<>(attributes.keySet());
		ret.add("label");
		return ret.toArray(new String[ret.size()]);
	}
	
	/**
	 * Inner class so the rendered view reads the live properties of its enclosing token rather
	 * than a snapshot.
	 */
	public abstract class RenderToken implements com.bralatix.sdk.token.Token {
		protected final ItemRenderer rend;
		public RenderToken(ItemRenderer rend){
			this.rend = rend;
		}
		public String getName(){
			return GenericToken.this.getName();
		}
		@Override
		public boolean printRapidSelectorFormat(TokenContext tokenContext, Appendable out){
			// An IOException while printing is swallowed and reported as true.
			return IOUtil.runIOSupplierSafe(
				() -> printRapidSelectorFormat(tokenContext.applyOutputTextFormat(out)),
				() -> true
			);
		}
		public String getProperty(String name){
			return GenericToken.this.getProperty(name);
		}
		public String[] getPropertyNames(){
			return GenericToken.this.getPropertyNames();
		}
		public String getLabel(){
			return GenericToken.this.getLabel();
		}
		/**
		 * A StringBuilder is used as the Appendable target, so the rendering goes through the
		 * renderer's own output text format.
		 */
		public String getRapidSelectorFormat(){
			StringBuilder buff = new StringBuilder();
			printRapidSelectorFormat(rend, buff);
			return buff.toString();
		}
		/**
		 * Prints with the mapper of the renderer this view was built for, not the token context's.
		 */
		private final boolean printRapidSelectorFormat(Appendable formattedOut) throws IOException {
			return printBasicRapidSelectorFormat(rend.getStringMapper(), formattedOut);
		}
	}
	
	/**
	 * <p>Prints the label in single quotes followed by a space, if the label is not blank.</p>
	 * @param out
	 * a place to print the label.
	 * @throws IOException
	 * if there's a problem printing to {@code out}.
	 */
	protected void printLabel(Appendable out) throws IOException {
		String label = getLabel();
		// Whitespace-only labels are skipped, so no empty quoted label is printed.
		if(StringUtils.isNotBlank(label)){
			out.append('\'');
			TokenRenderer.printLinkTokenLinkTextAttributeValue(out, label);
			out.append("' ");
		}
	}
	
	/**
	 * A null skip list means every attribute is printed.
	 */
	public void printTokenAttributesForRapidSelectorFormat(Appendable out){
		printTokenAttributesForRapidSelectorFormat(out, null);
	}

	/**
	 * <p>Prints the attributes of this token that are not listed in <code>skip</code> in the format expected
	 * for rapid selector syntax.</p>
	 * @param out
	 * a place to write.
	 * @param skip
	 * a list of attributes that should not be printed.
	 */
	public void printTokenAttributesForRapidSelectorFormat(Appendable out, Collection<String> skip){
		TokenRenderer.printTokenAttributesForRapidSelectorFormat(out, attributes, skip);
	}

	/**
	 * <p>Prints the raw format of this token as a rapid selector expression, preceded by {@code /} if
	 * {@link #escapeRapidSelector()} says so.</p>
	 * @param mapper
	 * the {@link RsStringMapper} to use to print expressions as text.
	 * @param formattedOut
	 * a place to print the rapid selector fragment.
	 * @return
	 * the result of the mapper printing the expression.
	 * @throws IOException
	 * if there is a problem appending to {@code formattedOut}.
	 */
	protected final boolean printBasicRapidSelectorFormat(RsStringMapper mapper, Appendable formattedOut)
	throws IOException {
		// The slash goes before the expression and is written even if the mapper then prints
		// nothing.
		if(escapeRapidSelector()) formattedOut.append('/');
		return mapper.printSpecificExpression(formattedOut, raw);
	}

	/**
	 * Indicates whether or not to print a {@code /} before the expression.
	 * 
	 * @return
	 * true if a {@code /} should be printed before the expression, false if not.
	 */
	protected boolean escapeRapidSelector() {
		return false;
	}

}
