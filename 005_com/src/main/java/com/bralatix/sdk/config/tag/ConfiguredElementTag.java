package com.bralatix.sdk.config.tag;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.sdl.tag.lang.SdlStack;
import com.bralatix.sdk.util.log.Debug;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class for tags that need to obtain a single ConfiguredElement (e.g., Daemon or EventListener). If the named
 * element is not available to the running server, the tag will not render any of its child tag content.
 */
public abstract class ConfiguredElementTag<C extends ConfiguredElement> extends BooleanScopeTag
{
  public static final String ATTR_NAME = "name";
  public static final String ATTR_REQUIRE_ENABLED = "requireenabled";

  @Override
  public final boolean isTrue(Scope scope)
  {
    String name = getRequestedName(scope);

    // A blank or missing name logs a warning and renders nothing, without attempting a lookup.
    if (StringUtils.isBlank(name))
    {
      logMissingObjectWarning(scope,
          new ConfigurationException("No " + getElementTypeName() + " designated."));
      return false;
    }

    C configuredElement = getConfiguredElement(scope, name);

    // A missing element gives only a debug trace here; subclasses may already have logged a
    // warning during their own lookup.
    if (configuredElement == null)
    {
      if (Debug.sdltemplate.enabled())
      {
        Debug.sdltemplate.println("No ConfiguredElement could be found called '" + name + "' - "
            + SdlStack.getSdlStackTrace(scope));
      }

      return false;
    }

    if (!isEligible(scope, configuredElement))
    {
      if (Debug.sdl.enabled())
      {
        Debug.logInfo(Debug.sdl, configuredElement + " was found but was not eligible for inclusion here.", scope);
      }

      return false;
    }

    // The element and its configuration are set before modifyScope so subclasses can replace the
    // property provider, as the daemon and event listener tags do.
    ConfiguredElementsTag.setCurrentConfiguredElement(scope, configuredElement);
    modifyScope(scope, configuredElement);

    return true;
  }

  /**
   * Obtain the name of the ConfiguredElement requested from the name attribute. If it is not specified, look up a
   * configuration property called "name".
   * @param scope the enclosing scope
   * @return the name of the configured element desired, or null if not available.
   */
  protected String getRequestedName(Scope scope)
  {
    String name = getAttributeValue(ATTR_NAME, scope);

    // The attribute takes precedence; the configuration property "name" is consulted only when the
    // attribute is absent.
    if (name == null)
    {
      name = getConfiguration().getProperty("name");
    }

    return name;
  }

  /**
   * Obtain the named configured element.
   * @param scope the current scope
   * @param name the name of the configured element to look up
   * @return the configured element, or null if not found.
   */
  protected abstract C getConfiguredElement(Scope scope, String name);

  /**
   * Modify the current scope prior to rendering this tag's child tag contents.
   * @param scope the current scope
   * @param configuredElement the current ConfiguredElement
   */
  protected abstract void modifyScope(Scope scope, C configuredElement);

  /**
   * Determine if the ConfiguredElement is eligible for use for the current scope's context.
   * @param scope the current scope
   * @param configuredElement the ConfiguredElement being queried (which will never be null)
   * @return true if the element is eligible for use, or false if not.
   */
  protected boolean isEligible(Scope scope, C configuredElement)
  {
    return true;
  }

  /**
   * Get the type name for the element being loaded. This is used in constructed warning messages. The default
   * is simply "element".
   */
  protected String getElementTypeName()
  {
    return "element";
  }

  protected boolean requireEnabled(Scope scope)
  {
    // The attribute defaults to false, so enablement is checked only when requested.
    if (NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_REQUIRE_ENABLED, scope), false))
    {
      return true;
    }

    return false;
  }
}
