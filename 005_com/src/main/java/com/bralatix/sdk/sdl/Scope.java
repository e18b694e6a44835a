package com.bralatix.sdk.sdl;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.IdCollectionSet;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.Logo;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.view.OnThisPage;
import com.bralatix.sdk.view.Section;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.Map;
import java.util.function.Supplier;

/**
 * Maintains the state of the SDL scope.  This can is part
 * of the context but can be its own outside tag
 */
public interface Scope extends GetPutProperty {
    /**
     * The variable accessors fall back from the tag to its parents and then to global data. Global
     * and function-mapping members are per context, as their docs mark.
     */
    Scope create(Tag tag);

    Context getContext();

    Tag getTag();

    /**
     * A variable explicitly set to null counts as absent, the same as one never set.
     */
    default boolean hasVariable(String key) {
        if(this.getVariable(key) == null) {
            return false;
        }
        return true;
    }

    default boolean hasVariable(String key, Class<?> token) {
        if(this.getVariable(key, token) == null) {
            return false;
        }
        return true;
    }

    /**
     * Lookup a single variable on the tag, then tag
     * parents recursively, then on the global data bag
     * @param key the variable name
     */
    Object getVariable(String key);

    /**
     * Just like {@link #getVariable(String)}, but infers the assigned object as
     * {@code type} which means that an assignment compatible value is returned
     * if one exists.
     * @param key the variable name
     * @param type the type to check for
     * @return the assignment compatible value or {@code null} if none exists
     */
    default <T> T getVariable(String key, Class<T> type) {
        // Returns null when the value exists but is not assignment compatible with type, so null
        // does not by itself mean the variable is missing.
        return (T) ObjectsUtil.castIfAssignmentCompatible(this.getVariable(key), type);
    }

    /**
     * Set a single variable on the tag
     * @param key the variable name
     */
    void setVariable(String key, Object value);

    /**
     * Places a local entry holding a {@code null} for a variable in order to
     * prevent additional lookups to succeed.
     */
    void clearLocalVariable(String key);

    /**
     * Only set the entry if it it's present
     */
    boolean modifyVariable(String key, Object value);

    /**
     * Check the global data for entries.
     * @per-context
     */
    Object getGlobalVariable(String key);

    /**
     * Check the global data for entries and cast result to as;
     * similar to refined type casts.
     * @per-context
     */
    <T> T getGlobalVariable(String key, Class<T> as);

    /**
     * @per-context
     */
    void setGlobalVariable(String key, Object value);

    /**
     * @per-context
     */
    Map<String, String> getFunctionMapping();

    /**
     * A convenience method to get a reference to the current
     * CJournalRequest
     */
    CJournalRequest getCurrentJournalRequest();

    void setCurrentJournalRequest(CJournalRequest journalRequest);

    /**
     * return the current URL generator object
     */
    TractionUrlGenerator getCurrentUrlGenerator();

    void setCurrentUrlGenerator(TractionUrlGenerator generator);

    /**
     * return the current user object
     */
    User getCurrentUser();

    void setCurrentUser(User user);

    /**
     * return the current project object
     */
    Project getCurrentProject();

    void setCurrentProject(Project project);

    /**
     * return the current entry object
     */
    Entry getCurrentEntry();

    void setCurrentEntry(Entry entry);

    /**
     * return the current item object
     */
    Item getCurrentItem();

    void setCurrentItem(Item item);

    /**
     * return the current label object
     */
    Label getCurrentLabel();

    void setCurrentLabel(Label label);

    /**
     * return the current reference object
     */
    Reference getCurrentReference();

    void setCurrentReference(Reference ref);

    /**
     * return the current attachment object
     */
    Attachment getCurrentAttachment();

    void setCurrentAttachment(Attachment attachment);

    /**
     * return the current file object
     */
    File getCurrentFile();

    void setCurrentFile(File file);

    /**
     * return the current logo object
     */
    default Logo getCurrentLogo() {
       return this.getContext().getLogo();
    }

    default IdCollectionSet getCurrentCollectionSet() {
       // Calls getCurrentUser() without a null check, so a missing current user throws
       // NullPointerException here.
       return this.getCurrentUser().getIdCollections(this.getContext());
    }

    /**
     * return the current tokenRenderer object
     */
    TokenRenderer getCurrentTokenRenderer();

    /**
     * Get the current section in the view (this is used by the help dialogs
     * and by the embedded view generation to create a navigation pane)
     *
     * if this section is set using the scope setters then on close the section will
     * be appended to the view for rendering it
     */
    Section getCurrentSection();

    /**
     * Set the topmost section
     */
    void setCurrentSection(final Section section);

    /**
     * Get the data associated with the given SDK type from this Scope instance.
     */
    <T> T getCurrent(Class<T> type);

    /**
     * Bind an implementation for the given SDK type, this binding will affect
     * all scopes being created from this instance.
     */
    <T> void setCurrent(Class<T> type, T obj);

    /**
     * Bind an implementation for the given SDK type, this binding will affect
     * only this scope and the scopes being built on top of this scope.
     */
    <T> T getAndSetCurrentLocal(Class<T> type, T obj);

    /**
     * Clears the binding by setting null, which goes through setCurrent and so affects scopes
     * created from this one.
     */
    default <T> void removeCurrent(Class<T> cls) {
        this.setCurrent(cls, null);
    }

    /**
     * Get the data associated with the given SDK type from the global context.
     */
    <T> T getCurrentGlobal(Class<T> type);

    /**
     * Bind an implementation for the given SDK type to the global context.
     */
    <T> void setCurrentGlobal(Class<T> type, T obj);

    /**
     * Appends a stack trace of the scope to the given builder.
     * @per-context
     */
    void buildStackTrace(StringBuilder sb);

    /**
     * Scan up the scope tree for being within a 'function'
     */
    Scope findFunctionScope(String name);

    void setFunctionName(String name);

    String getFunctionName();

    /**
     * Get the properties of the given loop scope parent.
     */
    ReadOnlyLoopState getLoopState();

    /**
     * Internal method, do not use.
     */
    ReadWriteLoopState getReadWriteLoopState();

    /**
     * Get the current page section identifier in a view.
     */
    OnThisPage getCurrentOnThisPage();

    /**
     * Fixed to return "scope".
     */
    @Override
    default String getName() {
        return "scope";
    }

    /**
     * Delegates to {@link #setVariable(String, Object)}.
     */
    @Override
    default void putProperty(String key, String value)
    {
        this.setVariable(key, value);
    }

    @Beta
    void clearLocalVariables();

    @Beta
    void clearGlobalVariables();

    /**
     * Like {@link #getCurrent(Class)}, but creates the object if absent
     */
    default <T> T getOrCreateCurrent(Class<T> type,
                                     Supplier<? extends T> creator) {
        // A null result from the creator is returned but not stored, so the creator runs again on
        // the next call.
        T value = this.getCurrent(type);
        if(value == null) {
            value = creator.get();
            if(value != null) {
                this.setCurrent(type, value);
            }
        }
        return value;
    }
}
