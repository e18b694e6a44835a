/*
 * Holds one user's digest email schedule: the inherited hour, minute and frequency, plus the
 * recipient address, message format and user id. The createInstance factories take the address and
 * format from the user's existing digests or from their profile. loadInstance and saveInstance
 * round-trip the address and format through a property namespace under PROP_EMAIL and PROP_FORMAT,
 * and getProperty exposes both as strings. getTimeZoneAdjusted returns a shifted copy, and
 * generateAndSendDigest resolves the user from the stored id when a digest runs.
 */
package core.traction.digest;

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
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

/**
 * An {@code Object} holding details related to email digests for a Traction user.
 */
public final class UserDigestInfo extends DigestInfo {


    /**
     * Splits the cycle time into hour, minute and weekday using the Gregorian calendar from
     * DateFormats, and derives the frequency from that weekday. For example, a cycle at 14:30
     * schedules hour 14, minute 30 and that weekday's frequency, and the same Date is kept as the
     * run time.
     */
    public static final UserDigestInfo createInstance(User_ user, Date digestCycleTime) {
        Calendar dayTime = DateFormats.getGregorianCalendar(digestCycleTime);

        return createInstance(digestCycleTime, user, dayTime.get(Calendar.HOUR_OF_DAY), dayTime.get(Calendar.MINUTE),
                DigestFrequency.forDayOfWeek(dayTime));
    }

    public static final UserDigestInfo createInstance(Date digestRunTime, User_ user, int hourOfDay, int minuteOfHour, DigestFrequency digestFreq) {
        String emailAddress;
        EmailMessageFormat format;

        // A user with existing digests reuses the first one's address and format, so a new
        // schedule matches that one; a user with none gets HTML and their preferred email.
        UserDataInterpreter userData = user.getUserDataInterpreter();
        List<UserDigestInfo> digests = userData.getAllDigestInfos();

        if (digests.isEmpty()) {
            format = EmailMessageFormat.HTML;
            emailAddress = userData.getPreferredEmail();
        } else {
            UserDigestInfo first = digests.iterator().next();

            emailAddress = first.emailAddress;
            format = first.format;
        }

        // Blank covers null, empty and whitespace-only addresses; the MessageException stops
        // creation rather than building a schedule with nowhere to send.
        if (StringUtils.isBlank(emailAddress)) {
            throw new MessageException("Can't send a digest to " + user + ": no email address has been set.");
        }

        return new UserDigestInfo(digestRunTime, hourOfDay,
                minuteOfHour, digestFreq, user.getId(), emailAddress, format);
    }

    /**
     * The persistent store key holding the digest email address.
     */
    public static final String PROP_EMAIL = "digestEmails";
    /**
     * Key holding the format as its classic integer type code, which is read back through
     * EmailMessageFormat.fromClassicTypeCode.
     */
    public static final String PROP_FORMAT = "digestHtmls";

    /**
     * 60 * 60 * 1000 = 3,600,000 milliseconds in one hour.
     */
    public static final int MS_PER_HOUR = 60 * 60 * 1000;

    /**
     * Volatile so a thread reading these fields sees the latest value another thread wrote, for
     * example through loadInstance or setUser; each field is written separately, so there is no
     * atomic update across fields.
     */
    private volatile String emailAddress;
    private volatile EmailMessageFormat format;
    private volatile int userId;


    /**
     * Leaves the address and format null and the user id 0, so these fields are meaningful only
     * after loadInstance succeeds.
     */
    public UserDigestInfo() {
    }

    /**
     * Constructs a new instance.
     *
     * @param gmtStaticDigestRunTime nullable digest start time
     * @param hourOfDay              hour of the digest schedule
     * @param minuteOfHour           minute of the digest schedule
     * @param digestFreq             digest frequency
     * @param userId                 id of the user receiving the digest
     * @param emailAddress           address the digest is sent to
     * @param format                 email format of the digest
     */
    public UserDigestInfo(Date gmtStaticDigestRunTime, int hourOfDay, int minuteOfHour,
                          DigestFrequency digestFreq, int userId, String emailAddress,
                          EmailMessageFormat format) {
        super(gmtStaticDigestRunTime, hourOfDay, minuteOfHour, digestFreq);
        this.userId = userId;
        this.emailAddress = emailAddress;
        this.format = format;
    }

    @Override
    public final String getEmailAddress(Context context) {
        return emailAddress;
    }

    @Override
    public final boolean loadInstance(GetProperty namespace) {
        // Reports failure when the inherited schedule fields don't load or when the stored address
        // is blank, so a record without an address counts as not loaded; the format is read only
        // after both checks pass.
        if (!super.loadInstance(namespace)) {
            return false;
        }

        emailAddress = SimpleProperties.loadString(namespace, PROP_EMAIL);

        if (StringUtils.isBlank(emailAddress)) {
            return false;
        }

        format = EmailMessageFormat.fromClassicTypeCode(SimpleProperties.loadInt(namespace, PROP_FORMAT));

        return true;
    }

    @Override
    public final void saveInstance(GetPutProperty namespace) {
        super.saveInstance(namespace);
        SimpleProperties.saveString(namespace, PROP_EMAIL, emailAddress);
        // Stores the format as its classic integer code, the inverse of the conversion in
        // loadInstance.
        SimpleProperties.saveInt(namespace, PROP_FORMAT, format.classicTypeCode());
    }

    @Override
    public final String getProperty(String key) {
        // A null key returns null before the switch, which would throw on a null String; keys
        // other than the two declared here go to the superclass.
        if (key == null) {
            return null;
        }

        switch (key) {
            case PROP_EMAIL:
                return emailAddress;

            case PROP_FORMAT:
                return NativeTypeConversion.intToString(format.classicTypeCode());

            default:
                return super.getProperty(key);
        }
    }

    @Override
    public final String[] getPropertyNames() {
        // Lists the two keys handled here, followed by four names that getProperty passes on to
        // the superclass.
        return new String[]{
                PROP_EMAIL,
                PROP_FORMAT,
                "hours",
                "minutes",
                "digestFreq",
                "enabled"};
    }


    /**
     * Only the id changes; the address and format set at creation are left untouched. A null user
     * throws NullPointerException, and an invalid or non-named account throws MessageException.
     */
    public final void setUser(User_ user) {
        Objects.requireNonNull(user);

        if (!user.isValid()) {
            throw new MessageException("Invalid user.");
        }

        if (!user.isNamedAccount()) {
            throw new MessageException("Requires a named user account.");
        }

        this.userId = user.getId();
    }

    /**
     * Rebuilds the schedule time in another zone; hour and minute change, a frequency that names a
     * weekday follows the destination day, and the run time is copied unchanged.
     */
    public final UserDigestInfo getTimeZoneAdjusted(TimeZone sourceTZ, TimeZone destTZ) {
        // Both calendars start at the current instant. The source calendar is moved to the weekday
        // given by the frequency ordinal plus one and to the stored hour and minute, and newTime
        // reads that same instant in the destination zone. For example, 23:30 in UTC becomes 01:30
        // in a zone two hours ahead, on the following weekday.
        Calendar tzFriendlyTime = DateFormats.getGregorianCalendar(sourceTZ);
        Calendar newTime = DateFormats.getGregorianCalendar(destTZ);

        tzFriendlyTime.set(Calendar.DAY_OF_WEEK, digestFreq.ordinal() + 1);
        tzFriendlyTime.set(Calendar.HOUR_OF_DAY, this.time.getHour());
        tzFriendlyTime.set(Calendar.MINUTE, this.time.getMinute());
        newTime.setTime(tzFriendlyTime.getTime());

        DateFormat fmt = DateFormats.getServerTimeZoneFormat();
        fmt.setTimeZone(sourceTZ);
        fmt.setTimeZone(destTZ);

        // The frequency is replaced only when it equals the frequency for the source calendar's
        // weekday, and it then becomes the destination weekday's frequency; any other frequency is
        // kept as it is.
        return new UserDigestInfo(this.staticDigestRunTime, newTime.get(Calendar.HOUR_OF_DAY), newTime.get(Calendar.MINUTE),
                this.digestFreq == DigestFrequency.forDayOfWeek(tzFriendlyTime) ? DigestFrequency.forDayOfWeek(newTime) : this.digestFreq,
                this.userId, this.emailAddress, this.format);
    }

    @Override
    protected final void generateAndSendDigest() {
        // The user is looked up from the stored id each time a digest is sent.
        forkAsUserForDigestGeneration(getUser());
    }

    @Override
    protected final String getExtraString() {
        // Joins the localized text for "digest_rendering_style_" plus the format code, then " to "
        // and the address.
        return i18n.core("digest_rendering_style_" + format.classicTypeCode()) + " to " + emailAddress;
    }

    @Override
    protected final String getDigestScheduleTypeId() {
        return "user";
    }

    @Override
    protected final EmailMessageFormat getFormat(UserDataInterpreter userData) {
        return format;
    }

    private final User_ getUser() {
        return Engine.atoms.getUser(userId);
    }
}
