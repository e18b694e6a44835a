package com.bralatix.standardmeetings.data;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.data.Form;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.standardmeetings.MeetingsUtil;

/**
 * <P>This {@link Form} handles setup for meeting associated entries, such as documents
 * or items of other types that are associated with a specific meeting. It identifies the
 * target item for the new entry and passes it on to the next form.</P>
 */
public final class ItemMeetingAssociatedEntrySetupForm extends Form {

  public ItemMeetingAssociatedEntrySetupForm(Context context_, FormDefinition fd_) {
    super(context_, fd_);
  }

  /**
   * Looks up the meeting associated target item from the form properties after the
   * {@code GetPutProperty} object has been created but before the form DataSource is created.
   */
  @Override
  public final void onBeforeCreateSources(GetPutProperty gpp_) {
    // The superclass runs first so the form properties exist before the target item is looked up.
    // The returned item is not used here; only the lookup's side effects are relied on.
    super.onBeforeCreateSources(gpp_);
    // store meeting information from source in form properties
    MeetingsUtil.getMeetingAssociatedEntryTargetItem(context,
        this.formProperties().toReadOnly());
  }

  /**
   * Saves the id of the target item in the form properties of the "next" namespace,
   * for use by the next form.
   */
  public final void onBeforeSetValues(DataSource ds, GetPutProperty gpp, GetPutProperty gppErrors) {
    // get the item id from the form property where we saved it
    Item item = MeetingsUtil.getMeetingAssociatedEntryTargetItem(context,
        this.formProperties().toReadOnly());
    // save the urlEncodedItemId in the next form's form properties NamespaceProperty
    this.formProperties().getNamespace("next")
        .putProperty("urlEncodedItemId", item.getTractionId().getOriginal().toString(true));
  }

}
