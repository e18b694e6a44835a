/*
 * Deprecated check list field type that narrows the entries offered by the parent check list
 * through a fixed filter.
 */
package tsi.sdk.data.field.type;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.FilteringEntryIterator;
import com.bralatix.sdk.props.GetProperty;

import java.util.function.Predicate;

/**
* @deprecated
*/
@Deprecated
public final class ConvertArticleToEntryClassCheckListFieldType extends EntryCheckListFieldType
  {
  // excludes entries that are editable and belong to the default entry class
  private static final Predicate<Entry> ELIGIBLE_ENTRIES_FILTER = (entry) -> {

    // An entry is dropped only when both conditions hold, so an editable entry of a non-default
    // class stays in the list, and so does a read-only entry of the default class.
    return !(entry.getPermissions().canEdit() && entry.getEntryClass().isDefault());

    };

  @Override
  protected final EntryIterator getCheckListEntries(
      Context context, FormDefinition form, Field field, GetProperty fieldConfiguration)
    {
    return new FilteringEntryIterator(
        super.getCheckListEntries(context, form, field, fieldConfiguration),
        ELIGIBLE_ENTRIES_FILTER
        );
    }
  }
