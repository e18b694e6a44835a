package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.sdk.view.Captcha;

/**
 * Prints the captcha id, creating one and storing it in the global scope if needed.
 */
public final class CaptchaId extends Tag {

  public CaptchaId(Configuration config) {
    super(config);
  }

  @Override
  public final void eval(Scope scope, PrintWriter out) throws IOException
    {
    // The id is made once per global scope and reused afterwards. It is derived from today's date
    // as given by the context.
    String id = (String) scope.getGlobalVariable("captcha.id");
    if (id == null)
      {
      id = Captcha.newCaptchaID(scope.getContext().getTodaysDate().getTime());
      scope.setGlobalVariable("captcha.id", id);
      }
    out.print(id);
    }

}
