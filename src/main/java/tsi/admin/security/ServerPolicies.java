/*
 * Keeps one process-wide copy of the HTTP security header policies read from the server settings
 * and writes them onto responses. init must run once to load every policy and register a listener
 * on the engine's event bus. After that, cache-cleared events reload either all the policies or
 * only the content security policy. The fields are volatile and replaced whole, so threads calling
 * applyBasic see either an old or a new policy object.
 */
package tsi.admin.security;

import com.google.common.eventbus.Subscribe;
import com.bralatix.sdk.config.CacheType;
import com.bralatix.sdk.http.ContentSecurityPolicy;
import com.bralatix.sdk.http.CrossOriginEmbedderPolicy;
import com.bralatix.sdk.CrossOriginOpenerPolicy;
import com.bralatix.sdk.CrossOriginResourcePolicy;
import com.bralatix.sdk.http.CrossOriginResourceSharingPolicy;
import com.bralatix.sdk.http.ReferrerPolicy;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.event.CachesClearedEvent;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.http.HttpServletResponse;

import tsi.admin.ServerAdmin;

public final class ServerPolicies {

  private static final ServerPolicies instance = new ServerPolicies();

  public final static ServerPolicies getInstance() {
    return instance;
  }

  /**
   * A second call throws IllegalStateException.
   */
  public static final void init() {
    instance.initImpl();
  }

  private final AtomicBoolean initialized = new AtomicBoolean(false);

  private final Object refreshPolicies = new Object() {
    @Subscribe
    public final void onCachesClearedEvent(CachesClearedEvent event) {
      Set<CacheType> types = event.getTypes();
      // A SETTINGS or GENERAL clear reloads all six policies. A PLUGINS clear without those
      // reloads only the CSP, and other types change nothing.
      if(types.contains(CacheType.SETTINGS) || types.contains(CacheType.GENERAL)) {
        ServerPolicies.this.refreshAll();
      } else if(types.contains(CacheType.PLUGINS)) {
        ServerPolicies.this.refreshCSP();
      }
    }
  };

  /**
   * Null until init runs, and each refresh method replaces one of these references.
   */
  private volatile ContentSecurityPolicy csp;
  private volatile CrossOriginResourcePolicy corp;
  private volatile CrossOriginEmbedderPolicy coep;
  private volatile CrossOriginOpenerPolicy coop;
  private volatile CrossOriginResourceSharingPolicy cors;
  private volatile ReferrerPolicy referrer;
  
  public final ContentSecurityPolicy getCSP() {
    return csp;
  }

  public final CrossOriginResourcePolicy getCORP() {
    return corp;
  }

  public final CrossOriginEmbedderPolicy getCOEP() {
    return coep;
  }

  public final CrossOriginOpenerPolicy getCOOP() {
    return coop;
  }

  public final CrossOriginResourceSharingPolicy getCORS() {
    return cors;
  }
  
  public final ReferrerPolicy getReferrerPolicy() {
    return referrer;
  }

  public final void refreshCSP() {
    csp = ServerAdmin.getServerDataInterpreter().getContentSecurityPolicy();
    Debug.logInfo("Set up CSP:\n"+csp);
  }
  
  public final void refreshCORP() {
    corp = ServerAdmin.getServerDataInterpreter().getCrossOriginResourcePolicy();
  }
  
  public final void refreshCOEP() {
    coep = ServerAdmin.getServerDataInterpreter().getCrossOriginEmbedderPolicy();
  }
  
  public final void refreshCOOP() {
    coop = ServerAdmin.getServerDataInterpreter().getCrossOriginOpenerPolicy();
  }
  
  public final void refreshCORS() {
    cors = ServerAdmin.getServerDataInterpreter().getCrossOriginResourceSharingPolicy();
  }
  
  public final void refreshReferrerPolicy() {
    referrer = ServerAdmin.getServerDataInterpreter().getReferrerPolicy();
  }

  private final void initImpl() {
    // compareAndSet lets exactly one caller, even under concurrent calls, load the policies and
    // register the listener.
    if(initialized.compareAndSet(false, true)) {
      instance.initAllPolicies();
      Engine.events.register(instance.refreshPolicies);
    } else {
      throw new IllegalStateException("Already initialized.");
    }
  }
  
  private final void refreshAll() {
    initAllPolicies();
  }

  private final void initAllPolicies() {
    refreshCSP();
    refreshCORP();
    refreshCOEP();
    refreshCOOP();
    refreshCORS();
    refreshReferrerPolicy();
  }
  
  /**
   * Needs init first, because the fields are null before it. The CORS policy is not applied here.
   */
  public final void applyBasic(HttpServletResponse resp) {
    csp.apply(resp);
    corp.apply(resp);
    coep.apply(resp);
    coop.apply(resp);
    referrer.apply(resp);
  }
}
