/*
 * Base for pill boxes whose pills are label names, with a context project that changes how pills
 * are displayed. A project selection, through the lazily created handler, calls setup. setup gives
 * the project to the display/value provider when that provider is a
 * BaseLabelNameDisplayValuePairProvider, refreshes the pills if the input already had a project,
 * and then passes the project to the search input. The provider prefixes a label with its project
 * name only when that project differs from the context project. After a pick, onSelection writes
 * the chosen label's project prefix into the search input.
 */
package com.bralatix.gwt.pillbox.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.bralatix.gwt.traction.client.DisplayValuePairProvider;
import com.bralatix.gwt.traction.client.LabelName;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.controls.AbstractLabelNameOracle;
import com.bralatix.gwt.traction.client.controls.AbstractLabelNameSearch;
import com.bralatix.gwt.traction.client.controls.LabelNameSearch;
import com.bralatix.gwt.traction.client.i18n;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for any PillBox type that requires a generic LabelNameOracle. This class abstracts the project
 * context - on selection, it adds the selected item's project prefix to the input.
 * 
 * @param <T> type of LabelName value pills
 * @param <S> type of AbstractLabelNameOracle
 * @param <B> type of AbstractLabelNameSearch
 */
public abstract class AbstractLabelNamePillBox<T extends LabelName, S extends AbstractLabelNameOracle<T>, B extends AbstractLabelNameSearch<T, S>>
        extends PillBox<T, S, B> {

    /**
     * Sets up this pillbox with the selected project as its context.
     */
    private final class ProjectSelectionHandler implements SelectionHandler<Project> {
        @Override
        public void onSelection(SelectionEvent<Project> event) {
            setup(event.getSelectedItem());
        }
    }

    private ProjectSelectionHandler projectSelectionHandler;

    public SelectionHandler<Project> getProjectSelectionHandler() {
        // Built on first request and then reused, so every caller receives the same handler
        // instance.
        if (projectSelectionHandler == null) projectSelectionHandler = new ProjectSelectionHandler();
        return projectSelectionHandler;
    }

    protected AbstractLabelNamePillBox(B search, DisplayValuePairProvider<? super T> pair) {
        super(search, pair);
        setAcceptOnBlur(true);
        addStyleName("pillbox-label");
    }

    public abstract static class BaseLabelNameDisplayValuePairProvider<L extends LabelName> implements DisplayValuePairProvider<L> {
        /**
         * Stays null until setup is called. With null, every label that has a project gets the
         * prefix, because equals(null) is false.
         */
        private Project contextProject;

        protected BaseLabelNameDisplayValuePairProvider() {
            super();
        }

        public void setup(Project contextProject) {
            this.contextProject = contextProject;
        }

        @Override
        public String getDisplayText(L labelName) {
            StringBuilder ret = new StringBuilder();

            Project project = labelName.getProject();
            // Example: with context project "Docs", a label in project "Ops" with local name
            // "deploy" shows "Ops - deploy". If the label is new, a space and the marker text are
            // added at the end.
            if ((project != null) && !project.equals(contextProject)) {
                ret.append(project.getName()).append(" - ");
            }

            ret.append(getDisplayTextFromLocalName(labelName.getLocalName()));

            // add new- indicator
            if (labelName.isNew()) {
                ret.append(' ').append(i18n.core.gwtctrl_labelname_pillbox_new_value_marker_text());
            }

            return ret.toString();
        }

        @Override
        public String getDisplayHtml(L labelName) {
            // just the local name
            String ret = SafeHtmlUtils.htmlEscape(getDisplayTextFromLocalName(labelName.getLocalName()));

            // add new- indicator
            if (labelName.isNew()) {
                ret = "<span class=\"n\">" + ret + " <span>"
                      + i18n.core.gwtctrl_labelname_pillbox_new_value_marker_text() + "</span></span>";
            }

            // add j{project label}
            Project project = labelName.getProject();
            if ((project != null) && !project.equals(contextProject)) {
                ret = "<span class=\"j\">" + SafeHtmlUtils.htmlEscape(project.getName()) + "</span>" + ret;
            }

            return ret;
        }

        protected abstract String getDisplayTextFromLocalName(String localName);

        @Override
        public String getValue(LabelName ln) {
            // The value ignores the context project, so the stored value does not change when the
            // display prefix does.
            return ln.getRapidSelectorFormat();
        }
    }

    protected final BaseLabelNameDisplayValuePairProvider<T> getBaseLabelNameDisplayValuePairProvider() {
        // Returns null for any other provider type, in which case setup only updates the input.
        if (pair instanceof BaseLabelNameDisplayValuePairProvider) {
            return (BaseLabelNameDisplayValuePairProvider<T>) pair;
        } else return null;
    }

    public void setup(Project contextProject) {
        BaseLabelNameDisplayValuePairProvider<T> pp = getBaseLabelNameDisplayValuePairProvider();
        if (pp != null) pp.setup(contextProject);

        // refresh the pillbox since the display text may have changed (because of the j{project} prefix)
        if ((getInput().getContextProject() != null))
            refresh();
        GWT.log("LabelNamePillBox.setup(" + contextProject + ") - was " + getInput().getContextProject());

        getInput().setup(contextProject);
    }

    @Override
    public List<? extends T> getTypedItems(String name) {
        // Typed text is resolved by the input's oracle, not by this box.
        return getInput().oracle().getTypedItems(name);
    }

    public abstract void setValueData(Project contextProject, String value);

    @Override
    public String getValueData() {
        StringBuilder sb = new StringBuilder();
        ArrayList<String> values = getValues();
        // Each value is followed by one space. For example, values "a" and "b" give "a b ", and no
        // values give an empty string.
        for (String value : values) {
            sb.append(value);
            sb.append(' ');
        }
        return sb.toString();
    }

    @Override
    public final void onSelection(SelectionEvent<T> event) {
        super.onSelection(event);
        // The input must be a LabelNameSearch at runtime, or this cast throws ClassCastException.
        LabelNameSearch search = (LabelNameSearch) input;
        LabelName ln = event.getSelectedItem();
        // Runs after the base selection handling. It writes the selected label's project prefix
        // into the input, then returns focus to the input and drops any suggestion request still
        // in flight.
        search.addProjectPrefix(ln.getProject());
        search.setFocus(true);
        search.oracle.ignorePendingSuggestionRequest();
    }


}
