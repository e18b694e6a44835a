package core.traction.sdk;

/**
 * Flags that control iterator wrapping; the trailing numbers are their ordinals, so changing the
 * order shifts those numbers.
 */
public enum StandardIteratorWrapperOption {
  
  /** 
   * when enabled, this filters for the metadata defined in the constructor for meta filters.
   */
  META_FILTER, //0
  
  /** 
   * when enabled, this able to filter entries using a search query.
   */
  SEARCH_FILTER, //1
  
  /** 
   * when enabled, this filters out results based on the read permission flags
   * based on the map-view operational settings to determine if users can see 
   * un-viewable entries.
   * alternatively, it could return a custom result for all invisible entries.
   */
  READ_PERMISSION_FILTER, //2
  
  /** 
   * applies the maximum results limit. If not specified and no other option
   * to limit number of results than we have to result to MINIMUM_RESULTS_LIMIT
   * in order not to do a an unlimited fetch on the server.
   */
  MAXIMUM_RESULTS_CAP,  //3
  
  /**
   * when enabled, the iterator will use a skip ahead iteration method that supports
   * being able to promptly skip ahead in volume chunks.
   */
  SKIP_TO_START_OFFSET, //4
  
  /**
   * when enabled, this applies the sort order option when set.
   */
  APPLY_SORT_ORDER, //5
  
  /**
   * when enabled, this skips the sort order option and does an internal optimized fetch.
   * this option is mutually exclusive to APPLY_SORT_ORDER. For some sort orders, the 
   * fetch can be done much much faster.
   */
  DO_NOT_SORT, //6
  
  /**
   * when enabled, the iterator takes into account the moderation mask
   * flag that is found in the owning request.
   */
  MODERATION_STATUS_FILTER,//7
  
  /**
   * when enabled, the iterator will filter out entries marked as erased.
   */
  ERASED_FILTER, //8
  
  
  /**
   * by default, the iterator wrapper will reject requesting unlimited results.
   * activating this mode makes it possible to get an iterator over all results.
   * Beware!! This can be very expensive.
   */
  MINIMUM_RESULTS_LIMIT, // 9
  
  /**
   * bypass the SKIP_TO_START_OFFSET option.
   */
  DO_NOT_SKIP_ENTRIES, // 10
  
  /**
   * by default, items must also pass additional "times passed count" test.
   * setting this flag deactivates this test.
   */
  DO_NOT_APPLY_CUSTOM_FILTER, // 11
  
  /** 
   * when enabled, iteration skips ahead to the result following the previous chunk's last result.
   */
  SKIP_TO_NEXT_CHUNK_RESULT, //12

}
