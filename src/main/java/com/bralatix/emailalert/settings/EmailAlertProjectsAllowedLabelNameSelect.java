package com.bralatix.emailalert.settings;

import com.bralatix.emailalert.EmailAlertUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.settings.SettingContainer;

import java.util.Set;
import java.util.function.Predicate;

/**
 * This is just like the regular one, but only shows the list of allowed label names
 * rather than all label names of the alert's projects.
 */
public final class EmailAlertProjectsAllowedLabelNameSelect extends EmailAlertProjectsLabelNameSelect
{
  public EmailAlertProjectsAllowedLabelNameSelect(Configuration config)
  {
    super(config);
  }
  
  @Override
  protected final Predicate<LabelName> getFilter(SettingContainer container) 
  {
    // Despite the class name, this works from the excluded label name ids, not a list of allowed
    // ones.
    final Set<Long> excluded = EmailAlertUtil.getExcludedLabelNameIds(container.getContext(), EmailAlertUtil.DEFAULT);
    
    // if there aren't any excluded, then we just pass a null
    // filter so this does nothing
    if (excluded.isEmpty()) 
    {
      return null;
    }

    // The predicate returns true for names to hide, since addOptions skips any name the filter
    // accepts.
    return new Predicate<LabelName>()
    {
      @Override
      public final boolean test(LabelName ln)
      {
        // and if it's in the excluded list, we don't display it
        // (filter it out)
        if (excluded.contains(ln.getId()))
        {
          return true;
        }
        return false; // but the default is to allow everything
      }
    }; 
  }
}
