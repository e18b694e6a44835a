/*
 * Looks up users and groups through the admin service, passing the configured principal type and
 * flags as string options. Each result is rendered as HTML for the suggest list. Users use their
 * own display HTML, and groups show an escaped name plus an optional member count.
 */
package com.bralatix.gwt.traction.client.controls;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.bralatix.gwt.traction.client.Principal;
import com.bralatix.gwt.traction.client.rpc.ServiceFactory;

import java.util.HashMap;

public class PrincipalOracle extends TractionSuggestOracle<Principal> {

    private String ptype = "traction";
    private boolean users = true;
    private boolean groups = true;

    public PrincipalOracle() {
    }

    public String getPrincipalType() {
        return ptype;
    }
    public void setPrincipalType(String ptype) {
        this.ptype = ptype;
    }
    public boolean isGroups() {
        return groups;
    }
    public void setGroups(boolean groups) {
        this.groups = groups;
    }
    public boolean isUsers() {
        return users;
    }
    public void setUsers(boolean users) {
        this.users = users;
    }

    @Override
    public void getSuggestions(String query, int count) {
        // The options travel as strings, so the flags are sent as the text "true" or "false".
        HashMap<String, String> findOptions = new HashMap<String, String>();

        findOptions.put("ptype", ptype);

        findOptions.put("separators", "false");

        findOptions.put("memberCounts", "true");

        // Principal class: 'b' for users and groups, 'u' for users only, otherwise 'g' for groups.
        char cls = users && groups ? 'b' : (users ? 'u' : 'g');

        // With both users and groups false, the class still falls back to 'g', so the search
        // covers groups rather than nothing.
        ServiceFactory.getAdminService().findPrincipals(query, cls, null, findOptions,
            new ResultCallback(query)
        );
    }

    @Override
    public String getResultName(String query, Principal result) {
        if (result.user != null)
            return result.user.getDisplayHtml();

        StringBuilder ret = new StringBuilder();

        ret.append("<span class=\"principal-group\"><i></i><b>");

        // String.valueOf turns a null display name into the text null instead of failing, and
        // escaping keeps the name from adding markup.
        ret.append(SafeHtmlUtils.htmlEscape(String.valueOf(result.getDisplayName())));
        ret.append("</b>");

        // A negative count skips the size label entirely, while a count of zero still shows "0
        // members".
        if (result.groupMemberCount >= 0) {
            ret.append("<span class=\"principal-size\">");
            ret.append(result.groupMemberCount); // TODO pluralization
            ret.append(" members</span>");
        }

        ret.append("</span>");

        return ret.toString();
    }

    @Override
    public String getResultValue(Principal result) {
        return result.getEncoding();
    }
}
