/*
 * Options for the stats log. They add to LogOptions a collection interval, always kept in seconds,
 * that defaults to 3600. loadInstance accepts the interval in either seconds or minutes, but
 * saveInstance writes only seconds, so a configuration saved once uses the seconds key from then
 * on. equals, hashCode and appendOtherProps include the interval alongside the base options, and
 * copy uses the private copy constructor.
 */
package com.bralatix.sdk.util.log;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.tractionsoftware.commons.util.ObjectsUtil;

public final class StatsLogOptions extends LogOptions {
	
	public static final String PROP_NAME_INTERVAL_SECONDS = "interval_s";
	public static final String PROP_NAME_INTERVAL_MINUTES = "interval_m";

	/**
	 * getCollectionIntervalMinutes derives minutes from this value by integer division.
	 */
	private int collectionIntervalSeconds;
	
	public StatsLogOptions() {
		super();
		
		this.collectionIntervalSeconds = 3600;
	}
	
	private StatsLogOptions(StatsLogOptions source) {
		super(source);
		
		this.collectionIntervalSeconds = source.collectionIntervalSeconds;
	}
	
	@Override
	public final boolean equals(Object other) {
		StatsLogOptions otherOptions;
		if(!(other instanceof StatsLogOptions)) {
			return(false);
		}else {
			otherOptions = (StatsLogOptions)other;
		}
			
		if(hasSameBasicOptions(otherOptions)
			&& (this.collectionIntervalSeconds == otherOptions.collectionIntervalSeconds)) {
			return(true);
		}else {
			return(false);
		}
	}

	@Override
	public final int hashCode() {
		return(ObjectsUtil.getCombinedHash(
				basicHashCode() , collectionIntervalSeconds));
	}
	
	@Override
	public final LogType getType() {
		return(StatsLogType.getInstance());
	}

	@Override
	public final boolean loadInstance(GetProperty config) {
		boolean ret = super.loadInstance(config);
		
		String collectionIntervalSecsSpec = SimpleProperties.loadString(config, PROP_NAME_INTERVAL_SECONDS, null);
		// The seconds key wins when it is present. Its value is raised to at least 60: "30" gives
		// 60. stringToInt is given 3600 as its second argument.
		if(collectionIntervalSecsSpec != null) {
			//seconds syntax
			this.collectionIntervalSeconds = Math.max(60, NativeTypeConversion.stringToInt(
					collectionIntervalSecsSpec, 3600));
		}else {
			//minutes syntax
			this.collectionIntervalSeconds =
					Math.max(1, SimpleProperties.loadInt(config, PROP_NAME_INTERVAL_MINUTES, 60)) * 60;
		}
		
		return(ret);
	}
	
	@Override
	public final void saveInstance(GetPutProperty store) {
		super.saveInstance(store);
		
		// Only the seconds key is written, whichever key was loaded.
		SimpleProperties.saveInt(store, PROP_NAME_INTERVAL_SECONDS, collectionIntervalSeconds);
	}
	
	@Override
	public final StatsLogOptions copy() {
		return(new StatsLogOptions(this));
	}
	
	public final int getCollectionIntervalSeconds() {
		return collectionIntervalSeconds;
	}
	
	public final int getCollectionIntervalMinutes() {
		// Integer division: 90 seconds gives 1, and 3600 gives 60.
		return(collectionIntervalSeconds / 60);
	}

	@Override
	protected final void appendOtherProps(StringBuilder ret) {
		ret.append("collectionIntervalS");
		ret.append(':');
		ret.append(collectionIntervalSeconds);
		ret.append(';');
	}
}
