/*
 * Adds a collection interval, in seconds, to the basic log options of the stats log type. The
 * interval defaults to one hour and is read from either a seconds or a minutes property, with
 * lower bounds. It is always saved in seconds, and it takes part in equality, hashing, copying and
 * the appended property text.
 */
package com.bralatix.sdk.util.log;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.time.Duration;

public final class StatsLogOptions extends LogOptions {
   public static final String PROP_NAME_INTERVAL_SECONDS = "interval_s";
   public static final String PROP_NAME_INTERVAL_MINUTES = "interval_m";

   /**
    * Always a whole number of seconds; values set by loadInstance are at least 60.
    */
   private int collectionIntervalSeconds = 60 * 60;

   public StatsLogOptions() {
      super();
   }

   private StatsLogOptions(StatsLogOptions source) {
      super(source);
      collectionIntervalSeconds = source.collectionIntervalSeconds;
   }

   @Override
   public final boolean equals(Object other) {
      if (other instanceof StatsLogOptions otherOptions) {
         if (hasSameBasicOptions(otherOptions)) {
            if (collectionIntervalSeconds == otherOptions.collectionIntervalSeconds) {
               return true;
            }
         }
      }
      return false;
   }

   @Override
   public final int hashCode() {
      return ObjectsUtil.getCombinedHash(basicHashCode(), collectionIntervalSeconds);
   }

   @Override
   public final LogType getType() {
      return StatsLogType.getInstance();
   }

   @Override
   public final boolean loadInstance(GetProperty config) {
      boolean ret = super.loadInstance(config);

      // The seconds property, when present, wins over the minutes property.
      String collectionIntervalSecsSpec = SimpleProperties.loadString(config, PROP_NAME_INTERVAL_SECONDS, null);
      if (collectionIntervalSecsSpec != null) {
         // 3600 is passed to stringToInt as its fallback, and the result is raised to at least 60:
         // "30" gives 60 and "120" gives 120.
         collectionIntervalSeconds = Math.max(60, NativeTypeConversion.stringToInt(collectionIntervalSecsSpec, 60 * 60));
      }
      else {
         // Minutes are raised to at least 1 before multiplying: "5" gives 300 and "0" gives 60.
         collectionIntervalSeconds = Math.max(1, SimpleProperties.loadInt(config, PROP_NAME_INTERVAL_MINUTES, 60)) * 60;
      }

      return ret;
   }

   @Override
   public final void saveInstance(GetPutProperty store) {
      super.saveInstance(store);
      // Only the seconds key is written, so a saved and reloaded instance takes the seconds branch
      // of loadInstance.
      SimpleProperties.saveInt(store, PROP_NAME_INTERVAL_SECONDS, collectionIntervalSeconds);
   }

   @Override
   public final StatsLogOptions copy() {
      return new StatsLogOptions(this);
   }

   public final Duration getCollectionInterval() {
      return Duration.ofSeconds(collectionIntervalSeconds);
   }

   public final int getCollectionIntervalMinutes() {
      // Integer division drops leftover seconds: 90 gives 1, and the default 3600 gives 60.
      return (collectionIntervalSeconds / 60);
   }

   @Override
   protected final void appendOtherProps(StringBuilder ret) {
      ret.append("collectionIntervalS:");
      ret.append(collectionIntervalSeconds);
      ret.append(';');
   }
}
