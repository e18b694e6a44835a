/*
 * Prints the license expiration text that the view generation utility produces for the current
 * context.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * Outputs information regarding license expiration.
 */
public class LicenseExpirationInfo extends Tag {

  public LicenseExpirationInfo(Configuration config) {
    super(config);
  }

  @Override
  public void eval(Scope scope, PrintWriter out) throws IOException {
    Context context = scope.getContext();
    String license_expires_info =
        context.getViewGenUtil().getLicenseExpirationText(context);
    // defaultString turns a null text into an empty string, so nothing visible is printed and
    // print never receives null.
    out.print(StringUtils.defaultString(license_expires_info));
  }
}
