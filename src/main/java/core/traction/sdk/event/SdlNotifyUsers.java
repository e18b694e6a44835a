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
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Functionality:
 * 
 * Notify users based on the evaluation of an SDL template fetched from the configuration property sdluser.
 * 
 * The template can use the following variables:
 * 
 * Pass user ids to the global variable named 'recipients' so TSI knows which users should get the event listener.
 * 
 * Additionally, these global variables are also used to pass information to the SDL template to help you
 * pick out which users should receive the given event listener:
 * 
 *  eventContext.getState() is passed to the state variable (configured by sdluser_state as 'state' by default)
 *  eventContext.getEvent() is passed to the event variable (configured by sdluser_event  as 'event' by default)
 *  eventContext.getSource() (or getFileSource() for files) is passed to the source variable (configured by sdluser_source  as 'source' by default)
 *  the name of eventContext.getSourceType() is passed to the sourceType variable (configured by sdluser_source_type  as 'sourceType' by default)
 * 
 * You can customize the names of these attributes by changing the configured variables for these properties:
 * 
 * # The recipients variable is where the set of users who should get the event listener should be.
 * sdluser_recipients=recipients
 * # The value of the state variable is eventContext.getState().
 * sdluser_state=state
 * # The value of the event variable is eventContext.getEvent().
 * sdluser_event=event
 * # The value of the source variable is eventContext.getSource() or eventContext.getFileSource().
 * sdluser_source=source
 * # The value of the sourceType variable is the name of eventContext.getSourceType().
 * sdluser_source_type=sourceType
 */
public final class SdlNotifyUsers extends NotifyUsers {
  
  public static final String PROP_SDL = "sdluser";

  public static final String PROP_RECIPIENTS = "sdluser_recipients";
  
  public static final String PROP_STATE = "sdluser_state";
  
  public static final String PROP_SOURCE = "sdluser_source";
  
  public static final String PROP_EVENT = "sdluser_event";
  
  public static final String PROP_SOURCE_TYPE = "sdluser_source_type";

  private final String sdlTemplate;

  public SdlNotifyUsers(Configuration config) {
    super(config);
    this.sdlTemplate = getRequiredNonBlankProperty(config, PROP_SDL);
  }

  /* (non-Javadoc)
   * @see com.bralatix.sdk.event.NotifyUsers#addUsersToNotify(com.bralatix.sdk.Context, com.bralatix.sdk.event.EventContext, java.util.Set)
   */
  @Override
  public final void addUsersToNotify(Context context, EventContext eventContext, Set<User> recipients) {
    Configuration config = getConfiguration();
    // The template is evaluated again on every event, with the variables below set fresh each
    // time.
    SdlEvaluator sdlEval = context.getSdlFactory().createSdlEvaluator(context, sdlTemplate);
    // useless without the recipients variable
    String recipientsVariable = SimpleProperties.loadString(config, PROP_RECIPIENTS, "recipients");
    String stateVariable = SimpleProperties.loadString(config, PROP_STATE, "state");
    String sourceVariable = SimpleProperties.loadString(config, PROP_SOURCE, "source");
    String eventVariable = SimpleProperties.loadString(config, PROP_EVENT, "event");
    String sourceTypeVariable = SimpleProperties.loadString(config, PROP_SOURCE_TYPE,
        "sourceType");
    
    // The template fills this list; it stays empty if evaluation fails.
    List<String> recipientList = new ArrayList<String>();
    Scope scope = sdlEval.getScope();
    scope.setGlobalVariable(recipientsVariable, recipientList);
    scope.setGlobalVariable(stateVariable, eventContext.getState());
    // File events pass the file source; every other source type passes the entry source.
    if (eventContext.getSourceType() == EventContext.SourceType.FILE) {
      scope.setGlobalVariable(sourceVariable, eventContext.getFileSource());
    } else {
      scope.setGlobalVariable(sourceVariable, eventContext.getSource());
    }
    scope.setGlobalVariable(eventVariable, eventContext.getEvent());
    scope.setGlobalVariable(sourceTypeVariable, eventContext.getSourceType().getName());
    
    try {
      sdlEval.evalIgoringOutput();
    } catch (IOException e) {
      Debug.logError(e, "There was an unexpected error evaluating the SDL template to determine which users to run an event listener as");
    }
    
    // now convert the list of recipient string ids into user ids and add them as recipients
    for (String userIdStr: recipientList) {
      // An id that is not a number becomes Integer.MIN_VALUE, which then fails the validity check
      // below.
      int userId = NativeTypeConversion.string2int(userIdStr, Integer.MIN_VALUE);
      User user = Engine.atoms.getUser(userId);
      // Invalid or inactive users are dropped without a message.
      if (user.isValid() && user.isActive())
        recipients.add(user);
    }
  }

  /* (non-Javadoc)
   * @see com.bralatix.sdk.event.NotifyUsers#getUsersDisplay()
   */
  @Override
  public final String getUsersDisplay() {
    // Shows the raw SDL template text.
    return "Determined via " + SimpleProperties.loadString(getConfiguration(), PROP_SDL);
  }

}
