/*
 * A journal record for the creation of one label name, holding the label field, whether the label
 * starts active and its initial settings, and reporting the LABEL_NAME_CREATION type. Two
 * factories build it, one from a management creation request and one from a project-type value
 * resolved against a default project. getLabelName turns the stored field back into a label name
 * through an atom factory.
 */
package core.traction.journal.record;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.admin.LabelNameManagement;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.atom.AtomFactory;
import core.traction.journal.atom.LabelName_;
import core.traction.journal.atom.Project_;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.HashMap;

import tsi.rs.RsProjectTypeValue;

/**
 * With field access, JAXB reads and writes the public fields directly rather than through getters.
 */
@XmlType
@XmlAccessorType( XmlAccessType.FIELD )
@XmlRootElement
public final class NewLabelNameRecord
   extends AdminRecord
{
   public final static NewLabelNameRecord fromCreationRequest( LabelNameManagement.CreationRequest request )
   {
      // The request's initial properties are copied into a new map that this record holds.
      HashMap<String, String> settings = new HashMap<String, String>();
      CollectionsUtil.copy( 
         request.getInitialProperties(),
         settings
         );
      final LabelName ln = request.getLabelName();
      return new NewLabelNameRecord(
         LabelNameField.fromLabelName( ln ), 
         request.getInitialActiveState(), 
         settings
         );
   }

   public final static NewLabelNameRecord fromRsPtv( Project_ defaultProject, RsProjectTypeValue rsPtv )
   {
      LabelName newLn = defaultProject.getLabelName( rsPtv );
      // no initial settings for label names created this way
      HashMap<String, String> settings = new HashMap<String, String>();
      return new NewLabelNameRecord(
         LabelNameField.fromLabelName( newLn ), 
         rsPtv.willBeActive(), 
         settings
         );
   }

   public LabelNameField labelName;
   public boolean active;
   /**
    * May be null: the journal builder passes null for template labels, while both factories pass a
    * map, possibly empty.
    */
   public HashMap<String, String> settings;

   /**
    * No-argument constructor for JAXB; fields stay null or false until set.
    */
   public NewLabelNameRecord()
   {
   }

   public NewLabelNameRecord( LabelNameField labelName, boolean active, HashMap<String, String> settings )
   {
      this.labelName = labelName;
      this.active = active;
      this.settings = settings;
   }

   @Override
   final public JournalRecord.Type getType()
   {
      return JournalRecord.Type.LABEL_NAME_CREATION;
   }

   public final LabelName getLabelName()
   {
      // Resolves through the engine's shared atom factory.
      return this.getLabelName( Engine.atoms );
   }


   public final <
      P extends Project_,
      L extends LabelName_
      > L getLabelName( AtomFactory<P,?,?,L,?,?> atoms )
   {
      // A record without a label field resolves to the factory's invalid label name instead of
      // failing.
      if ( this.labelName == null )
      {
         return atoms.getInvalidLabelName();
      }

      return this.labelName.getLabelName( atoms );
   }
}
