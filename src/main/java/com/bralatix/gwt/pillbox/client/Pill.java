package com.bralatix.gwt.pillbox.client;

import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.safehtml.shared.SimpleHtmlSanitizer;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.InlineLabel;
import com.bralatix.gwt.regions.client.PillRegion;
import com.bralatix.gwt.regions.client.Region;
import com.bralatix.gwt.regions.client.RegionData;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.traction.client.ui.ElementPanel;

/**
 * represent a completed token within a PillBox - 
 * we will keep the id which can be made into a string and the name of
 * the token.
 */
public class Pill <T> extends Composite implements HasClickHandlers, ViewContent
{
    /**
     * The label is both the widget shown and the source of click events, so handlers and region
     * data attach to this one element.
     */
    protected final InlineLabel div = new InlineLabel();
	protected T object;
	protected String typed;
	protected String name;
	protected String value;
	/**
	 * The name is given as HTML; it is sanitized before display, so markup outside the simple
	 * allowed set is escaped.
	 */
	public Pill(T object, String nameHtml, String value)
	{
		setObject(object);
		setName(nameHtml);
		setValue(value);		
		
		// style the pill enclosing div and mark it as a pill region.
		div.setStyleName("pill");
        // The rg attribute marks this element as a pill region; getRegion reads it back through
        // RegionData.
        div.getElement().setAttribute("rg", "p#");
		initWidget(div);
	}
	public T getObject() { return object; }
	private void setObject(T object) { this.object = object; }
	public String getName() { return name; }
	public void setName(String displayNameHtml)
	{ 
	    // The raw name is stored, not the sanitized one, so copyFrom and getName pass on exactly
	    // what was given.
	    this.name = displayNameHtml;
	    // if we need to wrap blanks at some point later, put in a manually breaking
	    // space here using <WBR>
        div.getElement().setInnerHTML(
            "<span class=\"p\">" +
                "<i></i>" + 
                SimpleHtmlSanitizer.sanitizeHtml(String.valueOf(displayNameHtml)).asString() +
                "<span class=\"x\"></span>" +
            "</span>"); 
	}
	public String getValue() { return value; }
	private void setValue(String value) { this.value = value; }

	/**
	 * copy the notion of the pill from another one
	 */
	public void copyFrom(Pill<T> other)
	{
		// The object and value are private setters; copyFrom is the only way to change them after
		// construction.
		setObject(other.getObject());
		setName(other.getName());
		setValue(other.getValue());
	}
    @Override
	public HandlerRegistration addClickHandler(ClickHandler handler) {
		return div.addClickHandler(handler);
	}
    public PillRegion getRegion() {
        RegionData rd = RegionData.create(getElement());
        // Returns whatever isPillRegion gives for this element's region data.
        return Region.create(rd).isPillRegion();
    }
    public boolean isSelected() {
        return ElementPanel.hasStyleName(getElement(), "selected");
    }
}
