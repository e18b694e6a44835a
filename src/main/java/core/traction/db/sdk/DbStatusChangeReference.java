/*
 * Reference for a publish, lock or hide change or its reverse; its description is the localized
 * core string keyed by the type code's name, and the superclass receives false as its last flag.
 */
package core.traction.db.sdk;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.ReferenceTypeCode;
import com.bralatix.sdk.i18n;

import core.traction.db.jpa.JpaReference;

public final class DbStatusChangeReference extends DbReference
{

   public DbStatusChangeReference(final JpaReference ref, final int direction, final CJournalRequest jrequest)
   {
      super(ref, direction, jrequest, false);
   }

   @Override
   public final String getDescription()
   {
      final ReferenceTypeCode typeCode = ReferenceTypeCode.fromCode(ref.getReferenceType());

      return i18n.core(typeCode.name);
   }
}
