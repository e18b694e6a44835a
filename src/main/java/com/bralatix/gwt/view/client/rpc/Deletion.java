/*
 * Serializable request naming entries to delete: a list of targets, each an identifier spec with
 * an exact-version flag, plus a project spec and a description. simpleSingleDeletion builds the
 * one-target case.
 */
package com.bralatix.gwt.view.client.rpc;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;

public final class Deletion implements IsSerializable {

	public static final class Target implements IsSerializable {
		public String fqidSpec;
		public boolean exactVersion;

		public Target() {
		}

		public Target(String fqidSpec, boolean exactVersion) {
			this.fqidSpec = fqidSpec;
			this.exactVersion = exactVersion;
		}
	}

	public static final Deletion simpleSingleDeletion(String fqid, boolean exact) {
		Deletion ret = new Deletion();
		ret.targets = new ArrayList<>();
		ret.targets.add(new Target(fqid, exact));
		return ret;
	}

	public ArrayList<Target> targets;
	public String projectIdSpec;
	public String description;

	public Deletion() {
	}

	public Deletion(ArrayList<Target> targets, String projectIdSpec) {
		// Copies the list so later changes to the caller's list don't reach this request; a null
		// list throws here.
		this.targets = new ArrayList<>(targets);
		this.projectIdSpec = projectIdSpec;
	}

}
