/*
 * Fans each listener callback out to every search engine that passes a filter, so subclasses write
 * per-engine reactions without writing the loop themselves. Each public callback is final. It
 * looks up the engine list in the server configuration, keeps the engines accepted by the
 * predicate from getFilter, and calls the matching two-argument hook once per engine, in iteration
 * order. The two-argument hooks do nothing by default, so a subclass overrides only the events it
 * needs. No state is kept between events, because the engine list is looked up again on every
 * callback.
 */
package com.bralatix.search.shared.view;

import com.google.common.collect.Iterables;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.event.BeforeEraseEvent;
import com.bralatix.sdk.event.DirectoryCreateEvent;
import com.bralatix.sdk.event.EditEvent;
import com.bralatix.sdk.event.EmailEvent;
import com.bralatix.sdk.event.EraseEvent;
import com.bralatix.sdk.event.FileCreateEvent;
import com.bralatix.sdk.event.FileDeleteEvent;
import com.bralatix.sdk.event.FileEditEvent;
import com.bralatix.sdk.event.FileMoveEvent;
import com.bralatix.sdk.event.FileStatusChangeEvent;
import com.bralatix.sdk.event.HideEvent;
import com.bralatix.sdk.event.InitEvent;
import com.bralatix.sdk.event.LockEvent;
import com.bralatix.sdk.event.PostEvent;
import com.bralatix.sdk.event.ProjectActiveToggleEvent;
import com.bralatix.sdk.event.ProjectCreateEvent;
import com.bralatix.sdk.event.ProjectDeleteEvent;
import com.bralatix.sdk.event.ProjectNameEditEvent;
import com.bralatix.sdk.event.ProjectSettingsEditEvent;
import com.bralatix.sdk.event.PublishEvent;
import com.bralatix.sdk.event.ReclassifyEvent;
import com.bralatix.sdk.event.ShowEvent;
import com.bralatix.sdk.event.SimpleEventListener;
import com.bralatix.sdk.event.UnlockEvent;
import com.bralatix.sdk.event.UnpublishEvent;
import com.bralatix.sdk.event.UserActiveToggleEvent;
import com.bralatix.sdk.event.UserCreateEvent;
import com.bralatix.sdk.event.UserNameEditEvent;
import com.bralatix.sdk.event.UserSettingsEditEvent;
import com.bralatix.sdk.search.SearchEngine;

import java.util.function.Predicate;

/**
 * Ensures that the SimpleEventListener calls to the subclass for each search
 * engine in the current configuration.
 */
public abstract class ForEachSearchEngineSimpleEventListener extends SimpleEventListener {
    /**
     * Builds the engine set for one event. It goes back to the server configuration singleton each
     * time, so an engine added to or removed from the search factory shows up in the next event
     * without any cached list here.
     */
    private final Iterable<SearchEngine<?, ?>> getSearchEngines() {
        // Iterables.filter returns a lazy view, so the predicate is tested while the caller's for
        // loop runs, not here. getFilter() itself is called once per invocation, when the method
        // reference is created, so one event uses one predicate instance for all engines.
        return Iterables.filter(
                    ServerConfiguration.getInstance().getSearchFactory().getAllSearchEngines(),
                    getFilter()::test);
    }

    /**
     * Subclasses override this to widen or narrow which engines receive hooks. The predicate is
     * applied to every engine from getAllSearchEngines, so a predicate that accepts everything
     * reaches unconfigured engines too.
     */
    protected Predicate<? super SearchEngine<?, ?>> getFilter() {
        // By default only engines that pass SearchEngine.CONFIGURED_ENGINES_ONLY are visited. For
        // example, with three engines of which two pass, each event triggers two hook calls.
        return SearchEngine.CONFIGURED_ENGINES_ONLY;
    }

    /**
     * Every single-argument callback is final, so a subclass cannot bypass the per-engine loop. It
     * must override the two-argument overload instead, and trying to override this signature fails
     * to compile.
     */
    @Override
    public final void init(InitEvent e) throws AuthenticationException {
        // If no engine passes the filter, the loop body never runs and the event is silently
        // ignored by this listener.
        for (SearchEngine<?, ?> engine : getSearchEngines()) {
            init(e, engine);
        }
    }

    @Override
    public final void entryPosted(PostEvent e) throws AuthenticationException {
        // Each engine gets the same event object. With engines A and B passing the filter,
        // entryPosted(e, A) runs and then entryPosted(e, B) runs, one after the other on the
        // calling thread.
        for (SearchEngine<?, ?> engine : getSearchEngines()) {
            // If a hook throws, whether AuthenticationException or an unchecked exception, the
            // loop stops and the exception reaches the caller. Engines later in the order then
            // never see this event.
            entryPosted(e, engine);
        }
    }

    @Override
    public final void entryEdited(EditEvent e) throws AuthenticationException {
        for (SearchEngine<?, ?> engine : getSearchEngines()) {
            entryEdited(e, engine);
        }
    }

    @Override
    public final void entriesErased(EraseEvent e) throws AuthenticationException {
        for (SearchEngine<?, ?> engine : getSearchEngines()) {
            entriesErased(e, engine);
        }
    }
    
    /**
     * This dispatcher loops exactly like the others. Any ordering relative to the erase itself
     * comes from whoever fires the event, not from this class.
     */
    @Override
    public final void entryAboutToBeErased(BeforeEraseEvent e) throws AuthenticationException {
        for (SearchEngine<?, ?> engine : getSearchEngines()) {
            entryAboutToBeErased(e, engine);
        }
    }

    @Override
    public final void entriesEmailed(EmailEvent e) throws AuthenticationException {
        for (SearchEngine<?, ?> engine : getSearchEngines()) {
            entriesEmailed(e, engine);
        }
    }

    @Override
    public final void entriesReclassified(ReclassifyEvent e) throws AuthenticationException {
        for (SearchEngine<?, ?> engine : getSearchEngines()) {
            entriesReclassified(e, engine);
        }
    }

    @Override
    public final void entriesPublished(PublishEvent e) throws AuthenticationException {
        for (SearchEngine<?, ?> engine : getSearchEngines()) {
            entriesPublished(e, engine);
        }
    }

    @Override
    public final void entriesUnpublished(UnpublishEvent e) throws AuthenticationException {
        for (SearchEngine<?, ?> engine : getSearchEngines()) {
            entriesUnpublished(e, engine);
        }
    }

    @Override
    public final void entriesLocked(LockEvent e) throws AuthenticationException {
        for (SearchEngine<?, ?> engine : getSearchEngines()) {
            entriesLocked(e, engine);
        }
    }

    @Override
    public final void entriesUnlocked(UnlockEvent e) throws AuthenticationException {
        for (SearchEngine<?, ?> engine : getSearchEngines()) {
            entriesUnlocked(e, engine);
        }
    }

    @Override
    public final void entriesHidden(HideEvent e) throws AuthenticationException {
        for (SearchEngine<?, ?> engine : getSearchEngines()) {
            entriesHidden(e, engine);
        }
    }

    @Override
    public final void entriesShown(ShowEvent e) throws AuthenticationException {
        for (SearchEngine<?, ?> engine : getSearchEngines()) {
            entriesShown(e, engine);
        }
    }
    
    /**
     * The file, directory, user and project dispatchers below follow the same pattern as the entry
     * ones: same filter, same order, same stop-on-exception behaviour.
     */
    @Override
    public final void fileCreated(FileCreateEvent e) throws AuthenticationException {
        for (SearchEngine<?, ?> engine : getSearchEngines()) {
            fileCreated(e, engine);
        }
    }

    @Override
    public final void fileEdited(FileEditEvent e) throws AuthenticationException {
        for (SearchEngine<?, ?> engine : getSearchEngines()) {
            fileEdited(e, engine);
        }
    }

    @Override
    public final void fileDeleted(FileDeleteEvent e) throws AuthenticationException {
        for (SearchEngine<?, ?> engine : getSearchEngines()) {
            fileDeleted(e, engine);
        }
    }

    /**
     * The inherited callback is named fileMove, but it forwards to the hook named fileMoved. A
     * subclass must override fileMoved(FileMoveEvent, SearchEngine), because a method named
     * fileMove with two arguments would never be called.
     */
    @Override
    public final void fileMove(FileMoveEvent e) throws AuthenticationException {
        for (SearchEngine<?, ?> engine : getSearchEngines()) {
            // This is the one place where the dispatcher and hook names differ, so renaming either
            // side needs care to keep them paired.
            fileMoved(e, engine);
        }
    }
    
    @Override
    public final void fileStatusChanged(FileStatusChangeEvent e) throws AuthenticationException {
        for (SearchEngine<?, ?> engine : getSearchEngines()) {
            fileStatusChanged(e, engine);
        }
    }

    @Override
    public final void directoryCreated(DirectoryCreateEvent e) throws AuthenticationException {
        for (SearchEngine<?, ?> engine : getSearchEngines()) {
            directoryCreated(e, engine);
        }
    }

    @Override
    public final void userCreated(UserCreateEvent e) throws AuthenticationException {
        for (SearchEngine<?, ?> engine : getSearchEngines()) {
            userCreated(e, engine);
        }
    }

    @Override
    public final void userSettingsChanged(UserSettingsEditEvent e) throws AuthenticationException {
        for (SearchEngine<?, ?> engine : getSearchEngines()) {
            userSettingsChanged(e, engine);
        }
    }

    @Override
    public final void userNameChanged(UserNameEditEvent e) throws AuthenticationException {
        for (SearchEngine<?, ?> engine : getSearchEngines()) {
            userNameChanged(e, engine);
        }
    }

    @Override
    public final void userActiveStatusToggled(UserActiveToggleEvent e) throws AuthenticationException {
        for (SearchEngine<?, ?> engine : getSearchEngines()) {
            userActiveStatusToggled(e, engine);
        }
    }

    /**
     * Project events are dispatched per engine in the same way as user events, so an engine
     * filtered out by getFilter misses the project change as well.
     */
    @Override
    public final void projectCreated(ProjectCreateEvent e) throws AuthenticationException {
        for (SearchEngine<?, ?> engine : getSearchEngines()) {
            projectCreated(e, engine);
        }
    }

    @Override
    public final void projectSettingsChanged(ProjectSettingsEditEvent e) throws AuthenticationException {
        for (SearchEngine<?, ?> engine : getSearchEngines()) {
            projectSettingsChanged(e, engine);
        }
    }

    @Override
    public final void projectNameChanged(ProjectNameEditEvent e) throws AuthenticationException {
        for (SearchEngine<?, ?> engine : getSearchEngines()) {
            projectNameChanged(e, engine);
        }
    }

    @Override
    public final void projectActiveStatusToggled(ProjectActiveToggleEvent e) throws AuthenticationException {
        // The per-engine hook it calls is empty by default, and subclasses may override it to
        // react to this event.
        for (SearchEngine<?, ?> engine : getSearchEngines()) {
            projectActiveStatusToggled(e, engine);
        }
    }

    @Override
    public final void projectDeleted(ProjectDeleteEvent e) throws AuthenticationException {
        for (SearchEngine<?, ?> engine : getSearchEngines()) {
            projectDeleted(e, engine);
        }
    }



    /**
     * The per-engine hooks start here. Each is an empty no-op, so an engine that a subclass does
     * not handle simply ignores that event. Overrides may throw AuthenticationException, which
     * ends dispatch to the remaining engines.
     */
    protected void init(InitEvent e, SearchEngine<?, ?> engine) throws AuthenticationException {
        
    }
    
    protected void entryPosted(PostEvent e, SearchEngine<?, ?> engine) throws AuthenticationException {
        
    }

    protected void entryEdited(EditEvent e, SearchEngine<?, ?> engine) throws AuthenticationException {
        
    }

    protected void entriesErased(EraseEvent e, SearchEngine<?, ?> engine) throws AuthenticationException {
        
    }
    
    protected void entryAboutToBeErased(BeforeEraseEvent e, SearchEngine<?, ?> engine) throws AuthenticationException {
        
    }

    protected void entriesEmailed(EmailEvent e, SearchEngine<?, ?> engine) throws AuthenticationException {
        
    }

    protected void entriesReclassified(ReclassifyEvent e, SearchEngine<?, ?> engine) throws AuthenticationException {
        
    }

    protected void entriesPublished(PublishEvent e, SearchEngine<?, ?> engine) throws AuthenticationException {
        
    }

    protected void entriesUnpublished(UnpublishEvent e, SearchEngine<?, ?> engine) throws AuthenticationException {
        
    }

    protected void entriesLocked(LockEvent e, SearchEngine<?, ?> engine) throws AuthenticationException {
        
    }

    protected void entriesUnlocked(UnlockEvent e, SearchEngine<?, ?> engine) throws AuthenticationException {
        
    }

    protected void entriesHidden(HideEvent e, SearchEngine<?, ?> engine) throws AuthenticationException {
        
    }

    protected void entriesShown(ShowEvent e, SearchEngine<?, ?> engine) throws AuthenticationException {
        
    }

    /**
     * File hooks get the engine as well as the event, so one override can act differently per
     * engine, for example by checking the engine passed in.
     */
    protected void fileCreated(FileCreateEvent e, SearchEngine<?, ?> engine) throws AuthenticationException {
        
    }

    protected void fileEdited(FileEditEvent e, SearchEngine<?, ?> engine) throws AuthenticationException {
        
    }

    protected void fileDeleted(FileDeleteEvent e, SearchEngine<?, ?> engine) throws AuthenticationException {
        
    }

    /**
     * The parameter is named event rather than e like its siblings. Overrides match on parameter
     * types, so the name has no effect on dispatch.
     */
    protected void fileMoved(FileMoveEvent event, SearchEngine<?, ?> engine) throws AuthenticationException {
        
    }

    protected void fileStatusChanged(FileStatusChangeEvent e, SearchEngine<?, ?> engine) throws AuthenticationException {
        
    }

    protected void directoryCreated(DirectoryCreateEvent e, SearchEngine<?, ?> engine) throws AuthenticationException {
        
    }

    /**
     * User hooks take the same event instance the inherited callback received. Any change a hook
     * makes to that object is seen by hooks for later engines in the same loop.
     */
    protected void userCreated(UserCreateEvent e, SearchEngine<?, ?> engine) throws AuthenticationException {
        
    }

    protected void userSettingsChanged(UserSettingsEditEvent e, SearchEngine<?, ?> engine) throws AuthenticationException {
        
    }

    protected void userNameChanged(UserNameEditEvent e, SearchEngine<?, ?> engine) throws AuthenticationException {
        
    }

    protected void userActiveStatusToggled(UserActiveToggleEvent e, SearchEngine<?, ?> engine) throws AuthenticationException {
        
    }

    protected void projectCreated(ProjectCreateEvent e, SearchEngine<?, ?> engine) throws AuthenticationException {
        
    }

    protected void projectSettingsChanged(ProjectSettingsEditEvent e, SearchEngine<?, ?> engine) throws AuthenticationException {
        
    }

    protected void projectNameChanged(ProjectNameEditEvent e, SearchEngine<?, ?> engine) throws AuthenticationException {
        
    }

    protected void projectActiveStatusToggled(ProjectActiveToggleEvent e, SearchEngine<?, ?> engine) throws AuthenticationException {
        
    }
    
    /**
     * This is the last hook. Adding a new event type means adding both a final dispatcher above
     * and an empty overload here, or subclasses get nothing to override.
     */
    protected void projectDeleted(ProjectDeleteEvent e, SearchEngine<?, ?> engine) throws AuthenticationException {
        
    }
}
