/*
 * Singleton that caches the server's six HTTP security policies (CSP, CORP, COEP, COOP, CORS and
 * Referrer), obtained from the server data interpreter. init() must be called exactly once: it
 * loads all policies and registers an event-bus subscriber that reloads them when caches are
 * cleared. Each policy lives in a volatile field, so other threads see each refreshed object as
 * soon as it is assigned. applyBasic writes five of them onto a servlet response and does not
 * apply CORS.
 */
package tsi.admin.security;

import com.google.common.eventbus.Subscribe;
import com.bralatix.sdk.ContentSecurityPolicy;
import com.bralatix.sdk.CrossOriginEmbedderPolicy;
import com.bralatix.sdk.CrossOriginOpenerPolicy;
import com.bralatix.sdk.CrossOriginResourcePolicy;
import com.bralatix.sdk.CrossOriginResourceSharingPolicy;
import com.bralatix.sdk.ReferrerPolicy;
import com.bralatix.sdk.config.CacheType;
import com.bralatix.sdk.util.log.Debug;

import core.traction.event.CachesClearedEvent;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.http.HttpServletResponse;

import tsi.admin.ServerAdmin;

public final class ServerPolicies {

  /**
   * Created eagerly at class load, but its fields stay null until init() runs.
   */
  private static final ServerPolicies instance = new ServerPolicies();
  public static final ServerPolicies getInstance() { return instance; }

  public static final void init() {
    instance.initImpl();
  }

  /**
   * Ensures the load-and-register step happens once, even with concurrent callers.
   */
  private final AtomicBoolean initialized;
  private final Object refreshPolicies;
  private volatile ContentSecurityPolicy csp;
  private volatile CrossOriginResourcePolicy corp;
  private volatile CrossOriginEmbedderPolicy coep;
  private volatile CrossOriginOpenerPolicy coop;
  private volatile CrossOriginResourceSharingPolicy cors;
  private volatile ReferrerPolicy referrer;

  private ServerPolicies() {
    this.initialized = new AtomicBoolean(false);
    this.refreshPolicies = new Object() {
      @Subscribe
      public final void onCachesClearedEvent(CachesClearedEvent event) {
        final Set<CacheType> types = event.getTypes();
        // SETTINGS or GENERAL reloads all six policies, which already includes the CSP. PLUGINS
        // alone reloads only the CSP; because of the else-if, it is ignored when a full reload has
        // already run.
        if (
          types.contains(CacheType.SETTINGS) ||
          types.contains(CacheType.GENERAL)
        ) {
          refreshAll();
        }

        else if (types.contains(CacheType.PLUGINS)) {
          // Update CSP for any new plugins.
          refreshCSP();
        }
      }
    };
  }



  public final ContentSecurityPolicy getCSP() {
    return this.csp;
  }


  public final CrossOriginResourcePolicy getCORP() {
    return this.corp;
  }


  public final CrossOriginEmbedderPolicy getCOEP() {
    return this.coep;
  }


  public final CrossOriginOpenerPolicy getCOOP() {
    return this.coop;
  }


  public final CrossOriginResourceSharingPolicy getCORS() {
    return this.cors;
  }


  public final ReferrerPolicy getReferrerPolicy() {
    return this.referrer;
  }



  public final void refreshCSP() {
    // Each refresh replaces one field on its own, so a reader between refreshes can see new values
    // for some policies and old values for others.
    this.csp = ServerAdmin.getServerDataInterpreter().getContentSecurityPolicy();

    Debug.logInfo("Set up CSP:\n" + this.csp);
  }


  public final void refreshCORP() {
    this.corp = ServerAdmin.getServerDataInterpreter().getCrossOriginResourcePolicy();
  }


  public final void refreshCOEP() {
    this.coep = ServerAdmin.getServerDataInterpreter().getCrossOriginEmbedderPolicy();
  }


  public final void refreshCOOP() {
    this.coop = ServerAdmin.getServerDataInterpreter().getCrossOriginOpenerPolicy();
  }


  public final void refreshCORS() {
    this.cors = ServerAdmin.getServerDataInterpreter().getCrossOriginResourceSharingPolicy();
  }


  public final void refreshReferrerPolicy() {
    this.referrer = ServerAdmin.getServerDataInterpreter().getReferrerPolicy();
  }



  private final void initImpl() {
    // compareAndSet lets only the first caller initialize; every later call throws instead of
    // registering the subscriber twice.
    if (this.initialized.compareAndSet(false, true)) {

      // Required member initialization.
      instance.initAllPolicies();

      // Registration for reloading.
      ServerAdmin.events.register(instance.refreshPolicies);
    }

    // Double-init.
    else {
      throw new IllegalStateException("Already initialized.");
    }
  }


  private final void refreshAll() {
    // Not worrying about race conditions when an individual field is updated
    // since the changes to any field should be mutually exclusive.
    this.initAllPolicies();
  }


  /**
   * Runs both at first init and on every full reload; the six fetches are independent and may run
   * in any order.
   */
  private final void initAllPolicies() {
    this.refreshCSP();
    this.refreshCORP();
    this.refreshCOEP();
    this.refreshCOOP();
    this.refreshCORS();
    this.refreshReferrerPolicy();
  }


  /**
   * init() must have run first, otherwise the policy fields are null and the first apply call
   * throws NullPointerException.
   */
  public final void applyBasic(HttpServletResponse resp) {
    this.csp.apply(resp);
    this.corp.apply(resp);
    this.coep.apply(resp);
    this.coop.apply(resp);
    this.referrer.apply(resp);
  }


}
