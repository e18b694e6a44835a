/*
 * Renders a token as an HTML-edit widget and maps between the token's attributes and its named
 * settings. setConfiguration must run first. It reads the ordered "settings" list, the
 * "requiredsettings" list and, for each setting, an "attributes" list of accepted attribute names,
 * and fills the fields the other methods read. getSettingsFromAttributes walks the settings in
 * order and gives each one the value of its first listed name that is present.
 * getPreferredAttributeName reports that first listed name. validateConfiguration prints an error
 * when two settings share a preferred name.
 */
package tsi.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.SDLTokenRenderer;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.WidgetForHtmlEdit;
import com.bralatix.sdk.util.TextFormat;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class WidgetForHtmlEdit_ extends SDLTokenRenderer implements WidgetForHtmlEdit {

    /**
     * Setting names in configured order; this order decides which setting claims unnamed
     * positional attributes first.
     */
    protected ArrayList<String> tokenAttrSettings;
    protected HashSet<String> requiredTokenSettings;

    /**
     * For each setting, its accepted attribute names in preference order; the marker "=n" stands
     * for the next unnamed attribute, and a setting without an "attributes" list maps to a
     * one-element list of its own name.
     */
    protected HashMap<String, ArrayList<String>> settingname2attrname;

    @Override
    public Map<String, String> getSettingsFromAttributes(Map<String, String> attrname2attrvalue) {
      // Keys are setting names for matched attributes, plus the raw attribute names of any
      // leftovers.
      HashMap<String, String> settingname2settingvalue = new HashMap<String, String>();

      // Index of the next positional attribute to hand out; it advances only when a "=n" candidate
      // actually matches, so settings consume "=0", "=1", ... in order.
      int nextUnnamed = 0;

      // create a copy to modify
      attrname2attrvalue = new HashMap<String, String>(attrname2attrvalue);


      // remaining attributes that are settings tokenized...
      for(String tokenAttrSetting : tokenAttrSettings) {
        // Marks that the current candidate came from "=n", so the counter moves only when that
        // candidate matched.
        boolean wasUnnamed = false;

        ArrayList<String> attrNames = settingname2attrname.get(tokenAttrSetting);
        for(String attrName : attrNames) {
          // "=n" stands for the next unnamed attribute ("=0", "=1", ...)
          if(attrName.equals("=n")) {
            // Example: with settings [url, title] both listing "=n" and attributes {"=0":"a",
            // "=1":"b"}, url takes "=0" -> "a" and the counter becomes 1, then title takes "=1" ->
            // "b".
            attrName = "=" + nextUnnamed;
            wasUnnamed = true;
          }

          // Removing the entry, not just reading it, keeps a matched attribute from being claimed
          // by a later setting or copied again by the leftover loop.
          String value = attrname2attrvalue.remove(attrName);
          if(value != null) {
            settingname2settingvalue.put(tokenAttrSetting, value);
            
            if(wasUnnamed) {
              nextUnnamed++;
              wasUnnamed = false;
            }
            // Stops at the first name with a value; later alternatives for the same setting are
            // ignored even if present.
            break;

          } else {
            // Reset so that a later explicitly named match for this setting does not advance the
            // positional counter.
            wasUnnamed = false;
          }
        }
      }

      // put back remaining attributes
      for(Map.Entry<String,String> e : attrname2attrvalue.entrySet()) {
        String v = e.getValue();

        // Unmatched attributes pass through under their own names; null values are dropped.
        if(v != null) {
          settingname2settingvalue.put(e.getKey(), v);
        }
      }

      return settingname2settingvalue;
    }

    @Override
    public boolean isEmpty(Token token, TokenContext ctx) {
        // Never reports the token as empty, whatever its settings.
        return false;
    }

    @Override
    public String getTemplate(Token token, TokenContext ctx, Scope sc) {
        return "com.bralatix.sdl.token.htmledit";
    }

	@Override
	public boolean modifyScope(Token token, TokenContext ctx, Scope sc) {
        sc.setVariable("tokentype", getName());
        // Switches the output to plain text while the rapid-selector string is built, so it is
        // produced without markup; the try-with-resources closes the returned Resource as soon as
        // the string exists.
        try (Resource r = ctx.changeOutputTextFormat(TextFormat.TEXT_ONLY)) {
            // Example: a selector text X is stored as "[[ X ]]".
            sc.setVariable("rs", "[[ " + token.getRapidSelectorFormat(ctx) + " ]]");
        }
		return true;
	}

    @Override
    public void setConfiguration(Configuration config) {
        super.setConfiguration(config);

        // get the preferred attribute names for the tokens
        tokenAttrSettings = new ArrayList<String>();
        SimpleProperties.loadList(config, "settings", tokenAttrSettings, 1);
        
        // get the required settings
        ArrayList<String> requiredList = new ArrayList<String>();
        SimpleProperties.loadList(config, "requiredsettings", requiredList, 1);
        // Stored as a set, so duplicates in "requiredsettings" collapse and the configured order
        // is not kept.
        requiredTokenSettings = new HashSet<String>(requiredList);
        
        // this is a map between settings names and the list of attribute names
        // and the settings themselves may be a list of properties
        settingname2attrname = new HashMap<String, ArrayList<String>>();

        // Each setting's own namespace holds its optional "attributes" list.
        for(String tokenAttrSetting : tokenAttrSettings) {
          ArrayList<String> nameList = new ArrayList<String>();
          
          // if there is an attribute list, we'll use that, if not default
          // it to just the setting name
          boolean hasMap = SimpleProperties.loadList(   
              config.getNamespace(tokenAttrSetting), 
              "attributes",
              nameList, 
              1);
          
          // Without a list, the setting matches only an attribute with exactly its own name.
          if(!hasMap) {
            nameList.add(tokenAttrSetting);
          }
          
          settingname2attrname.put(tokenAttrSetting, nameList);
        }
    }

    @Override
    public boolean validateConfiguration(Configuration config, PrintWriter errS) {
      // Becomes true only when a duplicate preferred name has been printed to errS.
      boolean ret = false;
      // if we have no settings, then we're all set already
      if(SimpleProperties.loadString(config, "settings", null) != null) {
        
        // get the default for each setting
        ArrayList<String> tokenAttrSettings = new ArrayList<String>();
        SimpleProperties.loadList(config, "settings", tokenAttrSettings, 1);
  
        // make sure there are no duplicates
        HashSet<String> allfirst = new HashSet<String>();
        for(String tokenAttrSetting : tokenAttrSettings) {
          ArrayList<String> nameList = new ArrayList<String>();
          
          boolean hasMap = SimpleProperties.loadList( 
              config.getNamespace(tokenAttrSetting), 
              "attributes",
              nameList, 1);
          if(hasMap) {
            // Only the first, preferred name is compared; later alternatives may overlap freely,
            // and any number of settings may start with "=n".
            String firstName = nameList.getFirst();
            if(!"=n".equals(firstName)) {
              if(allfirst.contains(firstName)) {
                errS.print("'" + firstName + "' is specified as the preferred attribute name "
                    + "for more than one setting.");
                ret = true;
              } else {
                allfirst.add(firstName);
              }
            }
          }
        }
      }
      return ret;
    }


    @Override
    public List<String> getRequiredSettingNames() {
        // Returns a new list, so callers cannot alter the stored set.
        return new ArrayList<String>(requiredTokenSettings); // returns a copy
    }

    @Override
    public String getPreferredAttributeName(String settingName) {
      ArrayList<String> attributeNames = settingname2attrname.get(settingName);
      
      // An unknown setting, or one with an empty list, falls back to the setting name itself.
      if(CollectionsUtil.isNullOrEmpty(attributeNames)) {
        return settingName;
        
      } else {
        String attrName = attributeNames.getFirst();
        
        if("=n".equals(attrName)) {
          // An empty string means the preferred form is unnamed, that is, positional.
          return "";
        } else {
          return attrName;
        }
      }
    }


}
