/*
 * Signals an SDL include whose target template or reference cannot be found. The static factories
 * format the target spec into one of two message formats, then wrap that text between marker text
 * and a generic prefix so every message has the same shape.
 */
package com.bralatix.sdk.sdl;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.util.StringUtil;

/**
 * This represents failure to find an SDL reference.
 *
 */
public final class SdlReferenceNotFoundException extends Exception
{
  private static final long serialVersionUID = -4011031952226110377L;

  public static final String INCLUDE_FAILURE_MARKER_TEXT = "XXX";
  public static final String INCLUDE_FAILURE_GENERIC_MESSAGE_PREFIX = "include failed.";
  public static final String INCLUDE_FAILURE_DEFAULT_MESSAGE_FORMAT = "Template not found: '%s'.";
  public static final String INCLUDE_REFERENCE_FAILURE_DEFAULT_MESSAGE_FORMAT = "Template not found: '%s' and no *default was specified.";

  public static final SdlReferenceNotFoundException createDefaultInstanceForIncludeFailure(TemplateReference ref)
  {
    // Only the reference's name goes into the message.
    return createDefaultInstanceForIncludeFailure(ref.getName());
  }

  public static final SdlReferenceNotFoundException createDefaultInstanceForIncludeFailure(String templateSpecOnly)
  {
    // Example: the spec a.b becomes "XXX include failed. Template not found: 'a.b'. XXX".
    return createInstanceForIncludeFailure(INCLUDE_FAILURE_DEFAULT_MESSAGE_FORMAT.formatted(templateSpecOnly));
  }

  public static SdlReferenceNotFoundException createDefaultInstanceForReferenceIncludeFailure(String templateSpecOnly)
  {
    // Used for *-references that had no *default attribute to fall back to.
    return createInstanceForIncludeFailure(INCLUDE_REFERENCE_FAILURE_DEFAULT_MESSAGE_FORMAT.formatted(templateSpecOnly));
  }

  public static final SdlReferenceNotFoundException createInstanceForIncludeFailure(String errorPart)
  {
    return new SdlReferenceNotFoundException(getIncludeFailureMessage(errorPart));
  }

  public static final String getIncludeFailureMessage(String errorPart)
  {
    // The four pieces are joined with single spaces in this fixed order.
    return StringUtil.join(ImmutableList.of(INCLUDE_FAILURE_MARKER_TEXT, INCLUDE_FAILURE_GENERIC_MESSAGE_PREFIX, errorPart, INCLUDE_FAILURE_MARKER_TEXT), ' ');
  }

  public SdlReferenceNotFoundException(String message)
  {
    super(message);
  }
}
