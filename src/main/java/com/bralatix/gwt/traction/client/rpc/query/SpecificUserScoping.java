/*
 * User scoping that limits results to a given set of users, stored as given and possibly null.
 */
package com.bralatix.gwt.traction.client.rpc.query;

import com.bralatix.gwt.traction.client.User;

import java.util.HashSet;

@SuppressWarnings( { "JavaDoc" } )
public class SpecificUserScoping extends UserScoping {

    public HashSet<User> users;

    public SpecificUserScoping() {
    }

    public SpecificUserScoping( HashSet<User> users ) {
        this.users = users;
    }

}
