/*
 * Select setting whose options are sections parsed from the "sections" parameter of the current
 * URL. getEditor builds the section list for the current project and entry and picks a single or
 * multi editor from "selecttype". It adds a placeholder option for single selects, then one option
 * per section keyed by its number. Both editors pass each selected value through
 * sectionidentifier2number, so a section id or title given as the value resolves to that section's
 * 1-based position in the list.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.view.Section;
import com.bralatix.settings.Select;

import java.util.ArrayList;
import java.util.List;

import tsi.sdk.props.ClassicSectionListProperty;
import tsi.sdk.props.ClassicSectionProperty;

/**
 * SectionSelect is a select setting that can be used to present Traction sections as lists.
 * 
 */
public class SectionSelect
	extends Select
{

	public static class SingleSectionSelectEditor extends SingleSelectEditor
	{
		protected final List<ClassicSectionProperty> sections;
		
		public SingleSectionSelectEditor(List<ClassicSectionProperty> sections)
		{
			this.sections = sections;
		}
		
		/**
		 * maps the selected identifier to a section number
		 */
    	@Override
		protected String getSelectedValue (GetProperty store)
		{
    		// The raw selection is mapped before use, e.g. a stored section id "b" for the second
    		// section becomes "2".
    		return sectionidentifier2number(this.sections, super.getSelectedValue(store));
		}
	}

	public static class MultiSectionSelectEditor extends MultiSelectEditor
	{
		protected final List<ClassicSectionProperty> sections;
		
		public MultiSectionSelectEditor(List<ClassicSectionProperty> sections)
		{
			this.sections = sections;
		}
		
		/**
		 * maps each selected identifier to a section number
		 */
    	@Override
		protected List<String> getSelectedValues (GetProperty store)
		{
    		// Each value is mapped in the original order; values that match no section pass
    		// through unchanged.
    		ArrayList<String> selectedValues = new ArrayList<>();
    		for(String rawval : super.getSelectedValues(store))
    		{
    			selectedValues.add(sectionidentifier2number(this.sections, rawval));
    		}
    		return selectedValues;
		}
	}

	/**
	 * find the section number 
	 */
	public final static String sectionidentifier2number (List<ClassicSectionProperty> sections, String identifier)
	{
		// Matching tries ids first, then titles, then position numbers; the first hit wins. E.g.
		// with ids "a","b" and titles "Intro","Summary", both "b" and "Summary" give "2". The
		// result is list index plus one, not the section's own number.
		String val = null;
		if (identifier != null && sections != null)
		{
			int sz = sections.size();
			// try to match as an id
			for (int i = 0; i < sz; i++)
			{
				if (identifier.equals(sections.get(i).getId()))
				{
					val = String.valueOf(i+1);
					break;
				}
			}
			// try to match as a title
			if (val == null)
			{
				for (int i = 0; i < sz; i++)
				{
					if (identifier.equals(sections.get(i).getTitle()))
					{
						val = String.valueOf(i+1);
						break;
					}
				}
			}
			// try to match as a number
			if (val == null)
			{
				for (int i = 0; i < sz; i++)
				{
					String numStr = String.valueOf(i + 1);
					if (identifier.equals(numStr))
					{
						val = numStr;
						break;
					}
				}
			}
		}
		// A null identifier returns null, and any identifier that matches nothing is returned as
		// given.
		if (val == null)
		{
			val = identifier;
		}
		return val;
	}

	@Override
	public SettingEditor getEditor(SettingContainer container)
	{
		String type = SimpleProperties.loadString(this.getConfiguration(), "selecttype", DEFAULT_TYPE);
		
		// specific section code here
		Context context = container.getContext();
		
		// An empty string is used when the URL carries no "sections" parameter, so the list is
		// loaded from empty data.
		String data = SimpleProperties.loadString(context.getUrl(), "sections", "");
	    Project proj = context.getDefaultJournalRequest().getProject();
	    TractionId entryId = context.getUrl().getEntry();
		// Sections are read as entry sections with no user, bound to the request's project and the
		// URL's entry.
		ClassicSectionListProperty slp = new ClassicSectionListProperty(Section.PropertyType.ENTRY, proj, null, entryId);

		slp.loadInstance(data);
		
		List<ClassicSectionProperty> sections = slp.getSectionProperties();

		SingleSelectEditor ret;
		// The multi editor can be held as a SingleSelectEditor because MultiSelectEditor is a
		// subtype of it.
		if (TYPE_MULTI.equals(type))
		{
			ret = new MultiSectionSelectEditor(sections);
		}
		else
		{
			ret = new SingleSectionSelectEditor(sections);
		}
		ret.init(this);

		if (!TYPE_MULTI.equals(type))
		{
			// Only single selects get a blank-valued "-- Choose … --" option; its noun comes from
			// "object_type" in the configuration or a generic fallback.
			ret.addOption("","-- " + i18n.core("Choose_option_filler", new String[]{SimpleProperties.loadString(this.getConfiguration(), "object_type", i18n.core("generic_object_option"))}) + " --");
		}
		
		for(ClassicSectionProperty sectVec : sections)
		{
			// Each option's value is the section's number as a string and its label is "number.
			// title", e.g. "3. Budget".
			String numStr = NativeTypeConversion.intToString(sectVec.getNumber());
			ret.addOption(numStr, numStr + ". " + sectVec.getTitle());
		}
		
		return ret;
	}
	
}
