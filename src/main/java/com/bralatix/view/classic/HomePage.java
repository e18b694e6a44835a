package com.bralatix.view.classic;

import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;

/**
 * Displays the Home page.
 *
 * The classic Home page is simply a redirect to the "home" handler.
 */
@Deprecated
public class HomePage extends TractionView {

  public HomePage(ViewAssembly assembly) {
    super(assembly);
  }

  @Override
  public void generate() throws IOException {
    // The current URL is copied, so changing the handler and page leaves the request URL
    // untouched.
    TractionUrl url = context.getUrl().copy();
    url.setHandler("home");
    url.removePage();

    context.sendRedirectAndCompleteView(url.toString());
  }

  @Override
  public int getVolumeIndex() {
    return 0;
  }

}
