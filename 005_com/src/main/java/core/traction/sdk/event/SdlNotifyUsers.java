package core.traction.sdk.event;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.event.EventContext;
import com.bralatix.sdk.event.NotifyUsers;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The purpose of this class is to enable the determination, once again, of what users
 * to notify, and to take that from the {@link Configuration} (<i>not</i> the typical
 * hard-coding method, typically used by internal listeners).
 * 
 * Briefly, there is an SDL value retrieved by property, then that body of SDL is given
 * some variables which the result of the SDL evaluation can set. Typically, this method
 * wouldn't be used for an internal (i.e, core) listener, except possibly for the internal
 * listener system to notify the super user - this method is more for the user to be able
 * to determine things on-the-fly. 
 * 
 * @see {@link NotifyUsers}
 * @see {@link NotifySubscribedUsers}
 */
public final class SdlNotifyUsers extends NotifyUsers
{
    public static final String PROP_SDL = "sdluser";
    public static final String PROP_RECIPIENTS = "sdluser_recipients";
    public static final String PROP_STATE = "sdluser_state";
    public static final String PROP_SOURCE = "sdluser_source";
    public static final String PROP_EVENT= "sdluser_event";
    public static final String PROP_SOURCE_TYPE = "sdluser_source_type";

    /**
     * Reads the SDL body to generate the list of users, using
     * {@link SimpleProperties#loadString(Configuration, String)} with {@link #PROP_SDL}.
     * The SDL body is given global variables for the recipients list, state, source,
     * event and source type; their names can be overridden by properties in the
     * Configuration. The recipients list is filled with user ids by the SDL.
     */
    @Override
    public final void addUsersToNotify(Context context, EventContext eventContext, Set<User> recipients)
    {
        Configuration config = getConfiguration();
        final String sdlTemplate = SimpleProperties.loadString(config, PROP_SDL);
        final SdlEvaluator sdlEval = context.getSdlFactory().createSdlEvaluator(context, sdlTemplate);
        // Variable names default to recipients, state, source, event and sourceType, but each can
        // be renamed through its property.
        final String recipientsVariable = SimpleProperties.loadString(config, PROP_RECIPIENTS, "recipients");
        final String stateVariable = SimpleProperties.loadString(config, PROP_STATE, "state");
        final String sourceVariable = SimpleProperties.loadString(config, PROP_SOURCE, "source");
        final String eventVariable = SimpleProperties.loadString(config, PROP_EVENT, "event");
        final String sourceTypeVariable = SimpleProperties.loadString(config, PROP_SOURCE_TYPE, "sourceType");
        List<String> recipientList = new ArrayList<>();
        final Scope scope = sdlEval.getScope();
        scope.setGlobalVariable(recipientsVariable, recipientList);
        scope.setGlobalVariable(stateVariable, eventContext.getState());
        // File events expose the file object as the source; every other type passes the generic
        // source.
        if(eventContext.getSourceType() == EventContext.SourceType.FILE)
            scope.setGlobalVariable(sourceVariable, eventContext.getFileSource());
        else
            scope.setGlobalVariable(sourceVariable, eventContext.getSource());
        scope.setGlobalVariable(eventVariable, eventContext.getEvent());
        scope.setGlobalVariable(sourceTypeVariable, eventContext.getSourceType().getName());
        // An IO failure while evaluating is logged and not rethrown; whatever ids the SDL added
        // before failing are still used.
        try
        {
            sdlEval.evalIgoringOutput();
        }
        catch(IOException e)
        {
            Debug.logError(e, "There was an unexpected error evaluating the SDL template to determine which users to run an event listener as");
        }
        for(String userIdStr : recipientList)
        {
            // Non-numeric ids become Integer.MIN_VALUE, which is meant to resolve to no valid user
            // and so be dropped by the check below.
            int userId = NativeTypeConversion.string2int(userIdStr, Integer.MIN_VALUE);
            User user = Engine.atoms.getUser(userId);
            // Inactive or invalid users are never notified, even when the SDL names them;
            // duplicates collapse in the recipients set.
            if(user.isValid() && user.isActive())
                recipients.add(user);
        }
    }

    @Override
    public final boolean validateConfiguration(Configuration config, PrintWriter errorStream)
    {
        if(requireNonEmptyProperty(PROP_SDL, config, errorStream))
            return true;
        else
            return false;
    }

    @Override
    public final String getUsersDisplay()
    {
        return "Determined via " + SimpleProperties.loadString(getConfiguration(), PROP_SDL);
    }
}
