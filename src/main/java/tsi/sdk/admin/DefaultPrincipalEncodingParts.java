/*
 * Splits and rebuilds the text form of a security principal: a type name, a one-letter object type
 * (u, g or r) and an id, joined by colons. Instances come from an existing Principal, or from
 * separate parts (which also builds the encoding). They can also come from parse, which returns an
 * invalid instance holding only the input when the text does not match. A valid instance can be
 * turned back into a Principal through a UserDirectory, which looks up or loads the named type.
 * Equality and hashing use the three parts only, never the original encoding.
 */
package tsi.sdk.admin;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalEncodingParts;
import com.bralatix.sdk.admin.PrincipalType;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.sdk.util.AclsUtil;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//---------------------------------------------------------------------------

public final class DefaultPrincipalEncodingParts implements PrincipalEncodingParts
{
   /**
    * Also used to build the parse pattern, so changing it changes both how encodings are written
    * and how they are read.
    */
   public static final String PART_DELIMITER = ":";

   private final String principalTypeName;
   private final Principal.ObjectType objectType;
   private final String id;

   /**
    * Kept for invalid instances and for createPrincipal; it plays no part in equals or hashCode.
    */
   private final String originalEncoding;

   //------------------------------------------------------------------------

   private DefaultPrincipalEncodingParts(String principalTypeName, Principal.ObjectType objectType, String id, String originalEncoding)
   {
      this.principalTypeName = principalTypeName;
      this.objectType = objectType;
      this.id = id;

      this.originalEncoding = originalEncoding;
   }

   /**
    * All three parts are null, which is the state isValid and toString test for.
    */
   private static final DefaultPrincipalEncodingParts newInvalid(String encoding)
   {
      return new DefaultPrincipalEncodingParts(null,null,null,encoding);
   }

   //========================================================================

   private static final Pattern DEFAULT_ENCODING_PATTERN = Pattern.compile("([^" + PART_DELIMITER + "]+)" + PART_DELIMITER + "([ugr])" + PART_DELIMITER + "(.+)");
   /**
    * Copies the principal's own encoding instead of rebuilding it, so originalEncoding is whatever
    * the principal reports.
    */
   public static final DefaultPrincipalEncodingParts forPrincipal(Principal principal)
   {
      return new DefaultPrincipalEncodingParts(principal.getType().getName(),principal.getObjectType(),principal.getId(),principal.getEncoding());
   }

   /**
    * Converts the name with Principal.getObjectType; createEncoding then calls getEncodingPart on
    * the result, so if that conversion yields null a NullPointerException follows.
    */
   public static final DefaultPrincipalEncodingParts forParts(String principalTypeName, String objectTypeName, String id)
   {
      return forParts(principalTypeName,Principal.getObjectType(objectTypeName),id);
   }

   public static final DefaultPrincipalEncodingParts forParts(String principalTypeName, Principal.ObjectType objectType, String id)
   {
      return new DefaultPrincipalEncodingParts(principalTypeName,objectType,id,createEncoding(principalTypeName,objectType,id));
   }

   /**
    * Lets the stored encoding differ from the parts, since nothing here checks that they agree.
    */
   public static final DefaultPrincipalEncodingParts forTesting(String principalTypeName, String objectTypeName, String id, String originalEncoding)
   {
      return new DefaultPrincipalEncodingParts(principalTypeName,Principal.getObjectType(objectTypeName),id,originalEncoding);
   }

   public static final String createEncoding(String principalTypeName, Principal.ObjectType objectType, String id)
   {
      // For example type "system", an object type whose encoding part is "u", and id "visitor"
      // give "system:u:visitor".
      return StringUtil.join(ImmutableList.of(principalTypeName,objectType.getEncodingPart(),id),PART_DELIMITER);
   }

   public static final DefaultPrincipalEncodingParts parse(String encoding)
   {
      // A null input yields null rather than an invalid instance, so callers must handle both
      // outcomes.
      if(encoding==null) { return null; }

      final Matcher matcher = DEFAULT_ENCODING_PATTERN.matcher(encoding);
      // The first part may not contain a colon and the middle part must be exactly one of u, g or
      // r. The id takes the rest and may contain colons, so "a:g:b:c" gives id "b:c", while
      // "a:x:b" and "a:u:" are invalid.
      if(!matcher.matches()) { return newInvalid(encoding); }

      String type = matcher.group(1);
      final Principal.ObjectType objectType = Principal.getObjectType(matcher.group(2));
      final String key = matcher.group(3);

      // A non-negative result from getGenericGroupId replaces the parsed type name with
      // "placeholder", keeping the object type and id.
      final int placeholderId = AclsUtil.getGenericGroupId(key);
      if(placeholderId>=0)
      {
         type = "placeholder";
      }

      return new DefaultPrincipalEncodingParts(type,objectType,key,encoding);
   }

   @Override
   public final boolean isValid()
   {
      // Only the type name is checked, so an instance built from parts with a null object type or
      // id still counts as valid.
      return this.principalTypeName != null;
   }

   @Override
   public final boolean equals(Object other)
   {
      if(!(other instanceof DefaultPrincipalEncodingParts)) { return false; }
      final DefaultPrincipalEncodingParts otherParts = (DefaultPrincipalEncodingParts)other;
      // originalEncoding is left out, so a parsed placeholder equals one built from the same parts
      // with type "placeholder".
      if( !Objects.equals(this.principalTypeName,otherParts.principalTypeName)
            || !Objects.equals(this.objectType,otherParts.objectType)
            || !Objects.equals(this.id,otherParts.id)) { return false; }

      return true;
   }

   @Override
   public final int hashCode()
   {
      return Objects.hash(principalTypeName,objectType,id);
   }

   @Override
   public final String toString()
   {
      final StringBuilder ret = new StringBuilder();

      // Only the all-null form made by newInvalid prints as INVALID; a partly filled instance
      // prints its missing pieces as (NONE) or ?.
      if((this.principalTypeName==null)
            &&(this.objectType==null)
            &&(this.id==null))
      {
         ret.append("INVALID (");
         if(this.originalEncoding==null)
         {
            ret.append("(no encoding)");
         }
         else
         {
            ret.append(this.originalEncoding);
         }
         ret.append(")");
         return ret.toString();
      }

      ret.append("{type:");
      if(this.principalTypeName==null)
      {
         ret.append("(NONE)");
      }
      else
      {
         ret.append(this.principalTypeName);
      }

      if(this.objectType==null)
      {
         ret.append(", ?");
      }
      else
      {
         ret.append(", ");
         ret.append(this.objectType.getDisplayName());
      }

      ret.append(", key:");
      if(this.id==null)
      {
         ret.append("(NONE)");
      }
      else
      {
         ret.append(this.id);
      }

      ret.append("}");
      return ret.toString();
   }

   //------------------------------------------------------------------------

   @Override
   public final String getPrincipalTypeName()
   {
      return this.principalTypeName;
   }

   @Override
   public final Principal.ObjectType getObjectType()
   {
      return this.objectType;
   }

   @Override
   public final String getId()
   {
      return this.id;
   }

   @Override
   public final String getEncoding()
   {
      // Rebuilt from the parts of a valid instance rather than returning originalEncoding, so a
      // parsed placeholder yields "placeholder:..." instead of the input text.
      if(!isValid()) { return this.originalEncoding; }
      return StringUtil.join(ImmutableList.of(principalTypeName,getObjectTypeEncodingPart(),id),PART_DELIMITER);
   }

   /** Returns '?' if {@link #objectType} is missing. */
   private final String getObjectTypeEncodingPart()
   {
      // Lets getEncoding build a string even for a valid instance that has no object type.
      return this.objectType==null ? "?" : this.objectType.getEncodingPart();
   }

   //------------------------------------------------------------------------

   public final Principal createPrincipal(final UserDirectory directory)
   {
      if(!isValid())
      {
         Debug.auth.println("[WARNING]: Unable to decode the principal encoding: '",originalEncoding,"'");
         return null;
      }

      // A type the directory already knows is used first; loading is attempted only when it is
      // absent.
      PrincipalType pt = directory.getPrincipalType(this.principalTypeName);

      if(pt==null)
      {
         pt = directory.getOrLoadPrincipalType(this.principalTypeName);
      }

      if(pt==null)
      {
         Debug.auth.println("[WARNING]: Unable to find a type '",this.principalTypeName,"' for the principal encoding: '",originalEncoding,"'");
         return null;
      }

      // The original encoding is passed, not the rebuilt one, so a placeholder principal keeps the
      // text it was parsed from.
      return pt.createPrincipal(objectType,id,originalEncoding);
   }
}
