/*
 * Edits an ordered list of entries held in an OrderedSelect, filling it from SDK service calls or
 * from entries picked in the entry search box. Panels such as selectdiv, collections, entrySearch
 * and error are reached through this and are not declared here. Each load goes through an async
 * callback that replaces the current selection with the new entries, then calls doAutoHide so the
 * list and its controls hide whenever the list is empty. A failed call shows its message in the
 * error element.
 */
package com.bralatix.gwt.traction.client.controls;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.http.client.URL;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.bralatix.gwt.traction.client.DisplayValuePair;
import com.bralatix.gwt.traction.client.EntryDetails;
import com.bralatix.gwt.traction.client.ObviousDisplayValuePairProvider;
import com.bralatix.gwt.traction.client.rpc.SdkServiceAsync;
import com.bralatix.gwt.traction.client.rpc.ServiceFactory;

import java.util.ArrayList;

public class ChildrenEditor extends AbstractChildrenEditor implements SelectionHandler<EntryDetails> {

    private static final SdkServiceAsync sdk() {
        return ServiceFactory.getSdkService();
    }

    /**
     * Shared failure handling: the exception message is written as plain text into error, which is
     * then shown.
     */
    private abstract class ChildrenEditorCallback<T> implements AsyncCallback<T> {
        public void onFailure(Throwable t) {
            error.getElement().setInnerText(t.getMessage());
            error.setVisible(true);
        }
    }

    private final class CollectionsLoadCallback extends ChildrenEditorCallback<ArrayList<String>> {
        /**
         * Replaces the collection choices; a null result leaves the list empty.
         */
        public void onSuccess(ArrayList<String> names) {
            ChildrenEditor.this.collections.clear();
            if (names != null) {
                for (String name : names) {
                    ChildrenEditor.this.collections.addItem(name);
                }
            }
        }
    }

    private final class CollectionFromDataCallback extends ChildrenEditorCallback<ArrayList<DisplayValuePair>> {
        private final boolean selectItems;
        private CollectionFromDataCallback(final boolean selectItems) {
            this.selectItems = selectItems;
        }
        /**
         * The flag given to addData decides whether the entries arrive selected, and making dirty
         * is enabled only once they arrive. A null result changes nothing.
         */
        public void onSuccess(ArrayList<DisplayValuePair> entries) {
            if (entries != null) {
                select.selector.selectNone();
                select.selector.add(entries, this.selectItems);
                select.setEnableMakeDirty(true);
                doAutoHide();
            }
        }
    }

    private final class GetCollectionCallback extends ChildrenEditorCallback<ArrayList<DisplayValuePair>> {
        /**
         * Entries from a named collection always arrive selected and leave the dirty setting
         * untouched.
         */
        public void onSuccess(ArrayList<DisplayValuePair> entries) {
            if (entries != null) {
                select.selector.selectNone();
                select.selector.add(entries, true);
                doAutoHide();
            }
        }
    }

    private final class SelectedValueChangeHandler implements ChangeHandler {
        public final void onChange(final ChangeEvent event) {
            GWT.log("children changed: " + select.selector.getValueData(), null);
        }
    }

    private final OrderedSelect<DisplayValuePair> select = new OrderedSelect<DisplayValuePair>(new ObviousDisplayValuePairProvider<DisplayValuePair>());

    private String fqid;

    /**
     * Loading collection names is started last, after the select and search box are wired; the
     * reply comes later through CollectionsLoadCallback.
     */
    public ChildrenEditor() {
        this.selectdiv.add(select);
        select.select.addChangeHandler(new SelectedValueChangeHandler());
        updateReferencesVisible();
        initEntrySearch();
        loadCollections();
    }

    public void onSelection(SelectionEvent<EntryDetails> event) {
        // The picked entry becomes the only selected row, then the search box is emptied for the
        // next pick.
        EntryDetails value = event.getSelectedItem();
        GWT.log("onValueChange: " + value.getId().getName() + ": " + value.getTitleText(), null);
        addEntry(value);
        this.entrySearch.clear();
    }

    public void setFqid(String fqid) {
        this.fqid = fqid;
        updateReferencesVisible();
    }

    private void updateReferencesVisible() {
        // References can only be added once an fqid has been set.
        this.addReferencesDiv.setVisible(this.fqid != null);
    }

    public void setProj(String proj) {
        this.entrySearch.oracle().setProj(proj);
    }

    private void initEntrySearch() {
        this.entrySearch.oracle().setFindByPageName(true);
        this.entrySearch.addSelectionHandler(this);
        this.entrySearch.oracle().setResultSdlDisplayTemplate("com.bralatix.sdl.gwtrpc.data.search#entry-basic");
    }

    private void loadCollections() {
        sdk().getCollectionNames(new CollectionsLoadCallback());
    }

    public void doAutoHide() {
        // Hides the list and its controls when the select has no items and shows them otherwise.
        boolean isEmpty = this.select.selector.getItemCount() == 0;
        this.selectdiv.setVisible(!isEmpty);
        this.childcontrols.setVisible(!isEmpty);
    }

    public String getData() {
        return this.select.selector.getValueData();
    }

    public int getCount() {
        return this.select.selector.getItemCount();
    }

    @Override
    public void selectAllClick(ClickEvent event) {
        this.select.selector.selectAll();
    }

    @Override
    public void removeClick(ClickEvent event) {
        this.select.selector.removeSelected();
        doAutoHide();
    }

    public void addData(String data, boolean selectItems) {
        // Data is URL-decoded before it is sent; with no data, making dirty is enabled at once
        // instead of in the callback. doAutoHide runs now on the current contents and again when
        // the reply lands.
        if (data != null && data.length() > 0) {
            GWT.log("addData: " + data, null);
            data = URL.decodeComponent(data);
            sdk().getCollectionFromData(data, new CollectionFromDataCallback(selectItems));
        } else {
            this.select.setEnableMakeDirty(true);
        }
        doAutoHide();
    }

    @Override
    public void addCollectionClick(ClickEvent event) {
        int index = this.collections.getSelectedIndex();
        // A negative index means nothing is chosen, so no call is made.
        if (index >= 0) {
            String name = this.collections.getValue(index);
            sdk().getCollection(name, new GetCollectionCallback());
        }
    }

    /**
     * Adds the specified {@link EntryDetails} to the list as the only selected item.
     */
    public void addEntry(final EntryDetails details) {
        this.select.selector.selectNone();
        select.selector.add(DisplayValuePair.copy(details), true);
        doAutoHide();
    }

    @Override
    public void addReferencesClick(ClickEvent event) {
        
    }

    @Override
    public void moreClick(ClickEvent event) {
        // Swaps the show-more link for the extra controls.
        this.showmore.setVisible(false);
        this.addmore.setVisible(true);
    }

    public void makeHidden(String hiddenInputName, boolean makeDirty) {
        this.select.makeHidden(hiddenInputName, makeDirty);
    }
}
