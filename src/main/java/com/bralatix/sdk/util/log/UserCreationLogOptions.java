/*
 * Options for the user-creation log: only the basic LogOptions settings, with no prefix printed on
 * entries. Equality and hashing both rest solely on those basic settings, so two instances that
 * are equal also hash alike.
 */
package com.bralatix.sdk.util.log;

public final class UserCreationLogOptions extends LogOptions {
		
	public UserCreationLogOptions() {
		super();
	}
	
	/**
	 * Used by copy() so that the copy carries the source's basic settings.
	 */
	private UserCreationLogOptions(UserCreationLogOptions source) {
		super(source);
	}
	
	@Override
	public final boolean equals(Object other) {
		UserCreationLogOptions otherOptions;
		if(!(other instanceof UserCreationLogOptions)) {
			return(false);
		}else {
			otherOptions = (UserCreationLogOptions)other;
		}
			
		// No fields of its own, so matching basic options is the whole test.
		if(hasSameBasicOptions(otherOptions)) {
			return(true);
		}else {
			return(false);
		}
	}

	@Override
	public final int hashCode() {
		return(basicHashCode());
	}
	
	@Override
	public final LogType getType() {
		return(UserCreationLogType.getInstance());
	}

	@Override
	public final UserCreationLogOptions copy() {
		return(new UserCreationLogOptions(this));
	}
	
	@Override
	public final boolean printPrefix() {
		return(false);
	}

}
