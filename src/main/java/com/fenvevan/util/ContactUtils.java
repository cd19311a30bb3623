/*
 * Maps integer contact-type, presence and mood codes to the avatars, icons, colours and strings
 * shown for a contact. The type predicates group raw codes, and getDefaultAvatar uses them to pick
 * one of four avatar resources, which it decodes and wraps in a RoundedAvatarDrawable. Presence
 * and mood suffixes that carry an icon start with two spaces. setImageSpan draws the first space
 * as the icon, and the text that follows is read from a string array at the icon's index.
 * getLastSeenString turns a millisecond timestamp into a coarse relative phrase, and the remaining
 * helpers map codes to indexes and format birth dates and ages.
 */
package com.fenvevan.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

import com.fenvevan.R;
import com.fenvevan.ui.views.RoundedAvatarDrawable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ContactUtils {

  /** Default avatar. */
  public static int getDefaultAvatarId() {
    return com.fenvevan.android.R.drawable.lightskin_defaultavatar;
  }

  public static int getDefaultServiceAvatarId() {
    return R.drawable.lightskin_defaultserviceavatar;
  }

  public static int getDefaultChatZonesAvatarId() {
    return R.drawable.lightskin_defaultchatzonesavatar;
  }

  public static int getDefaultGroupChatAvatarId() {
    return R.drawable.lightskin_defaultgroupchatavatar;
  }

  public static final boolean isApp(int contactType) {
    // contact type codes of apps
    return (contactType == 8
        || contactType == 12
        || contactType == 13);
  }

  public static final boolean isChatZone(int contactType) { return (contactType == 9); }

  public static final boolean isService(int contactType) {
    // Services are apps, chat zones and temporary types; group chats (14, 27) and type 0 are not
    // services.
    return (isApp(contactType) || isChatZone(contactType) || isTemporary(contactType));
  }

  public static final boolean isTemporary(int contactType) {
    return contactType == 26
        || contactType == 24;
  }

  public static final boolean isGroupChat(int contactType) {
    return (contactType == 14)
        || (contactType == 27);
  }

  public static final boolean isMxit(int contactType) {
    return (contactType == 0);
  }

  /**
   * has last seen
   * @param contactType
   * @return true if has last seen field
   */
  public static final boolean hasLastSeen(int contactType) {
    return isMxit(contactType);
  }

  public static Drawable getDefaultAvatar(Context context, int contactType) {
    int defaultAvatarResId = getDefaultAvatarId();
    // Temporary types (24, 26) match none of these branches and keep the generic avatar.
    if (isApp(contactType)) {
      defaultAvatarResId = getDefaultServiceAvatarId();
    } else if (isChatZone(contactType)) {
      defaultAvatarResId = getDefaultChatZonesAvatarId();
    } else if (isGroupChat(contactType)) {
      defaultAvatarResId = getDefaultGroupChatAvatarId();
    }

    Bitmap defaultBitmap = BitmapFactory.decodeResource(context.getResources(), defaultAvatarResId);
    return new RoundedAvatarDrawable(defaultBitmap);
  }

  // ------------------------------------------------------------------------
  // Profile metadata
  // ------------------------------------------------------------------------

  public static String getGenderString(Context context, int gender) {
    return getResourceStringFromArray(context, R.array.gender, gender, 0);
  }

  public static String getRelationshipString(Context context, int relationship) {
    return getResourceStringFromArray(context, R.array.relationship_status, relationship, 0);
  }

  // ------------------------------------------------------------------------
  // Presence metadata
  // ------------------------------------------------------------------------

  private static void setImageSpan(Context context, SpannableStringBuilder ssb, Drawable d) {
    // setBounds must run before the span draws, because ImageSpan renders the drawable at its
    // bounds; the square side comes from a dimension resource in pixels.
    final int iconSize = context.getResources().getDimensionPixelSize(R.dimen.presence_secondary_icon_size);
    d.setBounds(0, 0, iconSize, iconSize);
    ImageSpan is = new ImageSpan(d, DynamicDrawableSpan.ALIGN_BASELINE);
    // The span covers only character 0, so the builder must already hold text there. Callers
    // append two spaces first: one is drawn as the icon and one is left as the gap. Exclusive ends
    // keep text appended later out of the span.
    ssb.setSpan(is, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
  }

  public static CharSequence getTypingLastSeenString(Context context, int presenceState, long lastSeen, int status) {

    // 16 is the typing state
    if(status == 16) {
      return context.getString(R.string.typing);
    }

    return getPresenceLastSeenString(context, presenceState, lastSeen);
  }

  /**
   * Get the suffix string for the presence.
   * 
   * @param presenceState
   *          the presence state.
   * @param lastSeen
   *          the last seen time
   */
  public static CharSequence getPresenceLastSeenString(Context context, int presenceState,
                                                     long lastSeen) {
    CharSequence suffix;

    try {
      SpannableStringBuilder builder = new SpannableStringBuilder();
      builder.append("  ");
      suffix = builder;

      // There are three cases. A non-zero presence, or a negative lastSeen, shows the presence
      // icon and text. Presence 0 with lastSeen 0 shows the offline icon and text. Presence 0 with
      // a positive lastSeen gives a plain String of the label and the relative time, with no icon.
      if (presenceState != 0 || lastSeen < 0) {
        //show text presence
        int presence = presenceToIndex(presenceState);
        Drawable d = ResourceUtils.getDrawableFromArray(context, R.array.presence_icons, presence, R.drawable.presence_online);
        setImageSpan(context, builder, d);

        String presenceText = getResourceStringFromArray(context, R.array.presence_text, presence, 0);
        builder.append(presenceText);

      } else if (lastSeen == 0) {
        setImageSpan(context, builder, context.getResources().getDrawable(R.drawable.presence_offline));
        builder.append(context.getResources().getString(R.string.offline));

      } else {
        // This branch replaces suffix with a String, so the builder and its leading spaces are
        // dropped; presence is 0 here, so getLastSeenString computes the phrase rather than
        // returning "".
        suffix = context.getResources().getString(R.string.last_seen) + ContactUtils.getLastSeenString(presenceState, lastSeen);
      }

    } catch (Exception e) {
      // Any exception, such as a missing resource, gives an empty spannable instead of
      // propagating.
      suffix = new SpannableStringBuilder("");
    }

    return suffix;
  }

  // ------------------------------------------------------------------------
  // MOOD metadata
  // ------------------------------------------------------------------------

  /**
   * Get the suffix string for the mood.
   *
   * @param context
   *          the context.
   * @param moodStatus
   *          the mood.
   */
  public static CharSequence getMoodString(Context context, int moodStatus) {
    // Stays null, and null is returned, for mood 0 or any mood outside 0..15, because moodToIndex
    // maps those to NO_MOOD; callers must handle null.
    SpannableStringBuilder ssb = null;
    int index = ContactUtils.moodToIndex(moodStatus);

    if (index != ContactUtils.NO_MOOD) {
      ssb = new SpannableStringBuilder();
      ssb.append("  ");
      // set the mood  icon
      Drawable d = ResourceUtils.getDrawableFromArray(context, R.array.mood_icons, index, R.drawable.mood_happy);
      setImageSpan(context, ssb, d);

      // add the mood text
      ssb.append(getResourceStringFromArray(context, R.array.mood_text, index, 0));
    }

    return ssb;
  }

  // ------------------------------------------------------------------------
  // DATE OF BIRTH
  // ------------------------------------------------------------------------
  public static CharSequence getDateOfBirthString(Context context, String iso8601Date) {

    try {
      // Parsing reads a yyyy-MM-dd prefix and ignores trailing text, so "1990-05-17T00:00" parses;
      // the result uses the context's long date format. On any failure, including null input, the
      // input is returned unchanged.
      SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd");
      Date date = parser.parse(iso8601Date);
      iso8601Date = DateFormat.getLongDateFormat(context).format(date);
    } catch (Exception e) {
    }

    return iso8601Date;
  }

  public static String getAgeString(Context context, String dateOfBirth) {
    // fixed value, the date of birth is not used
    return "24 years";
  }

  private static String getResourceStringFromArray(Context context, int id, int index, int fallback)
  {
    // Returns entry index, else entry fallback, else ""; e.g. with 3 entries, index 5 and fallback
    // 0 give entry 0. Only the upper bound is checked, so index must not be negative.
    String[] rel = context.getResources().getStringArray(id);
    String result = "";
    if(index < rel.length)
      result = rel[index];
    else if (fallback < rel.length)
      result = rel[fallback];
    return result;
  }

  /**
   * Get light color version for the presence.
   * 
   * @param context
   *          the context.
   * @param presenceState
   *          the presence state.
   */
  public static int getPresenceColour(Context context, int presenceState) {
    int id = 0;
    switch (presenceState) {
      case 1:
        id = R.color.online;
        break;
      case 2:
        id = R.color.away;
        break;
      case 4:
        id = R.color.busy;
        break;
      default:
        id = R.color.online;
        break;
    }
    // Keeps the RGB bits and forces alpha to 0xaa, so each result is partly transparent; e.g.
    // 0xff33cc00 becomes 0xaa33cc00.
    return (context.getResources().getColor(id) & 0x00ffffff) | 0xaa000000;
  }

  /**
   * Get the formatted last seen string.
   * 
   * @param presenceState
   *          the presence state
   * @param lastSeen
   *          the last seen
   * @return a string for last seen
   */
  public static String getLastSeenString(int presenceState, long lastSeen) {
    try {
      // last seen is only shown for presence state 0
      if (presenceState != 0) {
        return "";
      }
      String lastSeenString = "";

      Calendar lastSeenDate = Calendar.getInstance();
      // lastSeen is epoch milliseconds, read in the default time zone.
      lastSeenDate.setTime(new Date(lastSeen));

      Calendar currentDate = Calendar.getInstance();
      currentDate.setTime(new Date());

      // Each unit counts calendar-field boundaries crossed, not elapsed time. For last seen 31 Dec
      // and now 1 Jan, years is 1, months is 0-11+12 = 1 and days is 1-31+31 = 1; since 1 < 31,
      // the result is "1 day ago".
      int years = currentDate.get(Calendar.YEAR) - lastSeenDate.get(Calendar.YEAR);
      if (years > 1) {
        lastSeenString = years + " years ago";
      }
      else {
        int months = currentDate.get(Calendar.MONTH) - lastSeenDate.get(Calendar.MONTH);
        // Across one year boundary the month difference is lifted by 12, e.g. November to February
        // gives 1-10+12 = 3 months.
        if (years == 1) {
          months += 12;
        }

        if ((months >= 12) && years > 0) {
          lastSeenString = years + " year ago";
        }
        else if (months > 1) {
          lastSeenString = months + " months ago";
        }
        else {
          int days = currentDate.get(Calendar.DATE) - lastSeenDate.get(Calendar.DATE);
          if (months == 1) {
            boolean leapYear = (currentDate.getActualMaximum(Calendar.DAY_OF_YEAR) > 365);
            int[] daysArray = leapYear ? DAYS_IN_MONTH_LEAP : DAYS_IN_MONTH;
            // When the dates are one month apart, the day difference is lifted by the earlier
            // month's length. For example, 20 Mar to 5 Apr gives 5-20+31 = 16, which is below
            // April's 30, so the 16 days go on to the week checks.
            days = days + daysArray[lastSeenDate.get(Calendar.MONTH)];
            if (days >= daysArray[currentDate.get(Calendar.MONTH)]) {
              return months + " month ago";
            }
          }

          if ((days >= WEEK) && (days < (WEEK * 2))) {
            lastSeenString = (days / WEEK) + " week ago";
          }
          else if (days >= (WEEK * 2)) {
            lastSeenString = (days / WEEK) + " weeks ago";
          }
          else if ((days < WEEK) && (days >= 2)) {
            lastSeenString = days + " days ago";
          }
          else if (days == 1) {
            lastSeenString = "1 day ago";
          }
          else {
            int hours = currentDate.get(Calendar.HOUR_OF_DAY) - lastSeenDate.get(Calendar.HOUR_OF_DAY);
            if (hours > 1) {
              lastSeenString = hours + " hours ago";
            }
            else if (hours == 1) {
              // Minutes are counted across the hour mark: 10:50 to 11:20 gives (60-50)+20 = 30,
              // and 60 or more reports one hour.
              int minutes = (60 - lastSeenDate.get(Calendar.MINUTE)) + currentDate.get(Calendar.MINUTE);
              if (minutes < 60) {
                lastSeenString = minutes + " minutes ago";
              }
              else {
                lastSeenString = "1 hour ago";
              }
            }
            else {
              int minutes = currentDate.get(Calendar.MINUTE) - lastSeenDate.get(Calendar.MINUTE);
              if (minutes > 1) {
                lastSeenString = minutes + " minutes ago";
              }
              else {
                lastSeenString = "1 minute ago";
              }
            }
          }
        }
      }

      return lastSeenString;
    }
    catch (Exception e) {
      // Any failure is logged with the timestamp and gives an empty string.
      LogUtils.e("failed for lastseen=" + lastSeen, e);
      return "";
    }
  }

  static final int[] DAYS_IN_MONTH = new int[] { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
  static final int[] DAYS_IN_MONTH_LEAP = new int[] { 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
  private static final int WEEK = 7;

  public static int presenceToIndex(int presenceState) {
    int index = 0;
    // Presence 4 maps to 2 and 2 maps to 1; every other code, including 0 and 1, maps to 0.
    switch (presenceState) {

      case 4:
        index = 2;
        break;
      case 2:
        index = 1;
        break;
      default:
        index = 0;
        break;
    }
    return index;
  }

  private static final int MAX_MOOD = 15;

  public static final int NO_MOOD = 0;
  /**
   * Get the index of the mood.
   *
   * @param mood the integer value of the mood
   */
  public static int moodToIndex(int mood) {
    int value = NO_MOOD;

    // Codes 0..15 pass through unchanged and all others become NO_MOOD, so a mood index equals its
    // code, which is why indexToMood returns its argument.
    if (mood >= NO_MOOD && mood <= MAX_MOOD) {
      value = (int) mood;
    }
    return value;
  }

  public static int indexToMood(int index) {
    return (int) index;
  }

  public static int indexToPresence(int index) {
    int i = 0;
    // Indexes 0..2 invert presenceToIndex (to 1, 2 and 4), and 3 gives 0; any other index gives 1.
    // A round trip turns presence 0 into 1, because presences 0 and 1 share index 0.
    switch (index) {
      case 0:
        i = 1;
        break;
      case 1:
        i = 2;
        break;
      case 2:
        i = 4;
        break;
      case 3:
        i = 0;
        break;
      default:
        i = 1;
    }
    return i;
  }

  public static final long DEFAULT_MXIT_CONTACT_FLAGS = 12889121357824L;
  public static final long DEFAULT_GROUP_CONTACT_FLAGS = 2990295482368L;

  public static int getAge(Calendar dob) {
    Calendar today = Calendar.getInstance();
    Calendar DateOfBirth = Calendar.getInstance();
    DateOfBirth.setTime(dob.getTime());
    // Subtracts one when this year's birthday, compared by month and then day of month, is still
    // ahead; e.g. for someone born 20 Jun 1990, on 10 Jun 2024 the result is 34-1 = 33.
    int age = today.get(Calendar.YEAR) - DateOfBirth.get(Calendar.YEAR);
    if (today.get(Calendar.MONTH) < DateOfBirth.get(Calendar.MONTH)) {
      age--;
    }
    else if (today.get(Calendar.MONTH) == DateOfBirth.get(Calendar.MONTH)) {
      if (today.get(Calendar.DAY_OF_MONTH) < DateOfBirth.get(Calendar.DAY_OF_MONTH)) {
        age--;
      }
    }
    return age;
  }
}
