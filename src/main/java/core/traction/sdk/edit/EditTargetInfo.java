package core.traction.sdk.edit;

import core.traction.journal.EntryInfo;
import core.traction.journal.atom.TractionId_;

/**
 * Data class holding information about the target entry of an edit.
 */
public final class EditTargetInfo
{
   /**
    * ID of the edit target.
    */
   public TractionId_ targetId;

   /**
    * Original ID of the edit target.
    */
   public TractionId_ targetOriginalId;

   /**
    * Message of the update target.
    */
   public EntryInfo<?, ?, ?, ?, ?, ?, ?> updateTargetMsg;

   /**
    * Whether the latest published version is being edited while later drafts
    * exist.
    */
   public boolean editingLatestPublishedHasLaterDrafts = false;

}
