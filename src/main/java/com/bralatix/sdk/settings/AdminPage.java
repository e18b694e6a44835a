package com.bralatix.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;

import java.util.Iterator;

/**
 * Defines an atomic admin view operation.
 *
 * 
 */
public abstract class AdminPage extends AdminObject {

   // ------------------------------------------------------------------------
   
   public AdminPage(Configuration config) {
      super(config);
   }
   
   // ------------------------------------------------------------------------

   /**
    * Get the primary SettingType used by this admin page in order to display.
    * @return the SettingType
    */
   public abstract SettingType getMasterSettingType();
   
   // ------------------------------------------------------------------------
   
   /**
    * Get the url for this admin page.
    * 
    * @param context - the Context to use
    * @param urlgen - the current TractionUrlGenerator
    * @param viewKey - the view we're "in" such that we generate urls.
    * @return the url for this admin page
    */
   public abstract String getUrl(Context context, TractionUrlGenerator urlgen, String viewKey);
   
   // ------------------------------------------------------------------------
   
   /**
    * Get the url for this admin page targeting a specific AdminObject.
    * 
    * @param context - the Context to use
    * @param urlgen - the current TractionUrlGenerator
    * @param viewKey - the view we're "in" such that we generate urls.
    * @param containerName - the container name
    * @param object - the AdminObject we should target.
    * @return the url for this admin page targeting the AdminObject
    */
   public abstract String getUrlForAdminObject(Context context, 
                                               TractionUrlGenerator urlgen, 
                                               String viewKey, 
                                               String containerName, 
                                               AdminObject object);

   
   // ------------------------------------------------------------------------
   
   /**
    * Get the url for this admin page targeting a specific AdminObjectCollection.
    * 
    * @param context - the Context to use
    * @param urlgen - the current TractionUrlGenerator
    * @param viewKey - the view we're "in" such that we generate urls.
    * @param containerName - the container name
    * @param collection - the AdminObjectCollection we should target.
    * @return the url for this admin page targeting the AdminObjectCollection
    */
   public abstract String getUrlForAdminObjectCollection(Context context, 
                                                         TractionUrlGenerator urlgen, 
                                                         String viewKey, 
                                                         String containerName, 
                                                         AdminObjectCollection collection);
   
   // ------------------------------------------------------------------------
   
   /**
    * Return the name of the admin page that should display for the location
    * portion.
    * @return the name of the admin page.
    */
   public abstract String getLocationDisplayName();
   
   // ------------------------------------------------------------------------
   
   /**
    * Get a copy of the specified TractionUrlGenerator, but make sure to remove 
    * parameters such as "*_tab" which make urls for views confusing.
    * 
    * @param context - the Context
    * @param urlgen - the TractionUrlGenerator to use
    * @return a clean TractionUrlGenerator
    */
   protected final TractionUrlGenerator getCleanUrlGenerator(Context context, TractionUrlGenerator urlgen) {
      // The generator's URL is copied, so removing parameters leaves the caller's URL unchanged.
      TractionUrl url = urlgen.getUrl(context).copy();
      for(Iterator<String> paramNames = url.getParameterNames(); paramNames.hasNext();) {
         String paramName = paramNames.next();
         // Removes every parameter whose name ends in "_tab", for example "settings_tab".
         if (paramName.endsWith("_tab")) {
            url.removeParameter(paramName);
         }
      }
      return url.getUrlGenerator();
   }
   
   // ------------------------------------------------------------------------
   
   protected final String getUserAgentViewWindowProperty(Context context, String viewKey, String propName) {
      // The key is the view key, then "window", then the property name, looked up in user-agent
      // properties; it returns null when missing.
      return SimpleProperties.loadString(context.getUserAgent(), SimplePropertyNameMapper.ns(viewKey, SimplePropertyNameMapper.ns("window", propName)), null);
   }
   
   // ------------------------------------------------------------------------
   
   protected final int getUserAgentViewWindowPropertyInt(Context context, String viewKey, String propName) {
      // It returns 0 when the property is missing.
      return SimpleProperties.loadInt(context.getUserAgent(), SimplePropertyNameMapper.ns(viewKey, SimplePropertyNameMapper.ns("window", propName)), 0);
   }
   
   // ------------------------------------------------------------------------
   
}
