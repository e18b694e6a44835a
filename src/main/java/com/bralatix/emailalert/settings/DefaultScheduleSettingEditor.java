/*
 * Saves the admin's default schedule: process reads an "active" form field, stores it as a
 * boolean, then lets the inherited processSchedule save the time and days. modifyScope adds a
 * "defaultActive" scope variable on top of the schedule variables the parent sets.
 */
package com.bralatix.emailalert.settings;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;

public final class DefaultScheduleSettingEditor extends ScheduleSettingEditor
{

  public DefaultScheduleSettingEditor(final SettingContainer container, final Setting setting)
  {
    super(container, setting);
  }

  public final boolean process(final GetProperty form, final GetPutProperty fp)
  {
    final String activeStr = SimpleProperties.loadString(form, "active", null);

    // With no "active" field, neither the flag nor the schedule is saved, and the call still
    // counts as success.
    if (activeStr == null)
    {
      // nothing to save
      return true;
    }

    SimpleProperties.saveBoolean(fp, "active", NativeTypeConversion.stringToBoolean(activeStr, true));

    return processSchedule(form, fp);
  }

  @Override
  public final boolean modifyScope(final Scope s, final GetProperty initParams)
  {
    if (!super.modifyScope(s, initParams))
    {
      return false;
    }

    // A setting with no stored "active" flag shows as active.
    SimpleProperties.saveBoolean(s, "defaultActive", SimpleProperties.loadBoolean(initParams, "active", true));

    return true;
  }

}
