/*
 * Describes a label as project, type and value, together with a pending action: add, remove,
 * activate or deactivate. Factories build it from label names or journal records, and they mark
 * new labels as ADD. toString renders text such as "+::Work:value". Equality ignores case on
 * project and value and compares the effective type name. Only project, type and value are saved
 * to property stores.
 */
package tsi.rs;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;

import core.traction.journal.record.LabelNameSettingsChangeRecord;
import core.traction.journal.record.NewLabelNameRecord;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import tsi.ui.HtmlSerializable;

public final class RsProjectTypeValue extends HtmlSerializable implements ComplexProperty
{
   private static final String PROJECT  = "project";
   private static final String TYPE     = "type";
   private static final String VALUE    = "value";


   /**
    * NONE is the default action. ADD and REMOVE set the prefix in toString; ACTIVATE and
    * DEACTIVATE override active in willBeActive.
    */
   public static final int NONE       = 99;
   
   public static final int ADD        = 101;
   public static final int REMOVE     = 102;

   public static final int ACTIVATE   = 201;
   public static final int DEACTIVATE = 202;

   public static RsProjectTypeValue fromLabelNameSettingsChangeRecord (LabelNameSettingsChangeRecord lnChange)
   {
      return fromLabelName (lnChange.getLabelName ());
   }
   
   public static RsProjectTypeValue fromNewLabelNameRecord (NewLabelNameRecord newLn)
   {
      return fromLabelName (newLn.getLabelName ());
   }
   
   public static RsProjectTypeValue fromLabelName (LabelName ln)
   {
      RsProjectTypeValue ret = new RsProjectTypeValue (ln.getProject ().getName (), ln.getType ().getName (),
                                                       ln.getLocalNameWithoutType ());
      if (ln.isNew ())
      {
         ret.action = ADD;
      }
      
      return ret;
   }
   
   public static final RsProjectTypeValue createInstance(Project project, LabelType type, String name, boolean isNew)
   {
      // A missing or invalid project leaves the name null, which means the label has no project
      // qualifier.
      String projName = project == null || !project.isValid () ? null : project.getName ();
      String typeName = type == null ? null : type.name;  
      RsProjectTypeValue ret = new RsProjectTypeValue (projName, typeName, name);
      if (isNew)
         ret.action = ADD;
      return ret;
   }
   
   /**
    * A null parameter adds nothing, not even the colon. Quotes are added only when asked for and
    * the text has a space.
    */
   private static final void append( StringBuilder buff, String param, boolean quoteSpaced ) {
      if( param == null )
         return;
      buff.append( ':' );

      if( quoteSpaced && param.indexOf( ' ' ) != -1 ) {
         buff.append( '"' );
         buff.append( param );
         buff.append( '"' );
      } else {
         buff.append( param );
      }
   }
   
   String typeAxis = null; // TODO: get rid of me
   public String projectName = null;
   public String type = null;
   public String value = null;
   public int action = NONE;
   public boolean active = true;
   
   
   public RsProjectTypeValue ()
   {
   }

   public RsProjectTypeValue (String project, String type, String value) {
      projectName = project;
      this.type = type;
      this.value = value;
   }

   RsProjectTypeValue (String project, String type, String typeAxis, String value) {
      projectName = project;
      this.type = type;
      this.typeAxis = typeAxis;
      this.value = value;
   }
   
   @Override
   public final String toString()
   {
      StringBuilder buff = new StringBuilder();
      
      // Any other action code adds no prefix.
      switch (action)
      {
         case ADD:
            buff.append( '+' );
            break;
            
         case REMOVE:
            buff.append( '-' );
            break;
      }
   
      // For example, REMOVE with project "Work", value "my task" and an effective TOPIC type
      // renders as -::Work:"my task".
      if( projectName != null )
      {
         buff.append( "::" );
         buff.append( projectName );
      }
      
      final LabelType effType = getEffectiveType();
      /*
       * Don't put qualifier before topic, since we won't be able to tell it is a topic if it is
       */
      if( effType != LabelType.TOPIC && value != null ) {
         // The type is also left out when value is null.
         append( buff, effType.getName(), false );
      }
   
      append( buff, value, true );
      
      return buff.toString();
   }
   
   @Override
   public final boolean equals (Object other)
   {
      if (!(other instanceof RsProjectTypeValue otherPtv))
         return false;
      
      // Action and active are ignored here, and getEffectiveTypeName makes a null type equal to a
      // type string that parses to TOPIC.
      if (StringUtils.equalsIgnoreCase (this.projectName , otherPtv.projectName) &&
          Objects.equals (this.getEffectiveTypeName(), otherPtv.getEffectiveTypeName()) &&
          StringUtils.equalsIgnoreCase (this.value, otherPtv.value))
         return true;
      return false;
   }
   
   @Override
   public final int hashCode()
   {
      // Lowercasing keeps the hash consistent with the case-insensitive comparison in equals.
      return Objects.hash( StringUtils.lowerCase(projectName), getEffectiveTypeName(), StringUtils.lowerCase(value));
   }
   
   public final String getRequiredProjectQualifier(String contextProj)
   {
      // The comparison with the context project is case-sensitive, unlike equals.
      return (projectName != null && ! projectName.equals (contextProj)) ? projectName : null;
   }
   
   public final boolean willBeActive ()
   {
      // A pending ACTIVATE or DEACTIVATE wins over the current active flag.
      switch (action)
      {
         case ACTIVATE:
            return true;
         case DEACTIVATE:
            return false;
         default:
            return active;
      }

   }
   
   public final String getEffectiveTypeName ()
   {
      if (type == null)
         return LabelType.TOPIC.getName();
      final LabelType fromString = LabelType.fromString ( type, null );
      // Unknown type strings fall back to their lowercase form, so "Foo" and "foo" are treated as
      // the same type.
      return fromString == null ? type.toLowerCase() : fromString.getName();
   }
   
   public final LabelType getEffectiveType ()
   {
      // Unlike getEffectiveTypeName, this passes no fallback and gives no special treatment to a
      // null type.
      return LabelType.fromString ( type );
   }

   @Override
   public final void saveInstance (GetPutProperty store)
   {
      // Action, active and typeAxis are not persisted.
      SimpleProperties.saveString (store, PROJECT, projectName, null);
      SimpleProperties.saveString (store, TYPE, type, null); /* null reflects that type == null means topic */
      SimpleProperties.saveString (store, VALUE, value);
   }

   @Override
   public final boolean loadInstance (GetProperty store)
   {
      projectName = SimpleProperties.loadString (store, PROJECT);
      type = SimpleProperties.loadString (store, TYPE);
      value = SimpleProperties.loadString (store, VALUE);
      
      // Loading counts as successful when either project or value was present.
      return projectName != null || value != null;
   }
}
