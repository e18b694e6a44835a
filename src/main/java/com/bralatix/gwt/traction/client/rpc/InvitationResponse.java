/*
 * Reports invitation results over GWT RPC: a list of users plus warning messages. The warnings are
 * the error signal for hadErrors and are rendered as HTML by getAllErrorMessages.
 */
package com.bralatix.gwt.traction.client.rpc;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.bralatix.gwt.traction.client.User;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.util.GwtUtil;

import java.util.ArrayList;

public class InvitationResponse implements IsSerializable
{
	public ArrayList<User> users = new ArrayList<User>();
	public ArrayList<String> warningMessages = new ArrayList<String>();

	public boolean hadErrors()
	{
		return warningMessages.size() > 0;
	}

	public String getAllErrorMessages()
	{
		switch (warningMessages.size())
		{
			case 0:
				return "";

			case 1:
				return GwtUtil.encodeLiteralForHtml(warningMessages.get(0));

			default:
				// Each message is HTML-encoded. Two or more follow the heading as " - " items
				// separated by two HTML line breaks, e.g. heading, " - a", breaks, " - b".
				StringBuilder ret = new StringBuilder(i18n.core.invitation_multiple_error_messages_heading());
				boolean first = true;
				for (String errorMessage : warningMessages)
				{
					if (first) first = false; else ret.append("<br><br>");
					ret.append(" - ").append(GwtUtil.encodeLiteralForHtml(errorMessage));
				}
				return ret.toString();
		}
	}
}
