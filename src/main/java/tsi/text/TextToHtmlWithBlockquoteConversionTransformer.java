/*
 * Exposes the default QuoteConverter as a configured transformer. The string form returns the
 * conversion, and the streaming form writes it into the given Appendable. The configuration only
 * goes to the base class.
 */
package tsi.text;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.util.Transformer;

public final class TextToHtmlWithBlockquoteConversionTransformer extends Transformer
{
   private final QuoteConverter converter = QuoteConverter.getDefaultInstance();

   public TextToHtmlWithBlockquoteConversionTransformer(Configuration config)
   {
      super(config);
   }

   @Override
   public final String transform(String text)
   {
      return converter.convert(text);
   }

   @Override
   public final void transform(CharSequence text, Appendable out) {
      converter.convert(text, out);
   }
}
