package com.bralatix.tools.codegen.java.sdl;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.DocumentLoadFailedException;

import java.lang.reflect.Method;

public enum DocumentLoaderExceptionsMode
{
	/** The method does not throw any checked exceptions. */
	NONE,
	/** The method throws checked exceptions whose types we support. */
	SUPPORTED,
	/** The method throws an unsupported exception type. */
	UNSUPPORTED;
	
	
	/**
	 * Any checked exception other than the two supported kinds makes the result UNSUPPORTED right
	 * away, even if supported ones were already seen. For example, throws AuthenticationException,
	 * IOException gives UNSUPPORTED.
	 */
	static final DocumentLoaderExceptionsMode get(Method method)
	{
		boolean supported = false;
		
		for (Class<?> exceptionType : method.getExceptionTypes())
			if (AuthenticationException.class.isAssignableFrom(exceptionType))
				supported = true;
			else if (DocumentLoadFailedException.class.isAssignableFrom(exceptionType))
				supported = true;
			else if (!RuntimeException.class.isAssignableFrom(exceptionType))
				return UNSUPPORTED;
		
		if (!supported)
			return NONE;
		
		return SUPPORTED;
	}
}
