/*
 * An entry view over ContentDetails whose content text serves as its title. The title accessors
 * delegate to the inherited content-text methods, and getTitleHtml escapes that text with GWT's
 * SafeHtmlUtils.
 */
package com.bralatix.gwt.traction.client;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;

import java.util.Date;

public class EntryDetails
 extends ContentDetails
{
  public EntryDetails ()
  {
  }

  public EntryDetails (TractionId entryId, String title, User author, Date modDate, int status, String entryName)
  {
    super (entryId, title, author, modDate, status, entryName);
  }

  public EntryDetails (TractionId id)
  {
    super (id);
  }

  public final String
  getTitleText ()
  {
    return getContentText ();
  }

  public final String
  getTitleHtml ()
  {
    return SafeHtmlUtils.htmlEscape (getTitleText ());
  }

  public final String
  getIdColonTitle (final int maxLengthToTruncate)
  {
    return getIdColonContentText (maxLengthToTruncate);
  }

  public final String
  getIdOrTitle (final int maxToTruncate)
  {
    return getIdOrContentText (maxToTruncate);
  }

  @Override
  public String
  getValue ()
  {
    // With an id the value is its fully qualified id. Without one, a null title gives "", a blank
    // title gives "-", and any other title is returned untrimmed.
    final TractionId id = getId ();
    if (id == null)
    {
      final String title = getContentText ();
      if (title == null)
      {
        return ("");
      }
      else
      {
        if (title.trim ().isEmpty ())
        {
          return ("-");
        }
        else
        {
          return (title);
        }
      }
    }

    return id.getFqid ();
  }

  public String
  getEntryLabelRapidSelectorFormat ()
  {
    // Requires customEntryType and an id. Project "docs", type "bug" and entry 12 would give
    // "::docs:-e:bug12".
    if (customEntryType == null)
      throw new IllegalStateException ("Can't create an entry tag for this entry.");
    else
    {
      return "::" + getId ().getProject ().getName () + ":-e:" + customEntryType + getId ().getEntry ();
    }
  }

}
