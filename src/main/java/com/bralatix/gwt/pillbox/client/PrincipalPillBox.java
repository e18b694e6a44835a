/*
 * Specializes PillBox for Principal objects: one shared static provider supplies each pill's
 * label, HTML and value, and the constructor pairs it with a principal suggest box from the
 * factory.
 */
package com.bralatix.gwt.pillbox.client;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.bralatix.gwt.traction.client.DisplayValuePairProvider;
import com.bralatix.gwt.traction.client.Principal;
import com.bralatix.gwt.traction.client.controls.PrincipalOracle;
import com.bralatix.gwt.traction.client.controls.PrincipalSearch;
import com.bralatix.gwt.traction.client.controls.SimpleSuggestBoxFactory;

/**
 * A PillBox built just for Principals.
 *
 */
public class PrincipalPillBox extends PillBox<Principal, PrincipalOracle, PrincipalSearch> {
	public static final DisplayValuePairProvider<Principal> pair = 
	new DisplayValuePairProvider<Principal>() {
		@Override
		public String getDisplayText(Principal p) {
			// Groups, and principals without a user, show their own display name; otherwise the
			// user's display name is shown.
			return (p.isGroup || p.user == null) ? p.getDisplayName() : p.user.getDisplayName();
		}

		@Override
		public String getDisplayHtml(Principal p) {
			// Groups and users differ only in the span's CSS class; the name is HTML-escaped in
			// both branches, so markup in a name shows as plain text.
			if(p.isGroup) {
				// TODO tooltip?  highlight group?
				return "<span class=\"principal-group\"><i></i>" + SafeHtmlUtils.htmlEscape(p.getDisplayName()) + "</span>";
			}
			else
			{
				String displayHtml = SafeHtmlUtils.htmlEscape(p.user == null ? p.getDisplayName() : p.user.getDisplayName());
				return "<span class=\"principal-user\"><i></i>" + displayHtml + "</span>";
			}
		}
		
		@Override
		public String getValue(Principal p) {
			// The encoding becomes the pill value that PillBox reports through getValues and its
			// value-change events.
			return p.getEncoding();
		}
	};
	
	public PrincipalPillBox() {
		super(SimpleSuggestBoxFactory.createForPrincipal(), pair);
	}
}
