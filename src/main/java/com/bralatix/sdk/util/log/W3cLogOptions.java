/*
 * Options for the W3C log: the basic LogOptions settings plus two flags, logSelfInduced and
 * logInternalWebdav, stored under SELF_INDUCED and INTERNAL_WEBDAV. Both flags start false. They
 * take part in equality, hashing, copying, loading, saving and the text built by appendOtherProps.
 * W3cLogType reads them when options are updated and passes them to the server's logger.
 */
package com.bralatix.sdk.util.log;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.Objects;

public final class W3cLogOptions extends LogOptions {
	
	/**
	 * Property keys used by loadInstance and saveInstance; changing them means previously saved
	 * values under the old keys are no longer read.
	 */
	public static final String SELF_INDUCED = "self_induced";
	public static final String INTERNAL_WEBDAV = "internal_webdav";

	private boolean logSelfInduced;
	private boolean logInternalWebdav;
		
	public W3cLogOptions() {
		super();
		
		this.logSelfInduced = false;
		this.logInternalWebdav = false;
	}
	
	/**
	 * Copies both flags along with the basic settings, so copy() yields an instance that equals
	 * this one.
	 */
	private W3cLogOptions(W3cLogOptions source) {
		super(source);
		
		this.logSelfInduced = source.logSelfInduced;
		this.logInternalWebdav = source.logInternalWebdav;
	}
	
	@Override
	public final boolean equals(Object other) {
		W3cLogOptions otherOptions;
		if(!(other instanceof W3cLogOptions)) {
			return(false);
		}else {
			otherOptions = (W3cLogOptions)other;
		}
			
		// Both flags must match as well as the basic options; differing in either flag makes the
		// options unequal.
		if(hasSameBasicOptions(otherOptions)
			&& (this.logSelfInduced == otherOptions.logSelfInduced)
			&& (this.logInternalWebdav == otherOptions.logInternalWebdav)) {
			return(true);
		}else {
			return(false);
		}
	}

	@Override
	public final int hashCode() {
		// Folds the basic hash together with both flags, so options that are equal (same basic
		// settings and flags) get the same hash.
		return(ObjectsUtil.getCombinedHash(
				basicHashCode() , ObjectsUtil.getCombinedHash(
						Objects.hash(logSelfInduced)
						, logInternalWebdav)));
	}
	
	@Override
	public final boolean loadInstance(GetProperty store) {
		// The base class loads first. Its return value is passed on unchanged, so the flag loading
		// does not affect it.
		boolean result = super.loadInstance(store);
		
		// The current value is the default, so a store lacking the key keeps the flag as it was,
		// false for a fresh instance.
		this.logSelfInduced = SimpleProperties.loadBoolean(store, SELF_INDUCED, logSelfInduced);
		this.logInternalWebdav = SimpleProperties.loadBoolean(store, INTERNAL_WEBDAV, logInternalWebdav);
		
		return(result);
	}
	
	@Override
	public final void saveInstance(GetPutProperty store) {
		super.saveInstance(store);
		
		SimpleProperties.saveBoolean(store, SELF_INDUCED, logSelfInduced);
		SimpleProperties.saveBoolean(store, INTERNAL_WEBDAV, logInternalWebdav);
	}
	
	@Override
	public final LogType getType() {
		return(W3cLogType.getInstance());
	}
	
	@Override
	public final W3cLogOptions copy() {
		return(new W3cLogOptions(this));
	}
	
	@Override
	public final boolean printPrefix() {
		return(false);
	}
	
	public final boolean getLogSelfInduced() {
		return logSelfInduced;
	}
	
	public final boolean getLogInternalWebdav() {
		return(this.logInternalWebdav);
	}

	/**
	 * Adds the flags in a fixed form, for example "logSelfInduced:false;logInternalWebdav:true;".
	 */
	@Override
	protected final void appendOtherProps(StringBuilder ret) {
		ret.append("logSelfInduced");
		ret.append(':');
		ret.append(logSelfInduced);
		ret.append(';');
		
		ret.append("logInternalWebdav");
		ret.append(':');
		ret.append(logInternalWebdav);
		ret.append(';');
	}

}
