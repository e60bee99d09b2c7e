/*
 * Keeps a size-bounded text summary of exit events on disk, and makes reads and appends take turns
 * across threads and processes. appendEvent and readLocked run their work inside withFileLock,
 * which holds a JVM-wide monitor and then an exclusive lock on a separate lock file. Reading
 * parses a header line plus tab-separated event lines and keeps what selectRecentEvents returns.
 * It rewrites or deletes the file when the file had no header, had bad lines or lost events.
 * Writing escapes fields, caps line and file size, and replaces the summary through a temporary
 * file. A truncation flag travels in the header and in SummaryResult, so earlier losses stay
 * reported.
 */
package com.pelvania.hybrid;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

abstract class DiagnosticSummaryFile {
  /**
   * Guards the file lock inside one JVM: taking an overlapping FileChannel lock twice in the same
   * JVM throws rather than waits, so threads queue on this monitor before asking for the OS lock.
   */
  private static final Object LOCK = new Object();

  /**
   * Reads without taking the lock, although readFile may still rewrite or delete the file;
   * appendEvent and readLocked call it under the lock.
   */
  static SummaryResult readSummary(File file, long nowEpochMs) throws IOException {
    return readFile(file, nowEpochMs);
  }

  /**
   * Writes exactly the given events without locking; an empty list with no truncation deletes the
   * file instead.
   */
  static void writeSummary(File file, List<FeedbackDiagnostics.ExitEvent> events,
      boolean truncated) throws IOException {
    writeFile(file, events, truncated);
  }

  /**
   * Work to run while both the monitor and the file lock are held; withFileLock passes its return
   * value back to the caller.
   */
  private interface LockedAction {
    Object run() throws IOException;
  }

  /**
   * Read-modify-write under the lock: loads the current summary (which may itself trim and rewrite
   * it), adds the event, applies the recent-event selection again and writes the result, so
   * appenders that share the lock file do not overwrite each other's events.
   */
  static void appendEvent(final File summaryFile, final File lockFile, final long nowEpochMs,
      final FeedbackDiagnostics.ExitEvent event) throws IOException {
    withFileLock(lockFile, new LockedAction() {
      @Override
      public Object run() throws IOException {
        SummaryResult current = readSummary(summaryFile, nowEpochMs);
        List<FeedbackDiagnostics.ExitEvent> next = new ArrayList<>(current.events());
        next.add(event);
        FeedbackDiagnostics.EventSelection selected =
            FeedbackDiagnostics.selectRecentEvents(nowEpochMs, next);
        // Truncation is sticky: if either the stored summary or the new selection reports dropped
        // events, the rewritten header says h1\t1.
        writeSummary(summaryFile, selected.getEvents(),
            current.truncated() || selected.isTruncated());
        return null;
      }
    });
  }

  /**
   * Takes the lock because reading can rewrite or delete the summary as a side effect.
   */
  static SummaryResult readLocked(final File summaryFile, File lockFile,
      final long nowEpochMs) throws IOException {
    return (SummaryResult) withFileLock(lockFile, new LockedAction() {
      @Override
      public Object run() throws IOException {
        return readSummary(summaryFile, nowEpochMs);
      }
    });
  }

  /**
   * A missing file gives an empty, untruncated result; a file over 131072 bytes is deleted and
   * reported as truncated. Otherwise each line is read byte by byte, capped at 4096 bytes and
   * passed to processLine, and the parsed events then go through selectRecentEvents.
   */
  private static SummaryResult readFile(File file, long nowEpochMs) throws IOException {
    if (!file.exists()) return new SummaryResult(Collections.<FeedbackDiagnostics.ExitEvent>emptyList(), false);
    if (file.length() > 131072L) {
      deleteFile(file);
      return new SummaryResult(Collections.<FeedbackDiagnostics.ExitEvent>emptyList(), true);
    }
    List<FeedbackDiagnostics.ExitEvent> events = new ArrayList<>();
    boolean parseTruncated = false;
    boolean headerTruncated = false;
    // One-element arrays let processLine update the event-line count, whether a header was seen,
    // and the stored truncation flag.
    int[] parsedCount = new int[1];
    boolean[] headerSeen = new boolean[1];
    boolean[] persistedHeaderTruncated = new boolean[1];
    try (FileInputStream in = new FileInputStream(file)) {
      ByteArrayOutputStream line = new ByteArrayOutputStream();
      boolean lineTooLong = false;
      long total = 0;
      int next;
      while ((next = in.read()) != -1) {
        total++;
        // Checked again while reading, since the bytes actually read may exceed the length checked
        // above.
        if (total > 131072L) {
          deleteFile(file);
          return new SummaryResult(Collections.<FeedbackDiagnostics.ExitEvent>emptyList(), true);
        }
        // A newline ends the line: processLine ignores an empty line and counts an overlong one as
        // truncation.
        if (next == '\n') {
          parseTruncated |= processLine(line, lineTooLong, events, parsedCount,
              headerSeen, persistedHeaderTruncated);
          line.reset();
          lineTooLong = false;
        } else if (!lineTooLong) {
          // Overlong lines are skipped up to the next newline and reported as truncation.
          if (line.size() >= 4096) {
            lineTooLong = true;
            parseTruncated = true;
          } else {
            line.write(next);
          }
        }
      }
      // A final line without a trailing newline is still processed.
      if (line.size() > 0 || lineTooLong) {
        parseTruncated |= processLine(line, lineTooLong, events, parsedCount,
            headerSeen, persistedHeaderTruncated);
      }
      headerTruncated = persistedHeaderTruncated[0];
    }
    FeedbackDiagnostics.EventSelection selection =
        FeedbackDiagnostics.selectRecentEvents(nowEpochMs, events);
    boolean truncated = parseTruncated || headerTruncated || selection.isTruncated();
    // A missing header forces a rewrite even when nothing was lost, so the file gains a header; if
    // there are no events and no truncation, writeFile deletes it instead.
    boolean needsWrite = !headerSeen[0] || parseTruncated || selection.isTruncated();
    if (needsWrite) {
      // When damaged lines left nothing to keep and the header did not already say truncated, the
      // file is deleted; this call still returns truncated, but that flag is not stored anywhere.
      if (selection.getEvents().isEmpty() && parseTruncated && !headerTruncated) {
        deleteFile(file);
      } else {
        writeFile(file, selection.getEvents(), truncated);
      }
    }
    return new SummaryResult(selection.getEvents(), truncated);
  }

  /**
   * Returns true when the line counts as truncation: an overlong line, a malformed h1 header, a
   * line past the 40-line limit, or a line that parseLine rejects. Empty lines return false and
   * are not counted.
   */
  private static boolean processLine(ByteArrayOutputStream line, boolean lineTooLong,
      List<FeedbackDiagnostics.ExitEvent> events, int[] parsedCount, boolean[] headerSeen,
      boolean[] headerTruncated) {
    if (lineTooLong) return true;
    if (line.size() == 0) return false;
    String text = new String(line.toByteArray(), StandardCharsets.US_ASCII);
    // Strips a trailing carriage return so that CRLF line endings parse.
    if (text.endsWith("\r")) text = text.substring(0, text.length() - 1);
    // A header is recognised only before any event line has been seen; a later h1 line falls
    // through to parseLine, whose v1 check rejects it.
    if (!headerSeen[0] && events.isEmpty() && parsedCount[0] == 0 && text.startsWith("h1\t")) {
      if ("h1\t0".equals(text) || "h1\t1".equals(text)) {
        headerSeen[0] = true;
        headerTruncated[0] = "h1\t1".equals(text);
        return false;
      }
      return true;
    }
    // parsedCount counts every event line tried, valid or not, so at most 40 lines are parsed and
    // each line after that marks truncation.
    if (parsedCount[0] >= 40) return true;
    parsedCount[0]++;
    FeedbackDiagnostics.ExitEvent event = parseLine(text);
    if (event == null) return true;
    events.add(event);
    return false;
  }

  /**
   * Runs the action while holding the JVM-wide monitor and an exclusive lock on lockFile, creating
   * the lock file's directory first. channel.lock() blocks until other processes release their
   * lock. Try-with-resources releases the lock, channel and file in reverse order, including when
   * the action throws.
   */
  private static Object withFileLock(File lockFile, LockedAction action) throws IOException {
    File parent = lockFile.getParentFile();
    if (parent == null || (!parent.exists() && !parent.mkdirs())) {
      throw new IOException("diagnostic lock directory unavailable");
    }
    synchronized (LOCK) {
      try (RandomAccessFile raf = new RandomAccessFile(lockFile, "rw");
          FileChannel channel = raf.getChannel();
          FileLock lock = channel.lock()) {
        return action.run();
      }
    }
  }

  /**
   * Writes the header and then as many formatted events as fit, in list order. With no events and
   * no truncation, the file is deleted rather than left holding only a header.
   */
  private static void writeFile(File file, List<FeedbackDiagnostics.ExitEvent> events,
      boolean truncated) throws IOException {
    if (events.isEmpty() && !truncated) {
      deleteFile(file);
      return;
    }
    File parent = file.getParentFile();
    if (parent == null || (!parent.exists() && !parent.mkdirs())) {
      throw new IOException("diagnostic directory unavailable");
    }
    // Written to a temporary file first and then renamed over the summary.
    File temp = File.createTempFile("kcb-diagnostics-", ".tmp", parent);
    try {
      try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
          new FileOutputStream(temp), StandardCharsets.US_ASCII))) {
        out.write(truncated ? "h1\t1" : "h1\t0");
        out.write('\n');
        // Counts the header's four characters plus its newline; all output is ASCII, so characters
        // equal bytes.
        long bytes = 5;
        for (FeedbackDiagnostics.ExitEvent event : events) {
          String line = formatLine(event);
          // A line that formatLine cannot fit, or one that would push the file past 131072 bytes,
          // ends the loop, so it and every later event are dropped and the header already written
          // is not changed.
          if (line == null || bytes + line.length() + 1L
              > 131072L) break;
          out.write(line);
          out.write('\n');
          bytes += line.length() + 1L;
        }
      }
      // If the rename fails, an IOException is thrown; the finally block removes the temporary
      // file, or schedules its removal at exit if deletion fails.
      if (!temp.renameTo(file)) {
        throw new IOException("diagnostic summary replacement failed");
      }
    } finally {
      if (temp.exists() && !temp.delete()) temp.deleteOnExit();
    }
  }

  /**
   * Parses a v1 line of nine tab-separated fields: timestamp, type, reason, PSS, RSS, importance,
   * frames and a 0/1 truncation flag. The -1 split limit keeps trailing empty fields, so the count
   * is exact. Any rejected field returns null. Empty PSS, RSS and importance become null, while an
   * empty timestamp rejects the line.
   */
  private static FeedbackDiagnostics.ExitEvent parseLine(String line) {
    String[] parts = line.split("\\t", -1);
    if (parts.length != 9 || !"v1".equals(parts[0])) return null;
    Long timestamp = parseLong(parts[1], false);
    String type = unescapeField(parts[2], 160);
    String reason = unescapeField(parts[3], 40);
    Long pss = parseLong(parts[4], true);
    Long rss = parseLong(parts[5], true);
    Long importance = parseLong(parts[6], true);
    // PSS and RSS must not be negative, and importance must fit a non-negative int.
    if (timestamp == null || type == null || reason == null || (pss != null && pss < 0L)
        || (rss != null && rss < 0L) || (importance != null && (importance < 0L
        || importance > Integer.MAX_VALUE))) return null;
    List<FeedbackDiagnostics.StackFrame> frames = new ArrayList<>();
    boolean truncated = "1".equals(parts[8]);
    if (!truncated && !"0".equals(parts[8])) return null;
    // Frames are ';'-separated class,method,line triples; only the first four are kept, and a
    // fifth item marks the event truncated without being parsed.
    if (!parts[7].isEmpty()) {
      for (String item : parts[7].split(";", -1)) {
        if (frames.size() >= 4) {
          truncated = true;
          break;
        }
        String[] fields = item.split(",", -1);
        if (fields.length != 3) return null;
        String className = unescapeField(fields[0], 180);
        String methodName = unescapeField(fields[1], 100);
        Long lineNumber = parseLong(fields[2], false);
        if (className == null || methodName == null || lineNumber == null
            || lineNumber < Integer.MIN_VALUE
            || lineNumber > Integer.MAX_VALUE) return null;
        FeedbackDiagnostics.StackFrame frame = FeedbackDiagnostics.StackFrame.create(
            className, methodName, lineNumber.intValue());
        if (frame == null) return null;
        frames.add(frame);
      }
    }
    // An empty type field means a null exception type, matching formatLine, which writes a null
    // type as an empty field.
    return FeedbackDiagnostics.ExitEvent.create(
        type.isEmpty() ? null : type,
        frames,
        reason,
        timestamp,
        pss,
        rss,
        importance == null ? null : importance.intValue(),
        truncated);
  }

  /**
   * Builds one v1 line of at most 4096 characters, or returns null when the escaped type or reason
   * would push the builder past 4094 characters. Frames beyond four, or frames that would leave no
   * room for the final tab and flag, are skipped and set the truncation flag. Because the loop
   * continues rather than stops, a later, shorter frame may still fit.
   */
  private static String formatLine(FeedbackDiagnostics.ExitEvent event) {
    StringBuilder out = new StringBuilder();
    out.append("v1\t").append(event.timestamp).append('\t');
    if (!appendEscaped(out, event.exceptionType, 4094)) return null;
    out.append('\t');
    if (!appendEscaped(out, event.exitReason, 4094)) return null;
    out.append('\t').append(event.pssKb == null ? "" : event.pssKb);
    out.append('\t').append(event.rssKb == null ? "" : event.rssKb);
    out.append('\t').append(event.processImportance == null ? "" : event.processImportance);
    out.append('\t');
    boolean truncated = event.truncated;
    int included = 0;
    for (FeedbackDiagnostics.StackFrame frame : event.appLocations) {
      // Example: a first frame a.B,run,42 costs 0 + 3 + 1 + 3 + 1 + 2 = 10 characters; the +2
      // below reserves room for the closing tab and flag digit.
      int entryLength = (included == 0 ? 0 : 1)
          + escapedLength(frame.className) + 1 + escapedLength(frame.methodName)
          + 1 + String.valueOf(frame.lineNumber).length();
      if (included >= 4
          || out.length() + entryLength + 2 > 4096) {
        truncated = true;
        continue;
      }
      if (included > 0) out.append(';');
      appendEscaped(out, frame.className, 4094);
      out.append(',');
      appendEscaped(out, frame.methodName, 4094);
      out.append(',').append(frame.lineNumber);
      included++;
    }
    out.append('\t').append(truncated ? '1' : '0');
    // Keeps each line within the 4096 bytes that readFile accepts before a newline.
    if (out.length() > 4096) return null;
    return out.toString();
  }

  /** Appends the value with unsafe characters written as '%' and four hex digits. */
  private static boolean appendEscaped(StringBuilder out, String value, int maxChars) {
    // A null value writes nothing and succeeds. maxChars limits the builder's total length after
    // appending, not just this value. Example: a builder of 4090 characters plus "a b" (1 + 5 + 1
    // = 7) would reach 4097, which is over 4094, so nothing is appended and false is returned.
    if (value == null) return true;
    int expected = out.length() + escapedLength(value);
    if (expected > maxChars) return false;
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (isSafeChar(c)) out.append(c);
      else {
        out.append('%');
        // Example: a space, 0x20, becomes %0020, five characters, which matches escapedLength.
        out.append(String.format("%04x", (int) c));
      }
    }
    return true;
  }

  /**
   * Computes the escaped length (one for a safe char, five for any other) so limits can be checked
   * before anything is appended.
   */
  private static int escapedLength(String value) {
    if (value == null) return 0;
    int length = 0;
    for (int i = 0; i < value.length(); i++) {
      length += isSafeChar(value.charAt(i)) ? 1 : 5;
    }
    return length;
  }

  /**
   * Only ASCII letters, digits and . _ $ - pass unescaped; tab, comma, semicolon and newline are
   * always escaped, so field contents cannot break the line format.
   */
  private static boolean isSafeChar(char c) {
    return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
        || (c >= '0' && c <= '9') || c == '.' || c == '_' || c == '$' || c == '-';
  }

  /**
   * Reverses appendEscaped. Returns null for a raw unsafe character, for a '%' without four
   * following characters, for four characters that Integer.parseInt cannot read as hex, or for a
   * result longer than maxChars. Example: "a%0020b" decodes to "a b"; "a%002" has only three
   * characters after '%' and returns null.
   */
  private static String unescapeField(String value, int maxChars) {
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '%') {
        if (i + 4 >= value.length()) return null;
        try {
          out.append((char) Integer.parseInt(value.substring(i + 1, i + 5), 16));
          i += 4;
        } catch (NumberFormatException ignored) {
          return null;
        }
      } else if (isSafeChar(c)) {
        out.append(c);
      } else {
        return null;
      }
      // Checked after every appended character, so decoding stops as soon as the limit is passed.
      if (out.length() > maxChars) return null;
    }
    return out.toString();
  }

  /**
   * Returns null for an empty or unparsable value; each caller decides whether null is acceptable.
   */
  private static Long parseLong(String value, boolean allowEmpty) {
    if (value.isEmpty()) return null;
    try {
      return Long.valueOf(value);
    } catch (NumberFormatException ignored) {
      return null;
    }
  }

  /**
   * A missing file counts as deleted; a file that exists but cannot be removed throws.
   */
  private static void deleteFile(File file) throws IOException {
    if (file.exists() && !file.delete()) {
      throw new IOException("diagnostic summary cleanup failed");
    }
  }

  /**
   * Result of a read: the events kept and whether any were dropped now or earlier. The list is
   * stored as given.
   */
  static final class SummaryResult {
    private final List<FeedbackDiagnostics.ExitEvent> events;
    private final boolean truncated;

    SummaryResult(List<FeedbackDiagnostics.ExitEvent> events, boolean truncated) {
      this.events = events;
      this.truncated = truncated;
    }

    List<FeedbackDiagnostics.ExitEvent> events() { return events; }

    boolean truncated() { return truncated; }
  }
}
