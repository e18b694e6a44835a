/*
 * Carries the details of one event to listeners and notifications: its name, date, author and one
 * kind of source. Each static factory fills only the source field for its kind and leaves the
 * others null. The source type is never stored but derived from the event name on each call, so
 * the factory used must fit the event name. The state map is a mutable, concurrent map that
 * listeners share for the life of the context. getFakeEventContext builds a context from request
 * URL parameters and, for entry events, seeds the state with subscription profile data.
 */
package core.traction.sdk.event;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.event.Event;
import com.bralatix.sdk.event.EventContext;
import com.bralatix.sdk.event.NotificationProfile;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.search.EntryType;

import core.traction.Engine;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.Context_;

public final class EventContext_ implements EventContext {

	private final String event;
	private final TractionId source;
	private final String fileSource;
	private final User userSource;
	private final Project projectSource;
	/**
	 * A ConcurrentHashMap, so listeners on different threads can read and write it, but it rejects
	 * null keys and values.
	 */
	private final ConcurrentMap<Object, Object> state = new ConcurrentHashMap<Object, Object>();
	private final Date date;
	private final User authorUser;
	/**
	 * These two are not final because only the file factories set them after the private
	 * constructor runs; every other context keeps null and false.
	 */
	private String fileMoveDestination = null;
	private boolean fileDirectory = false;

	public static final EventContext_ forEntryEvent(String event, TractionId source, Date date, User authorUser) {
		return new EventContext_(event, source, null, null, null, date, authorUser);
	}

	public static final EventContext_ forFileEvent(String event, String fileSource, Date date, User authorUser) {
		final EventContext_ ret = new EventContext_(event, null, fileSource, null, null, date, authorUser);
		// A plain file event can only tell a directory by its name, so only DIRECTORY_CREATE sets
		// the flag; the move factory takes an explicit flag instead.
		ret.fileDirectory = Event.DIRECTORY_CREATE.equals(event);
		return ret;
	}

	public static final EventContext_ forFileMoveEvent(Context context, String event, String fileSource, String destination,
			boolean isDirectory, Date date, User authorUser) {
		final EventContext_ ret = new EventContext_(event, null, fileSource, null, null, date, authorUser);
		ret.fileMoveDestination = destination;
		ret.fileDirectory = isDirectory;
		return ret;
	}

	public static final EventContext_ forUserEvent(String event, User userSource, Date date, User authorUser) {
		return new EventContext_(event, null, null, userSource, null, date, authorUser);
	}

	public static final EventContext_ forProjectEvent(String event, Project projectSource, Date date, User authorUser) {
		return new EventContext_(event, null, null, null, projectSource, date, authorUser);
	}

	/**
	 * System events have no source and no author, so getAuthorUser returns null for them and
	 * callers must allow for that.
	 */
	public static final EventContext_ forSystemEvent(String event, Date date) {
		return new EventContext_(event, null, null, null, null, date, null);
	}

	private EventContext_(final String event, final TractionId source, final String fileSource, final User userSource,
			final Project projectSource, final Date date, final User authorUser) {
		this.event = event;
		this.source = source;
		this.fileSource = fileSource;
		this.userSource = userSource;
		this.projectSource = projectSource;
		this.date = date;
		this.authorUser = authorUser;
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.event.EventContext#getEvent()
	 */
	@Override
	public final String getEvent() {
		return this.event;
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.event.EventContext#getSourceType()
	 */
	@Override
	public final SourceType getSourceType() {
		// No factory checks that the event name fits the field it filled: forUserEvent given an
		// entry event name would report ENTRY while getSource returns null.
		return SourceType.fromEvent(this.event);
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.event.EventContext#getSource()
	 */
	@Override
	public final TractionId getSource() {
		return this.source;
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.event.EventContext#getFileSource()
	 */
	@Override
	public final String getFileSource() {
		return this.fileSource;
	}

	/**
	 * Only entry events have a source document: the ID of the exact entry revision, as notifications use it.
	 */
	@Override
	public final String getSourceDocumentId() {
		// The null check guards entry-type contexts whose source was left null, as
		// getFakeEventContext can produce.
		return (this.source != null && getSourceType() == SourceType.ENTRY) ? EntryType.getExactEntryDocumentIdForNotification(this.source) : null;
	}

	@Override
	public final String getFileMoveDestination() {
		return this.fileMoveDestination;
	}

	@Override
	public final boolean isFileDirectory() {
		return this.fileDirectory;
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.event.EventContext#getUserSource()
	 */
	@Override
	public final User getUserSource() {
		return this.userSource;
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.event.EventContext#getProjectSource()
	 */
	@Override
	public final Project getProjectSource() {
		return this.projectSource;
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.event.EventContext#getState()
	 */
	@Override
	public final ConcurrentMap<Object, Object> getState() {
		return this.state;
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.event.EventContext#getDate()
	 */
	@Override
	public final Date getDate() {
		return this.date;
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.event.EventContext#getAuthorUser()
	 */
	@Override
	public final User getAuthorUser() {
		return this.authorUser;
	}

	/**
	 * Returns the source matching the source type of this event.
	 */
	public final Object getOneSource() {
		// For a user event this returns the User object, for a system event the literal "server",
		// and "(?)" for any type not listed.
		switch (getSourceType()) {
		case ENTRY:
			return getSource();
		case FILE:
			return getFileSource();
		case USER:
			return getUserSource();
		case PROJECT:
			return getProjectSource();
		case SYSTEM:
			return "server";
		default:
			return "(?)";
		}
	}

	/**
	 * Builds an event context from the request URL parameters, for simulated events.
	 */
	public static final EventContext_ getFakeEventContext(Context_ ctx) {
        CTractionUrl ctx_url = ctx.getUrl();
        // Each source below is read from the URL only when the type derived from the event
        // matches, so at most one source ends up set, as with the factories.
        String event = SimpleProperties.loadString(ctx_url, "event", "");
        // if we have an entry type, we will have an entry number
        TractionId entryId = (EventContext.SourceType
        .fromEvent(event) == SourceType.ENTRY) ? ctx_url
                .getEntry() : null;
                // if we have a file payload, we need a path
                String path = (EventContext.SourceType
                .fromEvent(event) == SourceType.FILE) ? SimpleProperties.loadString(
                        ctx_url, "path", null)
                        : null;
                // The rec parameter is parsed as an int; if that fails, -2 is passed to getUser as
                // is.
                User user = (SourceType.fromEvent(event) == SourceType.USER) ? Engine.atoms
				.getUser(NativeTypeConversion.stringToInt(ctx_url
						.getRec(), -2))
						: null;
						Project project = (SourceType
						.fromEvent(event) == SourceType.PROJECT) ? Engine.atoms
                                .getProjectFromIdOrName(ctx_url
                                        .getProj())
                                        : null; 
                                        // The requesting user becomes the author and the date is
                                        // the current time.
                                        final EventContext_ ret = new EventContext_(event, entryId, path, user, project, getFakeEventDate(), ctx.getUser());
                                        if (ret.getSourceType() == EventContext.SourceType.ENTRY)
                                            setFakeSubscriptionProfileData(ctx, ctx_url, ctx.getUser(), ret);
                                        return ret;
	}

	private static final Date getFakeEventDate() {
		return new Date();
	}

	/**
	 * Stores under "data" a nested map of user id to subscription id to a map holding "profile",
	 * and under "eventtype" the URL value, "post" if absent.
	 */
	private static final void setFakeSubscriptionProfileData(final Context_ ctx, final CTractionUrl ctx_url, final User user, final EventContext_ ret) {
		HashMap<String, String> sub = new HashMap<String, String>();
		String profileName = SimpleProperties.loadString(ctx_url,
				"profile", "");
		// try to get the first profile of user
		if (StringUtils.isBlank(profileName)) {
			// With no profile in the URL, the first notification profile of the requesting user is
			// used; if there is none, the subscription map stays empty but is still stored.
			List<? extends NotificationProfile> allProfiles = user.getUserPreferences(ctx).getNotificationProfiles();
			if (!allProfiles.isEmpty()) 
   			  profileName = allProfiles.get(0).getName();
		}
		if (!StringUtils.isBlank(profileName))
			sub.put("profile", profileName);

		HashMap<String, HashMap<String, String>> id2sub = new HashMap<String, HashMap<String, String>>();

		// When the URL has no subscriptionid, this fixed default becomes the only key.
		id2sub.put(SimpleProperties.loadString(ctx_url,
				"subscriptionid", "dummy-sub-id") /* placeholder id when none is given */, sub);

		HashMap<String, HashMap<String, HashMap<String, String>>> userid2user = new HashMap<String, HashMap<String, HashMap<String, String>>>();
		// Keyed by the string form of the id, so a user with id 42 gets the key "42".
		userid2user.put(String.valueOf(user.getId()), id2sub);
		ret.getState().put("data", userid2user);
		ret.getState().put("eventtype", SimpleProperties.loadString(ctx_url, "eventtype", "post"));
	}

}
