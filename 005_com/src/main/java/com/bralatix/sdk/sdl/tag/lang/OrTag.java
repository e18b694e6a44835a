package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Template;

/**
 * Returns true if ANY attribute (other than "not") is true; each attribute defaults to <code>false</code>.
 *
 * <p/>
 *
 * Note that this in particular means that <code>&lt;th:or /&gt;</code> <b>always</b> returns <code>false</code>.
 */
public class OrTag extends BooleanTag
{

  /**
   * Helper method used to figure out if a given  attribute is true.
   */
  public static final boolean attrIsTrue(Attribute a, Scope current)
  {
    final Template template = a.getValue();
    // A childless BooleanTag attribute is evaluated as a condition and not rendered as text.
    if (template instanceof BooleanTag)
    {
      final BooleanTag bt = (BooleanTag) template;
      if (!bt.hasChildren())
        return bt.shouldEvaluateTrueChildren(current);
    }
    // Any text that cannot be read as a boolean counts as false.
    return NativeTypeConversion.string2boolean(a.eval(current), false);

  }

  @Override
  public boolean isTrue(Scope current)
  {
    Attribute[] attrs = getAttributes();
    for (Attribute a : attrs)
    {
      // "not" is skipped here; its negation is left to BooleanTag.
      if (!"not".equals(a.getName()))
      {
        if (attrIsTrue(a, current))
          return true;
      }
    }
    return false;
  }
}
