package com.bralatix.sdk.props;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.Template;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Renders a property-editing form component from an SDL template; subclasses supply the template
 * spec and adjust the evaluation scope.
 */
public abstract class AbstractPropEditingInterface implements PropEditingInterface
{
@Override
public final void renderFormComponent(final Scope context, final PrintWriter out, final GetProperty propertiesIn)
  throws IOException
  {
    SdlFactory sdl = context.getContext().getSdlFactory();
    
    Template itemTemplate = sdl.getTemplate(getFormComponentSdlTemplateSpec());
    // Only a Tag gets a child scope adjusted by modifyScope; any other template is evaluated in
    // the caller's scope unchanged.
    if (itemTemplate instanceof Tag)
    {
      renderFormComponent((Tag) itemTemplate, context, out, propertiesIn);
    }
    else
    {
      itemTemplate.eval(context, out);
    }
  }


private final void renderFormComponent(final Tag t, final Scope context, final PrintWriter out, final GetProperty propertiesIn)
  throws IOException
  {
    // A child scope keeps the caller's scope untouched by modifyScope.
    Scope scope = context.create(t);
    modifyScope(scope, propertiesIn);
    t.eval(scope, out);
  }


/**
 * Specifies the SDL template spec of the tag to use to render the form component.
 */
protected abstract String getFormComponentSdlTemplateSpec();

/**
 * Called to modify the Scope to use for evaluating the form design tag in the renderFormComponent method.
 */
protected abstract void modifyScope(Scope newScope, GetProperty propertiesIn);
}
