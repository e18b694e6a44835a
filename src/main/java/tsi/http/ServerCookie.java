/*
 * Adapts a servlet response to the shared cookie interface: the value lives only in this object,
 * so setValue sends nothing, and each remove or save call adds a new cookie to the response.
 */
package tsi.http;

import com.bralatix.gwt.traction.client.util.SharedCookie;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class ServerCookie implements SharedCookie {

   private final HttpServletResponse res;
   private final String name;
   private String value;
	public ServerCookie(HttpServletResponse res, String name, String value) {
      this.res = res;
      this.name = name;
      this.value = value;
   }

	@Override
	public String getValue() {
	   return value;
	}

	@Override
	public void setValue(String newvalue) {
	   value = newvalue;
	}

	@Override
	public void remove() {
      Cookie expire = new Cookie(name, "");
      // A max age of zero tells the client to delete its cookie now.
      expire.setMaxAge(0);
      res.addCookie(expire);
	}

	@Override
	public void saveSession() {
      // With no max age set, the cookie lasts only for the browser session.
      Cookie session = new Cookie(name, value);
      res.addCookie(session);
	}

	@Override
	public void savePermanent() {
      Cookie set = new Cookie(name, value);
      // 60*60*24*5*365 gives 157,680,000 seconds, which still fits in an int.
      set.setMaxAge(60*60*24 * 5 * 365); // 5 years;
      res.addCookie(set);
	}

}
