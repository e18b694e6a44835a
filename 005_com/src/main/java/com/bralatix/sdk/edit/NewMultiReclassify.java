/*
 * Contract for one label change applied to many entries. Targets are added by TractionId, by array
 * or by String, then labels are added, removed or replaced. hasChangesToPerform tells whether
 * anything is pending.
 */
package com.bralatix.sdk.edit;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.TractionId;

import java.util.List;

@SuppressWarnings("javadoc")
public interface NewMultiReclassify extends NewRecord {

	public void addTarget(TractionId targetId) throws AuthenticationException;

	public void addTargets(TractionId[] targetIds) throws AuthenticationException;

	public void addTarget(String targetId) throws AuthenticationException;

	public void addLabel(String labelId) throws AuthenticationException;

	public void removeLabel(String labelId) throws AuthenticationException;

	/**
	 * An old label can be replaced by a list of new ids or, in the overload below, by a single id.
	 */
	public void changeLabel(String oldId, List<String> newIds) throws AuthenticationException;

	public void changeLabel(String oldId, String newId) throws AuthenticationException;

	public boolean hasChangesToPerform();
}
