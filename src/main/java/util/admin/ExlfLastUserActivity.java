package util.admin;

import com.bralatix.sdk.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Extended Log File Last User Activity is an AE command-line utility that calculates the last date
 * each user account had activity.
 * 
 */
public final class ExlfLastUserActivity
  extends AbstractExlfReader
  implements Runnable
{
  /**
   * Folds one file's results into the running totals, keeping for each user the later of the two
   * dates. A user seen only in forFile is always added; equal dates leave the existing entry in
   * place.
   */
  private static final void merge(
          Map<String, Date> userName2lastDate,
          Map<String, Date> forFile)
  {
    for (Map.Entry<String, Date> e : forFile.entrySet()) {
      String key = e.getKey();
      Date value = e.getValue();
      Date current = userName2lastDate.get(key);
      if (current == null || current.before(value)) {
        userName2lastDate.put(key, value);
      }
    }
  }

  /**
   * If {@code args} is an empty array then the current working directory is assumed (as if it was "."); otherwise
   * {@code args} must be a set of 1 or more file names.
   * 
   * @param args {@code String[]}; may not be null
   * @return {@code ExlfLastUserActivity}; never null
   * @throws  NullPointerException  if {@code args} is null
   */
  public static final ExlfLastUserActivity createInstance(String[] args)
  {
    // With no arguments the report covers only the current working directory.
    if (args.length == 0) {
      return new ExlfLastUserActivity(Collections.singleton (new File(".")));
    } else {
      // LinkedHashSet drops repeated file names while keeping the command-line order.
      return new ExlfLastUserActivity(
              Arrays.stream(args)
                    .map(File::new)
                    .collect(Collectors.toCollection(LinkedHashSet::new))
      );
    }
  }

  /**
   * Creates an instance from the contents of {@code args} and then runs said instance.
   * 
   * @param args  {@code String[]} which will be passed to {@link #createInstance(String[])}.
   */
  public static final void main(String[] args)
  {
    ExlfLastUserActivity instance = createInstance(args);
    instance.run();
  }

  /**
   * SimpleDateFormat is not thread-safe, so this instance must not be shared across threads while
   * parsing.
   */
  private final DateFormat dateTimeFormat;

  public ExlfLastUserActivity(Set<File> files)
  {
    super(files);
    this.dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  }

  @Override
  public final void run()
  {
    // The map is a HashMap, so rows print in no particular order.
    Map<String, Date> map = getReportData();
    System.out.println("User Name\tLast Activity Date");
    for (Map.Entry<String, Date> e : map.entrySet()) {
      System.out.println(e.getKey() + "\t" + e.getValue());
    }
  }

  /**
   * Returns the data structure that contains the report in real-time. Each call to this method will result in a
   * new instance getting built; this method does not cache or share any of its result instances.
   * 
   * @return {@code Map<String, Date>} where the keys are the names of users who had at least
   * one non-listener, non-daemon login, and the values are the last date they logged-in; the
   * returned instance will be writeable.
   */
  private final Map<String, Date> getReportData()
  {
    Map<String, Date> userName2lastDate = new HashMap<>();
    BufferedReaderIterator iter = getBufferedReaderIterator();
    while (iter.hasNext()) {
      // try-with-resources closes each reader even when parsing fails. A read error in one file is
      // logged and processing moves on to the next file, so the report can be partial.
      try (BufferedReader reader = iter.next()) {
        System.err.println("Processing " + reader + "...");
        Map<String, Date> forFile = getDataForFile(reader);
        merge(userName2lastDate, forFile);
      } catch (UncheckedIOException e) {
       logError(e, "There was an unexpected problem reading from one of the required files");
      } catch (IOException e) {
        logError(e, "Failed to close this reader");
      }
    }
    return userName2lastDate;
  }

  /**
   * Returns the last date seen in this file for each named user. A later line overwrites an
   * earlier one, so this assumes lines are in time order within a file.
   */
  private final Map<String, Date> getDataForFile(BufferedReader reader)
  {
    Map<String, Date> data = new HashMap<>();
    reader.lines()
          .filter(
                  line -> {if (line.startsWith("#")) {return false;}
                           // Comment lines, daemon, listener and request-task entries never count
                           // as user activity.
                           if (line.contains("listener=") || line.contains("daemon=")
                                  || line.contains("type=requesttask")) // exclude daemon and RPC logins
                           {
                             return false;
                           }
                                                                    // from UA tools like Firefox or Chrome
                           if (line.contains("type=digest") && line.contains("\"mozilla\"")) {
                             return false;
                           }
                           return true;
                  }
          )
          .map(line -> line.split("\t"))
          .filter(fields -> {if (fields.length < 18) {return false;} else {return true;}})
          .forEach(
                  fields -> {
                    String userName = getNamedUserAccountName(StringUtil.extractQuotation(fields[6]));
                    // Entries with no named user account are ignored.
                    if (userName == null) {return;}
                    // Fields 0 and 1 are unquoted and joined with a space to fit the pattern, for
                    // example "2020-01-02" and "03:04:05" become "2020-01-02 03:04:05".
                    Date date = parseDate(StringUtil.extractQuotation(fields[0]) + " " + StringUtil.extractQuotation(fields[1]));
                    if (date == null) {return;}
                    data.put(userName, date);
                  }
          );
    return data;
  }

  /**
   * Returns null instead of throwing when the text does not match the pattern, so bad lines are
   * skipped.
   */
  private final Date parseDate(String dateSpec)
  {
    try {
      return dateTimeFormat.parse(dateSpec);
    } catch (ParseException e) {
      return null;
    }
  }
}
