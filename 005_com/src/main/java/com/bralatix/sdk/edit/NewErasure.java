/*
 * Contract for an erasure that builds on a new entry. It erases one exact version or all versions
 * of an entry and reports the targeted entries and versions.
 */
package com.bralatix.sdk.edit;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.TractionId;

import java.util.List;

public interface NewErasure extends NewEntry {
	public void eraseExactVersion(TractionId id) throws AuthenticationException;

	public void eraseAllVersions(TractionId id) throws AuthenticationException;

	public List<TractionId>  getTargetEntries();

	public List<TractionId> getTargetVersions(TractionId id);
}
