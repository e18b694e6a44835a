/*
 * Describes an ID directive rule: to the base mode it adds a type (reply, relationship or entry
 * label), a default routing mode, a relationship verb and an optional required custom entry type.
 * loadInstance parses these in order and rejects configuration lacking a type or, for
 * relationships, a verb. saveInstance and toString read type without a null check, so both need a
 * successful load first.
 */
package com.bralatix.sdk.mail.input;

import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;

public class IdDirectiveRule 
    extends DirectiveRule implements ComplexProperty {
    
    public enum Type {
        Reply,
        Relationship,
        EntryLabel;
        
        /**
         * Case-insensitive name match, e.g. "reply" gives Reply; null or no match gives
         * defaultValue.
         */
        public static final Type fromString(String spec, Type defaultValue) {
            if (spec == null) {
                return defaultValue;
            }
            
            for (final Type type : values()) {
                if (type.name().equalsIgnoreCase(spec)) {
                    return type;
                }
            }
            
            return defaultValue;
        }
    }
    
    public enum DefaultRoutingMode {
        None, Target, TargetModeration;
        
        public static final DefaultRoutingMode fromString(String spec, DefaultRoutingMode defaultValue) {
            if (spec == null) {
                return defaultValue;
            }
            
            // "moderation" is a short alias for TargetModeration, checked before the loop;
            // "targetmoderation" also matches through the loop.
            if ("moderation".equalsIgnoreCase(spec)) {
                return TargetModeration;
            }
            
            for (final DefaultRoutingMode mode : values()) {
                if (mode.name().equalsIgnoreCase(spec)) {
                    return mode;
                }
            }
            
            return defaultValue;
        }
    }

    
    public static final String PROP_NAME_TYPE = "type";
    public static final String PROP_NAME_RELATIONSHIP_VERB = "relationship_verb";
    public static final String PROP_NAME_DEFAULT_ROUTING_MODE = "default_routing_mode";
    public static final String PROP_NAME_REQUIRED_CUSTOM_TYPE = "required_custom_type";
    
    private Type type;
    private DefaultRoutingMode defaultRoutingMode;
    private String requiredCustomEntryType;
    private String verb;
    
    @Override
    public boolean loadInstance(GetProperty namespace) {
        if (!super.loadInstance(namespace)) {
            return false;
        }
        
        // Passing null as the default makes a missing or unknown type fail the whole load instead
        // of picking one.
        type = Type.fromString(SimpleProperties.loadString(namespace, PROP_NAME_TYPE), null);
        if (type == null) {
            return false;
        }
        
        // Only Relationship and EntryLabel read a routing mode, defaulting to Target; Reply always
        // gets None, ignoring any configured value.
        switch (type) {
        case Relationship:
        case EntryLabel:
            defaultRoutingMode = DefaultRoutingMode.fromString(SimpleProperties.loadString(namespace, PROP_NAME_DEFAULT_ROUTING_MODE, null), DefaultRoutingMode.Target);
            break;
        default:
            defaultRoutingMode = DefaultRoutingMode.None;
        }
        
        switch (type) {
        case Relationship:
            verb = SimpleProperties.loadTrimmedOrNull(namespace, PROP_NAME_RELATIONSHIP_VERB);
            // A missing verb rejects the load, but type and defaultRoutingMode have already been
            // assigned, so a rejected instance can still hold them.
            if (verb == null) {
                return false;
            }
            break;
        default:
            // nothing
        }
        
        // Read for every type; null means no required custom type was configured.
        requiredCustomEntryType = SimpleProperties.loadString(namespace, PROP_NAME_REQUIRED_CUSTOM_TYPE, null);
        
        return true;
    }
    
    @Override
    public void saveInstance(GetPutProperty namespace) {
        super.saveInstance(namespace);
        
        SimpleProperties.saveString(namespace, PROP_NAME_TYPE, type.name());
        
        switch (type) {
        case Relationship:
        case EntryLabel:
            // Saved in lower case, e.g. TargetModeration as "targetmoderation", which fromString
            // reads back through its case-insensitive loop.
            SimpleProperties.saveString(namespace, PROP_NAME_DEFAULT_ROUTING_MODE, defaultRoutingMode.name().toLowerCase());
            break;
        default:
            // nothing
        }
        
        switch (type) {
        case Relationship:
            // verb is non-null here for a loaded Relationship rule, since loadInstance rejected a
            // missing one.
            SimpleProperties.saveString(namespace, PROP_NAME_RELATIONSHIP_VERB, verb.trim());
            break;
        default:
            // nothing
        }
        
        // Written for every type, mirroring the load, which also reads it for every type.
        SimpleProperties.saveString(namespace, PROP_NAME_REQUIRED_CUSTOM_TYPE, requiredCustomEntryType);
    }
    
    public Type getType() {
        return type;
    }
    
    public DefaultRoutingMode getDefaultRoutingMode() {
        return defaultRoutingMode;
    }
    
    public String getRelationshipVerb() {
        return verb;
    }
    
    public String getRequiredCustomEntryType() {
        return requiredCustomEntryType;
    }
    
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(super.toString());

        sb.append(" ");
        sb.append(type.name());
        sb.append(" ID directive:");
        
        // For a LAST-mode Relationship rule with verb "follows", this yields "Directive Rule (LAST
        // matching mode) Relationship ID directive: create a follows relationship, default routing
        // mode Target".
        switch (type) {
        case Reply:
            sb.append(" create a reply");
            break;
        case Relationship:
            sb.append(" create a ");
            sb.append(verb);
            sb.append(" relationship");
            break;
        case EntryLabel:
            sb.append(" apply an entry label");
            // The required custom type is shown only for EntryLabel rules, and only when one was
            // configured.
            if (requiredCustomEntryType != null) {
                sb.append(" (for ");
                sb.append(requiredCustomEntryType);
                sb.append(" target entries only)");
            }
            break;
        }
        
        sb.append(", default routing mode ");
        sb.append(defaultRoutingMode.name());
        
        return sb.toString();
    }
}
