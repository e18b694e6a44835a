/*
 * Holds a custom entry type and an entry class name, each set on its own, and copies them onto a
 * new entry or an edit. Both apply methods look the class name up in the configured entry classes.
 * When no custom type is held and that class prefers custom types, the class name becomes the
 * custom type; otherwise it is written to the "_class" property. Equality, hashing and
 * getEffectiveEntryClass all use both fields.
 */
package core.traction.sdk.util;

import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.NewEntry;

import core.traction.journal.AbstractEntryInfo;

import java.util.Objects;

import tsi.config.ConfigurationManager;

/**
 * Keeps track of a entry instance's custom type and entry class and how to apply
 * them to a <tt>NewEntry</tt> instance.  This handles the different rules for
 * <tt>preferCustomEntryType</tt>.
 */
public final class CustomEntryTypeTracker {

    /**
     * A null field means "not set"; toString shows it as "(none)".
     */
    private volatile String customEntryType;
    private volatile String entryClassName;

    public final void setCustomEntryType(String name) {

        customEntryType = name;
    }

    /**
     * A null name keeps the current value unless setEvenIfNull is true, so (null, false) is a
     * no-op while (null, true) clears the field.
     */
    public final void setCustomEntryType(String name, boolean setEvenIfNull) {

        if (name != null || setEvenIfNull) setCustomEntryType(name);
    }

    public final void setEntryClassName(String name) {

        entryClassName = name;
    }

    public final void setEntryClassName(String name, boolean setEvenIfNull) {

        if (name != null || setEvenIfNull) setEntryClassName(name);
    }

    public final void apply(NewEntry entry) {

        // A new entry always takes the held custom type, even when it is null.
        entry.setCustomEntryType(customEntryType);

        if (entryClassName != null){
            final EntryClass entryClass =
                    ConfigurationManager.getEntryClasses().getEntryClass(entryClassName);
            if (entryClass != null) {
                // No custom type specified yet and the class prefers using the custom type -> promote
                if (customEntryType == null && entryClass.preferCustomEntryType()) {
                    entry.setCustomEntryType(entryClass.getName());
                // Otherwise always apply the entry class name to `_class`
                } else {
                    entry.getPropertyStore().putProperty("_class", entryClass.getName());
                }
            }
        }
    }

    public final void apply(NewEdit entry) {

        // Captured before the set below so the later branch knows whether the edit already had its
        // own type. Example: the edit has "memo", the held type is null and the class prefers
        // custom types; the class name then goes to "_class" instead of replacing "memo".
        final boolean noCustomEntryTypeYet = entry.getCustomEntryType() == null;
        if (noCustomEntryTypeYet) entry.setCustomEntryType(customEntryType);

        if (entryClassName != null){
            final EntryClass entryClass =
                    ConfigurationManager.getEntryClasses().getEntryClass(entryClassName);
            if (entryClass != null) {
                // No custom type specified yet in this edit and the class prefers using the custom type -> promote
                if (customEntryType == null && entryClass.preferCustomEntryType()) {
                    if (noCustomEntryTypeYet){
                        entry.setCustomEntryType(entryClass.getName());
                    } else {
                        entry.getPropertyStore().putProperty("_class", entryClass.getName());
                    }
                // Otherwise always apply the entry class name to `_class`
                } else {
                    entry.getPropertyStore().putProperty("_class", entryClass.getName());
                }
            }
        }
    }

    public final String getCustomEntryType() {

        return customEntryType;
    }

    public final EntryClass getEffectiveEntryClass() {

        // The class is resolved from both names together, not from entryClassName alone.
        return AbstractEntryInfo.getEntryClass(entryClassName, customEntryType);
    }

    @Override
    public final String toString() {

        final StringBuilder ret = new StringBuilder();

        ret.append("CustomEntryTypeTracker: {");
        ret.append("customType: ");
        if (customEntryType == null) ret.append("(none)");
        else ret.append(customEntryType);
        ret.append("; class: ");
        if (entryClassName == null) ret.append("(none)");
        else ret.append(entryClassName);
        ret.append("}");

        return ret.toString();
    }

    @Override
    public final boolean equals(Object other) {

        // instanceof is false for null, so equals(null) returns false.
        if (!(other instanceof CustomEntryTypeTracker)) return false;

        final CustomEntryTypeTracker otherTracker = (CustomEntryTypeTracker) other;

        return Objects.equals(customEntryType, otherTracker.customEntryType) &&
               Objects.equals(entryClassName, otherTracker.entryClassName);
    }

    @Override
    public final int hashCode() {

        return Objects.hash(customEntryType, entryClassName);
    }
}
