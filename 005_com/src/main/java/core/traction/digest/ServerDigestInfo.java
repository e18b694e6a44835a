/*
 * Sends the server digest. Each run walks the active users for which shouldSendServerDigest is
 * true, generates and sends each one's digest under that user via forkAsUserForDigestGeneration,
 * and pauses between users. The address comes from the user's preferred email, and the message
 * format from the user data's server digest format. Schedules are built from a run time, or from
 * an hour, minute and frequency, and getTimeZoneAdjusted moves one between time zones.
 */
package core.traction.digest;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.mail.EmailMessageFormat;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.Engine;
import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.UserDataInterpreter;
import core.traction.server.background.InterruptedBackgroundCyclicTaskException;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

public final class ServerDigestInfo extends DigestInfo {

    /**
     * Takes the hour, minute and weekday frequency from the run time itself; a run at 14:30 gives
     * hour 14 and minute 30.
     */
    public static final ServerDigestInfo createInstance(Date digestRunTime) {
        Calendar calendar = DateFormats.getGregorianCalendar(digestRunTime);
        return createInstance(digestRunTime, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                DigestFrequency.forDayOfWeek(calendar));
    }

    public static final ServerDigestInfo createInstance(Date digestRunTime, int hourOfDay, int minuteOfHour,
            DigestFrequency digestFreq) {
        return new ServerDigestInfo(digestRunTime, hourOfDay, minuteOfHour, digestFreq);
    }

    public ServerDigestInfo() {
        super();
    }

    public ServerDigestInfo(Date digestRunTime, int hourOfDay, int minuteOfHour, DigestFrequency digestFreq) {
        super(digestRunTime, hourOfDay, minuteOfHour, digestFreq);
    }

    @Override
    public final String getEmailAddress(Context context) {
        return context.getPersonal().getPreferences().getPreferredEmail();
    }

    @Override
    public final void generateAndSendDigest() throws InterruptedBackgroundCyclicTaskException {
        // The meter is ended in the finally block, so the elapsed time is recorded even when an
        // interrupted-task exception leaves the loop.
        final long meter = Meter.digestProcess.start();
        try {
            final Iterator<? extends User_> digestUsers = getDigestUsers();
            while (digestUsers.hasNext()) {
                User_ currUser = digestUsers.next();

                forkAsUserForDigestGeneration(currUser);

                // If we have more users to do, pause between digests
                // so that the whole system doesn't get pegged.
                if (digestUsers.hasNext()) {
                    DigestUtil.betweenGeneratedDigests();
                }
            }
        } finally {
            Meter.digestProcess.end(meter);
        }
    }

    /**
     * Both calendars start at the current time, so only the weekday, hour and minute set below are
     * fixed; the date and seconds still come from now.
     */
    public final ServerDigestInfo getTimeZoneAdjusted(TimeZone sourceTZ, TimeZone destTZ) {
        final Calendar sourceCal = DateFormats.getGregorianCalendar(sourceTZ);
        final Calendar destCal = DateFormats.getGregorianCalendar(destTZ);

        // The frequency's ordinal counts from Sunday, as Calendar's day numbering does from
        // Sunday as 1.
        final int dayOfWeek = this.digestFreq.ordinal() + Calendar.SUNDAY;
        sourceCal.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        sourceCal.set(Calendar.HOUR_OF_DAY, this.time.getHour());
        sourceCal.set(Calendar.MINUTE, this.time.getMinute());

        final Date serverDate = sourceCal.getTime();
        // The same instant read in destTZ supplies the converted hour and minute; a frequency that
        // names a weekday follows the destination day.
        destCal.setTime(serverDate);

        final DateFormat serverTZFormat = DateFormats.getServerTimeZoneFormat();
        serverTZFormat.setTimeZone(sourceTZ);
        serverTZFormat.setTimeZone(destTZ);

        // The weekday moves only when the frequency equals the weekday frequency of the source
        // calendar; any other frequency is kept. Example: Monday 23:30 in a source zone two hours
        // behind the destination becomes Tuesday 01:30 there, with Tuesday's frequency.
        return new ServerDigestInfo(staticDigestRunTime, destCal.get(Calendar.HOUR_OF_DAY), destCal.get(Calendar.MINUTE),
                this.digestFreq == DigestFrequency.forDayOfWeek(sourceCal) ? DigestFrequency.forDayOfWeek(destCal) : this.digestFreq);
    }

    @Override
    protected final EmailMessageFormat getFormat(UserDataInterpreter userData) {
        return userData.getServerDigestMessageFormat();
    }

    @Override
    protected final String getExtraString() {
        // No extra qualifier here.
        return null;
    }

    @Override
    protected final String getDigestScheduleTypeId() {
        return "server";
    }

    /**
     * The stream is filtered lazily, so each user is checked only as the send loop advances the
     * iterator.
     */
    private final Iterator<? extends User_> getDigestUsers() {
        return Engine.atoms
                .getUsers(ActiveStatusFilter.ACTIVE)
                .stream()
                .filter(User_::shouldSendServerDigest)
                .iterator();
    }
}
