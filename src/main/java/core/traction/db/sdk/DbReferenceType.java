/*
 * Represents a reference type as a type code plus a database verb code, built by static factories
 * from labels, JPA references, database codes or unique ids. Standard types use negative codes and
 * custom types non-negative ones; a custom code can carry a project id in its upper 32 bits.
 * Factories that cannot resolve a label return an invalid instance, while the standard-type
 * helpers return null for CUSTOM.
 */
package core.traction.db.sdk;

import com.bralatix.sdk.ReferenceTypeCode;

import core.traction.Engine;
import core.traction.db.atom.DbAtomUtil;
import core.traction.db.atom.DbLabelName;
import core.traction.db.jpa.JpaLabel;
import core.traction.db.jpa.JpaReference;
import core.traction.journal.atom.LabelName_;

import java.util.ArrayList;
import java.util.List;

import tsi.sdk.ReferenceType_;

/**
 * This is the companion class to ReferenceTypeCode.
 * 
 */
public final class DbReferenceType extends ReferenceType_
{

   /**
    * Invalid instance: CUSTOM type code with CUSTOM's own code as verb code.
    */
   public static final DbReferenceType newInvalid()
   {
      return new DbReferenceType();
   }

    public static final DbReferenceType fromJpaLabel(JpaLabel responseLabelName)
     {
        final String name = responseLabelName.getName();
        // The type code comes from the label's name, so a name matching a standard type gets that
        // standard code while keeping the label id.
        return new DbReferenceType(name, responseLabelName.getLabelId(), ReferenceTypeCode.fromName(name));
     }

   public static final DbReferenceType fromJpaReference(JpaReference ref) {
       // Custom verbs are resolved through the label name registered for the verb code; standard
       // ones use the reference's stored verb name and code.
       final ReferenceTypeCode typeCode = ReferenceTypeCode.fromCode(ref.getVerbCode());
       if (typeCode == ReferenceTypeCode.CUSTOM)
       {
          return fromLabelName(DbAtomUtil.atoms().getLabelName(ref.getVerbCode()));
       }
       else
          return new DbReferenceType(ref.getVerbName(), ref.getVerbCode(), typeCode);
   }

   /**
    * Checked in order: invalid labels, then new labels that have no id yet, then a short name
    * matching a standard type, and only then the label's catid as a custom id.
    */
   public static final DbReferenceType fromLabelName(DbLabelName labelName)
   {
      if (!labelName.isValid())
         return newInvalid();

      if (labelName.isNew()) 
         return fromNewLabelName(labelName);

      final String name = labelName.getShortName();

      final DbReferenceType standard = fromStandardName(name);

      if (standard == null)
         return fromUniqueId(labelName.catid());

      return standard;

   }

   private static final DbReferenceType fromNewLabelName(DbLabelName newLabelName)
   {
      // Project id in the upper 32 bits, lower bits zero; pid 5 gives 5L << 32 = 21474836480, and
      // pid() shifts it back to 5.
      final long dbVerbCode = (((long) newLabelName.pid()) << 32);
      final String shortName = newLabelName.getShortName();
      return new DbReferenceType(shortName, true, new StaticDisplayProperties(shortName, shortName, null), dbVerbCode, ReferenceTypeCode.CUSTOM);
   }

   /**
    * Non-negative codes are custom ids; negative ones are standard codes, and one that maps to
    * CUSTOM yields null.
    */
   public static final DbReferenceType fromDbCode(long dbCode)
   {
      if (dbCode >= 0)
         return fromUniqueId(dbCode);

      final ReferenceTypeCode typeCode = ReferenceTypeCode.fromCode(dbCode);

      return fromStandardType(typeCode);
   }

   /** Works both for standard (negative id) and custom (positive id) types. **/
   public static final DbReferenceType fromUniqueId(long uniqueId)
   {
      if (uniqueId >= 0)
      {
         final LabelName_ label = Engine.atoms.getLabelName(uniqueId);

         // A custom id whose label is not valid gives the invalid instance.
         if (label.isValid())
            return new DbReferenceType(label.getShortName(), uniqueId, ReferenceTypeCode.CUSTOM);
         else
            return newInvalid();
      }
      else
      {
         final ReferenceTypeCode typeCode = ReferenceTypeCode.fromUniqueId(uniqueId);

         return fromStandardType(typeCode);
      }
   }

   public static final List<DbReferenceType> getStandardTypes(int projectId)
   {
      final ArrayList<DbReferenceType> ret = new ArrayList<DbReferenceType>();

      // Each standard type gets verb code -1; getUniqueId still works because non-custom types use
      // the type code.
      for (ReferenceTypeCode standardNotCustom : ReferenceTypeCode.getStandardNotCustom())
         ret.add(new DbReferenceType(null, -1, standardNotCustom));

      return ret;
   }

   public static final DbReferenceType fromStandardName(String name)
   {
      final ReferenceTypeCode typeCode = ReferenceTypeCode.fromName(name);
      // Null when the name does not match a standard type.
      if (typeCode != ReferenceTypeCode.CUSTOM)
         return fromStandardType(typeCode);
      else
         return null;
   }

   public static final DbReferenceType fromStandardType(ReferenceTypeCode typeCode)
   {
      if (typeCode != ReferenceTypeCode.CUSTOM)
         return new DbReferenceType(null, typeCode.code, typeCode);
      else
         return null;
   }

   private final long dbVerbCode;

   private final ReferenceTypeCode typeCode;

   private DbReferenceType()
   {
      this.typeCode = ReferenceTypeCode.CUSTOM;
      dbVerbCode = typeCode.code;
   }

   /** 
    * The type code is derived from dbVerbCode. 
    */
   private DbReferenceType(String verb, long dbVerbCode)
   {
      this(verb, dbVerbCode, ReferenceTypeCode.fromCode(dbVerbCode));
   }

   private DbReferenceType(String verb, long dbVerbCode, ReferenceTypeCode typeCode)
   {
      // A null verb falls back to the type code's name.
      super((verb == null) ? typeCode.name : verb, false);
      this.dbVerbCode = dbVerbCode;
      this.typeCode = typeCode;
   }

   private DbReferenceType(String verb, boolean isNew, DisplayProperties display, long dbVerbCode, ReferenceTypeCode typeCode)
   {
      super(verb, isNew, display);
      this.dbVerbCode = dbVerbCode;
      this.typeCode = typeCode;
   }

   /**
    * Standard/custom reference with no name specified. 
    */
   public DbReferenceType(ReferenceTypeCode typeCode)
   {
      this(null, typeCode.code, typeCode);
   }
   
   private DbReferenceType(ReferenceTypeCode typeCode,  long dbVerbCode)
   {
      this.typeCode = typeCode;
      this.dbVerbCode = dbVerbCode;
   }

   // Project id held in the upper 32 bits of a custom verb code.
   protected int pid()
   {
      // -1 for standard types and for negative codes.
      return (typeCode != ReferenceTypeCode.CUSTOM || dbVerbCode < 0) ? -1 : (int) (dbVerbCode >> 32);
   }

   /**
    * Custom types are identified by their verb code, standard ones by the type code's own unique
    * id.
    */
   public long getUniqueId()
   {
      if (typeCode == ReferenceTypeCode.CUSTOM)
         return dbVerbCode;
      else

         return typeCode.toUniqueId();
   }

   public int getType()
   {
      return typeCode.toReferenceTypeConstant();
   }

   public ReferenceTypeCode getCode()
   {
      return typeCode;
   }

}
