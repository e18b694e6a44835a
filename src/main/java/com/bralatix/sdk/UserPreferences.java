package com.bralatix.sdk;

import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.event.NotificationProfile;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.unified.ContentSearchSuggester;
import com.bralatix.sdk.token.TranscludeOption;
import com.bralatix.sdk.util.SnippetSize;
import com.bralatix.sdk.view.ProfilePicture;
import com.bralatix.sdk.view.SectionList;
import java.io.IOException;
import java.util.List;
import java.util.TimeZone;

/**
 * A user's preferences (or the defaults for new users): display options, digest and notification
 * settings, email addresses, and the raw user properties (through {@link GetProperty}).
 */
public interface UserPreferences extends GetProperty {

  /**
   * The name of the user property that holds the user's preferred email address.
   */
  public static final String USER_ATTR_PREFERRED_EMAIL = "preferredemail";

  public boolean showItemIds();

  public boolean showItemNumbers();

  public boolean hideSystemArticles();

  public GetProperty getProperties();

  public String getStartPage();

  public TimeZone getTimeZone();

  public EnableFeatureMode getRichTextEditPreference();

  public SectionList getDigestSections(CJournalRequest jreq);

  public SnippetSize getSnippetSize();

  public boolean getShowAddForSections();

  public String getDefaultSlice();

  public TranscludeOption getTranscludePreference();

  public boolean isTipEnabled();

  public SectionList getProfileSections();

  public ProfilePicture getProfilePicture(ProfilePicture.DisplayType displayType) throws AuthenticationException, IOException;

  public NewContentEntry.ContentFormat getDefaultContentFormat();

  public NotificationProfile getNotificationProfile(String uiActionVerb);

  public List<? extends NotificationProfile> getNotificationProfiles();

  public SearchEngine getSearchEngine();

  public ContentSearchSuggester getContentSearchSuggester();

  public String getPreferredEmail();

  public List<String> getEmailAddresses();

  public boolean hasEmailAddress(String emailAddress);

  public int getDefaultChunkSize();

  public boolean isInternetAvailable();

  /**
   * @return The start page (a rapid selector expression) if the user chose one other than the front page,
   *         else null.
   */
  public default String getValidNonHomeStartPageRapidSelectorExpression() {
    final String startPage = getStartPage();
    if (startPage == null || startPage.isBlank() || "frontpage".equalsIgnoreCase(startPage.trim())) {
      return null;
    }
    return startPage.trim();
  }

  public default boolean hasValidNonHomeStartPage() {
    return getValidNonHomeStartPageRapidSelectorExpression() != null;
  }
}
