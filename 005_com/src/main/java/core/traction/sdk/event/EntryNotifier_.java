/*
 * Keeps one notifier per entry event name in a static registry that the public constants fill when
 * the class initialises. Notifying an entry event takes two ordered steps. First the event is
 * dispatched to EntryEventManager. Then Notifier_ fires the SDK listeners, each one guarded by a
 * read-permission check on the entry. Callers either pass the entry date and URL themselves or use
 * notifyInternal, which looks the date up from the entry id.
 */
package core.traction.sdk.event;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.event.EntryNotifier;

import core.traction.Engine;
import core.traction.journal.EntryInfo;
import core.traction.journal.atom.User_;
import core.traction.journal.event.EntryEventManager;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tsi.sdk.Context_;
import tsi.view.URLgen;

/**
 * Notifies the registered {@link Notifier_}s about an entry event.
 * There is one instance per entry event type.
 */
public final class EntryNotifier_ extends EntryNotifier {

    /**
     * This map must be declared above the constants. Static initialisers run in textual order, so
     * the map has to exist before getOrCreateInstance is called, or that call would fail with a
     * NullPointerException.
     */
    private static final Map<String, EntryNotifier_> eventName2notifier = new ConcurrentHashMap<String, EntryNotifier_>();

    public static final EntryNotifier_ post = getOrCreateInstance("post");
    public static final EntryNotifier_ edit = getOrCreateInstance("edit");
    public static final EntryNotifier_ reclassify = getOrCreateInstance("reclassify");
    public static final EntryNotifier_ erase = getOrCreateInstance("erase");
    public static final EntryNotifier_ email = getOrCreateInstance("email");
    public static final EntryNotifier_ lock = getOrCreateInstance("lock");
    public static final EntryNotifier_ unlock = getOrCreateInstance("unlock");
    public static final EntryNotifier_ publish = getOrCreateInstance("publish");
    public static final EntryNotifier_ unpublish = getOrCreateInstance("unpublish");
    public static final EntryNotifier_ hide = getOrCreateInstance("hide");
    public static final EntryNotifier_ show = getOrCreateInstance("show");
    /**
     * The field is named beforeErase, but it is registered under the event name "before_erase",
     * and that is the string getInstance expects.
     */
    public static final EntryNotifier_ beforeErase = getOrCreateInstance("before_erase");

    /**
     * This is only called from the static field initialisers above, which the JVM runs once on one
     * thread. That is why a plain get followed by put is enough here without an atomic
     * putIfAbsent.
     */
    private static final EntryNotifier_ getOrCreateInstance(String eventName) {
        EntryNotifier_ instance = eventName2notifier.get(eventName);
        if (instance != null)
            return instance;
        instance = new EntryNotifier_(eventName);
        eventName2notifier.put(eventName, instance);
        return instance;
    }

    /**
     * This is only a lookup and never creates a notifier. Any name other than the twelve
     * registered ones, for example "delete", throws IllegalArgumentException.
     */
    public static final EntryNotifier_ getInstance(String eventName) {
        EntryNotifier_ instance = eventName2notifier.get(eventName);
        if (instance != null)
            return instance;
        throw new IllegalArgumentException("No such entry event type as " + eventName + ".");
    }

    private EntryNotifier_(String event) {
        super(event);
    }

    /**
     * Any failure looking up the entry is rethrown as IllegalArgumentException, with the original
     * exception kept as the cause. The author is taken to be the context's current user.
     */
    protected final void notifyInternal(Context_ ctx, TractionId id, String singleEntryPlainUrl) {
        final EntryInfo<?,?,?,?,?,?,?> entryInfo;
        try {
            entryInfo = Engine.meta.getEntryInfo(id.getFqid(), false);
        }
        catch(Exception e) {
            throw new IllegalArgumentException("Failed to look find entry " + id
                    + " in order to generate SDK events.", e);
        }
        final User_ authorUser = ctx.user();
        final Date entryDate = entryInfo.getDate();
        notify(ctx, authorUser, id, entryDate, singleEntryPlainUrl);
    }

    /**
     * Notifies about the entry event, using the plain single-entry URL of the entry as base URL.
     */
    public final void notify(Context context, User_ authorUser, TractionId id, Date entryDate, URLgen urlGen) {
        // This derives the plain single-entry URL for the id and then delegates to the String
        // overload.
        final String singleEntryPlainUrl = urlGen.singleEntryPlain(id);
        notify(context, authorUser, id, entryDate, singleEntryPlainUrl);
    }

	/**
	 * Dispatches the entry event and notifies the listeners about it.
	 */
    public final void notify(final Context context, final User_ authorUser, final TractionId id, final Date entryDate, final String singleEntryPlainUrl) {
        // Dispatch to the entry event manager first, then notify the listeners.
        EntryEventManager.dispatchEntryEvent(this.event, id, authorUser, entryDate);
        // A fresh check is bound to this event name and entry id, so each candidate listener user
        // is tested for read access to exactly this entry.
        Notifier_.notifyOfEntryEvent(context, authorUser, this.event, id, singleEntryPlainUrl, new EntryPermissionsCheck(this.event, id), entryDate);
    }


}
