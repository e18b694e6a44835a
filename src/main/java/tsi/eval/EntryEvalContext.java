/*
 * Records whether part of a search expression is evaluated against whole entries or against their
 * items, along with the name used for it. getInstanceFromNameOrAlias resolves names: the exact
 * primary alias reuses one shared instance per type, and other accepted spellings get a new
 * instance. Equality and hashing look only at the type, so every spelling of a type compares
 * equal, while toString still echoes the spelling that was supplied.
 */
package tsi.eval;

import java.util.Objects;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

public final class EntryEvalContext {
    
    public enum Type {
        /**
         * Each constant reaches its shared instance through a supplier that is read only when
         * asked, so the constants never hold a value taken before the outer class's static fields
         * are set.
         */
        ENTRY("e",() -> DEFAULT_ENTRY_CONTEXT), ITEM("i",() -> DEFAULT_ITEM_CONTEXT);
        
        private final String primaryAlias;
        private final Supplier<EntryEvalContext> defaultInstanceProvider;
        
        Type(String primaryAlias,Supplier<EntryEvalContext> defaultInstanceProvider) {
            this.primaryAlias = primaryAlias;
            this.defaultInstanceProvider = defaultInstanceProvider;
        }
        
        public final String getPrimaryAlias() {
            return primaryAlias;
        }
        
        public final EntryEvalContext getDefaultInstance() {
            return defaultInstanceProvider.get();
        }
        
    }
    
    private static final EntryEvalContext DEFAULT_ENTRY_CONTEXT = new EntryEvalContext(Type.ENTRY);
    private static final EntryEvalContext DEFAULT_ITEM_CONTEXT = new EntryEvalContext(Type.ITEM);
    
    public static final EntryEvalContext getInstanceFromNameOrAlias(String nameOrAlias) {
        // The exact primary alias returns the shared instance. Anything else goes through a
        // case-insensitive switch that keeps the caller's spelling, e.g. "Items" gives a new ITEM
        // context that prints as "Items", and an unknown name or null gives null. The switch's "e"
        // and "i" cases are reached only by upper-case "E" or "I".
        if(Type.ENTRY.getPrimaryAlias().equals(nameOrAlias)) {
            return Type.ENTRY.getDefaultInstance();
        }else if(Type.ITEM.getPrimaryAlias().equals(nameOrAlias)) {
            return Type.ITEM.getDefaultInstance();
        }else {
            return switch(StringUtils.lowerCase(nameOrAlias)) {
                case "e","entry","entries" -> new EntryEvalContext(Type.ENTRY,nameOrAlias);
                case "i","item","items" -> new EntryEvalContext(Type.ITEM,nameOrAlias);
                case null,default -> null;
            };
        }
    }
    
    public static final EntryEvalContext getInstance(Type type) {
        Objects.requireNonNull(type,"type");
        return type.getDefaultInstance();
    }
    
    public static final EntryEvalContext getDefaultInstance() {
        return DEFAULT_ENTRY_CONTEXT;
    }
    
    private final Type type;
    private final String suppliedName;
    private EntryEvalContext(Type type) {
        // Default instances print as their primary alias.
        this(type,type.getPrimaryAlias());
    }
    private EntryEvalContext(Type type,String suppliedName) {
        Objects.requireNonNull(type, "context type");
        this.type = type;
        this.suppliedName = suppliedName;
    }
    
    @Override
    public final String toString() {
        return suppliedName;
    }
    
    public final Type getType() {
        return type;
    }
    
    @Override
    public boolean equals(Object other) {
        // Compares only the type, so contexts built from "e" and "entries" are equal, and
        // context-change printing emits no wrapper when only the spelling differs.
        if(other instanceof EntryEvalContext otherContext) {
            if(this.type == otherContext.type) {
                return true;
            }else {
                return false;
            }
        }else {
            return false;
        }
    }
    
    @Override
    public final int hashCode() {
        return Objects.hashCode(type);
    }
}
