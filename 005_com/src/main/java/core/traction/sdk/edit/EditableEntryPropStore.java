package core.traction.sdk.edit;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.admin.AdminRecord;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.props.ForwardingGetPutProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.GetPutPropertyChangeTracker;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.util.log.Debug;

import java.util.Objects;

/**
 * Property store backed by an editable entry; changed properties are saved by
 * submitting an edit of the entry on commit.
 */
public final class EditableEntryPropStore extends ForwardingGetPutProperty implements PropStore
{
   private final GetPutPropertyChangeTracker changes;
   private final NewEdit edit;

   /**
    * Returns an instance of this store for an entry being edited.
    *
    * @param context context
    * @param id entry ID to edit
    * @param exact specifies whether the properties to use are exact or mapped properties
    * @return property store allowing updates to the entry
    * @throws AuthenticationException on authentication problems obtaining
    *            properties
    */
   public static final EditableEntryPropStore createInstance(Context context, TractionId id, boolean exact) throws AuthenticationException
   {
      NewEdit edit = context.getSdkFactory().createNewEntryEdit(id, context, NewContentEntry.ContentFormat.UNSPECIFIED, exact);
      return new EditableEntryPropStore(edit);
   }

   /**
    * MIN_VALUE means not yet committed; any other value blocks further puts and commits.
    */
   private int commitCode = Integer.MIN_VALUE;

   private EditableEntryPropStore(NewEdit edit)
   {
      this.edit = edit;
      this.changes = new GetPutPropertyChangeTracker(edit.getProperties());
   }

   @Override
   protected final GetPutProperty delegate()
   {
      return changes;
   }

   @Override
   public final String toString()
   {
      return "PropStore: " + edit + " changes {" + changes + "}";
   }

   @Override
   public final String getName()
   {
      String idStr = edit.getTractionId().getName();
      if (edit.isExact())
      {
         return idStr + " (exact)";
      }
      else
      {
         return idStr;
      }
   }

   @Override
   public final void putProperty(String name, String value)
   {
      checkNotCommitted();

      // Writes equal to the current value, including null against a missing one, are not tracked,
      // so they cannot make the store look changed.
      if (valueChanged(name, value))
         changes.putProperty(name, value);
   }

   @Override
   public final int commitChanges(AdminRecord rec)
   {
      checkNotCommitted();

      // Stays MIN_VALUE only if the commit threw, so a failed commit is recorded as 1 and the
      // store still cannot be committed again.
      int actualCommitCode = Integer.MIN_VALUE;
      try
      {
         return actualCommitCode = commitChangesImpl();
      }
      finally
      {
         if (actualCommitCode == Integer.MIN_VALUE)
            commitCode = 1;
         else
            commitCode = actualCommitCode;
      }
   }

   private final void checkNotCommitted()
   {
      if (commitCode != Integer.MIN_VALUE)
      {
         throw new IllegalStateException("These changes have already been committed.");
      }
   }

   private final boolean valueChanged(String name, String value)
   {
      return !Objects.equals(value, getProperty(name));
   }

   private final int commitChangesImpl()
   {
      // Codes: 0 means nothing to save, 1 means failure, 2 means submitted.
      if (!hasChanges())
         return 0;

      try
      {
         // Only locally changed properties are copied onto the edit before it is submitted.
         this.edit.getProperties().putAllProperties(changes.getLocals().toReadOnly());
         edit.submit();
         return 2;
      }
      catch (SubmitException | MessageException e)
      {
         Debug.logError(e, "Unexpected problem saving edit for updated entry properties via " + this.edit);
         return 1;
      }
   }

   private final boolean hasChanges()
   {
      if (changes.hasChanges())
      {
         // we may not have any changes aside from edit_desc, which is special case
         String[] names = changes.getLocals().getPropertyNames();
         // A change set holding only edit_desc counts as no change, so it never triggers a submit
         // on its own.
         if (names.length == 1 && "edit_desc".equals(names[0]) )
            return false;
         else
            return true;
      }
      else
         return false;
   }

}
