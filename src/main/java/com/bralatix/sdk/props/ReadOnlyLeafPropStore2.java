package com.bralatix.sdk.props;

import com.bralatix.sdk.admin.AdminRecord;

/** Base implementation for PropStore2 implementations that are just a getProperty() and getPropertyNames() function.
 */
public abstract class ReadOnlyLeafPropStore2 extends LeafPropStore2 {
    public ReadOnlyLeafPropStore2() {
        // noop
    }

    /**
     * All writes throw, so read-only subclasses need only supply reads and name lists.
     */
    @Override
    public final void putProperty(String name, String value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final int commitChanges(AdminRecord rec) {
        throw new UnsupportedOperationException();
    }
}
