/*
 * Builds a checkbox list widget whose value is the comma-joined values of its checked rows. Each
 * CheckListItem owns one row element in the body div, and the items list mirrors the order of
 * those rows; separators sit in the same body but are not tracked. An optional title row with a
 * count and a master checkbox is built lazily in front of the body the first time a title helper
 * is reached, and updateMasterCheckboxAndCount refreshes it after each change. Mouse events sunk
 * on the widget are routed to items or the master checkbox, and user changes fire
 * ValueChangeEvent.
 */
package com.bralatix.gwt.traction.client.controls;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.InputElement;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HasName;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.UIObject;
import com.bralatix.gwt.traction.client.i18nMsg;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.ParseProperty;
import com.bralatix.gwt.traction.client.ui.ElementPanel;

import java.util.ArrayList;

/**
 * This is basically a glorified HTML checklist.
 */
public class CheckList extends Composite implements HasValue<String>, HasName {
    /**
     * One row: a div holding the checkbox followed by a label div. The getters below find both by
     * that child order, so putting another element before the checkbox would break them. The value
     * is kept only in Java, not in the DOM.
     */
    protected static class CheckListItem<T> extends UIObject {

        private T value;

        protected CheckListItem(String html, T value) {
            Element div = DOM.createDiv();
            div.setClassName("checklistRow");
            setElement(div);
            Element checkbox = DOM.createInputCheck();
            checkbox.setClassName("checklistCheckbox");
            div.appendChild(checkbox);
            Element label = DOM.createDiv();
            label.setClassName("checklistLabel");
            div.appendChild(label);
            // The label div is already attached by now, so setHTML can reach it as the checkbox's
            // next sibling.
            setHTML(html);
            setValue(value);
        }

        protected T getValue() {
            return value;
        }

        protected void setValue(T value) {
            this.value = value;
        }

        protected String getHTML() {
            return getLabelDiv().getInnerHTML();
        }

        protected void setHTML(String html) {
            getLabelDiv().setInnerHTML(html);
        }

        protected InputElement getCheckboxElement() {
            return getElement().getFirstChildElement().cast();
        }

        protected Element getLabelDiv() {
            return getCheckboxElement().getNextSiblingElement();
        }

        protected boolean isChecked() {
            return getCheckboxElement().isChecked();
        }

        /**
         * Keeps the "selected" class in step with the box; writing the input element directly
         * skips this.
         */
        protected void setChecked(boolean checked) {
            getCheckboxElement().setChecked(checked);
            updateClassName();
        }

        /**
         * Called on its own after a native click, where the browser has already flipped the box
         * and only the class needs to catch up.
         */
        protected void updateClassName() {
            ElementPanel.toggleStyleName(getElement(), "selected", isChecked());
        }

    }

    /**
     * Describes one entry for addOption: checkbox options become item rows using getValue and
     * getHtml, others become separators showing only getHtml.
     */
    public static interface Option {
        public abstract String getValue();
        public abstract String getHtml();
        public abstract boolean isCheckbox();
    }

    /**
     * Surrounds a non-empty list with commas so each value can be matched as a whole token, e.g.
     * "a,b" becomes ",a,b," and "a," becomes ",a,"; an empty string stays empty.
     */
    protected static final String wrapWithCommas(final String value) {
        String ret = value;
        if (!ret.isEmpty()) {
            ret = "," + ret;
            if (!ret.endsWith(",")) {
                ret = ret + ",";
            }
        }
        return ret;
    }

    /**
     * True when the item's wrapped value occurs in the wrapped list: for ",b,a," item "a" matches
     * through ",a," while item "ab" does not, since ",ab," is absent.
     */
    private static final boolean valueContainsItemValue(final String commaWrappedValue, final CheckListItem<String> item) {
        if (commaWrappedValue.contains(wrapWithCommas(item.getValue()))) {
            return true;
        }
        return false;
    }

    /**
     * Items in the same order as their rows in the body; the public index methods count only
     * these, never separators.
     */
    private final ArrayList<CheckListItem<String>> items = new ArrayList<CheckListItem<String>>();
    private final FlowPanel checkList;
    /**
     * Only stored and returned; nothing here writes it to the DOM.
     */
    private String name;
    private String title;

    /**
     * Adapts a property bag: "value" and "text" supply the value and HTML, and "checkbox" is read
     * through ParseProperty.asBoolean with true passed as the default.
     */
    private static final class GetProperty2Option implements Option {
        private final GetProperty props;
        
        private static final GetProperty2Option createInstance(final GetProperty props) {
            return new GetProperty2Option(props);
        }

        private GetProperty2Option(final GetProperty props) {
            this.props = props;
        }
        
        @Override
        public final String getValue() {
            return this.props.getProperty("value");
        }

        @Override
        public final String getHtml() {
            return this.props.getProperty("text");
        }

        @Override
        public final boolean isCheckbox() {
            return ParseProperty.asBoolean(this.props, "checkbox", true);
        }
    }
    
    /**
     * Holds the three values given to getOption, fixed at construction.
     */
    private static final class SimplestOption implements Option {
        private final String html;
        private final String value;
        private final boolean checkbox;
        
        private SimplestOption(final String value, final String html, final boolean checkbox) {
            this.value = value;
            this.html = html;
            this.checkbox = checkbox;
        }
        
        @Override
        public final String getValue() {
            return this.value;
        }

        @Override
        public final String getHtml() {
            return this.html;
        }

        @Override
        public final boolean isCheckbox() {
            return this.checkbox;
        }
    }
    
    public static final Option getOptionForProperties(final GetProperty props) {
        return new GetProperty2Option(props);
    }
    
    public static final Option getOption(final String value, final String html, final boolean checkbox) {
        return new SimplestOption(value, html, checkbox);
    }

    public CheckList() {
        this(null);
    }

    /**
     * Suggestions, if given, sit in their own panel above the list. The list panel starts with
     * only the body div, so hasTitle is false until a title helper builds the title row.
     */
    public CheckList(final SimpleSuggestBox<?, ?> newOptionSuggestions) {
        FlowPanel container = new FlowPanel();
        if (newOptionSuggestions != null) {
            FlowPanel suggestionsContainer = new FlowPanel();
            suggestionsContainer.add(newOptionSuggestions);
            suggestionsContainer.addStyleName("combobox combobox-empty");
            container.add(suggestionsContainer);
        }
        this.checkList = new FlowPanel();
        this.checkList.setStyleName("CheckList");
        // Sunk on the composite so clicks and mousedowns on any row, checkbox or the master bubble
        // up to onBrowserEvent.
        sinkEvents(Event.ONMOUSEDOWN | Event.ONCLICK);
        FlowPanel body = new FlowPanel();
        body.setStyleName("checklistBody");
        this.checkList.add(body);
        container.add(this.checkList);
        initWidget(container);
    }

    protected boolean hasTitle() {
        // Title row plus body make two children; with only the body there is one.
        return getCheckListElement().getChildCount() == 2;
    }

    /**
     * Builds the title row on first use as count span, master checkbox and title div, in that
     * order, and puts it before the body. getCountElement, getMasterCheckboxElement and
     * getTitleElement rely on those child positions, and calling any of them creates the row.
     */
    protected Element getTitleRowElement() {
        Element titlediv;
        if (hasTitle()) {
            titlediv = getCheckListElement().getFirstChildElement();
        } else {
            titlediv = DOM.createDiv();
            titlediv.setClassName("checklistTitleRow");
            Element count = DOM.createSpan();
            count.setClassName("checklistCount");
            titlediv.appendChild(count);
            Element checkbox = DOM.createInputCheck();
            titlediv.appendChild(checkbox);
            Element title = DOM.createDiv();
            title.setClassName("checklistTitle");
            titlediv.appendChild(title);
            getCheckListElement().insertBefore(titlediv, getCheckListElement().getFirstChildElement());
        }
        return titlediv;
    }

    protected Element getCountElement() {
        return Element.as(getTitleRowElement().getChild(0));
    }

    protected InputElement getMasterCheckboxElement() {
        return Element.as(getTitleRowElement().getChild(1)).cast();
    }

    protected Element getTitleElement() {
        Element ret = Element.as(getTitleRowElement().getChild(2));
        System.err.println("getTitleElement() -> " + ret);
        return ret;
    }

    protected Element getBodyElement() {
        // The body is the second child once a title row exists, otherwise the first.
        return hasTitle()
                ? getTitleRowElement().getNextSiblingElement()
                : getCheckListElement().getFirstChildElement();
    }

    public String getName() {
        return this.name;
    }

    @Override
    public void setName(final String name) {
        this.name = name;
    }

    private boolean isLeftMouseButton(final Event event) {
        // Accepts BUTTON_LEFT or the value one below it as the left button.
        int button = event.getButton();
        return button == NativeEvent.BUTTON_LEFT
                || button == NativeEvent.BUTTON_LEFT - 1;
    }

    /**
     * This handles <code>click</code>, and <code>mousedown</code> events in
     * order to support event behavior specific to the different aspects of the
     * checklist, including master checkbox behavior, item checkbox behavior,
     * and item row behavior.
     */
    @Override
    public void onBrowserEvent(final Event event) {
        int eventType = DOM.eventGetType(event);
        boolean updateMaster = false;
        boolean fireChangeEvent = false;
        // Each branch only decides whether to refresh the title row and whether to fire; that work
        // is done once after the switch.
        switch (eventType) {
        case Event.ONCLICK:
            if (isLeftMouseButton(event)) {
                Element target = DOM.eventGetTarget(event);
                // A click on a checkbox has already toggled it natively, so an item only needs its
                // class refreshed; any other input is compared with the master checkbox, whose new
                // state is pushed to every item.
                if ("INPUT".equalsIgnoreCase(target.getTagName())) {
                    CheckListItem<String> targetItem = findTargetItem(target);
                    if (targetItem != null) {
                        targetItem.updateClassName();
                        updateMaster = true;
                        fireChangeEvent = true;
                    } else {
                        InputElement masterCheckbox = getMasterCheckboxElement();
                        if (target == masterCheckbox) {
                            setAllChecked(masterCheckbox.isChecked());
                            // No master refresh is flagged here because setAllChecked refreshes
                            // the title row itself.
                            fireChangeEvent = true;
                        }
                    }
                }
            }
            break;

        case Event.ONMOUSEDOWN:
            if (isLeftMouseButton(event)) {
                Element target = DOM.eventGetTarget(event);
                CheckListItem<String> targetItem = findTargetItem(target);
                if (targetItem != null) {
                    // A mousedown on the label or row toggles by hand; on the checkbox itself it
                    // is ignored so the following click is the only toggle, avoiding a double
                    // flip.
                    if (target != targetItem.getCheckboxElement()) {
                        targetItem.setChecked(!targetItem.isChecked());
                        updateMaster = true;
                        fireChangeEvent = true;
                    }
                }
            }
            break;
        }

        if (updateMaster) {
            updateMasterCheckboxAndCount();
        }
        if (fireChangeEvent) {
            ValueChangeEvent.fire(this, getValue());
        }
        // Passed on so handlers registered through the widget still receive the event.
        super.onBrowserEvent(event);
    }

    /**
     * Does nothing without a title row. The master is checked only when every item is checked,
     * e.g. 2 of 3 leaves it clear and shows the message with "2" and "3"; with no items 0 equals
     * 0, so it shows checked.
     */
    protected void updateMasterCheckboxAndCount() {
        if (!hasTitle()) {
            return;
        }
        int count = 0;
        for (CheckListItem<String> item : this.items) {
            if (item.isChecked()) {
                count++;
            }
        }
        getMasterCheckboxElement().setChecked(count == this.items.size());
        Element countElement = getCountElement();
        countElement.setInnerHTML(i18nMsg.core.gwtctrl_checklist_selected_count(String.valueOf(count), String.valueOf(this.items.size())));
    }

    /**
     * Fires no ValueChangeEvent; onBrowserEvent fires one after calling this.
     */
    public void setAllChecked(boolean checked) {
        for (CheckListItem<String> item : this.items) {
            item.setChecked(checked);
        }
        updateMasterCheckboxAndCount();
    }

    /**
     * Linear scan; isOrHasChild matches the row itself and anything inside it, while separators or
     * the title row give null.
     */
    protected CheckListItem<String> findTargetItem(final Element target) {
        for (CheckListItem<String> item : this.items) {
            if (item.getElement().isOrHasChild(target)) {
                return item;
            }
        }
        return null;
    }

    protected CheckListItem<String> getCheckListItem(int index) {
        checkIndex(index);
        return this.items.get(index);
    }

    public void clear() {
        // Emptying the body drops the item elements and the separators at once.
        this.items.clear();
        getBodyElement().setInnerHTML("");
        updateMasterCheckboxAndCount();
    }

    public void addItem(String html, String value) {
        // Passing the current count as the index lands in insertItem's append branch.
        insertItem(html, value, getItemCount());
    }

    /**
     * Puts a checked item at the top and, unlike insertItem, fires ValueChangeEvent with the new
     * value.
     */
    public void addNewItem(String html, String value) {
        insertItem(html, value, 0, true);
        ElementPanel.toggleStyleName(this.items.get(0).getElement(), "new");
        ValueChangeEvent.fire(this, getValue());
    }

    public void addSeparator(String html) {
        Element separatorElement = DOM.createDiv();
        separatorElement.setClassName("checklistSeparator");
        separatorElement.setInnerHTML(html);
        // Appended after everything and not added to items, so it shifts no item index.
        getBodyElement().appendChild(separatorElement);
    }

    public void addNewSeparator(String html) {
        Element separatorElement = DOM.createDiv();
        separatorElement.setClassName("checklistSeparator");
        separatorElement.setInnerHTML(html);
        Element bodyElement = getBodyElement();
        // Goes before the first child of the body, which may be an item or another separator; in
        // an empty body the null reference makes insertBefore append.
        bodyElement.insertBefore(separatorElement, bodyElement.getFirstChildElement());
    }

    public void insertItem(String html, String value, int index) {
        insertItem(html, value, index, false);
    }

    public void insertItem(String html, String value, int index, boolean checked) {
        CheckListItem<String> item = new CheckListItem<String>(html, value);
        item.setChecked(checked);
        Element beforeElement = null;
        // An index inside the list inserts before that item's row, leaving separators above it in
        // place; any other index, e.g. -1 or 5 with three items, becomes 3 and the null reference
        // appends the row at the end of the body.
        if (index >= 0 && index < this.items.size()) {
            beforeElement = this.items.get(index).getElement();
        } else {
            index = this.items.size();
        }
        getBodyElement().insertBefore(item.getElement(), beforeElement);
        // DOM and list take the same position so they keep the same order.
        this.items.add(index, item);
        updateMasterCheckboxAndCount();
    }

    public void removeItem(int index) {
        // Throws IndexOutOfBoundsException for an out-of-range index before the list or DOM is
        // touched.
        checkIndex(index);
        CheckListItem<String> item = this.items.remove(index);
        getBodyElement().removeChild(item.getElement());
        updateMasterCheckboxAndCount();
    }

    public int getItemCount() {
        return this.items.size();
    }

    public String getTitle() {
        return this.title;
    }

    @Override
    public void setTitle(final String title) {
        System.err.println("set title=" + title);
        this.title = title;
        // getTitleElement builds the title row if needed, so the refresh that follows now finds a
        // title and fills the count and master.
        getTitleElement().setInnerHTML(title);
        updateMasterCheckboxAndCount();
    }

    public String getValue(int index) {
        checkIndex(index);
        return this.items.get(index).getValue();
    }

    /**
     * Changes only the stored value, not the checked state or the label.
     */
    public void setValue(int index, String value) {
        checkIndex(index);
        this.items.get(index).setValue(value);
    }

    public String getItemHTML(int index) {
        checkIndex(index);
        return this.items.get(index).getHTML();
    }

    public void setItemHTML(int index, String html) {
        checkIndex(index);
        this.items.get(index).setHTML(html);
    }

    public boolean isItemChecked(int index) {
        checkIndex(index);
        return this.items.get(index).isChecked();
    }

    public void setItemChecked(int index, boolean checked) {
        checkIndex(index);
        this.items.get(index).setChecked(checked);
        // Needed because the item's setChecked leaves the title row alone.
        updateMasterCheckboxAndCount();
    }

    private void checkIndex(int index) {
        if (index < 0 || index >= getItemCount()) {
            throw new IndexOutOfBoundsException();
        }
    }

    @Override
    public HandlerRegistration addValueChangeHandler(
            ValueChangeHandler<String> handler) {
        return addHandler(handler, ValueChangeEvent.getType());
    }

    @Override
    public String getValue() {
        // Joins checked values in row order, e.g. items a, b, c with a and c checked give "a,c";
        // none checked gives "".
        StringBuilder sb = new StringBuilder();
        for (CheckListItem<String> item : this.items) {
            if (item.isChecked()) {
                sb.append(item.getValue());
                sb.append(',');
            }
        }

        if (sb.length() > 0) {
            /* Remove the extra , */
            sb.setLength(sb.length() - 1);
        }

        return sb.toString();
    }

    @Override
    public void setValue(String value) {
        setValue(value, false);
    }

    @Override
    public void setValue(String value, boolean fireEvents) {
        // Captured first so the event fires only when the checked set really changes.
        final String currentValue = getValue();
        // Null or blank unchecks matches; otherwise "b,a" becomes ",b,a," and checks items a and
        // b, after which getValue reports "a,b" in row order.
        if (value == null || value.trim().isEmpty()) {
            value = "";
        } else {
            value = wrapWithCommas(value);
        }
        for (final CheckListItem<String> item : this.items) {
            item.setChecked(valueContainsItemValue(value, item));
        }
        updateMasterCheckboxAndCount();
        if (fireEvents) {
            final String newValue = getValue();
            if (!newValue.equals(currentValue)) {
                ValueChangeEvent.fire(this, newValue);
            }
        }
    }

    public final void addOptions(final ArrayList<? extends Option> options) {
        // Each option is appended at the end, in list order.
        for (final Option option : options) {
            addOption(option);
        }
    }
    
    public final void addOption(final Option option) {
        if (option.isCheckbox()) {
            addItem(option.getHtml(), option.getValue());
        }
        else {
            addSeparator(option.getHtml());
        }
    }

    /**
     * Like addOption but places the option at the top of the body; items added this way also fire
     * ValueChangeEvent, separators do not.
     */
    public final void addNewOption(final Option option) {
        if (option.isCheckbox()) {
            addNewItem(option.getHtml(), option.getValue());
        }
        else {
            addNewSeparator(option.getHtml());
        }
    }

    private final Element getCheckListElement() {
        return this.checkList.getElement();
    }

}
