package com.bralatix.gwt.traction.client.ui;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.ComplexPanel;
import com.google.gwt.user.client.ui.HasHTML;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.UIObject;
import com.google.gwt.user.client.ui.Widget;

/**
 * Supersimple panel wrapper for Elements for later insertion into the DOM of other GWT objects
 */
public class ElementPanel extends ComplexPanel implements HasText, HasHTML {

    public ElementPanel(String tagname){
        setElement(DOM.createElement(tagname));
    }

    /*
     * Panel widget methods
     */
    @Override public void add(Widget w){
        super.add(w, getElement());
    }

    public void insert(Widget w, int beforeIndex){
        super.insert(w, getElement(), beforeIndex, true);
    }

    /*
     * HTML and Text methods
     */
    @Override public String getText(){ return DOM.getInnerText(getElement()); }

    @Override public void setText(String text){ DOM.setInnerText(getElement(), text != null? text : ""); }

    public String getHTML(){ return DOM.getInnerHTML(getElement()); }

    public void setHTML(String html){ DOM.setInnerHTML(getElement(), html != null? html : ""); }


    public void toggleStyleName(String styleName, boolean on) {
        setStyleName(getElement(), styleName, on);
    }

    public static final void toggleStyleName(UIObject obj, String styleName, boolean on){
        setStyleName(obj.getElement(), styleName, on);
    }

    public static final void toggleStyleName(Element elem, String styleName, boolean on) {
        setStyleName(elem, styleName, on);
    }

    public static final void toggleStyleName(Element elem, String styleName) {
    	// Flips the class: it is removed if present and added if absent.
    	boolean on = hasStyleName(elem, styleName);
        toggleStyleName(elem, styleName, !on);
    }

    /**
     * Assign style directly to Element object, removing certain styles
     *
     * @param elm Element object
     * @param add class name to add to style
     * @param remove class names to remove from style
     */
    public static final void swapStyleNames(Element elm, String add, String... remove){
        // Removals run before the add, so a name found in both add and remove ends up present.
        for(String removeName : remove){
            elm.removeClassName(removeName);
        }
        elm.addClassName(add);
    }

    /**
     * Access underlying style name value with format, e.g. "style1 style2 style3" etc
     *
     * @param elem A DOM element
     * @return the style name strings, separated by space character
     */
    public static final String getStyleName(Element elem) {
        return UIObject.getStyleName(elem);
    }

    /**
     * Check whether an element has the given style name.  This is not very efficient.
     *
     * @param elem the element
     * @param styleName the style name to check for
     * @return true if the element has the given style class name
     */
    public static final boolean hasStyleName(Element elem, String styleName){
        String allStyleNames = getStyleName(elem);

        // Splits on single spaces; empty parts caused by double spaces never equal a real class
        // name.
        if(allStyleNames != null && allStyleNames.length() != 0){
            String[] all = allStyleNames.split(" ");
            for(String style : all){
                if(style.equals(styleName)){
                    return true;
                }
            }
            return false;
        }

        return false;
    }

    /**
     * Search the direct children of an element for matching class name, return the first child if found
     * @param parent the parent for children to check
     * @param className target class name to match
     * @return first child that matches className check, or null if none found
     */
    public static final Element findChildByClassName(Element parent, String className){
        Element cur = parent.getFirstChildElement();

        while(cur != null){
            if(hasStyleName(cur, className)){
                return cur;
            }
            cur = cur.getNextSiblingElement();
        }

        // cur is always null here, because the loop only ends when it runs out of siblings.
        return cur;
    }

    public static final Element findParentByClassName(Element elm, String className){
        // The search starts at the parent, so elm itself is never returned even when it matches.
        Element parent = elm.getParentElement();

        while(parent != null && !hasStyleName(parent, className)) {
            parent = parent.getParentElement();
        }

        return parent;
    }

    public static final Element findParentById(Element elm, String id){
        Element parent = elm.getParentElement();

        // id must not be null. The element's own id is not checked.
        while(parent != null && !id.equals(parent.getId())) {
            parent = parent.getParentElement();
        }

        return parent;
    }

    /**
     * Get the parent element with the specified tag name, or null
     *
     * @param elm (required) the element
     * @param tagName (required) the target tag name
     * @return the parent element having the target tag name, or null
     */
    public static final Element getParentByTagName(Element elm, String tagName){
        Element cur = elm.getParentElement();
        while(cur != null){
            if(tagName.equalsIgnoreCase(cur.getTagName())) return cur;
            cur = cur.getParentElement();
        }
        return null;
    }

    /**
     * previousElementSibling: This read-only property represents the Element immediately preceding the specified one in its
     * parent's children list, or null if the specified element is the first one in the list.
     *
     * @param elem the element to check for previous sibling
     * @return the DOM element that precedes the given element, or null
     */
    public static final native Element getPreviousSiblingElement(Element elem)/*-{
        if('previousElementSibling' in elem) return elem.previousElementSibling;

        do{
            elem = elem.previousSibling;
        }while(elem && elem.nodeType !== 1);

        return elem;
    }-*/;

    /**
     * lastElementChild: This read-only property represents the last child Element of the given element, or null if
     * there is no child element.
     *
     * @param elem the parent element to get children for
     * @return the last child element of the given parent, or null if none
     */
    public static final native Element getLastChildElement(Element elem)/*-{
        if('lastElementChild' in elem) return elem.lastElementChild;

        var last = elem.lastChild;
        while(last && last.nodeType !== 1){
            last = last.previousSibling;
        }

        return last;
    }-*/;

    /**
     * Scroll page so the element is matched with the top of window view
     *
     * @param elem the element to set to top of view
     * @param paddingTop increase these pixels for padding above the element in the view
     */
    public static final void scrollToTopOfElement(Element elem, int paddingTop){
        // getAbsoluteTop is measured from the document, so subtracting paddingTop leaves that many
        // pixels above the element. For example, top 500 with padding 40 scrolls to 460.
        int top = elem.getAbsoluteTop();
        Window.scrollTo(Window.getScrollLeft(), top-paddingTop);
    }

    /**
     * Simple scrolling with no options or extra arguments
     *
     * @param elem (required) the element to scroll into view
     */
    public static final void simpleScrollIntoView(Element elem){
        simpleScrollIntoView(elem, 0);
    }

    /**
     * extraHeight: add this amount to the effective height of elem (i.e. for including a label)
     *
     * @param elem
     * @param extraHeight
     */
    public static final void simpleScrollIntoView(Element elem, int extraHeight){
        // A null element is only logged, not thrown, so callers may pass lookup results straight
        // in.
        if(elem == null){
            GWT.log("Warning: null Element supplied to simpleScrollIntoView", new NullPointerException(""));
            return;
        }

        int top = elem.getAbsoluteTop();
        int wintop = Window.getScrollTop();

        // An element above the view is scrolled to the window top. Only an element below the view
        // goes to the height check.
        if(top < wintop){
            Window.scrollTo(Window.getScrollLeft(), top);

        }else{
            int winheight = Window.getClientHeight();
            int height = elem.getClientHeight()+extraHeight;

            if(top+height > wintop+winheight){
                // Height 100 in a 600-pixel window scrolls to top+100-600, which lines the bottom
                // of the element up with the bottom of the window. If the element is taller than
                // the window, max() leaves top, so its top is shown instead.
                Window.scrollTo(Window.getScrollLeft(), top+(height-Math.max(height, winheight)));
            }
        }
    }


    /**
     * Find a matching ancestor up the tree OR return the current element.
     *
     * Tag names are not case sensitive. If multiple possibilities included,
     * returns the "closest" ancestor up the tree, whichever type it is.
     *
     * @param elm the element to check, will return this element if it matches one of the supplied tag names
     * @param tagName one or more tag names to match on
     * @return the element matching at least one of the other tag names, or null if none found
     */
    public static final Element getOrGetAncestorAnyTag(Element elm, String[] tagName){
        // Unlike getParentByTagName, this also tests elm itself. It returns the nearest match of
        // any listed tag.
        while(elm != null){
            if(matchesAny(elm.getTagName(), tagName)){
                return elm;
            }

            elm = elm.getParentElement();
        }

        return null;
    }

    /**
     * Check tag names for current element and all ancestor elements. Returns true on first
     * match of any tag name compared to tag names from element and all ancestor elements.
     *
     * Tag names are not case sensitive.
     *
     * @param elm the element to check, will return this element if it matches one of the supplied tag names
     * @param tagName one or more tag names to match on
     * @return true if the input Element, or any parent of it, has at least one of the supplied tag names
     */
    public static final boolean isOrIsInsideAnyTag(Element elm, String... tagName){
        while(elm != null){
            if(matchesAny(elm.getTagName(), tagName)){
                return true;
            }

            elm = elm.getParentElement();
        }

        return false;
    }

    public static final boolean hasOrIsInsideClassName(Element elm, String className){
        return hasOrIsInsideClassName(elm, className, null);
    }

    /**
     * Returns true if the current element or any parent is tagged with the given className.
     * If stopAtClassName is not null, will stop search at the first matching stopAtClassName as well.
     *
     * If you want to detect whether this element is in the range of anchors, then
     *     hasOrIsInsideClassName(elm, "anchor", "outer");
     * instead of
     *     hasOrIsInsideClassName(elm, "anchor");
     * as the second parameter would continue to underlying stuff e.g. on menu popup
     *
     * @param elm the very beginning of the element tree to check
     * @param className the class name to find (e.g. a tag name)
     * @param stopAtClassName if the search gets here, it stops and returns false
     * @return true if the current element or any parent of it has the given class name
     */
    public static final boolean hasOrIsInsideClassName(Element elm, String className, String stopAtClassName){
        // className is checked before stopAtClassName, so an element holding both classes still
        // returns true.
        while(elm != null){
            if(elm.hasClassName(className)){
                return true;
            }

            if(stopAtClassName != null && elm.hasClassName(stopAtClassName)){
                break;
            }

            elm = elm.getParentElement();
        }

        return false;
    }

    /**
     * Check whether an element is visible, i.e. doesn't have style display:none on
     * it or any of its ancestors. NOT invisible via hidden css.
     *
     * @param elm
     * @return
     */
    public static final boolean isVisible(Element elm){
        // A null element counts as visible, which ends the recursion at the root. Only inline
        // display:none is seen; stylesheet rules are not.
        return elm == null || ( !isDisplayNone(elm) && isVisible(elm.getParentElement()) );
    }

    private static final boolean isDisplayNone(Element elm){
        return Style.Display.NONE.getCssName().equalsIgnoreCase( elm.getStyle().getDisplay() );
    }


    /**
     * Helper method for checking string equality in long long chains of OR chains
     *
     * @param value value to test
     * @param others the values to compare against
     * @return true if the value matches at least one of the other values
     */
    public static final boolean matchesAny(String value, String[] others){
        for(String other : others){
            // Case-insensitive, so "DIV" and "div" match. A null entry in others throws.
            if(other.equalsIgnoreCase(value)){
                return true;
            }
        }
        return false;
    }
}
