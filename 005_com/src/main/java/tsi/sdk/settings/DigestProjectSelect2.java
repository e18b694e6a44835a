/*
 * A project select limited to projects already in the digest. Its editor also honours a legacy
 * property name for the "store unused" flag, given by the setting's configuration. When a legacy
 * name is configured and no local "store_unused" value exists, the flag is read from the legacy
 * local property. Any form submission for the setting clears the legacy property, so after a save
 * only the current property is used.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.settings.Select;

import core.traction.journal.atom.Project_;

/**
 * Version of project select for server digest eligibility
 *
 */
public class DigestProjectSelect2 extends ProjectSelect2
{
  @Override
  protected boolean includeProject(Project proj, TractionSecurityManager security, Context context, User containerUser)
  {
    // Both conditions must hold: the parent's inclusion rules and the project's digest flag; the
    // cast assumes every project passed in is a Project_.
    return super.includeProject(proj, security, context, containerUser)
        && ((Project_)proj).getProjectDataInterpreter().isInDigest();
  }

  @Override
  protected Select.MultiSelectEditor2 getMultiProjectSelectEditor(SettingContainer container)
  {
    return new DigestProjectSelect2Editor();
  }

  /**
   * Editor for DigestProjectSelect2
   * <br/><br/>
   * Has special handling for an old "store unused" property name
   * 
   *
   */
  public static final class DigestProjectSelect2Editor extends Select.MultiSelectEditor2
  {
    public static final String OLD_STORE_UNUSED_PROPERTY_PROPERTY_NAME = "store_unused_old_property_name";
    
    
    /**
     * Stays null when the configuration names no legacy property, which turns off all legacy
     * handling below.
     */
    protected String oldStoreUnusedPropertyName = null;
    
    @Override
    public void init(Setting setting)
    {
      super.init(setting);
      
      this.oldStoreUnusedPropertyName = SimpleProperties.loadString(setting.getConfiguration(), OLD_STORE_UNUSED_PROPERTY_PROPERTY_NAME, null);
    }
    
    @Override
    public boolean process(GetProperty form, GetPutProperty store)
    {
      // If the parent's processing fails, the legacy property is left untouched.
      if(!super.process(form, store)) { return false; }
      
      String unused = SimpleProperties.loadString(form, "unused", null);
      String used = SimpleProperties.loadString(form, null, null);
      String useDefaultStr = SimpleProperties.loadString(form, "usedefault", null);
      
      // Any of the three form keys counts as a submission.
      if((unused != null) || (used != null) || (useDefaultStr != null))
      {
        // Form data was submitted, so clear out the old property; the
        // value is stored under the current property now.
        if(this.oldStoreUnusedPropertyName != null)
        {
          // Saving null removes the legacy value, so getStoreUnused falls back to the current
          // property from then on.
          SimpleProperties.saveString(store, this.oldStoreUnusedPropertyName, null);
        }
      }
      return true;
    }
    
    @Override
    protected boolean getStoreUnused(GetProperty store)
    {
      boolean ret;
      
      GetProperty localStore = store.getLocals();
      // The legacy value is used only while no local "store_unused" exists; once the current
      // property is saved locally, the parent's logic takes over.
      if(this.oldStoreUnusedPropertyName != null && 
          (SimpleProperties.loadString(localStore, "store_unused", null) == null)) 
      {
        // Fallback chain: the legacy local value, else "store_unused" from the full store, else
        // defaultStoreUnused; for example, a legacy local "true" with no local store_unused gives
        // true.
        ret = SimpleProperties.loadBoolean(localStore, this.oldStoreUnusedPropertyName, 
            SimpleProperties.loadBoolean(store, "store_unused", this.defaultStoreUnused));
      }
      else { ret = super.getStoreUnused(store); }
      
      return ret;
    }
  }
}
