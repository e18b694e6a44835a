package com.bralatix.sdk.form;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.http.TractionRequest;

/**
 * <p>An implementation of a FormParser that uses
 * {@link StandardFormParser standard form parser} business logic for view
 * type {@code file}.</p>
 */
public class FileFormParser extends StandardFormParser
{
  /**
   * A form parser for the <strong>{@code file}</strong> view type.
   *
   * @param config See {@link FormParser#FormParser(Configuration, TractionRequest) FormParser#FormParser}.
   *
   * @param req See {@link FormParser#FormParser(Configuration, TractionRequest) FormParser#FormParser}.
   *
   */
  public FileFormParser(Configuration config, TractionRequest req) {
    super(config, req);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getViewType() {
    return "file";
  }

}
