/*
 * Checklist of entries that narrows the parent type's entry list with a fixed predicate, built on
 * the entry's edit permission and whether its entry class is the default.
 */
package tsi.sdk.data.field.type;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.FilteringEntryIterator;
import com.bralatix.sdk.props.GetProperty;

import java.util.function.Predicate;

@Deprecated
public final class ConvertArticleToEntryClassCheckListFieldType extends EntryCheckListFieldType {

  /**
   * Returns true for an entry the user cannot edit, or whose entry class is not the default. It
   * returns false only for an editable entry of the default class.
   */
  private final static Predicate<Entry> ELIGIBLE_ENTRIES_FILTER = entry -> {
    if (!entry.getPermissions().canEdit() || !entry.getEntryClass().isDefault()) {
      return true;
    }
    return false;
  };

  public ConvertArticleToEntryClassCheckListFieldType(Configuration config) {
    super(config);
  }
  
  @Override
  protected final EntryIterator getCheckListEntries(Context context, FormDefinition definition, Field field, GetProperty formValues) {
    // The parent's entry iterator is wrapped rather than copied, so the filter is applied as
    // entries are read.
    return new FilteringEntryIterator(super.getCheckListEntries(context, definition, field, formValues), ELIGIBLE_ENTRIES_FILTER);
  }

}
