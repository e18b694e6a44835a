package com.bralatix.gwt.view.server;

import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.IOException;

public class ActionHandler extends TractionView
{
   /**
    * Contains the action name in the url.
    */
   public static final String PARAM_ACTION = "action";

   @Override
   public final void generate() throws IOException
   {
      //get the name of the action from the action parameter in the url
      String actionName = SimpleProperties.loadString(context.getUrl(), PARAM_ACTION, "");
      
      //get the appropriate handler for that action
      ViewActionHandler handler = getHandler(actionName);
      
      //if the handler is null, throw an exception
      if(handler == null) {
          throw new TractionRuntimeException(i18n.core("gwtsdksvc_action_error_message_invalid_action_name",
                  new String[]{actionName}), 0);
      }
      
      //perform the action
      doAction(handler);
      
      //now do the redirect
      context.getHttpResponse().sendRedirect(
              context.getUrl().getUrlGenerator().view(context.getUrl().getParameter("redirecttype")));
   }
   
   /**
    * Looks up the ViewActionHandler for the given action.
    * @param action
    * @return the action handler or null if no handler of that name can be found in the factory
    */
   private final ViewActionHandler getHandler(String action)
   {
      return ServerConfiguration.getInstance().getViewFactory().getViewActionHandler(context, action);
   }
   
   /**
    * Performs the action on the handler.
    * @param handler cannot be null
    * @throws IOException
    */
   private final void doAction(ViewActionHandler handler) throws IOException
   {
      handler.execute();
   }
   
   @Override
   public int getVolumeIndex()
   {
      return 0;
   }
}
