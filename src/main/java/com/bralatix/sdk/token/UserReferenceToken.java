/*
 * Token that names a user and records whether it was written in mention style.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.User;

public interface UserReferenceToken extends ViewToken {
    User getUser();
    boolean wasMentionStyle();
}
