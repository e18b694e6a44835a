/*
 * Keeps per-thread request state (user, request and response, locale, time zone, journal driver,
 * bypass key and timeout bookkeeping) in a ThreadLocalData subclass that static helpers reach
 * through data_(). initLocalDataType installs the factory that creates one numbered instance per
 * thread, init records the current thread's instance in a registry keyed by thread id, and reset
 * closes the journal driver, clears the request fields and removes that entry. Locale, time zone,
 * journal driver holder and plain-text transformer are built lazily on first read. Request-timeout
 * checks depend on initRequestTimeoutDuration and init_master_start_time having run first.
 */
package tsi.util;

import com.bralatix.sdk.RequestTimeoutException;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.config.BootstrapConfiguration;
import com.bralatix.sdk.config.i18nFactory;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.JournalDriver;
import core.traction.journal.JournalDriverHolder;
import core.traction.journal.atom.User_;

import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import tsi.admin.ServerAdmin;
import tsi.admin.security.ServerPort;
import tsi.auth.pluggable.SecureAuthBypass;
import tsi.config.ConfigurationManager;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;
import tsi.sdk.props.MasterPropStore;

public class ThreadLocalData_ extends ThreadLocalData {
   /************ HOOKS **************/
   
   // Static initializer for this class's loader - call this guy if some other cl is loaded before us
   public final static void initLocalDataType() {
       // Installs the factory only when no thread-local exists yet, so a thread-local set up
       // earlier is kept and its instances may not be of this type.
       if (localdata == null) {
           localdata = new ThreadLocal<ThreadLocalData>() {
               @Override
               protected synchronized ThreadLocalData initialValue() {
                   // threadCount starts at -1, so the first thread to touch its data gets number
                   // 0, the next 1, and so on.
                   return new ThreadLocalData_(threadCount.addAndGet(1));
               }
           };
       }
   }
   
   /************ STATICS **************/
   private final static ConcurrentMap<Long, ThreadLocalData_> dataRegistry = new ConcurrentHashMap<Long, ThreadLocalData_>();

   private final static AtomicInteger threadCount = new AtomicInteger(-1);
   
   /**
    * Stays -1 until initRequestTimeoutDuration runs, which keeps timeout enforcement off until
    * then.
    */
   private static volatile long timeoutMs = -1L;

   private final static Long getRegistryId() {
       return Thread.currentThread().getId();
   }

   public final static void init() {
       // Stores the calling thread's own instance so another thread can later find it by thread id
       // through getRegisteredData.
       dataRegistry.put(getRegistryId(), data_());
   }

   public final static ThreadLocalData_ getRegisteredData(final long threadId) {
       return dataRegistry.get(threadId);
   }

   public final static JournalDriverHolder<?, ?> getJournalDriverHolderForThread() {
       return data_().get_journal_driver_holder();
   }

   public final static void useExistingJournalDriverForThread(final JournalDriver driver) {
       // The old holder is closed before the replacement is set, so the thread never keeps two
       // holders open at once.
       data_().releaseJournalDriver();
       data_().set_driver_holder(new JournalDriverHolder<JournalDriver, Exception>() {
           @Override
           protected JournalDriver getInitDriver() {
               return driver;
           }
       });
   }
   
   public final static void reset() {
       data_().reset_();
   }

   public final static User_ getUser() {
       return data_().get_user();
   }

   public final static void setUser(final User_ user) {
       data_().set_user(user);
   }
   
   public final static TsiServletRequest getRequest() {
       return data_().get_request();
   }

   public final static void setRequest(final TsiServletRequest req) {
       data_().set_request(req);
   }
   
   public final static TsiServletResponse getResponse() {
       return data_().get_response();
   }

   public final static void setResponse(final TsiServletResponse res) {
       data_().set_response(res);
   }
   
   public final static String getSecureAuthBypassKey() {
       return data_().get_secure_auth_bypass_key();
   }

   public final static void setSecureAuthBypassKey(String key) {
       data_().set_secure_auth_bypass_key(key);
   }

   public final static void initRequestTimeoutDuration() {
       // The setting is in seconds and is multiplied to milliseconds; if it is absent, the default
       // of 15 * 60 = 900 seconds gives 900000 ms.
       timeoutMs = SimpleProperties.loadLong(ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults(), "request_timeout_seconds", 15L * 60L) * 1000L; // default 15 minutes
   }


   private final static ThreadLocalData_ data_() {
       // The cast succeeds only when the per-thread instance was made by the factory from
       // initLocalDataType.
       return (ThreadLocalData_)data();
   }


   /************ OBJECT **************/

   private TimeZone timezone_ = null;
   private TractionLocale locale_ = null;
   private User_ user_ = null;
   private TsiServletRequest req_ = null;
   private TsiServletResponse res_ = null;
   private Transformer plaintext_xformer_ = null;
   private String secureAuthBypassKey_ = null;
   private boolean isDraftPreviewMode_ = true;
   private String sdlStack_ = null;
   private boolean includeHiddenArticles_ = true;
   private JournalDriverHolder<?, ?> driverHolder = null;
   /**
    * Fixed at creation from threadCount and not cleared by reset, so it identifies the instance
    * for its whole life.
    */
   private final int threadnum;
   private long master_start_time_ = 0L;
   private boolean enforceTimeout_ = false;

   private BootstrapConfiguration bootstrapConfig;

   private ThreadLocalData_(final int threadnum) {
       this.threadnum = threadnum;
   }

   public final int getThreadNumber() {
       return threadnum;
   }

   private final void reset_() {
       releaseJournalDriver();
       SecureAuthBypass.expire();
       // Clears only timezone, locale, request, response, bypass key, user and the enforce flag;
       // draft-preview mode, hidden-article flag, SDL stack, transformer, start time and bootstrap
       // configuration keep their values for the thread's next use.
       clearFields();
       dataRegistry.remove(getRegistryId());
   }
   
   private final void clearFields() {
       timezone_ = null;
       locale_ = null;
       req_ = null;
       res_ = null;
       secureAuthBypassKey_ = null;
       user_ = null;
       enforceTimeout_ = false;
   }

   private final void releaseJournalDriver() {
       if (driverHolder != null) {
           try {
               // Any Throwable from close is logged rather than rethrown, and the holder is set to
               // null anyway, so a reset still finishes clearing the thread.
               driverHolder.close();
           } catch (Throwable e) {
               Debug.logSevere(e, "Failed to release journal driver");
           }
           driverHolder = null;
       }
   }

   private final JournalDriverHolder<?, ?> get_journal_driver_holder() {
       if (driverHolder == null) {
           // Built on first demand from the server's journal info and then reused until released
           // or replaced.
           driverHolder = ServerAdmin.getJournalInfo().getDriverHolder();
       }
       return driverHolder;
   }

   private final void set_driver_holder(JournalDriverHolder<?, ?> driverHolder) {
       this.driverHolder = driverHolder;
   }

   // Supply defaults when a user's not logged in

   @Override
   protected final TractionLocale get_locale() {
       if (locale_ == null) {
           update_locale();
       }
       return locale_;
   }

   @Override
   protected final void set_locale(TractionLocale locale) {
       this.locale_ = locale;
   }

   @Override
   protected final void update_locale() {
       // With no user the server default is used; otherwise the user's cookie properties are read
       // with this thread's request and response.
       if (user_ == null) { // no user logged in
           locale_ = getServerDefaultLocale();
       } else {
           locale_ = getUserPreferredLocale();
       }
   }

   private final TractionLocale getServerDefaultLocale() {
       try { 
           return MasterPropStore.getDefaultUserDataInterpreter().getDefaultCookieProperties().getLocale();
       } catch (RuntimeException e) {
           // If the default cookie properties cannot be read, the i18n factory default is used,
           // and any exception that factory lookup throws propagates to the caller.
           return getI18nFactory().getDefaultLocale();
       }
   }

   private final TractionLocale getUserPreferredLocale() {
       try {
           return user_.getUserDataInterpreter().getActualCookieProperties(req_, res_).getLocale();
       } catch (RuntimeException e) {
           return getI18nFactory().getDefaultLocale();
       }
   }

   private final i18nFactory getI18nFactory() {
       // ConfigurationManager wins once initialized; before that the bootstrap configuration set
       // for this thread is used, and with neither available an IllegalStateException is raised.
       if (ConfigurationManager.isInitialized()) {
           return ConfigurationManager.getI18nFactory();
       }
       if (bootstrapConfig != null) {
           return bootstrapConfig.getI18nFactory();
       }
       throw new IllegalStateException("Cannot locate an i18nFactory from which to retrieve the default locale.");
   }

   @Override
   protected final TimeZone get_timezone() {
       if (timezone_ == null) {
           update_timezone();
       }
       return timezone_;
   }

   @Override
   protected final void set_timezone(TimeZone timezone) {
       this.timezone_ = timezone;
   }

   @Override
   protected final void update_timezone() {
       try {
           // With no user set this throws a NullPointerException, which the catch turns into the
           // JVM default time zone.
           timezone_ = user_.getUserDataInterpreter().getTimeZone();
       } catch (final Exception e) {
           timezone_ = TimeZone.getDefault();
       }
   }

   @Override
   protected final void init_master_start_time() {
       master_start_time_ = System.currentTimeMillis();
   }

   @Override
   protected final long get_master_start_time() {
       return master_start_time_;
   }
   
   @Override
   protected final void set_enforce_request_timeout(final boolean enforceTimeout) {
       // Enforcement turns on only when asked for and a positive timeout has been loaded, so a
       // call before initRequestTimeoutDuration leaves it off.
       enforceTimeout_ = enforceTimeout && timeoutMs > 0;
   }

   @Override
   protected final void check_for_request_timeout() {
       if (enforceTimeout_) {
           long now = System.currentTimeMillis();
           // Relies on init_master_start_time having run for this request: with the start time
           // still 0 the elapsed time equals the current epoch millis and the check throws at
           // once.
           if (now - master_start_time_ > timeoutMs) {
               throw new RequestTimeoutException();
           }
       }
   }

   @Override
   protected final Transformer get_plaintext_xformer() {
       if (plaintext_xformer_ == null) {
           // Created once per thread on first use and then reused until set_plaintext_xformer
           // replaces it.
           plaintext_xformer_ = ConfigurationManager.getTransformerFactory().createPlainTextXform();
       }
       return plaintext_xformer_;
   }

   @Override
   protected final void set_plaintext_xformer(final Transformer t) {
       plaintext_xformer_ = t;
   }

   @Override
   protected final boolean get_draft_preview_mode() {
       return isDraftPreviewMode_;
   }

   @Override
   protected final void set_draft_preview_mode(final boolean isDraftPreviewMode) {
       isDraftPreviewMode_ = isDraftPreviewMode;
   }

   @Override
   protected final boolean get_include_hidden_articles() {
       return includeHiddenArticles_;
   }

   @Override
   protected final void set_include_hidden_articles(final boolean includeHiddenArticles) {
       includeHiddenArticles_ = includeHiddenArticles;
   }

   @Override
   protected final String get_sdl_stack() {
       return sdlStack_;
   }

   @Override
   protected final void set_sdl_stack(final String stack) {
       sdlStack_ = stack;
   }

   @Override
   protected final String get_user_name() {
       User_ threadUser = get_user();
       String userString = "-";
       if(threadUser != null) {
           // Falls back to "-" when no user is set on this thread.
           userString = threadUser.getName();
       }
       return userString;
   }

   protected final User_ get_user() { return user_; }

   protected final TsiServletRequest get_request() { return req_; }

   protected final TsiServletResponse get_response() { return res_; }

   private final void set_user(final User_ user) {
       user_ = user;
       // A null user leaves the previously computed locale and time zone cached rather than
       // recomputing them.
       if (user != null) {
           update_locale();
           update_timezone();
       }

       // A bypass key never carries over to a different user
       set_secure_auth_bypass_key(null);
   }

   private final void set_request(final TsiServletRequest req) {
       req_ = req;
   }

   private final void set_response(final TsiServletResponse res) {
       res_ = res;
   }

   private final String get_secure_auth_bypass_key() {
       return secureAuthBypassKey_;
   }

   private final void set_secure_auth_bypass_key(final String key) {
       secureAuthBypassKey_ = key;
   }

   @Override
   protected final BootstrapConfiguration get_bootstrap_configuration() {
       return bootstrapConfig;
   }
   
   public final static void setBootstrapConfiguration(final BootstrapConfiguration bootstrapConfig) {
       data_().bootstrapConfig = bootstrapConfig;
   }

   @Override
   protected boolean is_webdav_request() {
       TsiServletRequest req = get_request();
       // Only the port numbers are compared, so any request whose port number matches the WebDAV
       // port counts.
       if ( (req != null) && (req.getPort().getPort() == ServerPort.WEBDAV_PORT().getPort()) ) {
           return true;
       }
       return false;
   }

   public final static Supplier<? extends User_> getUserProvider() {
       // The supplier reads the user when get is called and on the calling thread, not when the
       // supplier is created, so one supplier yields different users on different threads.
       return new Supplier<User_>() {
           @Override
           public final User_ get() {
               return ThreadLocalData_.getUser();
           }
       };
   }

}
