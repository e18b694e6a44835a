package com.bralatix.sdk.props;

import java.util.Set;

import com.bralatix.sdk.admin.AdminRecord;

/**
 *  A PropStore that can provide a listing of its keys (to iterate)
 * 
 * It also allows us to make a PropStore2 from anything that implements
 * GetProperty2
 * 
 */

public abstract class LeafPropStore2 extends LeafPropStore implements PropStore2 {
  
  /**
   * Make a PropStore out of a GetProperty2 (which is read-only)
   * 
   * @param name
   * @param get
   * @return
   */
  public final static LeafPropStore2 fromGetProperty2(final String name, final GetProperty2 get) {
    return new LeafPropStore2() {
      /**
       * FIXME: accumulate changes, or maybe now we need to 
       * make a GetPutProp2
       */
      @Override
      public final String getName() {
        return name;
      }
      @Override
      public final String getProperty(String key) {
        // Reads pass straight through; the wrapped get must not be null.
        return get.getProperty(key);
      }
      @Override
      public final Set<String> getPropertyNames() {
        return get.getPropertyNames();
      }
      @Override
      public final void putProperty(String key, String value) {}
      @Override
      public final int commitChanges(AdminRecord record) {
        // Reports 2 every time, matching GetPutPropStore, though nothing was stored.
        return 2;
      }
    };
  }
  
}
