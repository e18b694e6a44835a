package tsi.admin.security;

import java.security.Provider;

/**
 * A proprietary security provider.
 *
 */
public class TractionSecurityProvider extends Provider {

  private static final long serialVersionUID = 6955158655463097108L;
  public static final double VERSION = 1.0;
  public static final String NAME = "TractionSecurityProvider";
  public static final String DESC = "Provides an implementation of TractionX509, which allows for dynamic updates.";

  public TractionSecurityProvider() {
    super(NAME, Double.toString(VERSION), DESC);

    // If we had other algorithms, they would go here.
    put("TrustManagerFactory.TractionX509", TractionX509TrustManagerFactory.class.getName());
  }
}
