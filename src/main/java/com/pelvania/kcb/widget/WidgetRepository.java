/*
 * Keeps one JSON timetable snapshot, its revision and a sync-error flag in private shared
 * preferences, and turns the snapshot into today's widget rows. saveSnapshot accepts a snapshot
 * only when its revision is not below the stored one, and clears the flag; markSyncError sets the
 * flag. readSnapshot and nextRefreshTime each re-parse the stored JSON against the device clock.
 * Both derive the term week from the start date, build per-section minute tables and keep the
 * courses whose weekday and week list match today. readSnapshot then fills labels, colors and a
 * status per row, while nextRefreshTime returns the nearest moment that status could change,
 * falling back to next midnight.
 */
package com.pelvania.kcb.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores the widget snapshot in shared preferences and reads today's courses from it.
 */
public abstract class WidgetRepository {
    /**
     * saveSnapshot writes the snapshot, its revision and the error flag in a single edit;
     * markSyncError touches only the flag.
     */
    private static final String PREFS_NAME = "kcb_widget_prefs";
    private static final String KEY_SNAPSHOT = "snapshot_json";
    private static final String KEY_REVISION = "last_revision";
    private static final String KEY_SYNC_ERROR = "sync_error";

    /**
     * One widget row.
     */
    public static final class CourseEntry {
        /**
         * Class start label.
         */
        public String startLabel = "";

        /**
         * Class end label.
         */
        public String endLabel = "";

        /**
         * Course name.
         */
        public String name = "";

        /**
         * Location text.
         */
        public String location = "";

        /**
         * Detail text.
         */
        public String detail = "";

        /**
         * Detail text without the location, for the compact row.
         */
        public String shortDetail = "";

        /**
         * Section text.
         */
        public String sectionLabel = "";

        /**
         * Current row status text.
         */
        public String statusText = "";

        /**
         * Current row status code.
         */
        public int status = 0;

        /**
         * Course color name.
         */
        public String colorName = "blue";

        /**
         * Course color, used to tint the row text, icon and live dot.
         */
        public int color = 0xFF4C7DF0;

        /**
         * Row accent color.
         */
        public int accentColor = 0xFFDBE8FF;

        /**
         * Row primary text color.
         */
        public int textColor = Color.parseColor("#23262F");

        /**
         * Row secondary text color.
         */
        public int secondaryTextColor = Color.parseColor("#8A90A2");
    }

    /**
     * Render data for one widget update.
     */
    public static final class WidgetSnapshot {
        /**
         * Active schedule name.
         */
        public String scheduleName = "";

        /**
         * Active week.
         */
        public int currentWeek = 1;

        /**
         * Weekday, Monday=1.
         */
        public int weekday = 1;

        /**
         * Short date label.
         */
        public String dateLabel = "";

        /**
         * Short weekday label.
         */
        public String weekdayLabel = "";

        /**
         * Today's courses.
         */
        public final List<CourseEntry> courses = new ArrayList<>();

        /**
         * Whether a snapshot exists.
         */
        public boolean hasData = false;

        /**
         * Whether the stored snapshot is marked empty.
         */
        public boolean isEmpty = false;

        /**
         * Whether synchronization failed.
         */
        public boolean syncError = false;

        /**
         * Whether the stored snapshot is outside the active term.
         */
        public boolean outOfTerm = false;

        /**
         * Last synchronization label.
         */
        public String syncLabel = "";

        /**
         * Snapshot revision.
         */
        public long revision = 0L;

        /**
         * Number of unfinished courses.
         */
        public int upcomingCount = 0;

        /**
         * Surface background color.
         */
        public int backgroundColor = Color.parseColor("#FBFCFF");

        /**
         * Surface accent color.
         */
        public int accentColor = Color.parseColor("#4C7DF0");

        /**
         * Surface primary text color.
         */
        public int primaryTextColor = Color.parseColor("#23262F");

        /**
         * Surface secondary text color.
         */
        public int secondaryTextColor = Color.parseColor("#8A90A2");
    }

    /**
     * Stores one complete rendered snapshot from the timetable application.
     *
     * @param context application context
     * @param json rendered snapshot
     * @return whether the snapshot was stored
     */
    public static boolean saveSnapshot(Context context, String json) {
        // A missing or negative revision is refused. An equal revision replaces the stored
        // snapshot, so re-sending the same data succeeds: with 7 stored, an incoming 7 is saved,
        // while 6 returns false and leaves the stored data and the error flag as they were.
        try {
            final JSONObject object = new JSONObject(json);
            final long revision = object.optLong("revision", -1L);
            if (revision < 0L) {
                return false;
            }
            final long last = preferences(context).getLong(KEY_REVISION, -1L);
            if (revision < last) {
                return false;
            }
            // The three values go through one editor so the JSON and its revision change together;
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            preferences(context)
                    .edit()
                    .putString(KEY_SNAPSHOT, json)
                    .putLong(KEY_REVISION, revision)
                    .putBoolean(KEY_SYNC_ERROR, false)
                    .apply();
            return true;
        } catch (Exception error) {
            // A parse failure sets the stored error flag before the exception is rethrown as
            // IllegalArgumentException, so readers see the error even if the caller swallows the
            // exception.
            markSyncError(context);
            throw new IllegalArgumentException("invalid widget snapshot", error);
        }
    }

    /**
     * Marks that synchronization could not be completed.
     *
     * @param context application context
     */
    public static void markSyncError(Context context) {
        // Only the flag changes; the stored snapshot stays readable, and the next accepted
        // saveSnapshot clears the flag again.
        preferences(context).edit().putBoolean(KEY_SYNC_ERROR, true).apply();
    }

    /**
     * Reads the current snapshot and computes today's class status.
     *
     * @param context application context
     * @return render snapshot
     */
    public static WidgetSnapshot readSnapshot(Context context) {
        // Weekday and date labels are filled before the snapshot is examined, so a result with no
        // stored snapshot still shows today's date, with hasData false.
        final WidgetSnapshot result = new WidgetSnapshot();
        final String json = preferences(context).getString(KEY_SNAPSHOT, null);
        // The flag comes from preferences and is independent of the snapshot; a parse failure
        // below can also set it, but only in the returned result.
        result.syncError = preferences(context).getBoolean(KEY_SYNC_ERROR, false);
        final Calendar calendar = Calendar.getInstance();
        result.weekday = dayOfWeekIndex(calendar);
        final Locale locale = Locale.getDefault();
        result.weekdayLabel = new SimpleDateFormat("EEE", locale).format(calendar.getTime());
        // The date pattern is the locale's best arrangement of month and day, so the order and
        // separators follow the device language.
        result.dateLabel = new SimpleDateFormat(DateFormat.getBestDateTimePattern(locale, "MMMd"), locale)
                .format(calendar.getTime());
        if (json == null || json.isEmpty()) {
            return result;
        }
        try {
            final JSONObject root = new JSONObject(json);
            // A snapshot flagged empty counts as data but returns before palette, schedule name
            // and week are read, so the surface keeps its default colors.
            if (root.optBoolean("empty", false)) {
                result.hasData = true;
                result.isEmpty = true;
                return result;
            }
            result.hasData = true;
            result.revision = root.optLong("revision", 0L);
            final long generatedAt = root.optLong("generatedAt", 0L);
            // generatedAt is epoch milliseconds, formatted as HH:mm in the device time zone; zero
            // or missing leaves syncLabel empty.
            if (generatedAt > 0L) {
                result.syncLabel = "同步 " + new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date(generatedAt));
            }
            final JSONObject palette = root.optJSONObject("palette");
            // Each palette entry falls back to its own default independently, so one malformed
            // color does not discard the others.
            if (palette != null) {
                result.backgroundColor = readColor(palette, "background", result.backgroundColor);
                result.accentColor = readColor(palette, "accent", result.accentColor);
                result.primaryTextColor = readColor(palette, "primaryText", result.primaryTextColor);
                result.secondaryTextColor = readColor(palette, "secondaryText", result.secondaryTextColor);
            }
            result.scheduleName = root.optString("scheduleName", "");
            // Missing fields default to a 20-week term with Monday-first weeks; an unparseable
            // start date yields week 0.
            result.currentWeek = weekIndex(
                    root.optString("startDate", ""),
                    root.optInt("totalWeeks", 20),
                    calendar,
                    root.optString("weekStartsOn", "monday")
            );
            // Out of term, the result keeps schedule name and palette but has no courses and no
            // upcoming count.
            if (result.currentWeek == 0) {
                result.outOfTerm = true;
                return result;
            }
            final JSONArray sectionItems = root.optJSONArray("sections");
            // Lookup tables are indexed by section number 1 to 63. A value of -1 marks a section
            // without a parseable time, and items numbered outside that range are dropped.
            // Example: {i:3, s:"10:00", e:"10:45"} gives starts[3]=600 and ends[3]=645.
            final int[] starts = new int[64];
            final int[] ends = new int[64];
            Arrays.fill(starts, -1);
            Arrays.fill(ends, -1);
            final String[] startText = new String[64];
            final String[] endText = new String[64];
            if (sectionItems != null) {
                for (int i = 0; i < sectionItems.length(); i++) {
                    final JSONObject item = sectionItems.getJSONObject(i);
                    final int section = item.optInt("i", 0);
                    if (section > 0 && section < 64) {
                        startText[section] = item.optString("s", "");
                        endText[section] = item.optString("e", "");
                        starts[section] = parseMinutes(startText[section]);
                        ends[section] = parseMinutes(endText[section]);
                    }
                }
            }
            // Minutes since local midnight, on the same scale as the section tables.
            final int minuteNow = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
            final JSONArray courseItems = root.optJSONArray("courses");
            final ArrayList<JSONObject> pending = new ArrayList<>();
            if (courseItems != null) {
                for (int i = 0; i < courseItems.length(); i++) {
                    final JSONObject item = courseItems.getJSONObject(i);
                    // A course needs both today's Monday=1 weekday and the current week in its
                    // weeks array; a course without a weeks array never shows.
                    if (item.optInt("weekday", 0) == result.weekday && hasWeek(item.optJSONArray("weeks"), result.currentWeek)) {
                        pending.add(item);
                    }
                }
            }
            // Rows are ordered by start section, which applyStatus and the row list rely on for
            // chronological order.
            pending.sort((first, second) -> first.optInt("start", 0) - second.optInt("start", 0));
            for (int i = 0, size = pending.size(); i < size; i++) {
                final JSONObject item = pending.get(i);
                final int start = item.optInt("start", 0);
                // A missing end makes the course a single section.
                final int end = item.optInt("end", start);
                final CourseEntry entry = new CourseEntry();
                entry.name = item.optString("name", "未命名课程");
                // Time labels come from the section table; a section with no entry leaves the
                // label empty rather than failing.
                entry.startLabel = start >= 0 && start < 64 && startText[start] != null ? formatTime(startText[start]) : "";
                entry.endLabel = end >= 0 && end < 64 && endText[end] != null ? formatTime(endText[end]) : "";
                // The range part appears only for multi-section courses: start 3, end 4 gives
                // 第3~4节, while start 3 alone gives 第3节.
                entry.sectionLabel = "第" + start + (end != start ? "~" + end : "") + "节";
                final String location = item.optString("location", "");
                final String teacher = item.optString("teacher", "");
                entry.location = location;
                // detail joins section label, location and teacher with " · ", skipping empty
                // parts; shortDetail is the same without the location.
                final StringBuilder detail = new StringBuilder(entry.sectionLabel);
                if (!location.isEmpty()) {
                    detail.append(" · ").append(location);
                }
                if (!teacher.isEmpty()) {
                    detail.append(" · ").append(teacher);
                }
                entry.detail = detail.toString();
                entry.shortDetail = teacher.isEmpty() ? entry.sectionLabel : entry.sectionLabel + " · " + teacher;
                // An unknown color name gets the blue pair, yet colorName keeps the raw value from
                // the snapshot.
                final int[] colors = paletteFor(item.optString("color", "blue"));
                entry.colorName = item.optString("color", "blue");
                entry.color = colors[0];
                entry.accentColor = colors[1];
                // Row text colors copy the surface palette, so they depend on the palette having
                // been read above.
                entry.textColor = result.primaryTextColor;
                entry.secondaryTextColor = result.secondaryTextColor;
                // The status window runs from the start section's beginning to the end section's
                // ending; an index outside 0 to 63 passes -1, which applyStatus treats as having
                // no status.
                applyStatus(entry, start >= 0 && start < 64 ? starts[start] : -1, end >= 0 && end < 64 ? ends[end] : -1, minuteNow);
                // Every row that is not finished counts, including rows with no status or no
                // times.
                if (entry.status != 1) result.upcomingCount++;
                result.courses.add(entry);
            }
        } catch (Exception error) {
            // Rows added before the failure stay in courses; the stored error flag itself is not
            // changed.
            result.hasData = false;
            result.syncError = true;
            Log.e("KcbWidgetRepository", "snapshot read failed", error);
        }
        return result;
    }

    /**
     * Calculates the next time at which a course of today starts or ends, its starting-soon
     * countdown changes, or the next midnight.
     *
     * @param context application context
     * @param now current timestamp
     * @return next millisecond at which the displayed course state can change
     */
    public static long nextRefreshTime(Context context, long now) {
        // The next local midnight is the latest refresh, so the date label and the weekday filter
        // roll over.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        final Calendar nextDay = (Calendar) calendar.clone();
        nextDay.add(Calendar.DAY_OF_MONTH, 1);
        nextDay.set(Calendar.HOUR_OF_DAY, 0);
        nextDay.set(Calendar.MINUTE, 0);
        nextDay.set(Calendar.SECOND, 0);
        nextDay.set(Calendar.MILLISECOND, 0);
        long earliest = nextDay.getTimeInMillis();
        final String json = preferences(context).getString(KEY_SNAPSHOT, null);
        if (json == null || json.isEmpty()) {
            return earliest;
        }
        try {
            final JSONObject root = new JSONObject(json);
            // No snapshot, an empty snapshot or an out-of-term day all leave midnight as the only
            // refresh.
            if (root.optBoolean("empty", false)) {
                return earliest;
            }
            final int week = weekIndex(
                    root.optString("startDate", ""),
                    root.optInt("totalWeeks", 20),
                    calendar,
                    root.optString("weekStartsOn", "monday")
            );
            if (week == 0) {
                return earliest;
            }
            final int[] starts = new int[64];
            final int[] ends = new int[64];
            Arrays.fill(starts, -1);
            Arrays.fill(ends, -1);
            final JSONArray sectionItems = root.optJSONArray("sections");
            if (sectionItems != null) {
                for (int i = 0; i < sectionItems.length(); i++) {
                    final JSONObject item = sectionItems.getJSONObject(i);
                    final int section = item.optInt("i", 0);
                    if (section > 0 && section < 64) {
                        starts[section] = parseMinutes(item.optString("s", ""));
                        ends[section] = parseMinutes(item.optString("e", ""));
                    }
                }
            }
            final int currentWeekday = dayOfWeekIndex(calendar);
            final JSONArray courseItems = root.optJSONArray("courses");
            if (courseItems != null) {
                for (int i = 0; i < courseItems.length(); i++) {
                    final JSONObject item = courseItems.getJSONObject(i);
                    if (item.optInt("weekday", 0) != currentWeekday || !hasWeek(item.optJSONArray("weeks"), week)) {
                        continue;
                    }
                    final int start = item.optInt("start", 0);
                    final int end = item.optInt("end", start);
                    // A section of 0, outside the table, or without a time gives -1, which
                    // nextBoundary ignores, so such a course adds no candidates.
                    final int startMinute = start > 0 && start < 64 ? starts[start] : -1;
                    final int endMinute = end > 0 && end < 64 ? ends[end] : -1;
                    // The start and the end of each of today's courses are candidate refresh times,
                    // and so is each minute of the 30 before the start, when the countdown shows.
                    for (int minute = startMinute - 30; minute < startMinute; minute++) {
                        earliest = nextBoundary(calendar, now, earliest, minute);
                    }
                    // Example: a course from 480 to 525 minutes checked at 07:40 offers 450 to
                    // 479, 480 and 525; 07:41 is the first after now, so it wins unless something
                    // earlier exists.
                    earliest = nextBoundary(calendar, now, earliest, startMinute);
                    earliest = nextBoundary(calendar, now, earliest, endMinute);
                }
            }
        } catch (Exception error) {
            // On a parse error the earliest boundary found so far, or midnight, is still returned.
            Log.e("KcbWidgetRepository", "refresh boundary read failed", error);
        }
        return earliest;
    }

    /**
     * Every call looks up the same named private preferences file.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static boolean hasWeek(JSONArray weeks, int target) {
        if (weeks == null) return false;
        // Non-integer entries read as -1, which never matches a real week.
        for (int i = 0; i < weeks.length(); i++) if (weeks.optInt(i, -1) == target) return true;
        return false;
    }

    /**
     * Status codes are 0 for none, 1 finished, 2 in progress and 3 starting within 30 minutes.
     * With start 480 and end 525: now 400 gives 0, now 460 gives 3 with 20 minutes left, now 500
     * gives 2 and now 525 gives 1.
     */
    private static void applyStatus(CourseEntry entry, int start, int end, int now) {
        // Periods without a start time or with an end not after the start get no status.
        if (start < 0 || end <= start) {
            entry.status = 0;
            entry.statusText = "";
            return;
        }
        // The end is checked first so a row stays finished from its end minute onward.
        if (now >= end) {
            entry.status = 1;
            entry.statusText = "已结束";
            return;
        }
        if (now >= start) {
            entry.status = 2;
            entry.statusText = "上课中";
            return;
        }
        final int remaining = start - now;
        if (remaining <= 30) {
            entry.status = 3;
            entry.statusText = remaining + "分钟后";
            return;
        }
        entry.status = 0;
        entry.statusText = "";
    }

    /**
     * Returns the main color first and the light accent second; the default branch covers "blue"
     * and any unrecognised name.
     */
    private static int[] paletteFor(String color) {
        switch (color) {
            case "green": return new int[]{Color.parseColor("#2FA389"), Color.parseColor("#D3F3EC")};
            case "yellow": return new int[]{Color.parseColor("#C99A1E"), Color.parseColor("#FDEEC2")};
            case "orange": return new int[]{Color.parseColor("#E08A3C"), Color.parseColor("#FFE7CF")};
            case "purple": return new int[]{Color.parseColor("#7A5CD6"), Color.parseColor("#E4DEFB")};
            case "pink": return new int[]{Color.parseColor("#E0668A"), Color.parseColor("#FFE0E6")};
            case "blue":
            default: return new int[]{Color.parseColor("#3F6FD8"), Color.parseColor("#DBE8FF")};
        }
    }

    private static int readColor(JSONObject object, String name, int def) {
        final String value = object.optString(name, "");
        // Only "#" plus exactly six hex digits is accepted, so "#FFF" or an eight-digit value
        // keeps the default, and parsed colors are always opaque.
        if (!value.matches("#[0-9a-fA-F]{6}")) return def;
        try { return Color.parseColor(value); } catch (IllegalArgumentException ignored) { return def; }
    }

    /**
     * Returns today's 1-based term week, or 0 when the start date is unparseable, today is before
     * the first week, or today is past max(totalWeeks, 1). Example with Monday weeks and a term
     * starting on Wednesday: index 3 moves the start back 2 days to Monday; 9 days after that
     * Monday gives floorDiv(9, 7) + 1 = 2, and one day before it gives floorDiv(-1, 7) + 1 = 0.
     */
    private static int weekIndex(String startDate, int totalWeeks, Calendar today, String weekStartsOn) {
        final Calendar start = parseCalendar(startDate);
        if (start == null) return 0;
        // Move the term start back to the first day of its week.
        final int startWeekday = "sunday".equals(weekStartsOn) ? start.get(Calendar.DAY_OF_WEEK)
                : dayOfWeekIndex(start);
        // For Sunday weeks DAY_OF_WEEK already counts Sunday as 1, so the start moves back to the
        // preceding Sunday; otherwise the Monday=1 index moves it back to Monday.
        start.add(Calendar.DATE, -(startWeekday - 1));
        // Today is cut to local midnight so both sides of the difference are whole dates.
        final Calendar normalizedToday = Calendar.getInstance();
        normalizedToday.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH),
                today.get(Calendar.DATE), 0, 0, 0);
        normalizedToday.set(Calendar.MILLISECOND, 0);
        final long diff = epochDay(normalizedToday) - epochDay(start);
        final int index = (int) (Math.floorDiv(diff, 7L) + 1L);
        return index >= 1 && index <= Math.max(totalWeeks, 1) ? index : 0;
    }

    private static long epochDay(Calendar localDate) {
        // Count civil days in UTC so two local midnights never differ by 23 or 25 hours.
        final Calendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.ROOT);
        // clear() drops time and time-zone leftovers, so the millisecond value is an exact
        // multiple of a day and the division yields a whole day number.
        utc.clear();
        utc.set(localDate.get(Calendar.YEAR), localDate.get(Calendar.MONTH), localDate.get(Calendar.DATE));
        return Math.floorDiv(utc.getTimeInMillis(), 86_400_000L);
    }

    /**
     * Turns minutes since midnight into a timestamp on calendar's day, e.g. 450 becomes 07:30. It
     * is kept only if strictly after now and before the current earliest; values outside 0 to 1439
     * are ignored.
     */
    private static long nextBoundary(Calendar calendar, long now, long currentEarliest, int minutes) {
        if (minutes < 0 || minutes >= 24 * 60) return currentEarliest;
        final Calendar boundary = (Calendar) calendar.clone();
        boundary.set(Calendar.HOUR_OF_DAY, minutes / 60);
        boundary.set(Calendar.MINUTE, minutes % 60);
        boundary.set(Calendar.SECOND, 0);
        boundary.set(Calendar.MILLISECOND, 0);
        final long time = boundary.getTimeInMillis();
        return time > now && time < currentEarliest ? time : currentEarliest;
    }

    /**
     * Expects year-month-day separated by '-', with the month converted to Calendar's 0-based
     * form; missing parts or non-numbers return null.
     */
    private static Calendar parseCalendar(String value) {
        if (value == null || value.isEmpty()) return null;
        try {
            final String[] parts = value.split("-");
            final Calendar result = Calendar.getInstance();
            result.clear();
            result.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
            return result;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * "8:00" gives 480 and "13:45" gives 825; input shorter than four characters, without a colon,
     * or non-numeric gives -1.
     */
    private static int parseMinutes(String value) {
        if (value == null || value.length() < 4 || !value.contains(":")) return -1;
        try {
            final String[] parts = value.split(":");
            return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * Maps Calendar's Sunday=1 numbering to Monday=1 through Sunday=7.
     */
    private static int dayOfWeekIndex(Calendar calendar) {
        final int day = calendar.get(Calendar.DAY_OF_WEEK);
        return day == Calendar.SUNDAY ? 7 : day - 1;
    }

    private static String formatTime(String value) {
        final int minutes = parseMinutes(value);
        // "8:05" becomes "08:05"; an unparseable value is shown unchanged.
        return minutes < 0 ? value : String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60);
    }

}
