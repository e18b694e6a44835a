package com.bralatix.keywordflag;

import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.Subscribe;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.config.CacheType;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.DurationFormats;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.event.CachesClearedEvent;
import core.traction.journal.admin.JournalInfo;
import core.traction.journal.admin.event.JournalChangeListener;
import core.traction.journal.admin.event.PropertyChangeEvent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;

/**
 * Process-wide cache of keywords read from the file named by a journal property; reloads after one
 * day or when relevant caches are cleared or the path property changes.
 */
public final class KeywordSet {
  public static final String DB_PROP_NAME_KEYWORDS_FILE_PATH = "keywordflag_keywords_file_path";
  // One day
  private static final long KEYWORD_CACHE_TIME_LIMIT_MS = 86400000L;

  private static enum Status {
    NOT_LOADED,
    CACHED,
    EXPIRED
  };

  private static final String KEYWORD_CACHE_TIME_LIMIT_MS_FORMATTED_DURATION = DurationFormats
      .getFormattedDuration(KEYWORD_CACHE_TIME_LIMIT_MS);

  /**
   * Singleton
   */
  private static KeywordSet instance;

  /**
   * The singleton.
   */
  public static final synchronized KeywordSet getInstance() {
    // Listeners are registered only once, inside this synchronized block, so repeated calls never
    // add duplicates.
    if (null == instance) {
      instance = new KeywordSet();
      //
      // Get notified about any opportunities to clear our cache.
      Engine.events.register(instance.createSystemEventListener());
      //
      // Get notified about changes to relevant journal props that would require us to clear our cache.
      Engine.admin.getJournalManager().events().addJournalChangeListener(
          ImmutableSet.of(DB_PROP_NAME_KEYWORDS_FILE_PATH),
          instance.createJournalChangeListener());
      //
    }
    return instance;
  }

  /**
   * The cached set of keywords. Use synchronization when accessing.
   */
  private Set<String> keywords = null;

  /**
   * The last time we loaded keywords. Use synchronization when accessing.
   */
  private Date lastSuccessfulRead = null;

  /**
   * Gets the cached keyword set, or gets it off of disk.
   *
   * @param now the current date
   */
  public final synchronized Set<String> getOrLoad(Date now) {
    // Synchronized so the status check and load happen together and two threads cannot both
    // reload.
    Status status = getStatus(now);
    switch (status) {
    case NOT_LOADED:
      Debug.sdltag.println("Initial load of keywords.");
      load(now);
      break;
    case CACHED:
      Debug.sdltag.println("Using cached keywords.");
      break;
    case EXPIRED:
      Debug.sdltag.println("Reloading expired keywords.");
      load(now);
      break;
    default:
      break;
    }
    // On a failed load the exception propagates; on a failed reload the previous keywords are not
    // returned.
    return keywords;
  }

  /**
   * Expires the cache, thereby guaranteeing that we will load the keywords from the source the next time there's a
   * reason to.
   */
  private final synchronized void expire() {
    // Keywords stay set, so status becomes EXPIRED rather than NOT_LOADED: a null read time counts
    // as age now-0, always past one day.
    this.lastSuccessfulRead = null;
  }

  /**
   * Gets the status of the keyword set.
   *
   * @param now the current date
   * @return the status
   */
  private final Status getStatus(Date now) {
    if (null == keywords) {
      return Status.NOT_LOADED;
    } else if (isExpired(now)) {
      return Status.EXPIRED;
    } else {
      return Status.CACHED;
    }
  }

  /**
   * Loads the keywords, updating the read date on success.
   *
   * @param now the current date
   */
  private final void load(Date now) {
    //
    // Load it
    File file = getFile();
    Set<String> newKeywords;
    // Blank lines are dropped and lines trimmed; the LinkedHashSet removes duplicates while
    // keeping file order, e.g. "a", " a ", "", "b" becomes [a, b].
    try (Stream<String> lines = Files.lines(file.toPath())) {
      newKeywords = lines.filter(StringUtils::isNotBlank)
          .map(String::trim)
          .collect(Collectors.toCollection(LinkedHashSet::new));
    } catch (IOException e) {
      throw new TractionRuntimeException("Could not load keywords.", e);
    }
    //
    // Make sure we actually have some
    if (newKeywords.isEmpty()) {
      // An empty file fails and leaves the old keywords and read time untouched, so the next call
      // retries.
      throw new ConfigurationException("The file " + file + " did not contain any keywords.");
    }
    //
    // If it was successful, update the cache-related vars
    else {
      Debug.sdltag.println("Successfully read and cached keywords.");
      this.keywords = newKeywords;
      this.lastSuccessfulRead = now;
    }
  }

  /**
   * Tests whether the cache has expired,
   *
   * @param now the current date
   */
  private final boolean isExpired(Date now) {
    long lastReadTime = null == lastSuccessfulRead ? 0 : lastSuccessfulRead.getTime();
    long ageInMs = now.getTime() - lastReadTime;
    Debug.sdltag.println("The age of the cached keywords is ",
        DurationFormats.getFormattedDuration(ageInMs),
        "; the maximum age is ", KEYWORD_CACHE_TIME_LIMIT_MS_FORMATTED_DURATION);
    // With a 86400000 ms limit, keywords read at 09:00 are reloaded on the first call at or after
    // 09:00 the next day.
    return ageInMs >= KEYWORD_CACHE_TIME_LIMIT_MS;
  }

  /**
   * Gets the file containing the keywords, per the database.
   */
  private final File getFile() {
    File candidate = SimpleProperties.loadSystemFile(
        ServerAdmin.getJournalInfo().getJournalDataInterpreter().getPropertiesWithDefaults(),
        DB_PROP_NAME_KEYWORDS_FILE_PATH, null);
    if (null == candidate) {
      throw new ConfigurationException("No file path set for keywords.");
    } else {
      return candidate;
    }
  }

  /**
   * Creates the subscriber that receives {@link CachesClearedEvent}s.
   */
  private final Object createSystemEventListener() {
    return new Object() {
      @Subscribe
      public final void onCachesCleared(CachesClearedEvent event) {
        Set<CacheType> types = event.getTypes();
        // Only general or SDL cache clears expire the keywords; other cache types leave them in
        // place.
        if (types.contains(CacheType.GENERAL) || types.contains(CacheType.SDL)) {
          KeywordSet.this.expire();
        }
      }
    };
  }

  /**
   * Creates the {@link JournalChangeListener} that expires the cache when the keywords file path changes.
   */
  private final <D, J extends JournalInfo<J>> JournalChangeListener<D, J> createJournalChangeListener() {
    return new JournalChangeListener<D, J>() {
      @Override
      public final void propertyChanged(J source, PropertyChangeEvent<D> e) {
        // The listener is registered for this property only, but the name is still checked before
        // expiring.
        if (DB_PROP_NAME_KEYWORDS_FILE_PATH.equals(e.getName())) {
          KeywordSet.this.expire();
        }
      }
    };
  }
}
