/*
 * Turns every ".yui-navset" block on the page into clickable tabs. It pairs the children of each
 * block's "yui-nav" list with the children of its "yui-content" element. Unless data-move is
 * false, each nav list is moved into the sidebar: into the enclosing tab's "-tab" element, or into
 * the selected primary tab. Tabs can be selected by clicking their anchor, through a
 * SelectTabMessage on the event bus, or from page script via window.selectTabByName. Selecting a
 * tab hides its siblings and selects each enclosing tab in turn. It also stores the tab name in a
 * hidden form field and marks the deepest selected item "current-tab" for the locator breadcrumb.
 */
package tsi.sdk.gwt.setup.client;

import static com.google.gwt.query.client.GQuery.$;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.query.client.Function;
import com.google.gwt.query.client.GQuery;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.progressive.Enhancement;
import com.bralatix.gwt.traction.client.props.NativeTypeConversion;
import com.bralatix.gwt.traction.client.ui.ElementPanel;

import java.util.ArrayList;

/**
 * Replace the YUI tab view with our own tabs
 */
public class YUITabReplacement implements Enhancement {
    // this will select a tab
    public static final class SelectTabMessage extends GwtEvent<SelectTabMessageHandler> {
        /**
         * A message carries either a tab name or an element; the handler tries the name first.
         */
        public static final Type<SelectTabMessageHandler> TYPE = new Type<SelectTabMessageHandler>();
        private String tabName;
        private Element elementToMakeVisible;

        public SelectTabMessage(String tabName) {
            this.tabName = tabName;
        }

        public SelectTabMessage(Element elementToMakeVisible) {
            this.elementToMakeVisible = elementToMakeVisible;
        }

        public String getTabName() {
            return tabName;
        }

        public Element getElementToMakeVisible() {
            return elementToMakeVisible;
        }

        @Override
        public com.google.gwt.event.shared.GwtEvent.Type<SelectTabMessageHandler> getAssociatedType() {
            return TYPE;
        }

        @Override
        protected void dispatch(SelectTabMessageHandler handler) {
            handler.onSelectTabMessage(this);
        }
    }

    private interface SelectTabMessageHandler extends EventHandler {
        void onSelectTabMessage(SelectTabMessage event);
    }

    private static final String YUI_NAVSET = "yui-navset";
    private static final String YUI_NAV = "yui-nav";
    private static final String YUI_CONTENT = "yui-content";
    /**
     * Holds the most recently constructed instance; the window.selectTabByName hook calls through
     * this field.
     */
    private static YUITabReplacement instance_;

    /**
     * Holds one list per navset, by page order. An entry stays null when that navset lacks a nav
     * or content child, so every loop over this array skips nulls.
     */
    private ArrayList<Tab>[] tabsets;

    public YUITabReplacement() {
        instance_ = this;
    }

    @SuppressWarnings("unchecked")
    public void enhance(ViewState state, EventBus events) {
        GQuery navset = $("." + YUI_NAVSET);

        tabsets = new ArrayList[navset.size()];
        for (int tabsetIndex = 0; tabsetIndex < navset.size(); ++tabsetIndex) {
            Element tabset = navset.get(tabsetIndex);
            String hiddenName = getHiddenNameForTabSet(tabset);
            Element nav = ElementPanel.findChildByClassName(tabset, YUI_NAV);
            Element content = ElementPanel.findChildByClassName(tabset, YUI_CONTENT);
            if (nav == null || content == null)
                continue; // couldn't find nav and/or content

            // move the tabs into the sidebar unless data-move is false
            if (NativeTypeConversion.string2boolean(nav.getAttribute("data-move"), true))
                nav = moveIntoSidebar(nav);

            // Children are paired by index, counting text nodes. A pair is used only when both
            // nodes are elements, and extra children on the longer side are ignored.
            int sz = Math.min(nav.getChildCount(), content.getChildCount());
            tabsets[tabsetIndex] = new ArrayList<Tab>();
            for (int i = 0; i < sz; ++i) {
                Node li = nav.getChild(i);
                Node div = content.getChild(i);
                if (Element.is(li) && Element.is(div)) {
                    Tab tab = new Tab(hiddenName, Element.as(li), Element.as(div));
                    tabsets[tabsetIndex].add(tab);
                }
            }
        }

        // The bus handler is registered only when at least one navset exists.
        if (navset.size() > 0)
            events.addHandler(SelectTabMessage.TYPE, new SelectTabMessageHandler() {
                public void onSelectTabMessage(SelectTabMessage message) {
                    String tabName = message.getTabName();
                    if (tabName != null)
                        selectTabByName(tabName);
                    else {
                        Element elm = message.getElementToMakeVisible();
                        if (elm != null)
                            selectTabByElement(elm);
                    }
                }
            });

        // Runs after all tabs are built, because each Tab's constructor only sets its own classes
        // and visibility.
        setupCurrentTab();
        setupJavascript();
    }

    /**
     * Picks the deepest selected item among the selected list items. Example: selected top item A
     * and its selected child B; A is accepted first, then B replaces it because A contains B. The
     * locator becomes "A > B".
     */
    private void setupCurrentTab() {
        // the leaf we have selected
        GQuery selected = $("li.selected");
        Element deepest = null;
        for (int i = 0; i < selected.size(); ++i) {
            Element li = selected.get(i);
            // only top-level items and items whose parent item is selected are candidates
            Element parent = ElementPanel.getParentByTagName(li, "LI");
            // A selected item under an unselected parent item is skipped, so a stale selection in
            // a hidden sub-tabset cannot become current.
            if (parent == null || ElementPanel.hasStyleName(parent, "selected")) {
                if (deepest == null)
                    deepest = li; // first selected, accept
                else if (deepest.isOrHasChild(li)) // have we been selected by this one,
                    deepest = li; // yes, then I'm the deepest
            }
            // Every selected item loses "current-tab" here; only the chosen deepest item gets it
            // back below.
            ElementPanel.toggleStyleName(li, "current-tab", false);
        }

        if (deepest != null) {
            updateLocator(deepest);
            ElementPanel.toggleStyleName(deepest, "current-tab", true);
        }
    }

    /**
     * Move the nav into the sidebar.
     * 
     * @param nav
     * @return the nav (new element or old if we couldn't move it).
     */
    private Element moveIntoSidebar(Element nav) {
        Element newParent;

        // A nested tabset moves into the element with id "<enclosing tab content id>-tab". A
        // top-level tabset moves into the selected child of "primary-tabs".
        String parentTabName = getParentTabName(nav);
        if (parentTabName != null)
            newParent = DOM.getElementById(parentTabName + "-tab");
        else
            newParent = getSelectedPrimaryTab();

        if (newParent != null) {
            nav.getParentElement().removeChild(nav);
            newParent.appendChild(nav);
            // Clears the inline display style, which makes the moved list visible.
            nav.getStyle().clearDisplay();
        }
        return nav;
    }

    /**
     * Return the selected primary tab. If none can be found, return null.
     * 
     * @return
     */
    private Element getSelectedPrimaryTab() {
        Element tabs = DOM.getElementById("primary-tabs");
        return ElementPanel.findChildByClassName(tabs, "selected");
    }

    private static native void setupJavascript() /*-{
		$wnd.selectTabByName = function(name) {
			@tsi.sdk.gwt.setup.client.YUITabReplacement::selectTabByName_(Ljava/lang/String;)(name);
		};
    }-*/;

    public static final void selectTabByName_(String name) {
        YUITabReplacement instance = instance_;
        instance.selectTabByName(name);
    }

    /**
     * Maps the tabset id to the name of its hidden form field. Example: "settings-mail" drops its
     * 9-character prefix and becomes "mail_tab", and "logfiles" becomes "logtab". Other ids are
     * used as they are.
     */
    private String getHiddenNameForTabSet(Element tabset) {
        String id = tabset.getId();
        if ("logfiles".equals(id))
            id = "logtab";
        else if (id.startsWith("settings-"))
            id = id.substring(9) + "_tab";
        return id;
    }

    /**
     * Searches every tabset. In each set, only the first tab with the name is selected.
     */
    public final void selectTabByName(String name) {
        for (ArrayList<Tab> tabset : tabsets) {
            if (tabset == null)
                continue;
            for (Tab tab : tabset) {
                if (name.equals(tab.name)) {
                    toggleTabSet(tabset, tab);
                    break;
                }
            }
        }
    }

    /**
     * Return the tab with the given name, or null if we cannot find it.
     *
     * @param name
     * @return
     */
    public final Tab getTabByName(String name) {
        if (name == null) return null;
        for (ArrayList<Tab> tabset : tabsets) {
            if (tabset == null)
                continue;
            for (Tab tab : tabset) {
                if (name.equals(tab.name))
                    return tab;
            }
        }
        return null;
    }

    /**
     * Looks up a named form element on the document. If one exists, its value is updated. If not,
     * a hidden input is added to "propform" only when the document's _hiddenTabForms flag is set.
     */
    private native static void updateHiddenTabField(String hiddenName, String selectName)/*-{
		var orgFromElm = $doc[hiddenName];
		if (!orgFromElm) {
			// there is no form element, so time to add it
			if ($doc._hiddenTabForms) {
				var main = $doc.getElementById("propform");
				orgFromElm = $doc.createElement("input");
				orgFromElm.name = hiddenName;
				orgFromElm.value = selectName;
				orgFromElm.type = "hidden";
				main.appendChild(orgFromElm);
			}
		} else {
			// update value
			orgFromElm.value = selectName;
		}
    }-*/;

    private final void toggleTabSet(ArrayList<Tab> tabset, Tab selectedTab) {
        for (Tab tab : tabset)
            tab.setSelected(tab == selectedTab);
        setupCurrentTab();
    }

    private final String getParentTabName(Element elm) {
        return getParentTabName(elm.getParentElement(), elm);
    }

    /**
     * Walks up from elm until its parent has the "yui-content" class, then returns the id of that
     * content child, which is the enclosing tab's name. The walk returns null if it runs out of
     * parents or reaches body.
     */
    private final String getParentTabName(Element parent, Element elm) {
        if (parent == null || "body".equalsIgnoreCase(elm.getTagName()))
            return null;

        if (ElementPanel.hasStyleName(parent, YUI_CONTENT)) {
            return elm.getId(); // top-most tab is parent
        } else
            return getParentTabName(parent.getParentElement(), parent);
    }

    public final void selectTabByElement(Element elm) {
        selectTabByElement(elm.getParentElement(), elm);
    }

    /**
     * Elements outside any tab content give a null name and select nothing.
     */
    private final void selectTabByElement(Element parent, Element potentialTab) {
        String tabName = getParentTabName(parent, potentialTab);
        if (tabName != null)
            selectTabByName(tabName);
    }

    public void updateLocator(Element li) {
        StringBuilder locator = new StringBuilder();
        getLocator(li, locator);
        Element elm = DOM.getElementById("locator");
        if (elm != null)
            elm.setInnerHTML(locator.toString());
    }

    /**
     * Recurses to the outermost list item first, so the text runs from outer to inner. The text is
     * joined into HTML with an "<em>></em>" separator, using each item's first child element.
     */
    private void getLocator(Element li, StringBuilder locator) {
        Element parent = ElementPanel.getParentByTagName(li, "LI");
        if (parent != null) getLocator(parent, locator);
        if (locator.length() > 0) locator.append("<em>></em>");
        locator.append(li.getFirstChildElement().getInnerText());
    }

    private final class Tab {
        private String hiddenName;
        private String name;
        private Element li;
        private Element content;

        public Tab(String hiddenName, Element li, Element content) {
            this.hiddenName = hiddenName;
            this.name = content.getId();
            this.content = content;
            this.li = li;

            // add click listener
            GQuery anchor = $("A", li);
            anchor.click(new Function() {
                public boolean f(Event e) {
                    // Returning false stops the anchor's default navigation.
                    selectTabByName(name);
                    return false;
                }
            });

            // Passes false so that building a tab never selects its enclosing tabs; only clicks
            // and messages cascade upward.
            setSelected(isSelected(), false);
        }

        public boolean isSelected() {
            return ElementPanel.hasStyleName(li, "selected");
        }

        public void setSelected(boolean selected) {
            setSelected(selected, true);
        }

        private void setSelected(boolean selected, boolean autoSelectParents) {
            ElementPanel.toggleStyleName(li, "selected", selected);
            ElementPanel.setVisible(content, selected);
            // Clears "current-tab"; setupCurrentTab sets it again on the deepest selected item.
            setDeepestChild(false);

            if (selected) {
                if (autoSelectParents)
                    selectTabByElement(content.getParentElement());
                updateHiddenTabField(hiddenName, name);
            }
        }

        private boolean isDeepestChild() {
            return ElementPanel.hasStyleName(li, "current-tab");
        }

        private void setDeepestChild(boolean isDeepestChild) {
            ElementPanel.toggleStyleName(li, "current-tab", isDeepestChild);
        }
    }
}
