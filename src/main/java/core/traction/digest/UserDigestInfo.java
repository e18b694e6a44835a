package core.traction.digest;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.mail.EmailMessageFormat;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.DateFormats;

import core.traction.Engine;
import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.UserDataInterpreter;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

/**
 * A digest for a specific user.
 */
public final class UserDigestInfo extends DigestInfo {
  
  /**
   * Property key under which the email address is saved and read back by saveInstance,
   * loadInstance and getProperty.
   */
  public static final String PROP_EMAIL = "digestEmails";
  /**
   * Property key holding the format as its classic integer type code, not the enum name.
   */
  public static final String PROP_FORMAT = "digestHtmls";
  public static final int MS_PER_HOUR = 3600000;
  
  /**
   * Takes hour, minute and frequency from now, so a digest created at 14:30 runs at 14:30 on the
   * frequency for that day of week.
   */
  public static final UserDigestInfo createInstance(final User_ user, final Date now) {
    Calendar cal = DateFormats.getGregorianCalendar(now);
    return createInstance(now, user, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
        DigestFrequency.forDayOfWeek(cal));
  }
  
  public static final UserDigestInfo createInstance(Date digestCycleTime, User_ user, int hourOfDay,
      int minuteOfHour, DigestFrequency digestFreq) {

    // try to find any existing digest for this user
    final UserDataInterpreter userData = user.getUserDataInterpreter();
    List<UserDigestInfo> digests = userData.getAllDigestInfos();
    final String emailAddress;
    final EmailMessageFormat format;

    // With no existing digest the user gets HTML at the preferred email; otherwise the first
    // digest supplies both, so all of a user's digests share one address and format.
    if (digests.isEmpty()) {
      format = EmailMessageFormat.HTML;
      emailAddress = userData.getPreferredEmail();

    } else {
      UserDigestInfo prototype = digests.getFirst();
      emailAddress = prototype.emailAddress;
      format = prototype.format;
    }

    // Checked after either branch, so a blank address copied from an existing digest also throws.
    if (StringUtils.isBlank(emailAddress)) {
      throw new MessageException("Can't send a digest to " + user
          + ": no email address has been set.");
    }

    return new UserDigestInfo(digestCycleTime, hourOfDay, minuteOfHour, digestFreq, user.getId(),
        emailAddress, format);
  }

  // a read-only digest has everything you need to generate mail from it:
  // - user and email address
  // - format (html or text)

  private volatile String emailAddress;
  /**
   * Fields are volatile because loadInstance and setUser can rewrite them after construction while
   * other threads read them.
   */
  private volatile EmailMessageFormat format;
  private volatile int userId;

  /**
   * No-argument constructor leaves all fields unset; loadInstance is expected to fill them.
   */
  public UserDigestInfo() {
    super();
  }

  public UserDigestInfo(Date digestRunTime, int hourOfDay, int minuteOfHour,
      DigestFrequency digestFreq, int userId, String emailAddress, EmailMessageFormat format) {
    super(digestRunTime, hourOfDay, minuteOfHour, digestFreq);
    this.userId = userId;
    this.emailAddress = emailAddress;
    this.format = format;
  }
  
  @Override
  public final String getEmailAddress(final Context context) {
    return this.emailAddress;
  }

  @Override
  public final boolean loadInstance(final GetProperty namespace) {
    // A failed base load stops here, before any field of this class is touched.
    if (!super.loadInstance(namespace)) {
      return false;
    }
    this.emailAddress = SimpleProperties.loadString(namespace, PROP_EMAIL);
    // A blank address makes the load fail, but emailAddress has already been overwritten with it.
    if (StringUtils.isBlank(this.emailAddress)) {
      return false;
    }

    // Stored as an int, so the saved value must be a code fromClassicTypeCode accepts.
    int classicTypeCode = SimpleProperties.loadInt(namespace, PROP_FORMAT);
    this.format = EmailMessageFormat.fromClassicTypeCode(classicTypeCode);
    return true;
  }

  @Override
  public final void saveInstance(final GetPutProperty namespace) {
    super.saveInstance(namespace);
    SimpleProperties.saveString(namespace, PROP_EMAIL, this.emailAddress);
    // Throws if format is null, as it is on an instance built with the no-argument constructor and
    // never loaded.
    SimpleProperties.saveInt(namespace, PROP_FORMAT, this.format.classicTypeCode());
  }

  @Override
  public final String getProperty(String name) {
    if (name == null) {
      return null;
    }
    switch (name) {
      case PROP_EMAIL:
        return emailAddress;
      case PROP_FORMAT:
        // Returned as the same integer code string that saveInstance writes, not the enum name.
        return NativeTypeConversion.intToString(format.classicTypeCode());
    }
    return super.getProperty(name);
  }

  @Override
  public final Set<String> getPropertyNames() {
    // Returns a fixed set including the base class keys by name; a new base property must be added
    // here too.
    return ImmutableSet.of(PROP_EMAIL, PROP_FORMAT, "hours", "minutes", "digestFreq", "enabled");
  }

  public final void setUser(User_ user) {
    Objects.requireNonNull(user);

    // Only valid, named accounts may own a digest; userId stays unchanged when either check
    // throws.
    if (!user.isValid()) {
      throw new MessageException("Invalid user.");
    } else if (!user.isNamedAccount()) {
      throw new MessageException("Requires a named user account.");
  
    } else {
      this.userId = user.getId();
    }
  }

  /**
   * Convert the information in this object (currently in source timezone) into
   * a digest runtime in the destination timezone.
   * 
   * @param sourceTZ the current timezone (where this object is located)
   * @param destTZ the new timezone (where the user is located)
   * @return a new DigestInfo with all the day/hour/minute values correctly
   *         adjusted so running on the given day/time/timezone will result in a
   *         digest being run as if this was in the local timezone of the user.
   */
  public final UserDigestInfo getTimeZoneAdjusted(TimeZone sourceTZ, TimeZone destTZ) {

    // runtimes are all relative to the selected day of week, but only stored as
    // hours/minutes. we need to check the boundary conditions of rolling
    // forwards or backwards due to the timezones being far apart

    Calendar sourceCal = DateFormats.getGregorianCalendar(sourceTZ);
    Calendar destCal = DateFormats.getGregorianCalendar(destTZ);

    // default calculations based on existing local day set
    int dayOfWeek = this.digestFreq.ordinal() + Calendar.SUNDAY;
    // Assumes digestFreq ordinals line up with days starting at Sunday: ordinal 0 is SUNDAY,
    // ordinal 6 is SATURDAY.
    sourceCal.set(Calendar.DAY_OF_WEEK, dayOfWeek);
    sourceCal.set(Calendar.HOUR_OF_DAY, this.time.getHour());
    sourceCal.set(Calendar.MINUTE, this.time.getMinute());

    // now move to the new time zone
    destCal.setTime(sourceCal.getTime());

    DateFormat serverTZFormat = DateFormats.getServerTimeZoneFormat();
    serverTZFormat.setTimeZone(sourceTZ);
    serverTZFormat.setTimeZone(destTZ);

    // now make the adjusted digest object
    return new UserDigestInfo(staticDigestRunTime, destCal.get(Calendar.HOUR_OF_DAY),
        destCal.get(Calendar.MINUTE), this.digestFreq == DigestFrequency.forDayOfWeek(sourceCal)
            ? DigestFrequency.forDayOfWeek(destCal) : this.digestFreq, this.userId,
        this.emailAddress, this.format);
  }

  @Override
  protected final void generateAndSendDigest() {
    // we now have the user, so throw them a digest of their own!
    User_ user = getUser();
    // The digest is built under the owning user's identity, looked up by id when it runs.
    forkAsUserForDigestGeneration(user);
  }
  
  @Override
  protected final String getExtraString() {
    // The i18n key is formed from the format code, so each code needs a matching
    // digest_rendering_style_ entry.
    return i18n.core("digest_rendering_style_" + format.classicTypeCode()) + " to "
        + emailAddress;
  }

  @Override
  protected final String getDigestScheduleTypeId() {
    return "user";
  }
  
  /**
   * Always uses the format stored on this digest, whatever the user data holds.
   */
  @Override
  protected final EmailMessageFormat getFormat(final UserDataInterpreter userData) {
    // ignore any user folder settings here
    return this.format;
  }

  private final User_ getUser() {
    return Engine.atoms.getUser(this.userId);
  }
}
