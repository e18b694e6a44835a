/*
 * Console helpers for command-line tools: formatting durations as h:mm:ss, redrawing a progress
 * bar with elapsed and remaining-time estimates on stderr, reading one bounded line from a stream,
 * and parsing yes/no answers. progress keeps no state of its own; its counters and timestamps live
 * in arrays the caller passes on every call. The three public yes/no methods all parse through the
 * private YesNoPromptAnswer enum, so they accept the same answers.
 */
package tsi.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.apache.commons.lang3.StringUtils;

public final class ConsoleUtil
    {
        private ConsoleUtil() {}

        /**
         * Hours are not wrapped into days. Example: 3725 seconds gives 62 minutes and 1 hour, then
         * 62 % 60 = 2 and 3725 % 60 = 5, so the result is "1:02:05".
         */
        public static final String fmtTime(long seconds)
            {
            long min = seconds / 60;
            long hour = min / 60;
            return fmtTime((int) hour, (int) min % 60, (int) seconds % 60);
            }

        /**
         * Minutes and seconds are padded to two digits but hours are not, so 0, 5, 9 prints as
         * "0:05:09".
         */
        public static final String fmtTime(int hour, int min, int sec)
            {
            return (hour + ":" + (min < 10 ? "0" : "") + min + ":" + (sec < 10 ? "0" : "") + sec);
            }

        /**
         * The caller owns both arrays and keeps them between calls. pct[0] is the current percent
         * set by the caller, pct[1] the last percent drawn, pct[2] the calls since the rate was
         * last measured, and pct[3] the call count that forces the next redraw. date_arr[0] is the
         * start time and date_arr[1] the time of the last rate measurement.
         */
        public static void progress(int[] pct, Date[] date_arr)
            {
            Date startTime = date_arr[0];
            int curpct = pct[0];
            int prevpct = pct[1];

            pct[2]++; // # updates since last pct

            // A redraw happens only when the percent has moved two or more since the last draw,
            // the call count has passed its threshold, or the run is complete; other calls only
            // bump pct[2].
            if (curpct > prevpct + 1 || pct[2] > pct[3] || curpct == 100)
                {
                System.err.print('\r');
                int x = 0;
                // The bar is 20 columns at one '#' per 5 percent: at 37 percent, 37 / 5 = 7 marks
                // and 13 spaces.
                for (x = 0; x < (curpct / 5); x++)
                    System.err.print('#');
                for (x = 20 - (curpct / 5); x > 0; x--)
                    System.err.print(' ');
                System.err.print("| Progress: ");
                if (curpct < 10)
                    System.err.print(' ');
                System.err.print(curpct + "%");

                Date curtime = new Date();
                int elapsedsec = (int) ((curtime.getTime() - startTime.getTime()) / 1000);
                int elapsedmin = elapsedsec / 60;
                int elapsedhrs = elapsedmin / 60;

                // The linear estimate assumes every remaining percent takes the average so far:
                // 120 seconds at 40 percent gives 3 seconds per percent and 180 seconds for the
                // remaining 60.
                float secperpct = (float) elapsedsec / curpct;
                float pctremaining = 100 - curpct;
                float floatsecremaining = pctremaining * secperpct;

                // The threshold becomes the measured calls per second, count times 1000 over
                // elapsed milliseconds, so 50 calls in 2000 ms set it to 25; at a steady rate a
                // forced redraw then comes about once a second.
                if (pct[2] > pct[3])
                    {
                    long deltat = curtime.getTime() - date_arr[1].getTime();
                    if (deltat > 0)
                        pct[3] = (int) (pct[2] * 1000L / deltat);
                    else
                        pct[3] = 0;

                    pct[2] = 0;
                    date_arr[1] = curtime;
                    }

                if (curpct < 65)
                /* Empirical correction of the linear estimate for the first part of the run. */
                    {
                    // At 20 percent the factor is 0.85 + ln(74) / 10 - 0.04 + 0.20, about 1.44.
                    // Below 65 percent, 1.3 times the percent stays under 100, so the log argument
                    // stays positive.
                    double fudge = .85 + (Math.log(100-(curpct*1.3)) / 10) - (curpct/500.00) + .20;
                    floatsecremaining = (float) (floatsecremaining * fudge);
                    }
                else
                /* Adds time to the estimate as it gets close to 100% */
                    {
                    // The factor falls from 1.175 at 65 percent to 1.0 at 100; at 80 percent it is
                    // 20 / 200 + 1 = 1.1.
                    floatsecremaining = (float) (floatsecremaining * (((100.0 - curpct) / 200) + 1.0));
                    }

                int secremaining = (int) floatsecremaining;
                int minutesremaining = secremaining / 60;
                int hoursremaining = minutesremaining / 60;

                if (hoursremaining < 96) // no time estimate if it exceeds four days
                    {
                    int elapsedmins = elapsedmin % 60;
                    int elapsedsecs = elapsedsec % 60;
                    int secsremaining = secremaining % 60;
                    int minsremaining = minutesremaining % 60;
                    // At 100 percent only the elapsed time is printed, and the trailing spaces
                    // blank out the longer "remaining" text left on the same line by the previous
                    // redraw.
                    System.err.print(
                        " ("
                        + fmtTime(elapsedhrs, elapsedmins, elapsedsecs)
                        + (curpct < 100
                           ? " elapsed, about " + fmtTime(hoursremaining, minsremaining, secsremaining) + " remaining)"
                           : " elapsed)                         "));
                    }
                // pct[1] moves only on a redraw, so the two-percent test measures change since the
                // last line drawn, not since the last call.
                pct[1] = curpct;
                }
            }
        public static final String PROGRESS = "Progress";

        public static char[] readChars()
            {
            return readChars(System.in, 256);
            }

        /**
         * Each byte read is cast straight to a char with no charset decoding, until end of stream,
         * LF or CR. The result has exactly the length read; an immediate terminator, or an
         * IOException before any character, gives an empty array.
         */
        public static char[] readChars(InputStream in, int max)
            {
            char[] ret = null;
            int c = -1;
            int buflen = max;
            char[] buf = new char[buflen];
            int i = -1;
            try
                {
                // The loop runs to buflen inclusive so that one more read can tell a line of
                // exactly max characters from an overlong one.
                for (i = 0; i <= buflen; i++)
                    {
                    switch (c = in.read())
                        {
                        case -1:
                        case 10:
                        case 13:
                            break;
                        default:
                            // An overlong line is cut to max characters, and the rest of it up to
                            // and including its terminator is consumed so the next read does not
                            // return it.
                            if (i == buflen)
                                {
                                System.err.println("Input limited to " + max + " characters.");
                                while (c != -1 && c != 10 && c != 13)
                                    c = in.read();
                                break;
                                }
                            buf[i] = (char) c;
                            // continue skips the break below; every other path ends the loop with
                            // i equal to the number of characters stored.
                            continue;
                        }
                    break;
                    }
                }
            catch (IOException e)
                {
                }
            // After copying, the working buffer is zeroed so the characters remain only in the
            // returned array.
            if (i != 0)
                {
                ret = new char[i];
                System.arraycopy(buf, 0, ret, 0, i);
                for (int j = 0; j < buflen; j++)
                    buf[j] = 0;
                }
            if (ret == null)
                ret = new char[0];
            return ret;
            }

        /**
         * Input is trimmed, then "y", "yes", "n" or "no" match in any case; null, blank or
         * anything else maps to null.
         */
        private enum YesNoPromptAnswer implements BooleanSupplier
            {
            YES(true),
            NO(false);

            private final boolean answer;

            private YesNoPromptAnswer(boolean answer)
                {
                this.answer = answer;
                }

            static final YesNoPromptAnswer get(String answerString)
                {
                answerString = StringUtils.trimToNull(answerString);
                if (answerString == null)
                    {
                    return null;
                    }
                if (answerString.equalsIgnoreCase("y") || answerString.equalsIgnoreCase("yes"))
                    {
                    return YES;
                    }
                if (answerString.equalsIgnoreCase("n") || answerString.equalsIgnoreCase("no"))
                    {
                    return NO;
                    }
                return null;
                }

            @Override
            public final boolean getAsBoolean()
                {
                return this.answer;
                }
            }

        /**
         * " Y " is valid because of the trim, but "yep" is not.
         */
        public static final boolean isValidYesNoPromptAnswer(String answerString)
            {
            YesNoPromptAnswer answer = YesNoPromptAnswer.get(answerString);
            if (answer == null)
                {
                return false;
                }
            return true;
            }

        /**
         * Unrecognized, blank or null input returns defaultValue rather than false.
         */
        public static final boolean getYesNoPromptAnswer(String answerString, boolean defaultValue)
            {
            YesNoPromptAnswer answer = YesNoPromptAnswer.get(answerString);
            if (answer == null)
                {
                return defaultValue;
                }
            return answer.getAsBoolean();
            }

        /**
         * Prompts the user to answer YES or NO on the System.err stream, and reads the response from the
         * System.in stream. Returns true if the user answered yes, false if the user answered no.
         * Valid answers are "y", "yes", "n" or "no", in any case.
         * If reading from the stream fails or reaches its end, the returned
         * value will be the defaultValue parameter passed in.
         * 
         * @param message The question to prompt the user with
         * @param defaultValue The default answer, if no answer could be read
         * @return true if the answer was yes
         */
        public static final boolean getAnswerFromYesNoPrompt(String message, boolean defaultValue)
            {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String answer;
            do
                {
                // The prompt is reprinted before each read; a null line from end of stream or a
                // caught IOException also ends the loop.
                System.err.println(message);
                try
                    {
                    answer = in.readLine();
                    }
                catch (IOException e)
                    {
                    answer = null;
                    }
                }
            while (answer != null && !isValidYesNoPromptAnswer(answer));

            if (getYesNoPromptAnswer(answer, defaultValue))
                {
                return true;
                }
            return false;
            }
    }
