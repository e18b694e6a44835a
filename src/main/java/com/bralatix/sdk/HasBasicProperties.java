package com.bralatix.sdk;

import static java.util.Comparator.comparing;
import static java.util.Comparator.naturalOrder;
import static java.util.Comparator.nullsFirst;

import com.google.common.annotations.Beta;

import java.util.Comparator;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * Defines the most basic properties of an object.  This facilitates basic display
 * when usage does not need knowledge of the full capabilities of a type of object.
 * <p>
 * This interface is not sufficiently and adequately supported to be published at this time.
 */
@Beta
public interface HasBasicProperties {
   
   /**
    * Null HasBasicProperties objects sort first; a non-null object whose display name is null will
    * still throw when compared.
    */
   public static final Comparator< HasBasicProperties > DISPLAY_NAME_CASE_INSENSITIVE_ORDER =
         nullsFirst( comparing( HasBasicProperties::getDisplayName, String.CASE_INSENSITIVE_ORDER ) );
   
   public static final Comparator< HasBasicProperties > NAME_CASE_INSENSITIVE_ORDER =
         nullsFirst( comparing( HasBasicProperties::getName, String.CASE_INSENSITIVE_ORDER ) );
   
   /**
    * Compares Boolean values, so inactive (false) items sort before active ones.
    */
   public static final Comparator< HasBasicProperties > ACTIVE_STATUS_ORDER =
         nullsFirst( comparing( HasBasicProperties::isActive, naturalOrder() ) );
   
   /**
    * Treats an invalid object the same as null, so later code has only one case to check.
    */
   public static< H extends HasBasicProperties >
   H invalidToNull( H in ) {
      return in != null && in.isValid() ? in : null;
   }
   
   public static< H extends HasBasicProperties >
   boolean isInvalidOrNull( H in ) {
      return in == null || !in.isValid();
   }
   
   /** Attempts to get an object which is {@link #isValid() valid} from the specified {@link Supplier}
    * provider objects supplying {@code HasBasicProperties} objects.  Returns the first object
    * returned which has neither a {@code null} value nor is invalid (see {@link #isValid()}.
    * Providers which return {@code null} values or invalid objects are ignored.
    * <p>
    * The iterator iterates until either a valid object is found or all providers have been tested.
    * If all providers return {@code null} or invalid objects {@code null} is returned.
    * 
    * @param <H> type of the HasBasicProperties object returned.
    * @param providers an iterator providing the providers to test until an object is found which is
    * both non-null and valid.
    * @return the first object from the providers which is both not null and valid, or null if all providers
    * returned null or invalid objects.
    */
   @Beta
   public static< H extends HasBasicProperties >
   H getFirstValid( Iterable< ? extends Supplier< ? extends H  > > providers ) {
      // Providers are called one at a time and the loop stops at the first hit, so later providers
      // are never invoked.
      for( Supplier< ? extends H > provider : providers ) {
         H candidate = provider.get();
         if( candidate != null && candidate.isValid() ) {
            return candidate;
         }
      }
      // Also returned when providers is empty.
      return null;
   }
   
   public UUID getUuid();
   public boolean isValid();
   /**
    * Throws a MessageException naming the type display name, for example "Invalid Project.".
    */
   default public void checkValidX() {
      if( !isValid() )
         throw new MessageException( "Invalid " + getTypeDisplayName() + "." );
   }
   public boolean isActive();
   public String getName();
   public String getDisplayName();
   public String getTypeName();
   /**
    * By default the display name is the raw type name; override this to localise it.
    */
   default public String getTypeDisplayName() {
      return getTypeName();
   }
   default public String toDebugString() {
      return toString();
   }
   
}
