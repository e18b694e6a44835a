/*
 * Represents the server-wide digest schedule: one hour, minute and frequency shared by all users
 * who opted in. generateAndSendDigest walks the active users for whom shouldSendServerDigest
 * holds, generates each digest as that user, and applies DigestUtil's throttle between users, all
 * timed by the digest send meter. createInstance(now) derives a schedule from the current moment,
 * and getTimeZoneAdjusted re-expresses the schedule in another time zone. Per-user details, such
 * as the message format, come from each user's data.
 */
package core.traction.digest;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Resource;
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
     * Hour, minute and weekday-based frequency are all read from the calendar built for now.
     */
    public static final ServerDigestInfo createInstance(Date now) {
        Calendar calendar=DateFormats.getGregorianCalendar(now);
        return createInstance(now, 
                              calendar.get(Calendar.HOUR_OF_DAY), 
                              calendar.get(Calendar.MINUTE), 
                              DigestFrequency.forDayOfWeek(calendar));
    }

    public static final ServerDigestInfo createInstance(Date digestRunTime, int hour, int minute, DigestFrequency digestFreq) {
        return new ServerDigestInfo(digestRunTime, hour, minute, digestFreq);
    }

    public ServerDigestInfo() {}

    public ServerDigestInfo(Date digestRunTime, int hourOfDay, int minuteOfHour, DigestFrequency digestFreq) {
        super(digestRunTime, hourOfDay, minuteOfHour, digestFreq);
    }
    
    // ===========================================================================
    // implement abstract methods and interfaces
    
    @Override
    public final String getEmailAddress(Context context) {
        // The address is the preferred email from the personal preferences of the given context.
        return context.getPersonal().getPreferences().getPreferredEmail();
    }
    
    @Override
    public final void generateAndSendDigest() throws InterruptedBackgroundCyclicTaskException {
        // The timer resource closes when the loop ends, whether normally or through the interrupt
        // exception, so the meter covers the whole run.
        try (Resource runningTimer=Meter.digestSend.getTimer().start()) {
            Iterator<? extends User_> digestUsers=getDigestUsers();
            while (digestUsers.hasNext()) {
                User_ user=digestUsers.next();
                forkAsUserForDigestGeneration(user);
                // Throttles only between users, so the last user is not followed by a pause.
                if (digestUsers.hasNext()) {
                    DigestUtil.betweenGeneratedDigests();
                }
            }
        }
    }
    
    // ===========================================================================
    // declare new methods
    
    public final ServerDigestInfo getTimeZoneAdjusted(TimeZone sourceTZ, TimeZone destTZ) {
        // The same weekday, hour and minute are placed in sourceTZ and then read back in destTZ at
        // the same instant. For example, 23:30 with source UTC and a destination two hours ahead
        // gives 01:30 on the following weekday.
        Calendar sourceCal=DateFormats.getGregorianCalendar(sourceTZ);
        Calendar destCal=DateFormats.getGregorianCalendar(destTZ);
        // The frequency's ordinal counts from Sunday, as the Calendar day-of-week values do.
        int dayOfWeek=this.digestFreq.ordinal() + Calendar.SUNDAY;
        
        sourceCal.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        sourceCal.set(Calendar.HOUR_OF_DAY, this.time.getHour());
        sourceCal.set(Calendar.MINUTE, this.time.getMinute());
        Date serverDate=sourceCal.getTime();
        
        destCal.setTime(serverDate);
        
        DateFormat serverTZFormat=DateFormats.getServerTimeZoneFormat();
        serverTZFormat.setTimeZone(sourceTZ);
        serverTZFormat.setTimeZone(destTZ);
        
        // The hour and minute are converted. A frequency that names a weekday follows the
        // destination day, so a shift across midnight moves it to the adjacent weekday.
        DigestFrequency destFreq=digestFreq==DigestFrequency.forDayOfWeek(sourceCal)
                ? DigestFrequency.forDayOfWeek(destCal) : digestFreq;
        // The run time is carried over unchanged; only the hour, the minute and possibly the
        // frequency differ.
        return new ServerDigestInfo(staticDigestRunTime, 
                                    destCal.get(Calendar.HOUR_OF_DAY),
                                    destCal.get(Calendar.MINUTE),
                                    destFreq);
    }
    
    // ===========================================================================
    // protected and private methods
    
    @Override
    protected final EmailMessageFormat getFormat(UserDataInterpreter userData) {
        // Each recipient's own preferred format for server digests decides whether text, HTML or
        // both are generated.
        return userData.getServerDigestMessageFormat();
    }

    @Override
    protected final String getExtraString() {
        return null;
    }

    @Override
    protected final String getDigestScheduleTypeId() {
        return "server";
    }
    
    /**
     * Active users who opted into the server digest, iterated lazily so each check runs as the
     * loop advances.
     */
    private final Iterator<? extends User_> getDigestUsers() {
        return Engine.atoms.getUsers(ActiveStatusFilter.ACTIVE).stream()
                .filter(User_::shouldSendServerDigest)
                .iterator();
    }
}
