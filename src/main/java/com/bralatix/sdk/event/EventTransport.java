package com.bralatix.sdk.event;

import com.google.common.base.Functions;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.props.GenericNotificationProfile;

/**
 * This class is used, together with the {@link NotificationProfile}, to send Events, spawned by user actions, to the
 * appropriate users.
 */
public abstract class EventTransport extends ConfiguredElement
{
    /**
     * Property holding the list of settings names allowed by this transport.
     */
    public static final String PROP_SETTINGS = "settings";

    /**
     * Convenience superclass for {@link GetProperty} objects that expose the properties of a notification profile.
     * 
     * Subclasses need to override properties of a notification profile.
     */
    public static abstract class GenericNotificationProfileGetProperty implements GetProperty
    {

        /**
         * Returns the internal userId of this profile.
         */
        protected abstract int getUserId();
        
        /**
         * Returns the value for the "display_name" property.
         */
        protected abstract String getDisplayName();
        
        /**
         * If non-null and non-empty, will be used as the return value for {@link EventTransport#getDisplayNameForEdit(Context, NotificationProfile)}.
         * 
         * @return may be null.
         */
        protected abstract String getDisplayNameForEdit();
        
        /**
         * Returns the value for the "type" property.
         */
        protected abstract String getType();
        
        /**
         * Returns the value for the "address" property.
         */
        protected abstract String getAddress();
        
        /**
         * Returns the value for the "format" property.
         */
        protected abstract String getMessageFormat();
        
        /**
         * Returns the value for the "auto" property.
         */
        protected abstract boolean isAutomatic();
        
        @Override
        public final String getProperty(String name)
        {
            // Exact, case-sensitive name match; any name not listed returns null.
            if ("userid".equals(name))
                return NativeTypeConversion.intToString(getUserId());
            
            // "name" is served by getName, which this class leaves to subclasses.
            if ("name".equals(name))
                return getName();
            
            if ("display_name".equals(name))
                return getDisplayName();
            
            // "edit_display_name" is answered here but left out of getPropertyNames, so it is
            // readable yet not enumerated.
            if ("edit_display_name".equals(name))
                return getDisplayNameForEdit();
            
            if ("type".equals(name))
                return getType();
            
            if ("address".equals(name))
                return getAddress();
            
            if ("format".equals(name))
                return getMessageFormat();
            
            if ("auto".equals(name))
                return NativeTypeConversion.booleanToString(isAutomatic());
            
            return null;
        }
        
        @Override
        public final Set<String> getPropertyNames()
        {
            return ImmutableSet.of("name", "display_name", "type", "address", "format", "userid", "auto");
        }

    }
    
    /**
     * Returns true if the given sentId has already been recorded for the current user
     * in the state of the request's event context.
     * 
     * @param context
     * @param sentId
     */
    public static final boolean hasAlreadyBeenSent(Context context, String sentId)
    {
        // The lookup is per request and per user; nothing persists beyond the event context's
        // state.
        Debug.event.println("Looking up sentId '", sentId, "'...");
        
        Map<Object,Object> state = context.getRequest().getEventContext().getState();
        
        Map<User, Collection<String>> sent = getSent(state);
        // No sent map yet means nothing has been recorded in this request.
        if (sent == null)
            return false;
        
        Collection<String> sentIds = sent.get(context.getUser());
        if (sentIds == null)
            return false;
        
        // The id must match exactly; ids recorded for other users do not count.
        if (sentIds.contains(sentId))
            return true;
        
        return false;
    }
    
    /**
     * This is the other half (the inverse) of {@link #hasAlreadyBeenSent(Context, String)}. It stores an association of a sentId with the current user.
     * 
     * @param sentId the identifier to record.
     */
    public static final void recordSent(Context context, String sentId)
    {
        Map<Object,Object> state = context.getRequest().getEventContext().getState();
        
        // The map is created lazily and stored under the "sent" key, shared with
        // hasAlreadyBeenSent.
        Map<User, Collection<String>> sent = getOrCreateSent(state);
        
        // The per-user list is an ArrayList, so recording the same id twice keeps both copies;
        // lookups still only test presence.
        Collection<String> sentIds = sent.computeIfAbsent(context.getUser(), Functions.forSupplier(ArrayList::new));
        
        sentIds.add(sentId);
    }
    
    /**
     * Retrieves, if extant, the sent map.
     * 
     * @param state the state map.
     * @return null if nonexistent.
     */
    @SuppressWarnings("unchecked")
    private static final Map<User, Collection<String>> getSent(Map<Object, Object> state)
    {
        return (Map<User, Collection<String>>) state.get("sent");
    }
    
    /**
     * Retrieves, or, if nonexistent, creates and puts on the state map, the sent map.
     * 
     * @param state the state map.
     * @return the sent map - never null.
     */
    private static final Map<User, Collection<String>> getOrCreateSent(Map<Object, Object> state)
    {
        Map<User, Collection<String>> sent = getSent(state);
        if (sent == null)
        {
            // A ConcurrentHashMap so concurrent recorders in the same request can share the map;
            // it rejects null keys, so a null current user fails here.
            sent = new ConcurrentHashMap<>();
            state.put("sent", sent);
        }
        return sent;
    }
    
    // ------------
    // Constructor
    // -----------
    
    /**
     * Configuration-based constructor.
     * 
     * @param configuration
     */
    public EventTransport(Configuration configuration)
    {
        super(configuration);
    }

    /**
     * Gets the settings that can be allowed by this transport.
     * 
     * @return an array always, even if empty.
     */
    public String[] getSettingNames()
    {
        ArrayList<String> list = new ArrayList<>();
        // Reads the "settings" list from this transport's configuration, with 1 passed as
        // loadList's last argument.
        SimpleProperties.loadList(getConfiguration(), PROP_SETTINGS, list, 1);
        return list.toArray(new String[list.size()]);
    }
    
    /**
     * Returns the display name of the given profile for this transport, given the current context.
     * 
     * @param context
     * @param notificationProfile
     * 
     * @return the display name to use in the UX Profile Wizard.
     */
    public abstract String getDisplayName(Context context, NotificationProfile notificationProfile);
    
    /**
     * The display name for the notification profile, specifically as it appears in the list of profiles that
     * are in the Edit Entries workflow.
     * 
     * <p/>
     * If the NotificationProfile has an <code>edit_display_name</code> property and it's non-blank, this
     * method will return that result instead of {@link #getDisplayName(Context, NotificationProfile)}.
     * 
     * @param context the Context within which the display name should be generated.
     * @param notificationProfile the NotificationProfile which should be turned into a display name.
     */
    public String getDisplayNameForEdit(Context context, NotificationProfile notificationProfile)
    {
        String editDisplayName = notificationProfile.getProperty("edit_display_name");
        // Blank, not just empty, edit names fall back to the general display name.
        if (!StringUtils.isBlank(editDisplayName))
            return editDisplayName;
        
        return getDisplayName(context, notificationProfile);
    }
    
    /**
     * Sends the notification for the given profile.
     * 
     * @param context 
     * @param notificationProfile
     */
    public abstract void send(Context context, NotificationProfile notificationProfile);
    
    /**
     * Returns true if the input profile has already been sent from the input context,
     * specifically by this transport.
     * 
     * @param context
     * @param notificationProfile
     */
    public boolean hasAlreadyBeenSent(Context context, NotificationProfile notificationProfile)
    {
        // The sentId is transport-specific, so different transports track sending separately.
        return hasAlreadyBeenSent(context, getSentId(context, notificationProfile));
    }
    
    /**
     * Returns true if this transport, for the input profile, should be able to send.
     * 
     * Subclasses that care about whether the address of the NotificationProfile is valid
     * should override this method.
     * 
     * @param context
     * @param notificationProfile
     */
    public boolean isAvailable(Context context, NotificationProfile notificationProfile)
    {
        return true;
    }
    
    /**
     * Records that the input profile has been sent from the input context by this transport.
     * The record lives only in the state of the current request's event context.
     * 
     * @param context the Context within which the NotificationProfile is resolved to a String.
     * 
     * @param notificationProfile the profile that we're storing
     */
    public void recordSent(Context context, NotificationProfile notificationProfile)
    {
        recordSent(context, getSentId(context, notificationProfile));
    }
    
    /**
     * Gets the appropriate "sentId", a string that identifies the sent-ness of a profile by this
     * TIP, for the given Context. The input context is assumed to represent the Event upon
     * which the notification rule is going to fire.
     * 
     * @param context the Context object that identifies the Event being fired
     * @param notificationProfile the profile 
     * @return a non-null string.
     */
    protected abstract String getSentId(Context context, NotificationProfile notificationProfile);
    
    /**
     * Hook to allow an EventTransport to derive a set of NotificationProfiles for a user.
     * 
     * @param context
     * @param user
     * @return the Collection of profiles for the given user; empty by default.
     */
    public Collection<? extends NotificationProfile> getNotificationProfiles(Context context, User user)
    {
        return Collections.emptyList();
    }
    
    /**
     * Loads a GenericNotificationProfile from the given properties.
     * 
     * @param props the properties to load the profile from; may be null.
     * @param user the User the properties belong to.
     * 
     * @return the loaded profile, or null if <var>props</var> is null or the profile could not be loaded.
     */
    protected final GenericNotificationProfile getDefaultGenericNotificationProfileFromProperties(GetProperty props, User user)
    {
        if (props == null)
            return null;

        GenericNotificationProfile defaultAutoProfile = new GenericNotificationProfile();
        // A profile that fails to load gives null rather than a half-filled profile.
        if (defaultAutoProfile.loadInstance(props))
            return defaultAutoProfile;

        return null;
    }
    
    /**
     * Gets the Meter that should be used to time the sending of this transport.
     * 
     * The default value is {@link Meter#notificationTransportOther}, which is our
     * catch-all bucket for whenever we don't have a dedicated Meter for the transport
     * in question.
     */
    public Meter getMeter()
    {
        // Transports with a dedicated meter override this.
        return Meter.notificationTransportOther;
    }
    
}
