package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.LoginMethod;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;
import java.util.Objects;

public final class PublishedDetails_Role extends Tag
{
  public PublishedDetails_Role(Configuration a_configuration)
  {
    super(a_configuration);
  }

  public final void eval(Scope a_scope, PrintWriter a_out)
  {
    // Objects.toString turns the role into text first (empty when unset), because the write
    // helper is handed a String-producing supplier like the other tags.
    writeNonEmptyWithDefaultErrorHandling(a_scope, a_out,
      () -> Objects.toString(a_scope.getCurrent(LoginMethod.PublishedDetails.class).getRole(), ""));
  }
}
