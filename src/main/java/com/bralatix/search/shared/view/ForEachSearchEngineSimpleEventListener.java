/*
 * Turns each platform event callback into a series of calls to a matching protected hook, one call
 * per selected search engine, so a subclass can write engine-specific logic without looping
 * itself. Every final handler gets a fresh engine sequence from getSearchEngines, which reads the
 * search factory through the server configuration and applies getFilter. The handler then passes
 * the same event object, along with each engine in turn, to the hook. The class keeps no fields of
 * its own; its only shared inputs are the server configuration singleton and whatever getFilter
 * returns. Engines are visited in the order the factory's collection streams them, and any
 * unchecked exception from a hook ends the loop just as an AuthenticationException does.
 */
package com.bralatix.search.shared.view;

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
import com.bralatix.sdk.view.ViewAssembly;

import java.util.function.Predicate;

/**
 * Fans each platform event out to a per-engine hook for every engine that passes getFilter. The
 * public handlers are final, so subclasses override only the two-argument hooks, which default to
 * doing nothing. Engines are handled in sequence, and an AuthenticationException from one engine
 * skips the rest for that event.
 */
public abstract class ForEachSearchEngineSimpleEventListener extends SimpleEventListener {
    /**
     * Returns a lazy view rather than a list: nothing is fetched until a handler's for loop asks
     * for the iterator, and getFilter is called at that moment too, so a predicate that depends on
     * current state is evaluated afresh for each event. If the factory yields no engines, or the
     * filter rejects them all, the loop body never runs and the event reaches no hook.
     */
    private final Iterable<SearchEngine> getSearchEngines() {
        // The Iterable re-queries the factory and reapplies the filter on every iteration. Each
        // event therefore sees the engines configured at the time it fires, not at construction.
        return () -> ServerConfiguration.getInstance().getSearchFactory().getAllSearchEngines().stream().filter(getFilter()).iterator();
    }

    /**
     * Only hands the assembly to the superclass and captures no engine list, so engines added to
     * the configuration after construction still receive later events.
     */
    public ForEachSearchEngineSimpleEventListener(ViewAssembly assembly) {
        super(assembly);
    }

    /**
     * Each engine's init hook receives the same InitEvent instance, so a hook that changed the
     * event would expose that change to every engine visited after it.
     */
    @Override
    public final void init(InitEvent e) throws AuthenticationException {
        for (final SearchEngine engine : getSearchEngines()) {
            // For example, with three configured engines of which the filter keeps two, this line
            // runs twice, in the factory's order, and the rejected engine is never passed to init.
            init(e, engine);
        }
    }

    @Override
    public final void entryPosted(PostEvent e) throws AuthenticationException {
        for (final SearchEngine engine : getSearchEngines()) {
            entryPosted(e, engine);
        }
    }

    @Override
    public final void entryEdited(EditEvent e) throws AuthenticationException {
        for (final SearchEngine engine : getSearchEngines()) {
            entryEdited(e, engine);
        }
    }

    @Override
    public final void entriesErased(EraseEvent e) throws AuthenticationException {
        // Like the other handlers, this one loops over getSearchEngines(), so getFilter is
        // applied to erase events.
        for (final SearchEngine engine : getSearchEngines()) {
            entriesErased(e, engine);
        }
    }

    /**
     * The before-erase and erase callbacks are separate handlers, and each builds its own engine
     * sequence, so a configuration change between the two calls can change which engines see each
     * event.
     */
    @Override
    public final void entryAboutToBeErased(BeforeEraseEvent e) throws AuthenticationException {
        for (final SearchEngine engine : getSearchEngines()) {
            entryAboutToBeErased(e, engine);
        }
    }

    @Override
    public final void entriesEmailed(EmailEvent e) throws AuthenticationException {
        for (final SearchEngine engine : getSearchEngines()) {
            entriesEmailed(e, engine);
        }
    }

    @Override
    public final void entriesReclassified(ReclassifyEvent e) throws AuthenticationException {
        for (final SearchEngine engine : getSearchEngines()) {
            entriesReclassified(e, engine);
        }
    }

    @Override
    public final void entriesPublished(PublishEvent e) throws AuthenticationException {
        for (final SearchEngine engine : getSearchEngines()) {
            entriesPublished(e, engine);
        }
    }

    @Override
    public final void entriesUnpublished(UnpublishEvent e) throws AuthenticationException {
        for (final SearchEngine engine : getSearchEngines()) {
            entriesUnpublished(e, engine);
        }
    }

    @Override
    public final void entriesLocked(LockEvent e) throws AuthenticationException {
        // Lock and unlock arrive through two independent handlers and hooks, so a subclass that
        // tracks lock state per engine has to override both to keep that state consistent.
        for (final SearchEngine engine : getSearchEngines()) {
            entriesLocked(e, engine);
        }
    }

    @Override
    public final void entriesUnlocked(UnlockEvent e) throws AuthenticationException {
        for (final SearchEngine engine : getSearchEngines()) {
            entriesUnlocked(e, engine);
        }
    }

    @Override
    public final void entriesHidden(HideEvent e) throws AuthenticationException {
        for (final SearchEngine engine : getSearchEngines()) {
            entriesHidden(e, engine);
        }
    }

    @Override
    public final void entriesShown(ShowEvent e) throws AuthenticationException {
        for (final SearchEngine engine : getSearchEngines()) {
            entriesShown(e, engine);
        }
    }

    @Override
    public final void fileCreated(FileCreateEvent e) throws AuthenticationException {
        for (final SearchEngine engine : getSearchEngines()) {
            fileCreated(e, engine);
        }
    }

    @Override
    public final void fileEdited(FileEditEvent e) throws AuthenticationException {
        // Like every handler here, this queries the factory even when the fileEdited hook is not
        // overridden, so an unused event still costs one factory lookup and a loop of empty calls.
        for (final SearchEngine engine : getSearchEngines()) {
            fileEdited(e, engine);
        }
    }

    @Override
    public final void fileDeleted(FileDeleteEvent e) throws AuthenticationException {
        for (final SearchEngine engine : getSearchEngines()) {
            fileDeleted(e, engine);
        }
    }

    @Override
    public final void fileMove(FileMoveEvent e) throws AuthenticationException {
        for (final SearchEngine engine : getSearchEngines()) {
            // The platform callback is named fileMove, while the per-engine hook is fileMoved.
            // Overriding fileMove here is not possible because it is final, so subclasses must
            // override fileMoved.
            fileMoved(e, engine);
        }
    }

    @Override
    public final void fileStatusChanged(FileStatusChangeEvent e) throws AuthenticationException {
        for (final SearchEngine engine : getSearchEngines()) {
            fileStatusChanged(e, engine);
        }
    }

    @Override
    public final void directoryCreated(DirectoryCreateEvent e) throws AuthenticationException {
        for (final SearchEngine engine : getSearchEngines()) {
            directoryCreated(e, engine);
        }
    }

    @Override
    public final void userCreated(UserCreateEvent e) throws AuthenticationException {
        for (final SearchEngine engine : getSearchEngines()) {
            userCreated(e, engine);
        }
    }

    @Override
    public final void userSettingsChanged(UserSettingsEditEvent e) throws AuthenticationException {
        for (final SearchEngine engine : getSearchEngines()) {
            userSettingsChanged(e, engine);
        }
    }

    @Override
    public final void userNameChanged(UserNameEditEvent e) throws AuthenticationException {
        for (final SearchEngine engine : getSearchEngines()) {
            userNameChanged(e, engine);
        }
    }

    @Override
    public final void userActiveStatusToggled(UserActiveToggleEvent e) throws AuthenticationException {
        for (final SearchEngine engine : getSearchEngines()) {
            userActiveStatusToggled(e, engine);
        }
    }

    @Override
    public final void projectCreated(ProjectCreateEvent e) throws AuthenticationException {
        for (final SearchEngine engine : getSearchEngines()) {
            projectCreated(e, engine);
        }
    }

    @Override
    public final void projectSettingsChanged(ProjectSettingsEditEvent e) throws AuthenticationException {
        // Project settings and project name edits come through different handlers, so logic that
        // should react to either kind of project change must be overridden in both hooks.
        for (final SearchEngine engine : getSearchEngines()) {
            projectSettingsChanged(e, engine);
        }
    }

    @Override
    public final void projectNameChanged(ProjectNameEditEvent e) throws AuthenticationException {
        for (final SearchEngine engine : getSearchEngines()) {
            projectNameChanged(e, engine);
        }
    }

    @Override
    public final void projectActiveStatusToggled(ProjectActiveToggleEvent e) throws AuthenticationException {
        for (final SearchEngine engine : getSearchEngines()) {
            projectActiveStatusToggled(e, engine);
        }
    }

    @Override
    public final void projectDeleted(ProjectDeleteEvent e) throws AuthenticationException {
        for (final SearchEngine engine : getSearchEngines()) {
            projectDeleted(e, engine);
        }
    }

    /**
     * Override to choose which engines receive events. The default keeps configured engines only,
     * and every handler applies it.
     */
    protected Predicate<? super SearchEngine> getFilter() {
        // An override must not return null, because Stream.filter rejects a null predicate, and
        // every handler would then throw NullPointerException before any hook runs.
        return SearchEngine.CONFIGURED_ENGINES_ONLY;
    }

    /**
     * All hooks from here down are empty, so a subclass overrides only the events it handles; an
     * engine reaching an unoverridden hook is simply passed over with no effect.
     */
    protected void init(InitEvent e, SearchEngine engine) throws AuthenticationException {
    }

    protected void entryPosted(PostEvent e, SearchEngine engine) throws AuthenticationException {
    }

    protected void entryEdited(EditEvent e, SearchEngine engine) throws AuthenticationException {
    }

    protected void entriesErased(EraseEvent e, SearchEngine engine) throws AuthenticationException {
    }

    protected void entryAboutToBeErased(BeforeEraseEvent e, SearchEngine engine) throws AuthenticationException {
    }

    protected void entriesEmailed(EmailEvent e, SearchEngine engine) throws AuthenticationException {
    }

    protected void entriesReclassified(ReclassifyEvent e, SearchEngine engine) throws AuthenticationException {
    }

    protected void entriesPublished(PublishEvent e, SearchEngine engine) throws AuthenticationException {
    }

    protected void entriesUnpublished(UnpublishEvent e, SearchEngine engine) throws AuthenticationException {
    }

    protected void entriesLocked(LockEvent e, SearchEngine engine) throws AuthenticationException {
    }

    protected void entriesUnlocked(UnlockEvent e, SearchEngine engine) throws AuthenticationException {
    }

    protected void entriesHidden(HideEvent e, SearchEngine engine) throws AuthenticationException {
    }

    protected void entriesShown(ShowEvent e, SearchEngine engine) throws AuthenticationException {
    }

    /**
     * The engine argument is the only way a hook can tell engines apart, so an override that
     * treats engines differently must inspect it itself rather than rely on call order.
     */
    protected void fileCreated(FileCreateEvent e, SearchEngine engine) throws AuthenticationException {
    }

    protected void fileEdited(FileEditEvent e, SearchEngine engine) throws AuthenticationException {
    }

    protected void fileDeleted(FileDeleteEvent e, SearchEngine engine) throws AuthenticationException {
    }

    /**
     * The hook subclasses implement for the platform's fileMove callback.
     */
    protected void fileMoved(FileMoveEvent event, SearchEngine engine) throws AuthenticationException {
    }

    /**
     * Runs once per filtered engine for each status change; if an earlier engine's hook throws,
     * this hook is not reached for the engines after it in that event.
     */
    protected void fileStatusChanged(FileStatusChangeEvent e, SearchEngine engine) throws AuthenticationException {
    }

    protected void directoryCreated(DirectoryCreateEvent e, SearchEngine engine) throws AuthenticationException {
    }

    /**
     * The user and project hooks follow the same pattern as the entry and file hooks: the same
     * event object, with one engine per call, and nothing is collected or returned to the handler.
     */
    protected void userCreated(UserCreateEvent e, SearchEngine engine) throws AuthenticationException {
    }

    protected void userSettingsChanged(UserSettingsEditEvent e, SearchEngine engine) throws AuthenticationException {
    }

    protected void userNameChanged(UserNameEditEvent e, SearchEngine engine) throws AuthenticationException {
    }

    protected void userActiveStatusToggled(UserActiveToggleEvent e, SearchEngine engine) throws AuthenticationException {
    }

    protected void projectCreated(ProjectCreateEvent e, SearchEngine engine) throws AuthenticationException {
    }

    protected void projectSettingsChanged(ProjectSettingsEditEvent e, SearchEngine engine) throws AuthenticationException {
    }

    protected void projectNameChanged(ProjectNameEditEvent e, SearchEngine engine) throws AuthenticationException {
    }

    /**
     * This hook is empty by default; subclasses may override it to react to project active-status
     * toggles.
     */
    protected void projectActiveStatusToggled(ProjectActiveToggleEvent e, SearchEngine engine) throws AuthenticationException {
    }

    /**
     * Any work a hook has already done for earlier engines stays in place if a later engine's hook
     * throws here, because the calling loop undoes nothing.
     */
    protected void projectDeleted(ProjectDeleteEvent e, SearchEngine engine) throws AuthenticationException {
    }
}
