/*
 * Writes the action type of the wrapper stored in the scope variable "current.ViewAction",
 * requested as a ViewActionDisplayWrapper.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class ViewActionDisplayWrapper_ActionType extends com.bralatix.sdk.sdl.Tag {
	public final void eval(com.bralatix.sdk.sdl.Scope s, java.io.PrintWriter out) throws java.io.IOException {
		try {
			write_if_not_null(out,
				((com.bralatix.sdk.sdl.tag.ViewActionDisplayWrapper)((com.bralatix.sdk.sdl.Scope)s).getVariable("current.ViewAction", com.bralatix.sdk.sdl.tag.ViewActionDisplayWrapper.class)).getActionType());
		} catch (NullPointerException e) {
			logMissingObjectWarning(s,e);
		} catch (RuntimeException e) {
			logWarning(s, e, "Unexpected SDL tag evaluation error");
		}
	}
}
