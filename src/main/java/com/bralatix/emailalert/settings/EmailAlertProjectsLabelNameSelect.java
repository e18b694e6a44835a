package com.bralatix.emailalert.settings;

import com.bralatix.emailalert.EmailAlert;
import com.bralatix.emailalert.EmailAlertUtil;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.settings.Select;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * This is a Select optimized for use in an EmailAlert, it lists the label names
 * project by project.
 * 
 * @see EmailAlertUtil#getLabelNameDisplay for how the option text is generated
 */
public class EmailAlertProjectsLabelNameSelect extends Select
{
  public EmailAlertProjectsLabelNameSelect(Configuration config)
  {
    super(config);
  }

  /**
   * Get the appropriate SelectEditor (multi, single, etc).
   */
  protected final SingleSelectEditor getSelectEditor(SettingContainer container)
  {
    // Any selecttype other than TYPE_MULTI, including unknown values, falls back to the single
    // editor.
    SingleSelectEditor ret; // if not set, it's got to be single
    String type = SimpleProperties.loadString(getConfiguration(), "selecttype", DEFAULT_TYPE);
    if (TYPE_MULTI.equals(type))
    {
      // "support_store_available" selects the enhanced multiple editor,
      // otherwise, it is the original multiple
      if (SimpleProperties.loadBoolean(getConfiguration(), "support_store_available", false))
      {
        // The filter is recomputed for each editor built, so exclusions reflect the container's
        // context at that time.
        ret = MultiLabelSelectEditor2.createInstance(getEmailAlert(), this, container, getFilter(container));
      }
      else
      {
        ret = MultiLabelSelectEditor.createInstance(getEmailAlert(), this, container, getFilter(container));
      }
    }
    else
    {
      ret = SingleLabelSelectEditor.createInstance(getEmailAlert(), this, container, getFilter(container));
    }
    return ret;
  }
  
  /**
   * If not overridden, there is no filtering of the list 
   */
  protected Predicate<LabelName> getFilter(SettingContainer container) 
  {
    return null;
  }
  
  protected EmailAlert getEmailAlert()
  {
    return EmailAlertUtil.DEFAULT;
  }
  
  /**
   * add the given option to the set, using the label ID as the value and the name as the text
   */
  private static final void addLabelNameOption(CJournalRequest jrequest,
      SingleSelectEditor editor, LabelName ln)
  {
    editor.addOption(String.valueOf(ln.getId()),
        EmailAlertUtil.getLabelNameDisplay(jrequest, ln));
  }
  
  private static final boolean process(Context context,
      final GetProperty fp, final GetPutProperty sp)
  {
    // The null key reads the setting's own value, so a form without it returns false rather than
    // saving anything.
    String propValue = SimpleProperties.loadString(fp, null, null);
    
    if (propValue == null)
    {
      return false;
    }
    
    // otherwise if "usedefault" is true, then we're using the default value
    if (SimpleProperties.loadBoolean(fp, "usedefault", false))
    {
      SimpleProperties.saveString(sp, null, null);
      return true;
    }
    
    List<Long> labelNameIds = new ArrayList<Long>();
    // A comma separated id list like "12,40" is stored as [12, 40]; single and multi editors share
    // this parsing.
    NativeTypeConversion.string2list(propValue, labelNameIds, false, NativeTypeConversion.STRING2LONG, ",");
    SimpleProperties.saveList(sp, null, labelNameIds, 1);

    return true;
  }
  
  /**
   * Adds the active label names of each of the alert's projects, skipping
   * the ones the filter rejects.
   */
  private static final void addOptions(Context context, EmailAlert alert,
      final SingleSelectEditor editor, Predicate<LabelName> filter)
  {
    for (Project p : alert.getProjects(context))
    {
      LabelNameIterator iter = p.getLabelNames(context).getActive();
      while (iter.hasNext())
      {
        LabelName ln = iter.next();
        if (filter != null && filter.test(ln))
        {
          // this is filtered out
          continue;
        }
        // The option value is the id string so that process can parse it back with STRING2LONG.
        addLabelNameOption(context.getDefaultJournalRequest(), editor, ln);
      }
    }
  }
  
  /**
   * Single-choice editor listing the label names
   */
  private static final class SingleLabelSelectEditor extends SingleSelectEditor
  {
    /**
     * Options are added while the editor is built, so the project and label list is read once per
     * editor instance.
     */
    private static final SingleSelectEditor createInstance(EmailAlert alert,
        Setting setting, SettingContainer container,
        Predicate<LabelName> filter)
    {
      final SingleLabelSelectEditor editor = new SingleLabelSelectEditor(container, setting);
      EmailAlertProjectsLabelNameSelect.addOptions(container.getContext(), alert, editor, filter);
      return editor;
    }

    public final boolean process(GetProperty fp, GetPutProperty sp)
    {
      return EmailAlertProjectsLabelNameSelect.process(getContext(), fp, sp);
    }

    private SingleLabelSelectEditor(SettingContainer container, Setting setting)
    {
      super(container, setting);
    }
  }

  
  private static final class MultiLabelSelectEditor extends MultiSelectEditor
  {
    /**
     * Returns the SingleSelectEditor type so getSelectEditor can treat all three editors alike.
     */
    private static final SingleSelectEditor createInstance(EmailAlert alert,
        Setting setting, SettingContainer container,
        Predicate<LabelName> filter)
    {
      final MultiLabelSelectEditor editor = new MultiLabelSelectEditor(container, setting);
      EmailAlertProjectsLabelNameSelect.addOptions(container.getContext(), alert, editor, filter);
      return editor;
    }

    public final boolean process(GetProperty fp, GetPutProperty sp)
    {
      return EmailAlertProjectsLabelNameSelect.process(getContext(), fp, sp);
    }

    private MultiLabelSelectEditor(SettingContainer container, Setting setting)
    {
      super(container, setting);
    }
  }
 

  private static final class MultiLabelSelectEditor2 extends MultiSelectEditor2
  {
    private static final SingleSelectEditor createInstance(EmailAlert alert,
        Setting setting, SettingContainer container,
        Predicate<LabelName> filter)
    {
      final MultiLabelSelectEditor2 editor = new MultiLabelSelectEditor2(container,
         setting);
      EmailAlertProjectsLabelNameSelect.addOptions(container.getContext(), alert, editor, filter);
      return editor;
    }

    public final boolean process(GetProperty fp, GetPutProperty sp)
    {
      return EmailAlertProjectsLabelNameSelect.process(getContext(), fp, sp);
    }

    private MultiLabelSelectEditor2(SettingContainer container, Setting setting)
    {
      super(container, setting);
    }
  }
}
