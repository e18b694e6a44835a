package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.ReferenceSet;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;

import java.util.SequencedSet;

import org.apache.commons.lang3.StringUtils;

/**
 * Resolves the references to iterate, trying in order a scope iterator, fixed type or verb, then
 * the verb, typeid, type, typemask attributes and the URL, and falling back to all references.
 */
public final class NormalConfigurableEntryReferencesTag extends ConfigurableEntryReferencesTag {

   public NormalConfigurableEntryReferencesTag(Configuration config) {
      super(config);
   }

   @Override
   protected final ReferenceIterator getReferenceIterator(Scope scope, Entry entry) {

      // A scope iterator is only reused when no fixed type ID is set; a fixed type always rebuilds
      // from the entry.
      if(fixedTypeId == null) {

         // see if the current reference iterator exists on the scope, if it does, use that
         ReferenceIterator iter = getIteratorFromVariable(scope, "current.ReferenceIterator");
         if(iter != null) {
            return iter;
         }

         // if it's blank or non-existant iterator, try to find it by the ID of the entry
         if(entry != null) {
            String name = getReferencesVariableName(entry.getTractionId());
            iter = getIteratorFromVariable(scope, name);
            if(iter != null) {
               return iter;
            }
         }
      }

      // if that's not available, extract the reference information from the
      // attributes
      ReferenceSet xrefs = entry.getReferences();

      // A fixed direction of -1 means none was fixed, so the direction attribute decides.
      int direction = fixedDirection;
      if(direction == -1) {
         direction = getDirectionFromAttribute(this, scope);
      }

      // try to use fixedTypeId if set
      ReferenceType fixedType = getTypeFromString(scope, fixedTypeId);
      if(fixedType != null && fixedType.isValid()) {
         return xrefs.getReferenceGrid().getReferences(fixedType, direction);

         // if fixedTypeId was not set try to use fixedVerb if set
      } else if(fixedVerb != null) {
         return xrefs.getReferences(fixedVerb, direction);

         // if fixedVerb was not set try to use verb from the attributes
      } else {

         String verb = getAttributeValue("verb", scope);
         if(!StringUtils.isBlank(verb)) {
            return xrefs.getReferences(verb, direction);

            // try the ReferenceType as set by a tag attribute (if it is set and valid)
         } else {

            String typeId = getAttributeValue("typeid", scope);

            // A typeid attribute that is present but invalid stops the search with null rather
            // than falling through to type, typemask or the URL.
            if(typeId != null) {
               // Looks up the ReferenceType based on the typeid attribute
               ReferenceType type = getTypeFromString(scope, typeId);
               if(type != null && type.isValid()) {
                  return xrefs.getReferenceGrid().getReferences(type, direction);
               } else {
                  logWarning(scope, new ConfigurationException("Invalid/unrecognized reference type " + typeId), "Could not retrieve a ReferenceType");
                  return null;
               }
            }

            // See if the type/typemask is set, then try parsing it as a label name and looking up the type(s)
            typeId = getAttributeValue("type", scope);

            // Type labels are parsed against the entry's own project; an unrecognized label logs a
            // warning and yields null.
            if (typeId != null) {
               ReferenceType type;

               try {
                  type = scope.getContext().getRapidSelector().parseReferenceType(typeId, entry.getTractionId().getProject());
               } catch (UnrecognizedLabelException e) {
                  logWarning(scope, e, "Could not retrieve a ReferenceType");
                  return null;
               }

               if(type != null && type.isValid()) {
                  return xrefs.getReferenceGrid().getReferences(type, direction);
               } else {
                  logWarning(scope, new ConfigurationException("Invalid/unrecognized reference type " + typeId), "Could not retrieve a ReferenceType");
                  return null;
               }
            }

            int referenceTypeMask = -1;

            String typemask = getAttributeValue("typemask", scope, null);

            if(typemask != null) {
               // An unparsable typemask becomes -1, which is treated the same as no typemask.
               referenceTypeMask = NativeTypeConversion.string2int(typemask, -1);
            }

            if(referenceTypeMask != -1) {
               // get all the references with those types
               return xrefs.getReferenceGrid().getReferences(referenceTypeMask, direction);
            }
            //Check the URL for reference type information
            ReferenceType type = getTypeFromUrl(scope);
            if (type != null && type.isValid()) {
               return xrefs.getReferenceGrid().getReferences(type, direction);
            }
         }
      }

      // if the verb is empty, then grab all the references
      return xrefs.getAllReferences(direction);
   }

   /**
    * Only the first of the URL's reference types is used; the set's order decides which one.
    */
   private final ReferenceType getTypeFromUrl(Scope scope) {
      final SequencedSet<? extends ReferenceType> types = scope.getContext().getUrl().getReferenceTypes();
      if (types.isEmpty()) {
         return null;
      } else {
         return types.getFirst();
      }
   }

}
