/*
 * Builds a select setting whose options are the sections of the current entry, in single or
 * multi-select form chosen by the "selecttype" configuration value. getEditor loads the section
 * list once and hands that same list to the editor, which uses it to turn a stored value back into
 * an option key. sectionidentifier2number does that mapping by trying the section id, then the
 * title, then the position. This lets a stored id, title or number all preselect a matching
 * option.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.view.SectionList;
import com.bralatix.settings.Select;

import java.util.ArrayList;
import java.util.List;

import tsi.sdk.props.ClassicSectionListProperty;
import tsi.sdk.props.ClassicSectionProperty;

public class SectionSelect extends Select
{
	@Override
	public SettingEditor getEditor(SettingContainer container)
	{
		String type = SimpleProperties.loadString(getConfiguration(),"selecttype",DEFAULT_TYPE);
		List<ClassicSectionProperty> sections = getPropertyForEdit(container).getSectionProperties();
		// Declared as the single-select type, yet the multi editor is also assigned here, so both
		// editors share the option-building code below.
		Select.SingleSelectEditor ret;
		if (TYPE_MULTI.equals(type)) {
			ret = new MultiSectionSelectEditor(container, this, sections);
		} else {
			ret = new SingleSectionSelectEditor(container, this, sections);
		}
		// Only the single-select editor gets the leading blank option, which is keyed by the empty
		// string.
		if (!TYPE_MULTI.equals(type)) {
			ret.addOption("", getBlankOptionText());
		}
		for (ClassicSectionProperty section : sections) {
			// Option keys are section numbers as strings, and labels read like "2. Methods", so
			// the values returned by the editors are compared against these keys.
			String numStr = NativeTypeConversion.intToString(section.getNumber());
			ret.addOption(numStr, numStr + ". " + section.getTitle());
		}
		return ret;
	}
	
	private final ClassicSectionListProperty getPropertyForEdit(SettingContainer container)
	{
		Context context = container.getContext();
		// The section list is built from the request URL's "sections" value, which defaults to
		// empty, for the URL's entry within the default journal request's project.
		String data = SimpleProperties.loadString(context.getUrl(), "sections", "");
		Project proj = context.getDefaultJournalRequest().getProject();
		TractionId entryId = context.getUrl().getEntry();
			return ClassicSectionListProperty.loadInstance(
			SectionList.Type.ENTRY, data, proj, null, entryId);
	}
	
	private final String getBlankOptionText()
	{
		return "-- " + i18n.core("Choose_option_filler", new String[] {
		SimpleProperties.loadString(getConfiguration(),
		"object_type", i18n.core("generic_object_option")) }) + " --";
	}
	
	public SectionSelect(Configuration config)
	{
		super(config);
	}
	
	public  static class SingleSectionSelectEditor extends Select.SingleSelectEditor
	{
		protected final List<ClassicSectionProperty> sections;
		
		public SingleSectionSelectEditor(SettingContainer container, SectionSelect setting,
		List<ClassicSectionProperty> sections)
		{
			super(container, setting);
			this.sections = sections;
		}
		
		@Override
		protected String getSelectedValue(GetProperty store)
		{
			// Converts whatever the store holds (an id, a title or a number) into a position
			// string, so that the matching option shows as selected.
			return SectionSelect.sectionidentifier2number(
			this.sections, super.getSelectedValue(store));
		}
	}
	
	public  static class MultiSectionSelectEditor extends Select.MultiSelectEditor
	{
		protected final List<ClassicSectionProperty> sections;
		
		public MultiSectionSelectEditor(SettingContainer container, SectionSelect setting,
		List<ClassicSectionProperty> sections)
		{
			super(container, setting);
			this.sections = sections;
		}
		@Override
		protected List<String> getSelectedValues(GetProperty store)
		{
			ArrayList<String> selectedValues = new ArrayList<String>();
			for (String rawval : super.getSelectedValues(store)) {
				selectedValues.add(SectionSelect.sectionidentifier2number(this.sections, rawval));
			}
			return selectedValues;
		}
	}
	
	/**
	 * Returns the 1-based position, as a string, of the first section whose id equals identifier,
	 * or failing that of the first whose title does; otherwise identifier comes back unchanged,
	 * and so does a null identifier or a null list. For example, with sections titled A and B, "B"
	 * gives "2" and "7" stays "7".
	 */
	public static final String sectionidentifier2number(
	List<ClassicSectionProperty> sections, String identifier)
	{
		String val = null;
		if ((identifier != null) && (sections != null)) {
			int size = sections.size();
			for (int i = 0; i < size; i++) {
				if (identifier.equals(sections.get(i).getId())) {
					val = String.valueOf(i + 1);
					break;
				}
			}
			
			if (val == null) {
				for (int i = 0; i < size; i++) {
					if (identifier.equals(sections.get(i).getTitle())) {
						val = String.valueOf(i + 1);
						break;
					}
				}
			}
			
			if (val == null) {
				for (int i = 0; i < size; i++) {
					String numStr = String.valueOf(i + 1);
					if (identifier.equals(numStr)) {
						val = numStr;
						break;
					}
				}
			}
		}
		
		if (val == null) {
			val = identifier;
		}
		return val;
	}
}
