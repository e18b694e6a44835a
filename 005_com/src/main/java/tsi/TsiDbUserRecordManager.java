/*
 * Keeps the in-memory table of journal users, indexed both by lower-cased name and by numeric id,
 * and converts each user to and from a text record "name:password:id:" followed by the user's
 * attributes. load reads a count and then that many records through add, which parses the line
 * with setUser and then hands the same file position to the user's attribute reader. write
 * produces that same layout from the current table. setUser creates a user for an unknown id, or
 * renames and updates the password of a known one, and lookups also map a few built-in names to
 * fixed ids and back.
 */
package tsi;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.BufferedRandomAccessFile;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.journal.admin.UserManager;
import core.traction.journal.record.PasswordField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntBinaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import tsi.atom.TsiDbUser;
import tsi.journal.servio;

public final class TsiDbUserRecordManager
{
  /**
   * Groups 1 to 3 give name, password field and id: "bob:xyz:12:" parses as "bob", "xyz", "12",
   * and the optional group takes the trailing colon, its text unused. The id part rejects signs
   * and leading zeros, but a digit string beyond int range still matches and makes
   * Integer.parseInt throw NumberFormatException.
   */
  private static final Pattern USER_RECORD_FORMAT =
    Pattern.compile("(.+):(.*):(0|[1-9][0-9]*)(:(.*))?");
  
  /**
   * Passed to accumulateAndGet so the highest id survives concurrent adds in any order.
   */
  private static final IntBinaryOperator MAX = new IntBinaryOperator()
  {
    @Override
    public final int applyAsInt(final int current,
                                final int nextUserId)
    {
      return Math.max(current, nextUserId);
    }
  };
  
  // --------------------------------------------------------------------------
  // UserMap
  
  private static class UserMap
  {
    /**
     * Keyed by lower-cased name, so lookups ignore case; a user whose name differs from another
     * only by case replaces it here while both stay in id2userinfo, and getSize and allUsers count
     * by this map.
     */
    private final ConcurrentHashMap<String, TsiDbUserInfo> name2userinfo;
    private final ConcurrentHashMap<Integer, TsiDbUserInfo> id2userinfo;
    /**
     * Starts at -1 so an empty map offers 0 as the next id, and it only rises because UserMap has
     * no removal.
     */
    private final AtomicInteger lastId;
    
    public UserMap()
    {
      name2userinfo = new ConcurrentHashMap<>();
      id2userinfo = new ConcurrentHashMap<>();
      lastId = new AtomicInteger(-1);
    }
    
    @Override
    public final String toString()
    {
      StringBuilder ret = new StringBuilder();
      ret.append(name2userinfo);
      ret.append("\n");
      ret.append(id2userinfo);
      return ret.toString();
    }
    
    /**
     * Adding ids 3 then 7 leaves lastId at 7, so getNextAvailableId returns 8; adding id 3 again
     * afterwards does not lower it.
     */
    public final void add(final TsiDbUserInfo ui)
    {
      name2userinfo.put(ui.userName.toLowerCase(), ui);
      id2userinfo.put(ui.userId, ui);
      lastId.accumulateAndGet(ui.userId, MAX);
    }
    
    public final TsiDbUserInfo get(final String userName)
    {
      if (userName == null)
      {
        return null;
      }
      
      return name2userinfo.get(userName.toLowerCase());
    }
    
    public final TsiDbUserInfo get(final int userId)
    {
      return id2userinfo.get(userId);
    }
    
    /**
     * The old key must be removed before the field changes, since the key is computed from
     * ui.userName; the id entry holds the same object and needs no update.
     */
    public final void updateUserName(final TsiDbUserInfo ui,
                                     final String userName)
    {
      name2userinfo.remove(ui.userName.toLowerCase());
      ui.userName = userName;
      name2userinfo.put(ui.userName.toLowerCase(), ui);
    }
    
    public final int getSize()
    {
      return name2userinfo.size();
    }
    
    public final Collection<TsiDbUserInfo> allUsers()
    {
      // A live view of the map values, so later adds and renames show through it.
      return name2userinfo.values();
    }
    
    public final Collection<Integer> allUserIds()
    {
      return new ArrayList<Integer>(id2userinfo.keySet());
    }
    
    public final int getNextAvailableId()
    {
      return lastId.get() + 1;
    }
  }
  
  /**
   * Escaping % before : stops the % of a produced %3a from being escaped again, so "a:b%" becomes
   * "a%3ab%25"; characters matched by ILLEGAL_USERNAME_CHARS are dropped first and decode_username
   * cannot restore them.
   */
  @VisibleForTesting
  public static final String encode_username(String text)
  {
    text = UserManager.ILLEGAL_USERNAME_CHARS.matcher(text).replaceAll("");
    text = StringUtil.findReplace(text, "%", "%25");
    text = StringUtil.findReplace(text, ":", "%3a");
    return text;
  }
  
  /**
   * Undoes encode_username in reverse order: "100%253a" (from the name "100%3a") holds no "%3a"
   * sequence, so the first step leaves it and the second restores "100%3a".
   */
  @VisibleForTesting
  public static final String decode_username(String text)
  {
    text = StringUtil.findReplace(text, "%3a", ":");
    text = StringUtil.findReplace(text, "%25", "%");
    return text;
  }
  
  public static void writeEntry(final TsiDbUserInfo ui,
                                final servio sb,
                                final boolean includeAttributes)
  {
    // Ending the meter in finally records the timing even when a write throws; the "0010" prefix
    // is written only on this path, not by write(BufferedRandomAccessFile, TsiDbUserInfo).
    long meter = Meter.atomDataUserPropsWrite.start();
    
    try
    {
      sb.writestringUTF8("0010");
      writeEntry_(ui, sb, includeAttributes);
    }
    finally
    {
      Meter.atomDataUserPropsWrite.end(meter);
    }
  }
  
  private static void writeEntry_(final TsiDbUserInfo ui,
                                  final servio sb,
                                  final boolean includeAttributes)
  {
    // The colon after the id is the one the optional group of USER_RECORD_FORMAT absorbs on
    // reading, and attributes follow the newline, matching add_.
    sb.writestringUTF8(encode_username(ui.userName));
    sb.writestringUTF8(":");
    sb.writestringUTF8(ui.getPwJournalString());
    sb.writestringUTF8(":");
    sb.writestringUTF8(Integer.toString(ui.userId));
    sb.writestringUTF8(":");
    sb.writestringUTF8("\n");
    
    if (includeAttributes)
    {
      ui.writeAttributes(sb);
    }
  }
  
  private final UserMap users;
  
  public TsiDbUserRecordManager()
  {
    super();
    users = new UserMap();
  }
  
  public final void add(final BufferedRandomAccessFile ra,
                        final entry msg)
  throws IOException
  {
    long meter = Meter.atomDataUserPropsRead.start();
    
    try
    {
      add_(ra, msg);
    }
    finally
    {
      Meter.atomDataUserPropsRead.end(meter);
    }
  }
  
  private final void add_(final BufferedRandomAccessFile ra,
                          final entry msg)
  throws IOException
  {
    // The record line must be consumed before initAttributes reads from the same position.
    String line = ra.readLineUTF8();
    TsiDbUserInfo ui = setUser(line, msg);
    ui.initAttributes(ra);
  }
  
  public final void load(final BufferedRandomAccessFile ra)
  throws IOException
  {
    // Expects the int count that write stores first; msg is null here, so loaded users get no
    // creation info.
    int num = ra.readInt();
    while (num-- > 0)
    {
      add(ra, null);
    }
  }
  
  public final TsiDbUserInfo getUser(final String userName)
  {
    return users.get(userName);
  }
  
  public final TsiDbUserInfo getUser(final int userId)
  {
    return users.get(userId);
  }
  
  public final int getNumUsers()
  {
    return users.getSize();
  }
  
  public final void remapUser(final TsiDbUserInfo ui,
                              final String newUserName)
  {
    users.updateUserName(ui, newUserName);
  }
  
  public final TsiDbUserInfo setUser(final String line,
                                     final entry msg)
  {
    Matcher m = USER_RECORD_FORMAT.matcher(line);
    if (m.matches())
    {
      return setUser(m.group(1), m.group(2), m.group(3), msg);
    }
    else
    {
      // Thrown before the table is touched, so a bad line leaves it unchanged.
      throw new IllegalArgumentException("Unable to decode this user record.");
    }
  }
  
  private final TsiDbUserInfo setUser(final String rawUserName,
                                      final String rawPwField,
                                      final String userIdSpec,
                                      final entry msg)
  {
    String userName = decode_username(rawUserName);
    PasswordField pw = TsiDbUserInfo.fromTsidbPasswordField(rawPwField);
    int userId = Integer.parseInt(userIdSpec);
    
    // A known id keeps its object: the name changes only when it differs case-sensitively, while
    // the password is replaced in both branches.
    TsiDbUserInfo ui = users.get(userId);
    if (ui == null)
    {
      ui = new TsiDbUserInfo();
      if (msg != null)
      {
        ui.setCreationInfo(msg.getMsgDate(), msg.getUserId());
      }
      ui.userName = userName;
      ui.userId = userId;
      users.add(ui);
    }
    else if (!userName.equals(ui.userName))
    {
      remapUser(ui, userName);
    }
    
    ui.setPassword(pw);
    return ui;
  }
  
  public final void write(final BufferedRandomAccessFile ra)
  throws IOException
  {
    // The count comes from the name map, the same map iterated below, so it matches the number of
    // records load will read.
    ra.writeInt(users.getSize());
    for (TsiDbUserInfo u : users.allUsers())
    {
      write(ra, u);
    }
  }
  
  private final void write(final BufferedRandomAccessFile ra, final TsiDbUserInfo ui)
  throws IOException
  {
    final servio sb = new servio();
    writeEntry_(ui, sb, true);
    ra.write(sb.getData());
  }

  /**
   * Get the id of the user
   * @param     userName    the user's name
   * @return    userid    the corresponding id
   */
  public final int getUserId(final String userName)
  {
    return getUserId(userName, -1);
  }  
  
  
  public final int getUserId(final String userName,
                             final int notFound)
  {
    if (userName == null)
    {
      return notFound;
    }
    
    final TsiDbUserInfo ui;
    // Stored users are checked first, so a stored user named "Owner" hides the built-in id;
    // built-in names match in any case, and with the one-argument form "Visitor" and an unknown
    // name both yield -1.
    if ((ui = users.get(userName)) != null)
    {
      return ui.userId;
    }
    
         if (userName.equalsIgnoreCase("Visitor"))     { return -1; }
    else if (userName.equalsIgnoreCase("(super)"))     { return -126; }
    else if (userName.equalsIgnoreCase("Owner"))       { return -69; }
    else if (userName.equalsIgnoreCase("(<INVALID>)")) { return -102; }
    
    return notFound;
  }

  /**
   * Get the next available id. Ids are unique, so we also know
   * the n+1 for a new user.
   *
   * @return  int   next id available for user
   */
  public final int getNextID()
  {
    return users.getNextAvailableId();
  }
  
  /**
   * Get a string representation of the user specified
   * by the userid.
   * @param     userid    the user's id
   * @return    string    the username represented by that id
   */
  public final String getUsername(final int userid)
  {
    return getUsername(userid, "Visitor");
  }
  
  public final String getUsername(final int userId,
                                  final String notFound)
  {
    String name;
    
    // Built-in ids resolve without consulting the table; any other id falls to
    // getUsernameNonBuiltIn, and the one-argument form reports unknown ids as "Visitor".
    switch (userId)
    {
      case -1:      { name = "Visitor"; break; }
      case -126:    { name = "(super)"; break; }
      case -69:     { name = "Owner"; break; }
      case -102:    { name = "(<INVALID>)"; break; }
      default:      { name = getUsernameNonBuiltIn(userId, notFound); break; }
    }
    
    return name;
  }
  
  /** This function returns notFound if id does not map to a user.
    */
  public final String getUsernameNonBuiltIn(final int userId,
                                            final String notFound)
  {
    TsiDbUserInfo ui = users.get(userId);
    if (ui == null)
    {
      return notFound;
    }
    
    return ui.userName;
  }
  
  public final int[] getalluids()
  {
    // Copying the live view first makes the array length and the loop see the same users even if
    // the map changes meanwhile.
    List<TsiDbUserInfo> all = new ArrayList<TsiDbUserInfo>(users.allUsers());
    int[] ret = new int[all.size()];
    
    int idx = 0;
    for (TsiDbUserInfo u : all)
    {
      ret[idx] = u.userId;
      idx++;
    }

    return ret;
  }
  
  public final Stream<Integer> userIds()
  {
    return users.allUserIds().stream();
  }
  
  /**
   * Get a list of active or inactive users in the Journal.
   * @param   statusFilter Indicates which kind of users to select (i.e. active only, inactive only, or either)
   * @return  List of TsiDbUsers
   */
  public final List<TsiDbUser> getUsers(final ActiveStatusFilter statusFilter)
  {
    Collection<TsiDbUserInfo> all;
    
    all = users.allUsers();

    // EITHER presizes the list and never calls isActive; other filters keep a user only when
    // statusFilter.matches accepts its active flag.
    if (statusFilter == ActiveStatusFilter.EITHER)
    {
      final List<TsiDbUser> ret = new ArrayList<TsiDbUser>(all.size());
      for (TsiDbUserInfo ui : all)
      {
        ret.add(TsiDbUser.forUserInfo(ui));
      }
      return ret;
    }
    else
    {
      final List<TsiDbUser> ret = new ArrayList<TsiDbUser>();
      for (TsiDbUserInfo ui : all)
      {
        TsiDbUser user = TsiDbUser.forUserInfo(ui);
        if (statusFilter.matches(user.isActive()))
        {
          ret.add(user);
        }
      }
      
      return ret;
    }
  }
}
