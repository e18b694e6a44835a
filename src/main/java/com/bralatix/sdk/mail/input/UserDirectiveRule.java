/*
 * Describes a user directive rule whose only type, EntryProperty, names an entry property to set.
 * loadInstance builds on the base mode, then requires a type and, for EntryProperty, a property
 * name. saveInstance writes both back, and toString describes the rule.
 */
package com.bralatix.sdk.mail.input;

import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;

public class UserDirectiveRule 
    extends DirectiveRule implements ComplexProperty {

    public enum Type {
        EntryProperty;
        
        public static final Type fromString(String spec, Type defaultValue) {
            if (spec == null) {
                return defaultValue;
            }
            
            // "property" is an alias for EntryProperty, and "entryproperty" also matches through
            // the loop; null or anything else gives defaultValue.
            if ("property".equalsIgnoreCase(spec)) {
                return EntryProperty;
            }
            
            for (final Type type : values()) {
                if (type.name().equalsIgnoreCase(spec)) {
                    return type;
                }
            }
            
            return defaultValue;
        }
    }
    
    public static final String PROP_NAME_TYPE = "type";
    public static final String PROP_NAME_PROPERTY_NAME = "property_name";
    
    private Type type;
    private String entryPropertyName;
    
    @Override
    public boolean loadInstance(GetProperty namespace) {
        if (!super.loadInstance(namespace)) {
            return false;
        }
        
        // A null default makes an absent or unknown type reject the load.
        type = Type.fromString(SimpleProperties.loadString(namespace, PROP_NAME_TYPE, null), null);
        if (type == null) {
            return false;
        }
        
        switch (type) {
        case EntryProperty:
            entryPropertyName = SimpleProperties.loadString(namespace, PROP_NAME_PROPERTY_NAME, null);
            // A missing property name fails the load after type has already been assigned, so a
            // rejected instance may still hold a type.
            if (entryPropertyName == null) {
                return false;
            }
            break;
        }
        
        return true;
    }
    
    @Override
    public void saveInstance(GetPutProperty namespace) {
        super.saveInstance(namespace);
        
        // The guard lets a rule whose load failed before type was set still be saved; the property
        // name is written regardless, possibly as null.
        if (type != null) {
            SimpleProperties.saveString(namespace, PROP_NAME_TYPE, type.name());
        }
        SimpleProperties.saveString(namespace, PROP_NAME_PROPERTY_NAME, entryPropertyName);
    }
    
    public Type getType() {
        return type;
    }
    
    public String getEntryPropertyName() {
        return entryPropertyName;
    }
    
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(super.toString());
        
        sb.append(" ");
        // Needs a loaded type; e.g. mode FIRST with property "priority" gives "Directive Rule
        // (FIRST matching mode) EntryProperty user directive: set the priority entry property".
        sb.append(type.name());
        sb.append(" user directive: ");
        
        switch (type) {
        case EntryProperty:
            sb.append("set the ");
            sb.append(entryPropertyName);
            sb.append(" entry property");
            break;
        }
        
        return sb.toString();
    }
}
