package com.bralatix.sdk.props;

import java.util.Set;

import com.bralatix.sdk.admin.AdminRecord;

/**
 * Represent an object that is a leaf in the propstore  
 * 
 */

public class GetPutPropStore extends LeafPropStore2 {
  
  /**
   * Make a PropStore that is just a wrapper around the GetProperty interface
   * and does not support abyd changing.
   * 
   * @param getOnly
   * @return
   */
  public final static GetPutPropStore getOnly(String name, GetProperty getOnly) {
    // With no put side, writes given to this store are dropped.
    return new GetPutPropStore(name, getOnly, null);
  }
  
  /**
   * Make a put-store that we take infinitely all given settings and replay 
   * changes to. 
   * 
   * @param putOnly
   * @return
   */
  public final static GetPutPropStore putOnly(String name, PutProperty putOnly) {
    // With no get side, every read returns null.
    return new GetPutPropStore(name, null, putOnly);
  }


  /**
   * Name
   */
  private final String name;

  /**
   * Get or none
   */
  private final GetProperty get;
  /**
   * Put or none
   */
  private final PutProperty put;

  
  public GetPutPropStore(GetProperty get, PutProperty put) {
    this("GetPutPropStore", get, put);
  }
  
  public GetPutPropStore(String name, GetProperty get, PutProperty put) {
    this.name = name;
    this.get = get;
    this.put = put;
  }
  
  @Override
  public final String getProperty(String key) {
    if (this.get==null)
      return null;
    else
      return get.getProperty(key);
  }

  @Override
  public final void putProperty(String key, String value) {
    // With no put side, the write is silently ignored rather than raising an error.
    if (this.put!=null)
      this.put.putProperty(key, value);
  }
  
  @Override
  public final int commitChanges(AdminRecord record) {
    // Always returns 2 whatever was written; nothing is committed by this store itself.
    return 2;
  }
  
  @Override
  public final String getName() {
    return this.name;
  }

  @Override
  public Set<String> getPropertyNames() {
    // Names are only available when the get side also lists its keys.
    if (this.get!=null && this.get instanceof GetProperty2) {
      return ((GetProperty2)get).getPropertyNames();
    }
    // Null, not an empty array, when names cannot be listed; callers must check.
    return null;
  }

}
