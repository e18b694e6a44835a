/*
 * Base class for a list box that selects an entry, with the list of choices reloaded whenever a
 * linked project field selects a different project. A SingleSelector wraps the list box and labels
 * each item as the project name, a "|" and the title. render fills the list from form data, while
 * refreshItems swaps in a loading item and asks the subclass's refresh for new items.
 * onSuccessfulRefresh then rebuilds the list and restores the earlier selection. setProjectField
 * must be called before getCurrentProject, and project changes trigger a refresh only after render
 * has run once.
 */
package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.logical.shared.HasSelectionHandlers;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.ListBox;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.UpdatedFormData;
import com.bralatix.gwt.traction.client.DisplayValuePairProvider;
import com.bralatix.gwt.traction.client.EntryDetails;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.TractionId;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.traction.client.controls.SingleSelector;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.ParseProperty;
import com.bralatix.gwt.traction.client.rpc.AsyncSuccessCallback;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class AbstractEntryLabelSelectorField<T extends EntryDetails> extends Field<ListBox> implements HasSelectionHandlers<T> {

    private final class ProjectFieldSelectionHandler implements SelectionHandler<Project> {
        @Override public final void onSelection(final SelectionEvent<Project> event) {
            onProjectSelected(event.getSelectedItem());
        }
    }

    private final class DefaultRefreshItemsCallback extends AsyncSuccessCallback<ArrayList<T>> {

        private final T selectedValue;

        private DefaultRefreshItemsCallback(final T selectedValue) {
            this.selectedValue=selectedValue;
        }

        @Override public final void onSuccess(final ArrayList<T> results) {
            onSuccessfulRefresh(selectedValue,results);
        }
    }

    private final class EntryLabelDisplayValuePairProvider implements DisplayValuePairProvider<T> {

        /**
         * A "|" in the title is doubled before the project prefix is added, so the single "|"
         * separating prefix and title stays unambiguous. Truncation counts the doubled characters:
         * with maxLength 33, a 40-character title becomes its first 30 characters plus "...", 33
         * in total. Titles of null yield a null label.
         */
        @Override public final String getDisplayText(final T goal) {
            String title=goal.getTitleText();
            if (title==null) return null;
            title=title.replace("|","||");
            if (maxLength>0 && title.length()>maxLength) title=title.substring(0,maxLength-3)+"...";
            final TractionId id=goal.getId();
            if (id!=null) title=id.getProject().getDisplayName()+"|"+title;
            return title;
        }

        @Override public final String getValue(final T goal) {
            return goal.getValue();
        }
    }

    private final SingleSelector<T> select;
    protected ProjectField projectField;
    /**
     * A value of zero or less turns truncation off; applyAttributes replaces the default of 33
     * with the "maxlength" attribute when one is given.
     */
    private int maxLength=33;
    private Project currentProject;
    /**
     * Set by render; until then a project selection only records the project and loads no items.
     */
    protected boolean didRender;


    @Override public void applyAttributes(final Form form, final GetProperty get, final String defaultClass) {
        super.applyAttributes(form, get, defaultClass);
        maxLength=ParseProperty.asInteger(get,"maxlength",maxLength);
    }

    public AbstractEntryLabelSelectorField(final String name, final ListBox box) {
        super(name, box);

        select=new SingleSelector<>(widget,new EntryLabelDisplayValuePairProvider());
    }

    @Override public HandlerRegistration addSelectionHandler(final SelectionHandler<T> handler) {
        return select.addSelectionHandler(handler);
    }

    public abstract T getBlank();
    public abstract T getLoading();

    public abstract void refresh(AsyncCallback<ArrayList<T>> callback);

    protected void reset() {
        select.clear();
        addBlank();
    }

    private void addBlank() {
        select.add(getBlank(),false);
    }

    private void addLoading() {
        select.add(getLoading(),false);
    }

    /**
     * An item whose value is null or empty counts as the blank entry and is not remembered. Any
     * other selection is passed to the callback, which re-adds it as selected after the list is
     * reloaded.
     */
    protected void refreshItems() {
        final T value=select.getValue();
        T currentValueIfNotBlank=value;
        if (currentValueIfNotBlank!=null && (currentValueIfNotBlank.getValue()==null || currentValueIfNotBlank.getValue().isEmpty())) {
            currentValueIfNotBlank=null;
        }
        select.clear();
        addLoading();
        refresh(new DefaultRefreshItemsCallback(currentValueIfNotBlank));
    }

    /**
     * The blank item always comes first. An item from data.data under this field's name is
     * selected only when its value equals the form value for the name, so a missing value leaves
     * only the blank state.
     */
    @Override public void render(final FormData data) {
        final String value=data.values.get(name);
        addBlank();
        GWT.log("AbstractEntryLabelSelector.set: currentProject="+currentProject);
        final ArrayList<ViewContent> list=data.data.get(name);
        if (list!=null) {
            for (final ViewContent cur : list) {
                final T item=(T)cur;
                final boolean selected=(value!=null && value.equals(item.getValue()));
                select.add(item,selected);
            }
        }
        didRender=true;
    }

    /**
     * Reselects by the new value only when it differs from the current one, or when there is no
     * current value; an equal value leaves the selection untouched.
     */
    @Override public void update(final UpdatedFormData updatedValues) {
        final String newValue=updatedValues.values.get(name);
        // With no selection, or a null value, the current value counts as null.
        final T currentItem=select.getValue();
        final String currentValue=currentItem==null ? null : currentItem.getValue();
        if (currentValue==null || !currentValue.equals(newValue)) select.selectByValue(updatedValues.values.get(name));
    }

    /**
     * Adds no entry for this field when nothing is selected.
     */
    @Override public void submit(final HashMap<String,String> values) {
        final T value=select.getValue();
        if (value!=null) values.put(name,value.getValue());
    }

    @Override public boolean isSpecified() {
        final T value=select.getValue();
        final String valueValue=value.getValue();
        return valueValue!=null && valueValue.length()>0;
    }

    /**
     * Also caches the project in currentProject, which onProjectSelected compares against.
     * projectField must already be set.
     */
    protected Project getCurrentProject() {
        final Project project=projectField.getProject();
        currentProject=project;
        return project;
    }

    /**
     * Subscribes to the project field, so each project selection runs onProjectSelected.
     */
    public void setProjectField(final ProjectField field) {
        projectField=field;
        field.addSelectionHandler(new ProjectFieldSelectionHandler());
    }


    /**
     * reset clears the loading item and adds the blank item, and the results follow. The list box
     * is enabled again because a cleared project disables it. The remembered selection is appended
     * last as the selected item.
     */
    private final void onSuccessfulRefresh(final T selectedValue,final ArrayList<T> results) {
        reset();
        select.add(results,false);
        widget.setEnabled(true);
        GWT.log("AbstractEntryLabelSelector.refreshItems: currentProject="+currentProject);
        if (selectedValue!=null) {
            select.add(selectedValue,true);
        }
    }

    private final void onProjectSelected(final Project project) {

        // If no project is selected, reset and disable the combo-box
        if (project==null) {
            currentProject=null;
            reset();
            widget.setEnabled(false);
            return;
        }


        // Reselecting the current project does no reload, since equals compares it with the cached
        // project.
        if (project.equals(currentProject)) return;
        currentProject=project;
        if (didRender) refreshItems();
    }
}
