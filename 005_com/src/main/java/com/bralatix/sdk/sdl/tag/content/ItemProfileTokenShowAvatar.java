/*
 * Decides from the current token renderer whether avatar images show. In a profile-title context
 * it is true for small volumes in supported views. That context is the profiletitle renderer, or
 * feedsummary on an entry whose custom type is profile. In the profilebody renderer it is true for
 * volumes that are not small, outside snippets. Any other renderer, or none, gives false. Because
 * the title and body tests require opposite volume results, a given volume can enable the avatar
 * in only one of the two places.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.bralatix.sdk.token.TokenRenderer;

public class ItemProfileTokenShowAvatar extends BooleanTag {
  
  @Override
  public final boolean isTrue(Scope scope) {
    // see what renderer we're in and hand off
    if (inProfileTitleRenderer(scope)) {
      return showAvatarImagesInProfileTitle(scope);
    } else if (inProfileBodyRenderer(scope)) {
      return showAvatarImagesInProfileBody(scope);
    }
    
    return false;
  }
  
  /**
   * Logs a warning and returns null when no token renderer is in scope; both renderer checks treat
   * null as not being in that renderer.
   */
  protected final String getCurrentTokenRendererName(Scope scope) {
    TokenRenderer tr = scope.getCurrentTokenRenderer();
    if (tr == null) {
      logMissingObjectWarning(scope, TokenRenderer.class);
      return null;
    }
    return tr.getName();
  }
  
  public boolean inProfileTitleRenderer(Scope scope) {
    String tokenRendererName = getCurrentTokenRendererName(scope);
    if (tokenRendererName == null) {
      return false;
    }
    
    // can be directly in profile title
    if ("profiletitle".equals(tokenRendererName)) {
      return true;
    }
    
    // for the feedsummary, we need to see if we're a profile
    if ("feedsummary".equals(tokenRendererName)) {
      // A feedsummary renderer with no current entry falls through to false.
      Entry currentEntry = scope.getCurrentEntry();
      if (currentEntry != null) {
        return "profile".equals(currentEntry.getCustomEntryType());
      }
      
    }
    
    return false;
  }
  
  public boolean inProfileBodyRenderer(Scope scope) {
    String tokenRendererName = getCurrentTokenRendererName(scope);
    if (tokenRendererName == null) {
      return false;
    }
    
    if ("profilebody".equals(tokenRendererName)) {
      return true;
    }
    
    return false;
  }
  
  protected boolean showAvatarImagesInProfileTitle(Scope scope) {
    // if the volume is small, we can show avatar images in the title
    if (isSmallVolume(scope) && viewSupportsAvatarImageInTitle(scope)) {
      return true;
    }
      
    return false;
  }
  
  protected boolean showAvatarImagesInProfileBody(Scope scope) {
    // if the volume is not small, we can show the avatar image in the body
    if (!isSmallVolume(scope) && !TokenRenderer.isForSnippet(scope)) {
      return true;
    }
    
    return false;
  }
  
  protected boolean isSmallVolume(Scope scope) {
    // The volume is a single character; the four letters listed count as small and every other
    // value as not small.
    return switch (scope.getCurrentJournalRequest().getVolume()) {
      case 'd', 'f', 's', 't' ->
        true;
  
      default -> false;
    };
  }
  
  protected boolean viewSupportsAvatarImageInTitle(Scope scope) {
    // The name of the view assembly's configuration decides support, either by the exact names
    // listed or by the prefixes checked in the default branch. For example "feed_x" matches the
    // feed prefix and yields true, while "search" matches nothing and yields false.
    String viewType = scope.getContext().getViewAssembly().getConfiguration().getName();
    return switch (viewType) {
      case "np", "home", "userprofile",
          "cat", "addcat", "addcatpresent", "remcat" , "remcatgone",
          "single", "exactentry", "multi",
          "activethreads", "discussions", "published", "unpublished",
          "locked", "unlocked", "rejected", "unrejected",
          "dashboard",
          "userprofile_feed", "userprofile_posts", "userprofile_discussions", "userprofile_all",
          "wiki" ->
        true;

      default -> {
        if (viewType.startsWith("feed") 
            || viewType.startsWith("posts") 
            || viewType.startsWith("moderation")
            || viewType.startsWith("all")
            || viewType.startsWith("tasks")
            || viewType.startsWith("milestone")
            || viewType.startsWith("project")
            
            || viewType.startsWith("userprofile_moderation")
            || viewType.startsWith("userprofile_tasks")) {
          
          yield true;
          
        } else {
          // assume it's unsupported
          yield false;
        }
      }
    };
  }

}
