package com.bralatix.gwt.pillbox.client;

import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.bralatix.gwt.traction.client.ContentDetails;
import com.bralatix.gwt.traction.client.DisplayValuePairProvider;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.controls.AbstractContentSearch;
import com.bralatix.gwt.traction.client.controls.AbstractContentSuggestionOracle;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for any PillBox type that requires a generic ContentSuggestionOracle.
 * 
 * @param <T> type of ContentDetails value pills
 * @param <S> type of AbstractContentSuggestionOracle
 * @param <B> type of AbstractContentSearch
 */
public abstract class AbstractContentPillBox<T extends ContentDetails, S extends AbstractContentSuggestionOracle<T>, B extends AbstractContentSearch<T, S>>
        extends PillBox<T, S, B> {

    /**
     * Passes a selected project to setProject so that later suggestions are scoped to that
     * project.
     */
    private class ProjectSelectionHandler implements SelectionHandler<Project> {
        @Override
        public void onSelection(SelectionEvent<Project> event) {
            setProject(event.getSelectedItem());
        }
    }

    /**
     * Typed text yields no items here.
     */
    @Override
    public List<? extends T> getTypedItems(String bufferedValue) {
        // Returns null rather than an empty list, so callers must handle null.
        return null;
    }

    private ProjectSelectionHandler projectSelectionHandler;

    /**
     * The handler is created lazily and then reused, so every caller receives the same instance.
     */
    public SelectionHandler<Project> getProjectSelectionHandler() {
        if (projectSelectionHandler == null) projectSelectionHandler = new ProjectSelectionHandler();
        return projectSelectionHandler;
    }

    protected AbstractContentPillBox(B search, DisplayValuePairProvider<? super T> pair) {
        super(search, pair);
        // With accept-on-blur set, pending input is accepted when focus leaves the box.
        setAcceptOnBlur(true);
    }


    public void setProject(Project contextProject) {
        input.setContextProject(contextProject);
    }
    

    @Override
    public String getValueData() {
        // Values are joined with a trailing space after each one; for example, "a" and "b" give "a
        // b ", and no values give "".
        StringBuilder sb = new StringBuilder();
        ArrayList<String> values = getValues();
        for (String value : values) {
            sb.append(value);
            sb.append(' ');
        }
        return sb.toString();
    }

    /**
     * Keeps the focus in the search box and drops any pending suggestion request after a selection.
     */
    @Override
    public void onSelection(SelectionEvent<T> event) {
        // The pending suggestion request is dropped after the selection, so a late reply cannot
        // reopen the suggestion list.
        super.onSelection(event);
        input.setFocus(true);
        input.oracle.ignorePendingSuggestionRequest();
    }

}
