package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Set;

/**
 * A boolean tag that can be used to determine whether the process
 * should be generating an email body for a given bulletin/entry.  
 * 
 * In the results SDL, the related articles loops in one of two ways:
 * <ul>
 *   <li>for the "main" entry in the digest -- this is the parent entry for the related entry</li>
 *   <li>for the parent entry's related entries -- these are the comments, replies, etc</li>
 * </ul>
 * 
 * The idea is to use this tag set to "true/false" to generate
 * the email output for a given entry. Since all the related entries
 * loop based on the current state of the overall result set, how do
 * we know which entries are main and which are related? 
 * 
 * This condition utilizes this information and is only appropriate inside
 * an interleaved email set of SDL documents.
 * 
 * SDL Variable           | Type     | Description
 * ---------------------- | -------- | -------------
 * emailarticles.entries  | EntrySet | The main result set
 * omitRelated            | Set      | The set of entries that are excluded as comments
 * related                | Set      | The set of comments for the current main entry
 * 
 * @attribute mode [optional] main | related
 */
public final class EmailArticlesSend extends BooleanTag
  {
    public EmailArticlesSend(Configuration config)
    {
        super(config);
    }

  private static final String ATTR_NAME_MODE = "mode";

  private static final String MODE_RELATED = "related";
  private static final String MODE_MAIN = "main";

  /**
   * Matching is case-insensitive after trimming. For example, " Related " selects related mode,
   * and any other value selects main.
   */
  @Override
  public final boolean isTrue(Scope scope)
    {
    // any mode other than "related" is treated as "main"
    if (MODE_RELATED.equalsIgnoreCase(getMode(scope)))
      return includeRelatedEntry(scope);
    else
      return includeMainEntry(scope);
    }

  private final String getMode(Scope scope)
    {
    return getAttributeValue(ATTR_NAME_MODE, scope, MODE_MAIN).trim();
    }

  /**
   * Without the emailarticles.entries set every current entry is included as main; with it, only
   * entries whose id is in the set are.
   */
  private final boolean includeMainEntry(Scope scope)
    {
    // the current entry must be associated with this loop
    Entry entry = scope.getCurrentEntry();
    if (entry == null)
      return false;

    // find our current EntrySet. If this is present, then our current entry
    // must be in it to be included in this iteration of the loop
    EntrySet main = scope.getVariable("emailarticles.entries", EntrySet.class);
    if (main == null)
      return true; // no main entry
    if(main.contains(entry.getTractionId()))
      return true;
    else
      return false;
    }

  private final boolean includeRelatedEntry(Scope scope)
    {
    Entry entry = scope.getCurrentEntry();
    if (entry == null)
      return false;

    // entries in the omitRelated set are skipped; without
    // that set every related entry is included
    @SuppressWarnings("unchecked")
    Set<TractionId> omitRelated = scope.getVariable("omitRelated", Set.class);
    if (omitRelated == null)
      return true;

    // An entry that is not omitted is both included and added to the related set, so later SDL can
    // tell which comments belong to this main entry.
    TractionId entryId = entry.getTractionId();
    if (omitRelated.contains(entryId))
      return false; // we should skip this one
    else
      {
      // record this entry in the related set, if there is one
      @SuppressWarnings("unchecked")
      Set<TractionId> related = scope.getVariable("related", Set.class);
      // The related set is changed in place, so its owner in the scope sees the additions.
      if (related != null)
        related.add(entryId);
      return true;
      }
    }
  }
