/*
 * Browser view that runs a named Transformer over raw input text and prints the result. generate
 * first checks the browser ID and server-admin rights, then getTransformerTestResult reads the
 * transformer and input URL parameters, looks up the transformer and applies it.
 */
package tsi.sdk.view;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.view.TractionView;

import java.io.IOException;

import tsi.config.ConfigurationManager;

/**
 * Allows testing of Transformers.
 * <p>
 * Intended to aid in debugging transformers from a browser.  Terse
 * strings are not especially friendly.
 */
public class TransformerTester
   extends TractionView
{

   @Override
protected void init(Context context) {
      super.init(context);
   }


   /**
    * Runs the requested transformer on the input and writes the result.
    */
   @Override
public final void generate() throws IOException {
      // An exception from the browser ID check propagates; only the server-admin check's
      // AuthenticationException is caught and given to bail.
      context.getSecurityManager().checkBrowserIdX(context);
      try {
    	  context.getSecurityManager().checkServerAdminX();
      } catch (AuthenticationException e) {
    	  e.bail(context);
      }
      String result = getTransformerTestResult();
      context.getOutputStream().print(result);
   }


   /**
    * Checks run in order, missing transformer name, unknown transformer, then missing input, and
    * each throws TractionRuntimeException with its own message. Input is read raw, while the name
    * goes through SimpleProperties.
    */
   protected String getTransformerTestResult() {
      CTractionUrl url = context.getUrl();
      String transformer = SimpleProperties.loadString(url, "transformer");
      if (transformer == null) {
         throw new TractionRuntimeException("ERROR: Missing transformer= parameter");
      }
      Transformer xform = ConfigurationManager.getTransformerFactory().getTransformer(transformer);
      if (xform == null) {
         throw new TractionRuntimeException("ERROR: Transformer named "+transformer+" not found.");
      }
      String inputText = url.getRawParameter("input");
      if (inputText == null) {
         throw new TractionRuntimeException("ERROR: Missing input= parameter");
      }

      return xform.transform(inputText);
   }

   @Override
   public final int getVolumeIndex() {
      return 0;
   }

}
