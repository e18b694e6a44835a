package tsi.config;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.view.SimpleEntryBlock;

/**
 * @deprecated use {@link SimpleEntryBlock}
 * @see com.bralatix.sdk.view.EntryBlock
 * @see com.bralatix.sdk.view.SimpleEntryBlock
 * 
 */
@Deprecated
public class EntryBlock_ extends SimpleEntryBlock {

  public EntryBlock_(Configuration config) {
    super(config);
  }

}
