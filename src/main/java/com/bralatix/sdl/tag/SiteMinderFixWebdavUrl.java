/*
 * Rewrites a URL held in a scope variable so that it points at the server name configured for
 * WebDAV. The tag's "name" attribute names the variable; its URL has its server part stripped and
 * then gets the "servername_for_webdav" server setting prepended. If either the attribute or the
 * setting is missing, the variable is left as it was.
 */
package com.bralatix.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.UrlUtil;

import java.io.IOException;
import java.io.PrintWriter;

@SuppressWarnings("serial")
public class SiteMinderFixWebdavUrl extends Tag {

  public SiteMinderFixWebdavUrl(Configuration config) {
    super(config);
  }

  @Override
  public void eval(Scope scope, PrintWriter out) throws IOException {
    String name = getAttributeValue("name",scope,null);
    if (name != null) {
      String url = (String) scope.getVariable(name);
      
      // strip server portion of the url
      url = UrlUtil.stripServer(url);
      
      // override server name
      GetProperty serverProps = scope.getContext().getServer().getSettings();
      String serverNameForWebdav =  SimpleProperties.loadString(serverProps, "servername_for_webdav", null);
      // The stripped URL is only written back when this setting exists. Without it, nothing is
      // changed.
      if (serverNameForWebdav != null) {
        
        // remove any trailing '/' from the given server name
        if (serverNameForWebdav.endsWith("/")) {
          serverNameForWebdav = serverNameForWebdav.substring(0, serverNameForWebdav.length() - 1);
        }

        url = serverNameForWebdav + url;

        // update the variable
        scope.setVariable(name, url);
      }
    }
  }

}
