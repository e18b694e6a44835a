/*
 * Exposes JournalAuthenticator_ under this package, passing the directory and name straight to it.
 */
package com.bralatix.admin;

import com.bralatix.sdk.admin.UserDirectory;

import tsi.sdk.admin.JournalAuthenticator_;

public class JournalAuthenticator extends JournalAuthenticator_
{

  public JournalAuthenticator(UserDirectory directory, String name)
  {
    super(directory, name);
  }

}
