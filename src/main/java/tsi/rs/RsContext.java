/*
 * Pairs a URL spec with an optional journal entry, both final; the one-argument constructor leaves
 * msg null.
 */
package tsi.rs;

import core.traction.journal.EntryInfo;

import tsi.view.URLspec;

public class RsContext {

  public final URLspec url ;

  public final EntryInfo<?, ?, ?, ?, ?, ?, ?> msg ;

  public RsContext(URLspec url) {
    this(url, null) ;
  }

  public RsContext(URLspec url, EntryInfo<?, ?, ?, ?, ?, ?, ?> msg) {
    this.url = url ;
    this.msg = msg ;
  }
}
