package com.bralatix.sdk.admin.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.settings.ContainerProcessor;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * This tag outputs the name of the current Container to enable the use of a prefix to prevent name clashes when
 * storing data associated with two different Containers in a single class bucket.
 */
public class ContainerNamespace extends Tag {

  public final static String ATTR_NAME = "name";

  public ContainerNamespace(final Configuration config) {
    super(config);
  }

  /**
   * Outputs nothing when no processor is found. A null name attribute is passed straight to ns.
   */
  @Override
  public void eval(final Scope scope, final PrintWriter sink) throws IOException {
    // Output the name of the current Container, so it can be combined by the caller with another name to create a value that
    // is globally unique
    ContainerProcessor processor = (ContainerProcessor) scope.getVariable("current.ContainerProcessor");
    if (null == processor) {
      // attempt to get a processor
      processor = scope.getContext().getSettingManager().getProcessor(null);
    }

    if (null != processor) {
        sink.print(SimplePropertyNameMapper.ns(processor.getContainer().getName(), getAttributeValue(ATTR_NAME, scope, null)));
    }
  }

}
