package com.bralatix.sdk.skin;

/**
 * This class is a semi-concrete instance of {@link SkinStandard}
 */
public class SkinBasic
    extends SkinStandard
{
  /**
   * Adds nothing to SkinStandard; it only gives that behaviour its own class.
   */
  public SkinBasic( boolean digest )
  {
    super( digest );
  }
}
