/*
 * Builds a tabular report of every user in the journal, one row per user, ordered by ascending
 * user id. createInstance runs the server-admin check, fills in a default format and default
 * columns, then calls the private constructor. iterator() fetches all users and wraps them in
 * RowIteratorImpl. Each row gets a CachingUserRowData that computes the text for one column at a
 * time in loadValue. In HTML format most cells are wrapped in a link to the user's personal info
 * or permission settings, opening in a new window; in CSV format the plain text is returned.
 */
package core.traction.sdk.util.report;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.TractionIterator;
import com.bralatix.sdk.iter.UserIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.StringWriteUtil;
import com.bralatix.sdk.util.report.StandardTabularReportFormat;
import com.bralatix.sdk.util.report.TabularReportRow;
import com.bralatix.sdk.util.report.TabularUsersReport;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.journal.atom.User_;

import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

public final class BasicTabularUsersReport extends AbstractTabularReport<User, TabularUsersReport.Column, TabularReportRow<User>>
		implements TabularUsersReport
{
	/**
	 * A null context throws NullPointerException with the message "Context". A null format becomes
	 * HTML. Null or empty columns are replaced by the chosen format's defaults.
	 */
	public static final TabularUsersReport createInstance(Context context, StandardTabularReportFormat format, Set<Column> columns) throws AuthenticationException
	{
		Objects.requireNonNull(context, "Context");
		// Be as restrictive as possible.
		context.getSecurityManager().checkServerAdminX();
		if(format == null) format = StandardTabularReportFormat.HTML;
		// For example, passing CSV with an empty set gives an immutable copy of
		// Column.getDefaults(CSV).
		if(CollectionsUtil.isNullOrEmpty(columns)) columns = ImmutableSet.copyOf(Column.getDefaults(format).iterator());
		return new BasicTabularUsersReport(context, format, columns);
	}
	
	/**
	 * Adapts a UserIterator into report rows, one row per user.
	 */
	private final class RowIteratorImpl extends AbstractTabularReportRowIterator<UserIterator>
	{
		@Override
		public final RowIteratorImpl copy()
		{
			// The copy wraps objects.copy() instead of reusing the same user iterator instance.
			return new RowIteratorImpl(objects.copy());
		}
		
		@Override
		protected final SimpleCachingTabularReportRow createNext(int sequenceNumber, User o)
		{
			// Each row carries its sequence number and a row-data object bound to that user.
			return new SimpleCachingTabularReportRow(sequenceNumber, new CachingUserRowData(o, Column.class));
		}
		
		private final class CachingUserRowData extends CachingRowData
		{
			private CachingUserRowData(User obj, Class<Column> columns)
			{
				super(obj, columns);
			}

			@Override
			protected final String loadValue(Column column)
			{
				// Picks the getter for the requested column. Only the nine listed columns are
				// handled.
				switch(column)
				{
					case ID: return getId();
					case NAME: return getName();
					case DISPLAY_NAME: return getDisplayName();
					case STATUS: return getStatus();
					case EMAIL_ADDRESS_PREFERRED: return getPreferredEmailAddress();
					case PERMISSION_LOGIN: return getLogin();
					case PERMISSION_SERVERSETUP: return getServerSetup();
					case PRINCIPAL: return getPrincipal();
					case PRINCIPAL_VALID: return getPrincipalValid();
					default: throw new MatchException(null, null);
				}
			}
			
			private final String getId()
			{
				// The numeric id is turned into a string before any link is applied.
				String value = NativeTypeConversion.intToString(object().getId());
				return switch(format())
				{
					// Identity columns (id, name, display name, email) link to the user's personal
					// info settings. Status and permission columns link to the permission
					// settings.
					case HTML -> getSetupInfoLink(value);
					case CSV -> value;
				};
			}
			
			private final String getName()
			{
				String value = object().getName();
				return switch(format())
				{
					case HTML -> getSetupInfoLink(value);
					case CSV -> value;
				};
			}
			
			private final String getDisplayName()
			{
				String value = object().getDisplayName();
				return switch(format())
				{
					case HTML -> getSetupInfoLink(value);
					case CSV -> value;
				};
			}
			
			private final String getStatus()
			{
				String value = status(object().isActive());
				return switch(format())
				{
					case HTML -> getSetupPermissionsLink(value);
					case CSV -> value;
				};
			}
			
			private final String getPreferredEmailAddress()
			{
				String value = object().getPreferredEmail(context);
				// A blank or null email is shown as valueNone() rather than as an empty cell.
				if(StringUtils.isBlank(value)) value = valueNone();
				return switch(format())
				{
					case HTML -> getSetupInfoLink(value);
					case CSV -> value;
				};
			}
			
			private final String getLogin()
			{
				// security() returns the security manager for the row's user, so this checks
				// whether that user may log in.
				String value = yesNo(security().checkPermissionQ(Permission.LOGIN));
				return switch(format())
				{
					case HTML -> getSetupPermissionsLink(value);
					case CSV -> value;
				};
			}
			
			private final String getServerSetup()
			{
				String value = yesNo(security().checkServerAdminQ());
				return switch(format())
				{
					case HTML -> getSetupPermissionsLink(value);
					case CSV -> value;
				};
			}

			/**
			 * In HTML the cell reads "display (encoding)", with " - " and the localized "Invalid"
			 * appended for an invalid principal. For example, display name D and encoding E give
			 * "D (E) - Invalid". In CSV only the encoding is returned.
			 */
			private final String getPrincipal()
			{
				Principal principal = principal();
				if(format() == StandardTabularReportFormat.HTML)
				{
					StringBuilder principalDisp = new StringBuilder(100);
					principalDisp.append(principal.getDisplayName());
					principalDisp.append(" (");
					principalDisp.append(principal.getEncoding());
					principalDisp.append(')');
					if(!principal.isValid()) principalDisp.append(" - ").append(i18n.core("Invalid"));
					return getSetupPermissionsLink(principalDisp.toString());
				}
				else
					return principal.getEncoding();
			}
			
			private final String getPrincipalValid()
			{
				String value = yesNo(principal().isValid());
				return switch(format())
				{
					case HTML -> getSetupPermissionsLink(value);
					case CSV -> value;
				};
			}
			
			/**
			 * Loaded on first use by casting the user to User_. The PRINCIPAL and PRINCIPAL_VALID
			 * columns of the same row share this value.
			 */
			private Principal principal;
			
			private final Principal principal()
			{
				if(principal == null)
					principal = ((User_)object()).getPrincipalImpl();
				return principal;
			}
			
			private final TractionSecurityManager security()
			{
				return context().getSecurityManager(object());
			}

			/**
			 * The opening link tag is printed once per row-data object and reused for each
			 * permission-linked cell of that row. link() joins it with the text.
			 */
			private final String getSetupPermissionsLink(final String _linkText)
			{
				if(setupPermissionsLinkOpen == null)
				{
					setupPermissionsLinkOpen = StringWriteUtil.getPrintedString(out ->
					{
						HtmlUtil.printBeginLink(out, urlgen().permissionsSettings(object()), ImmutableMap.of("target", "_blank"));
					});
				}
				return link(setupPermissionsLinkOpen, _linkText);
			}
			private String setupPermissionsLinkOpen; // Cached value.
			
			private final String getSetupInfoLink(final String _linkText)
			{
				if(setupInfoLinkOpen == null)
				{
					setupInfoLinkOpen = StringWriteUtil.getPrintedString(out ->
					{
						HtmlUtil.printBeginLink(out, urlgen().personalInfoSettings(object()), ImmutableMap.of("target", "_blank"));
					});
				}
				return link(setupInfoLinkOpen, _linkText);
			}
			/**
			 * Cached opening tag for the personal info settings link, built on first use like
			 * setupPermissionsLinkOpen.
			 */
			private String setupInfoLinkOpen;
		}
		
		private RowIteratorImpl(UserIterator users)
		{
			super(users);
		}
	}
	
	@Override
	public final @Nonnull TractionIterator<TabularReportRow<User>> iterator()
	{
		// Each call starts a fresh query of all users, sorted by ascending user id.
		return new RowIteratorImpl(context.getJournal().getUsers().getAll(UserSet.SortOrder.USER_ID_ASCENDING));
	}
	
	/**
	 * Private, so instances are only created through createInstance and its server-admin check.
	 */
	private BasicTabularUsersReport(Context context, StandardTabularReportFormat format, Set<Column> columns)
	{
		super(context, format, columns);
	}
}
