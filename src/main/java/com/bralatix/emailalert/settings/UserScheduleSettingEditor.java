package com.bralatix.emailalert.settings;

import com.bralatix.emailalert.EmailAlert;
import com.bralatix.emailalert.EmailAlertUtil;
import com.bralatix.emailalert.schedule.Schedule;
import com.bralatix.emailalert.schedule.SimpleSchedule;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.TimeZone;

import tsi.admin.ServerAdmin;

public class UserScheduleSettingEditor extends ScheduleSettingEditor
{
  private static enum SubscriptionType
  {
    None, // no subscription
    Default, // we're using the default configured for the admin
    Custom;  // we have a custom schedule
  }
  
  private static final String VAR_SUBSCRIPTION_TYPE = "subscriptionType";
  private static final String VAR_DEFAULT_SCHEDULE_SUMMARY = "emailalert.admin.schedule.defaultsummary";
  
  public UserScheduleSettingEditor(final SettingContainer container, final Setting setting)
  {
    super(container, setting);
  }

  public boolean process(GetProperty form, GetPutProperty fp)
  {
    // so we have a variable for which selection the user picked
    // and then a series of day of the week 
    
    String subscriptionTypeStr = SimpleProperties.loadString(form, "subscription", null);
    
    if (subscriptionTypeStr == null)
    {
      // This is something that definitely doesn't happen if the user
      // is pressing the save button
      return true;
    }
    
    // An unknown string yields null, which is handled below, rather than an exception.
    SubscriptionType type = ObjectsUtil.enumFromString(SubscriptionType.class, subscriptionTypeStr, null);
    
    if (type == null)
    {
      // try to process the schedule, but we still want to fail
      processSchedule(form, fp);
      mainErrorMessage = "Unknown subscription type " + subscriptionTypeStr;
      return false;
    }
    
    // Now process the schedule, which we'll want to do because otherwise we won't 
    // have saved the schedule that the user selected.
    //
    // So we preserve the schedule, no matter what, and then we let them switch
    // back and forth between default and custom, just build the right schedule
    // and then flip the property
    
    boolean ret = processSchedule(form, fp);
    
    // now save that type as a string
    SimpleProperties.saveString(fp, "subscription", type.name());
     
    return ret;
  }
  
  private final SubscriptionType getCurrentSubscriptionType(GetProperty fp)
  {
    String subscriptionTypeStr = SimpleProperties.loadString(fp, "subscription", null);
    
    if (subscriptionTypeStr == null)
    {
      return null; 
    }
    
    // valueOf throws on a stored value that isn't an enum constant; process only ever saves
    // constant names.
    return SubscriptionType.valueOf(subscriptionTypeStr);
  }

  @Override
  public boolean modifyScope(final Scope s, final GetProperty initParams)
  {
    if (!super.modifyScope(s, initParams))
    {
      return false;
    }

    // first, set the current subscription type
    SubscriptionType subscriptionType = getCurrentSubscriptionType(initParams);
    
    if (subscriptionType == null)
    {
      // default to the default policy
      subscriptionType = SubscriptionType.Default;
    }
    
    // and pass that to the tile as either "None", "Default" or "Custom";
    s.setVariable(VAR_SUBSCRIPTION_TYPE, subscriptionType.name());
    
    // now also pass down the default so we can display that
    final Schedule defaultSchedule = getDefaultSchedule();

    // now use that to generate a summary string
    if (defaultSchedule == null)
    {
      s.setVariable(VAR_DEFAULT_SCHEDULE_SUMMARY, "(none configured yet)");
    }
    else
    {
      // The summary uses the server's default time zone, not the user's, unlike the time zone name
      // shown by the superclass.
      s.setVariable(VAR_DEFAULT_SCHEDULE_SUMMARY,
          defaultSchedule.toDisplayString(TimeZone.getDefault()));
    }
    
    return true;
  }
  
  protected EmailAlert getEmailAlert()
  {
    return EmailAlertUtil.DEFAULT;
  }
  
  
  private final Schedule getDefaultSchedule()
  {
    Schedule defaultSchedule = new SimpleSchedule();

    // Reads the admin default from the journal properties under "<alert name>.schedule_default";
    // null means no default has been configured.
    if (defaultSchedule.loadInstance(ServerAdmin.getJournalInfo()
          .getJournalDataInterpreter()
          .getPropertiesWithDefaults()
          .getNamespace(getEmailAlert().getName())
          .getNamespace("schedule_default")))
    {
      return defaultSchedule;
    }
    
    return null;
  }
}
