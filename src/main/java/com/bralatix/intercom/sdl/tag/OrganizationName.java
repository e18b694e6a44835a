/*
 * Prints the company name from the server's license info when the tag is evaluated, and prints
 * nothing if there is no license info or the name is blank.
 */
package com.bralatix.intercom.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.CLicenseInfo;
import tsi.admin.ServerAdmin;

public final class OrganizationName extends Tag {

	public OrganizationName(Configuration config) {
		super(config);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {

	CLicenseInfo license = ServerAdmin.getLicenseInfo();
	// With no license info, the tag renders nothing rather than failing.
	if (license == null) {
		return;
	}
	String orgName = license.getCompany();
	// Null, empty and whitespace-only names are skipped.
	if (StringUtils.isNotBlank(orgName)) {
		out.print(orgName);
	}

	}
}
