/*
 * Builds a tabular report of all projects for server administrators. Each project becomes a row
 * whose columns are either plain values for CSV or escaped HTML links to the project's settings
 * page, mailbox setup page or project page. createInstance runs the server admin check before
 * construction, and iterator() wraps the context's full project iterator in a row iterator that
 * numbers rows from 1. Each row gets its own data object that computes a column value only when
 * first asked and then caches it. The same object also caches the project's usage and the opening
 * link tags, so repeated reads of a row repeat no lookups.
 */
package core.traction.sdk.util.report;

import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ProjectSettings;
import com.bralatix.sdk.ProjectUsage;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.iter.TractionIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.NumberFormats;
import com.bralatix.sdk.util.StringWriteUtil;
import com.bralatix.sdk.util.report.StandardTabularReportFormat;
import com.bralatix.sdk.util.report.TabularProjectsReport;
import com.bralatix.sdk.util.report.TabularReportRow;

import java.text.DateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

public final class BasicTabularProjectsReport extends AbstractTabularReport<Project, TabularProjectsReport.Column, TabularReportRow<Project>>
        implements TabularProjectsReport {
    /**
     * Empty usage returned when the project's usage can't be read: zero entries, an empty entry
     * iterator and no last entry date, so those columns show 0 and the None placeholder.
     */
    private static final class NoUsage implements ProjectUsage {
        private final Project project;

        private NoUsage(Project project) {
            this.project = project;
        }

        @Override
        public final Project getProject() {
            return project;
        }

        @Override
        public final int getEntryCount() {
            return 0;
        }

        @Override
        public final EntryIterator getEntries() {
            return EntryIterator.EMPTY_ENTRY_ITERATOR;
        }

        @Override
        public final Date getLastEntryDate() {
            return null;
        }
    }

    public static final BasicTabularProjectsReport createInstance(
            Context context,
            StandardTabularReportFormat format,
            Set<Column> columns
    )
            throws AuthenticationException {
        // A null context fails here with a message naming it, before the security manager is
        // reached.
        Objects.requireNonNull(context, "Context");
        // Runs before construction; together with the private constructor, this means no report
        // exists unless the caller passed the server admin check.
        context.getSecurityManager().checkServerAdminX();
        return new BasicTabularProjectsReport(context, format, columns);
    }

    /**
     * Both formats belong to the report and are shared by every row it produces: CSV dates use the
     * URL date-time format, and HTML dates use the long date with medium time display format.
     */
    private final DateFormat lastEntryDateTimeDataFormat = DateFormats.getUrlDateTimeFormat();
    private final DateFormat lastEntryDateTimeDisplayFormat = DateFormats.getDateTimeInstance(
            java.text.DateFormat.LONG,
            java.text.DateFormat.MEDIUM
    );

    private final class RowIteratorImpl
            extends AbstractTabularReportRowIterator<ProjectIterator> {
        private final class CachingProjectRowData
                extends AbstractTabularReportRowIterator<ProjectIterator>.CachingRowData {
            /**
             * Opening anchor tags, each built on first use and reused by every column of the row
             * that links to the same target.
             */
            private String setupMailboxLinkOpen;
            private String setupSettingsLinkOpen;
            private String activityLinkOpen;

            /**
             * Null until first needed; after that it holds either the project's report usage or a
             * NoUsage.
             */
            private ProjectUsage usage;

            private CachingProjectRowData(Project project, Class<Column> type) {
                super(project, type);
            }

            @Override
            protected final String loadValue(Column column) {
                // A switch expression over the enum must cover every constant, so adding a Column
                // without a case here fails to compile.
                return switch (column) {
                    case ID -> getId();
                    case NAME -> getName();
                    case DISPLAY_NAME -> getDisplayName();
                    case STATUS -> getStatus();
                    case COUNT_ENTRIES -> getEntryCount();
                    case LAST_ACTIVITY_DATETIME -> getLastActivityDateTime();
                    case MAILBOX_ADDRESS -> getMailboxAddress();
                    case MAILBOX_ENABLED -> getMailboxEnabled();
                };
            }
            
            private final String getId() {
                String idStr = NativeTypeConversion.intToString(object().getId());
                
                // In HTML the id links to the project's settings setup page; in CSV it is the bare
                // number.
                return switch (format()) {
                    case HTML -> getSetupSettingsLink(idStr);
                    case CSV  -> idStr;
                };
            }
            
            private final String getName() {
                String name = object().getName();
                
                return switch (format()) {
                    case HTML -> getSetupSettingsLink(name);
                    case CSV  -> name;
                };
            }
            
            private final String getDisplayName() {
                String displayName = object().getDisplayName();
                
                return switch (format()) {
                    case HTML -> getSetupSettingsLink(displayName);
                    case CSV  -> displayName;
                };
            }
            
            private final String getStatus() {
                String statusStr = status(object().isActive());
                
                return switch (format()) {
                    case HTML -> getSetupSettingsLink(statusStr);
                    case CSV  -> statusStr;
                };
            }
            
            private final String getEntryCount() {
                // Whichever of the two usage-based columns is read first triggers the usage
                // lookup; the other reuses it.
                int count = usage().getEntryCount();
                
                return switch (format()) {
                    case HTML -> getGenericLink(NumberFormats.getFormattedWholeNumber(count));
                    // CSV gets plain digits, so a count of 1234 becomes "1234", while HTML uses
                    // the NumberFormats display form and links to the project page.
                    case CSV  -> NativeTypeConversion.longToString(count);
                };
            }
            
            private final String getLastActivityDateTime() {
                Date date = usage().getLastEntryDate();
                
                // A project without entries, or whose usage fell back to NoUsage, has no date and
                // shows the localized None placeholder in parentheses.
                if (date == null) {
                    return switch (format()) {
                        case HTML -> getGenericLink(valueNone());
                        case CSV  -> valueNone();
                    };
                } else {
                    return switch (format()) {
                        case HTML -> getGenericLink(lastEntryDateTimeDisplayFormat.format(date));
                        case CSV  -> lastEntryDateTimeDataFormat.format(date);
                    };
                }
            }
            
            private final String getMailboxAddress() {
                String address = settings().getMailboxAddress(context());
                
                // Only HTML is special-cased; any other format returns the raw address, which may
                // be blank or null, since no placeholder is applied.
                if (format() == StandardTabularReportFormat.HTML) {
                    String addressStr;
                    // A null, empty or whitespace-only address shows the None placeholder.
                    // Otherwise the address is followed by the localized mailbox enabled state in
                    // parentheses, and either form links to the mailbox setup page.
                    if (StringUtils.isBlank(address))
                        addressStr = valueNone();
                    else {
                        StringBuilder display = new StringBuilder(50);
                        display.append(address);
                        display.append(" (");
                        display.append(enabled(settings().getMailboxEnabled()));
                        display.append(")");
                        addressStr = display.toString();
                    }
                    return getSetupMailboxLink(addressStr);
                } else {
                    return address;
                }
            }
            
            private final String getMailboxEnabled() {
                String enabledStr = enabled(settings().getMailboxEnabled());
                
                return switch (format()) {
                    case HTML -> getSetupMailboxLink(enabledStr);
                    case CSV  -> enabledStr;
                };
            }

            private final ProjectSettings settings() {
                return object().getSettings();
            }

            private final ProjectUsage usage() {
                // An AuthenticationException from the usage lookup is absorbed, so one unreadable
                // project yields zero entries and no date instead of breaking the whole report.
                if (usage == null) {
                    try {
                        usage = object().getUsageForReport(context());
                    } catch (AuthenticationException e) {
                        usage =  new NoUsage(object());
                    }
                }

                return usage;
            }

            private final String getSetupSettingsLink(String linkText) {
                // The link text is escaped by link(), but the opening tag is printed only once by
                // HtmlUtil, with target _blank, and kept for later columns.
                if (setupSettingsLinkOpen == null) {
                    setupSettingsLinkOpen = StringWriteUtil.getPrintedString(
                            out -> HtmlUtil.printBeginLink(
                                    out,
                                    urlgen().projectSetup(object(), "settings"),
                                    ImmutableMap.of("target", "_blank")
                            )
                    );
                }
                return link(setupSettingsLinkOpen, linkText);
            }

            private final String getSetupMailboxLink(String linkText) {
                if (setupMailboxLinkOpen == null) {
                    setupMailboxLinkOpen = StringWriteUtil.getPrintedString(
                            out -> HtmlUtil.printBeginLink(
                                    out,
                                    urlgen().projectSetup(object(), "mailbox"),
                                    ImmutableMap.of("target", "_blank")
                            )
                    );
                }
                return link(setupMailboxLinkOpen, linkText);
            }

            private final String getGenericLink(String linkText) {
                // The entry count and last activity columns both link to the project page through
                // this one cached tag.
                if (activityLinkOpen == null) {
                    activityLinkOpen = StringWriteUtil.getPrintedString(
                            out -> HtmlUtil.printBeginLink(
                                    out,
                                    urlgen().project(object()),
                                    ImmutableMap.of("target", "_blank")
                            )
                    );
                }
                return link(activityLinkOpen, linkText);
            }
        }

        private RowIteratorImpl(ProjectIterator projects) {
            super(projects);
        }

        @Override
        public final RowIteratorImpl copy() {
            // The copy wraps a copy of the project iterator, and as a new row iterator it numbers
            // its rows from 1, wherever this one stands.
            return new RowIteratorImpl(objects.copy());
        }

        @Override
        protected final SimpleCachingTabularReportRow createNext(int sequenceNumber, Project project) {
            // Each row gets fresh row data, so all caches live only as long as that row.
            return new SimpleCachingTabularReportRow(
                    sequenceNumber,
                    new CachingProjectRowData(project, Column.class)
            );
        }
    }

    private BasicTabularProjectsReport(
            Context context,
            StandardTabularReportFormat format,
            Set<Column> columns
    ) {
        super(context, format, columns);
    }

    @Override
    @Nonnull
    public final TractionIterator<TabularReportRow<Project>> iterator() {
        // Each call starts a new iteration over all projects of the context.
        return new RowIteratorImpl(context.getProjects().getAllIterator());
    }
}
