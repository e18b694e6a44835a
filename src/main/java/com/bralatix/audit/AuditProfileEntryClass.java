/*
 * Audit profile entry class that exposes two read-only computed dates as custom date types: the
 * default next-audit start and the start of the profile's next scheduled event. getCustomDateType
 * maps each name to its static DateType, and getCustomStandardDate answers the default date
 * directly for its type. Both types read their date from existing entries through AuditUtil. They
 * yield nothing for new entries or property sets, and every write throws.
 */
package com.bralatix.audit;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.DateType;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;

public final class AuditProfileEntryClass extends EntryClass {

  /**
   * Lookup keys for the two custom date types; getCustomDateType compares an incoming name against
   * these through each type's getName.
   */
  public static final String NEXT_AUDIT_DEFAULT_DATE_NAME = "audit_profile_next_audit_default";
  public static final String NEXT_AUDIT_SCHEDULED_DATE_NAME = "audit_profile_next_audit_scheduled";

  public AuditProfileEntryClass(Configuration config) {
    super(config);
  }

  /**
   * The default and scheduled next-audit dates are resolved by name here; any other name falls
   * through to the superclass.
   */
  @Override
  public DateType getCustomDateType(String name) {
    if (NEXT_AUDIT_DEFAULT_DATE_TYPE.getName().equals(name)) {
      return NEXT_AUDIT_DEFAULT_DATE_TYPE;
    }
    if (NEXT_AUDIT_SCHEDULED_DATE_TYPE.getName().equals(name)) {
      return NEXT_AUDIT_SCHEDULED_DATE_TYPE;
    }
    return super.getCustomDateType(name);
  }

  /**
   * Default next-audit date, computed by AuditUtil from the profile alone; unlike the scheduled
   * type, it is also answered by getCustomStandardDate.
   */
  public static final DateType NEXT_AUDIT_DEFAULT_DATE_TYPE = new DateType() {
    @Override
    public String getName() {
      return NEXT_AUDIT_DEFAULT_DATE_NAME;
    }
    @Override
    public boolean canBeAuthored() {
      // This date is derived from the profile.
      return false;
    }
    @Override
    public UTCDisplayDate getDateFromEntry(Entry entry) {
      return AuditUtil.getDefaultNextStartDateForProfile(entry);
    }
    @Override
    public void applyToEntry(NewContentEntry entry, UTCDisplayDate date) {
      // canBeAuthored returns false, so any attempt to store a date here throws.
      throw new UnsupportedOperationException();
    }
    @Override
    public UTCDisplayDate getDateFromNewEntry(NewEntry newEntry) {
      // Neither a new entry nor a property set yields this date; both lookups return null.
      return null;
    }
    @Override
    public UTCDisplayDate getDateFromProperties(EntryClass entClass, GetProperty getProps) {
      return null;
    }
    @Override
    public void applyToProperties(EntryClass entClass, GetPutProperty putProps, UTCDisplayDate date) {
      throw new UnsupportedOperationException();
    }
  };
  
  /**
   * Read-only date taken from the profile's next scheduled event.
   */
  public static final DateType NEXT_AUDIT_SCHEDULED_DATE_TYPE = new DateType() {
    @Override
    public String getName() {
      return NEXT_AUDIT_SCHEDULED_DATE_NAME;
    }
    @Override
    public boolean canBeAuthored() {
      // This date is a derived value and based on other entries.
      return false;
    }
    @Override
    public UTCDisplayDate getDateFromEntry(Entry entry) {
      Entry nextEvent = AuditUtil.getNextScheduledEventForProfile(entry);
      // A profile with no upcoming event yields null instead of a date.
      if (nextEvent != null) {
        return nextEvent.getStartDate();
      }
      return null;
    }
    @Override
    public void applyToEntry(NewContentEntry entry, UTCDisplayDate date) {
      throw new UnsupportedOperationException();
    }
    @Override
    public UTCDisplayDate getDateFromNewEntry(NewEntry newEntry) {
      return null;
    }
    @Override
    public UTCDisplayDate getDateFromProperties(EntryClass entClass, GetProperty getProps) {
      return null;
    }
    @Override
    public void applyToProperties(EntryClass entClass, GetPutProperty putProps, UTCDisplayDate date) {
      throw new UnsupportedOperationException();
    }
  };
  
  @Override
  protected UTCDisplayDate getCustomStandardDate(Entry entry, DateType dtToExtract) {
    // Only the default date type is computed here; the scheduled type, and any other, goes to the
    // superclass.
    if (NEXT_AUDIT_DEFAULT_DATE_TYPE.equals(dtToExtract)) {
      return AuditUtil.getDefaultNextStartDateForProfile(entry);
    }
    return super.getCustomStandardDate(entry, dtToExtract);
  }
}
