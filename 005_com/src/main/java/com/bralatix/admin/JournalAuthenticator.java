package com.bralatix.admin;

import tsi.sdk.admin.JournalAuthenticator_;

/**
 * Journal-based Authenticator; all behaviour comes from
 * JournalAuthenticator_.
 */
public class JournalAuthenticator extends JournalAuthenticator_
{
}
