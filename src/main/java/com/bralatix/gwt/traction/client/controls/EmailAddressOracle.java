/*
 * Suggests e-mail addresses by asking the SDK service for addresses matching the query, rendering
 * each as a quoted display name followed by the address in angle brackets with the query
 * highlighted, and adding the typed query as a new-address suggestion.
 */
package com.bralatix.gwt.traction.client.controls;

import com.google.gwt.user.client.ui.SuggestOracle;
import com.bralatix.gwt.traction.client.EmailAddress;
import com.bralatix.gwt.traction.client.rpc.ServiceFactory;

import java.util.ArrayList;

public final class EmailAddressOracle extends TractionSuggestOracle<EmailAddress>
{
    @Override
    public final void getSuggestions(String query, int limit)
    {
        // The service answers asynchronously; ResultCallback keeps the query so the results can be
        // matched to the text they were requested for.
        ServiceFactory.getSdkService().findEmailAddress(query, limit, new ResultCallback(query));
    }

    @Override
    public final String getResultName(String query, EmailAddress email)
    {
        String address = email.getAddress();
        String displayName = email.getDisplayName();

        address = highlight(address, query);

        if ((displayName != null) && !displayName.isEmpty())
        {
            displayName = highlight(displayName, query);
            // Brackets are written as HTML entities so that, when rendered as HTML, the address
            // shows inside literal angle brackets.
            return "\"" + displayName + "\" &lt;" + address + "&gt;";
        }

        return "\"" + address + "\" &lt;" + address + "&gt;";
    }

    @Override
    public final String getResultValue(EmailAddress email)
    {
        // The bare address, without highlight markup, is used as the suggestion value.
        return email.getAddress();
    }

    @Override
    public final void addSyntheticSuggestions(String query, ArrayList<SuggestOracle.Suggestion> suggestions)
    {
        suggestions.add(new NewTypedSuggestion(query, EmailAddress.forSyntheticSuggestion(query)));
    }
}
