/*
 * A property token that resolves to a localized message: eval asks i18n.msg for the key in the
 * bundle for a given locale, getRaw renders the token back as "#{bundle#key}", or "#{key}" when no
 * bundle is set, and toString joins that raw form with the next token's string using " -> ".
 */
package tsi.config;

import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.i18n;

import java.util.Objects;

final class i18nPropertyToken extends PropertyToken {
   
   
   private final String bundle;
   private final String key;
   
   
   public i18nPropertyToken(String bundle, String key) {
      this.bundle = bundle;
      this.key    = key;
   }
   
   
   @Override
   public final String eval(TractionLocale locale) {
      return i18n.msg(bundle, key, locale);
   }
   
   
   @Override
   public final String toString() {
      String ret = getRaw();
      if (getNext() != null) {
         ret += " -> " + getNext().toString();
      }
      return ret;
   }
   
   
   public final boolean isSameToken(PropertyToken otherToken) {
      if (otherToken instanceof i18nPropertyToken otheri18n) {
         // The bundle may be null and is compared with Objects.equals, so two tokens without a
         // bundle match when their keys are equal.
         if (Objects.equals(this.bundle, otheri18n.bundle) && this.key.equals(otheri18n.key)) {
            return true;
         }
         return false;
      }
      return false;
   }
   
   
   @Override
   public final String getRaw() {
      StringBuilder ret = new StringBuilder();
      ret.append("#{");
      if (bundle != null) {
         ret.append(bundle).append("#");
      }
      ret.append(key).append('}');
      return ret.toString();
   }
   
}
