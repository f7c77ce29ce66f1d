/*
 * Turns one sample log line and a list of marked field spans into an anchored regex that captures
 * those fields. It also detects timestamps using regex/date-format pairs loaded from a JSON file.
 * buildPattern first asks detectTimePattern for a timestamp, adds its span to the positions and
 * sorts them. For each span it then appends a part that skips the text since the previous span,
 * built by detectSpacePattern or a detectPattern overload, followed by a capture group for the
 * span. The timestamp pairs live in a shared static map that loadDefaultFormats must fill before
 * any timestamp can be found.
 */
package com.ixnemex.log;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.util.Logger;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public final class LogPatternDetector {

    /**
     * Key of a span's inclusive start index in the log line; END_POS holds its exclusive end
     * index, since buildPattern passes both straight to substring.
     */
    public static final String START_POS = "start.position";
    public static final String END_POS = "end.position";

    public static final String PATTERN= "pattern";

    public static final String FORMAT = "format";

    public static final String DATE_FORMATTER = "date.formatter";
    private static final Logger LOGGER = new Logger(LogPatternDetector.class, "log", "Log Pattern Detector");
    private static final Pattern WORD_PATTERN = Pattern.compile("[\\w]");
    private static final Pattern ANY_CHAR_PATTERN = Pattern.compile(".");

    private static final Pattern DIGIT_PATTERN = Pattern.compile("(\\d+)");

    /**
     * Timestamp regex, formatter and format string, keyed by the format string and tried in
     * insertion order; empty until loadDefaultFormats runs, so no timestamp is detected before
     * then.
     */
    private static final Map<String, PatternFormat<Pattern, DateTimeFormatter, String>> CUSTOM_PATTERNS = new LinkedHashMap<>();

    private LogPatternDetector() {

    }

    /**
     * Returns the date format of a detected timestamp and, when at least one span was processed,
     * the field list, the sorted positions and the regex prefixed with ^. The positions array
     * passed in is changed: the timestamp span may be appended and the list is sorted. Example
     * without a timestamp: log "a=1 b=22", spans [2,3) and [6,8). The first gap "a=" is copied as
     * \w\= and "1" before a space gives (\d+). The gap " b=" gives \ \w\=, and the last span
     * reaches line end, so the result is ^\w\=(\d+)\ \w\=(.*).
     */
    public static JsonObject buildPattern(final String log, final JsonArray positions) {


        final var result = new JsonObject();

        final var builder = new StringBuilder();

        var positionIndex = 0;

        char specialCharacter = ' ';

        final var specialCharPattern = Pattern.compile("[^\\w\\s]");

        var timestampEndPos = 0;
        String timestampRegex = null;
        int timestampStartPos = 0;

        final var fields = new JsonArray();

        // An empty result means no loaded pattern matched; the timestamp start and end then stay 0
        // and the regex stays null.
        final var timestamp = detectTimePattern(log);

        if (!timestamp.isEmpty()) {
            timestampRegex = timestamp.getString("pattern");
            final var timestampValue = timestamp.getString("timestamp");

            result.put("log.parser.date.time.format", timestamp.getString("format"));

            if (timestampValue != null && !timestampValue.trim().isEmpty()) {
                // Uses the first occurrence of the matched text in the line, which is where the
                // regex matched unless the same text also appears earlier.
                timestampStartPos = log.indexOf(timestampValue);
                timestampEndPos = timestampStartPos + timestampValue.length();
            }

            // the detected timestamp becomes a position of its own unless one already starts there
            final int startPos = timestampStartPos;
            if (positions.stream().noneMatch(item -> JsonObject.mapFrom(item).getInteger(START_POS) == startPos)) {
                positions.add(new JsonObject().put(START_POS, timestampStartPos).put(END_POS, timestampEndPos));
            }
        }

        // Sorting is needed because the loop measures each gap against the previous span's end,
        // and the timestamp span was appended last.
        sort(positions.getList());

        while (positionIndex < positions.size()) {

            // Only a last span that runs to the end of the line is captured with (.*), so trailing
            // text of any shape still matches.
            boolean greedyPattern = positionIndex == positions.size() - 1 && positions.getJsonObject(positionIndex).getInteger(END_POS) == log.length();

            final var startPosition = positions.getJsonObject(positionIndex).getInteger(START_POS);

            // An end equal to the line length would be out of range for charAt, so it is pulled
            // back to the last index; the captured value then takes one extra character to still
            // reach the end.
            final var endPosition = (positions.getJsonObject(positionIndex).getInteger(END_POS) == log.length()) ? log.length() - 1 : positions.getJsonObject(positionIndex).getInteger(END_POS);

            // The character just after the span, or the span's own last character at line end,
            // decides how the capture group stops.
            final var endBoundary = log.charAt(endPosition);

            String capturedValue = "";

            if (positions.getJsonObject(positionIndex).getInteger(END_POS) == log.length()) {
                capturedValue = log.substring(startPosition, endPosition + 1);
            } else {

                capturedValue = log.substring(startPosition, endPosition);

            }
            var pattern = detectPattern(capturedValue, endBoundary);

            // Gap between the previous span's end and this start; for the first span it is start
            // minus one, so a span at index 0 or 1 gets 0.
            final var groupDistance = (positionIndex != 0) ? startPosition - positions.getJsonObject(positionIndex - 1).getInteger(END_POS) : Math.max(startPosition - 1, 0);

            String detectedPattern;
            // Long gaps (over 3 characters) and adjacent spans are skipped by counting separator
            // characters rather than copying the gap's shape, e.g. (?:[^\,]*\,){2} to pass two
            // commas.
            if (groupDistance > 3 || groupDistance == 0) {

                int backTrackerIndex = Math.max(startPosition - 1, 0);

                // The walk looks at no more than 31 characters, counting the limit down from at
                // most 30 to 0.
                var maxBackTrackingLimit = Math.min(backTrackerIndex, 30);

                int previousCapturedPosition = positionIndex != 0 ? positions.getJsonObject(positionIndex - 1).getInteger(END_POS) : 0;

                // walk back (at most 30 chars, not past the previous field) to the nearest special character
                while (maxBackTrackingLimit != -1 && (backTrackerIndex != previousCapturedPosition - 1)) {
                    final var currentCharacter = log.charAt(backTrackerIndex);

                    final var matcher = specialCharPattern.matcher(String.valueOf(currentCharacter));

                    if (matcher.find()) {
                        specialCharacter = matcher.group().charAt(0);
                        break;
                    }

                    backTrackerIndex--;
                    maxBackTrackingLimit--;
                }

                if (specialCharacter != ' ') {

                    // Counts every occurrence of the found separator from the previous span's end
                    // up to and including the found one, so the regex skips exactly that many; the
                    // text between that separator and the span is then copied by shape.
                    detectedPattern = detectPattern(log, specialCharacter, previousCapturedPosition, backTrackerIndex);

                    if (startPosition - backTrackerIndex > 0) {
                        detectedPattern += detectPattern(log.substring(backTrackerIndex + 1, startPosition));
                    }
                } else {

                    // No separator found: skip by counting spaces in the gap, which yields an
                    // empty prefix when there are none, as for adjacent spans.
                    detectedPattern = detectSpacePattern(log, previousCapturedPosition, startPosition);

                }

            } else {

                // Short gaps of 1 to 3 characters are copied character by character as shapes.
                final var substring = log.substring((positionIndex != 0) ? positions.getJsonObject(positionIndex - 1).getInteger(END_POS) : 0, startPosition);

                detectedPattern = detectPattern(substring);

            }

            // A span that exactly matches the detected timestamp is captured with the timestamp
            // regex instead of a shape; the greedy rule below still overrides it for a last span
            // reaching line end.
            if (timestampStartPos == startPosition && timestampEndPos == endPosition && timestampRegex != null && !timestampRegex.trim().isEmpty()) {
                pattern = timestampRegex;
            }

            if (greedyPattern) {
                pattern = "(.*)";
            }

            builder.append(detectedPattern).append(pattern);

            // Reset so the next span's backward walk starts with no separator.
            specialCharacter = ' ';

            positionIndex++;

            // Field names are 1-based because positionIndex was already incremented; the timestamp
            // span is both typed and named timestamp.
            fields.add(new JsonObject().put(com.ixnemex.api.LogParser.LogParserField.TYPE.getName(),
                    ((timestampStartPos == startPosition) && (timestampEndPos == endPosition)) ? "timestamp" : "none").put(com.ixnemex.api.LogParser.LogParserField.VALUE.getName(), capturedValue)
                    .put(com.ixnemex.api.LogParser.LogParserField.NAME.getName(), ((timestampStartPos == startPosition) && (timestampEndPos == endPosition)) ? "timestamp" : "Field " + positionIndex));
        }

        // With no positions at all no regex is returned, only the date format if one was detected.
        if (!builder.isEmpty() && !fields.isEmpty()) {
            result.put("log.parser.fields", fields);
            result.put("log.parser.log.positions", positions);

            result.put(LogEngineConstants.LogParserType.REGEX.getName(), "^" + builder);
        }
        return result;
    }

    /**
     * Builds one capture group. Shape copying is used when the boundary also occurs in the value
     * or is a word character; otherwise an all-digit value gives (\d+) and anything else ([^\X]*)
     * for boundary X, e.g. "GET" before a space gives ([^\ ]*).
     */
    static String detectPattern(final String capturedValue, final char endBoundary) {

        String pattern;

        if (capturedValue.contains(String.valueOf(endBoundary)) || WORD_PATTERN.matcher(String.valueOf(endBoundary)).find()) {
            pattern = detectPattern(capturedValue);
        } else {

            if (DIGIT_PATTERN.matcher(capturedValue).matches()) {
                pattern = "\\d+";
            } else {

                pattern = "[^\\" + endBoundary + "]*";
            }

        }

        return "(" + pattern + ")";
    }

    /**
     * Returns a group that skips one space-terminated run per space found from startPosition
     * (inclusive) to endPosition (exclusive), e.g. two spaces give (?:[^\ ]*\ ){2}; no spaces give
     * an empty string.
     */
    static String detectSpacePattern(final String value,final int startPosition , final int endPosition) {

        final long spaceChars = value.substring(startPosition,endPosition).chars()
                .filter(ch -> ch == ' ')
                .count();

        var pattern = "";

        if (spaceChars > 0) {
            pattern = "(?:[^\\ ]*\\ ){" + spaceChars + "}";
        }

        return pattern;
    }

    /**
     * Same as detectSpacePattern but for specialCharacter and with endPosition inclusive; the
     * character is escaped with a backslash both inside and outside the class.
     */
    static String detectPattern(final String value, final char specialCharacter, final int startPosition, final int endPosition) {
        final long specialChars = value.substring(startPosition, endPosition + 1).chars()
                .filter(ch -> ch == specialCharacter)
                .count();

        var pattern = "";

        if (specialChars > 0) {
            pattern = "(?:[^\\" + specialCharacter + "]*\\" + specialCharacter + "){" + specialChars + "}";
        }

        return pattern;
    }

    /**
     * Copies a value's shape: digits become \d, other word characters \w, anything else is escaped
     * literally, and a run of one class collapses to \d+ or \w+. Example: "ab12-x" gives \w+ for
     * "ab", \d+ for "12", \- and \w, so \w+\d+\-\w. Line terminators are not matched by the dot
     * and are dropped.
     */
    public static String detectPattern(final String value) {

        final var matcher = ANY_CHAR_PATTERN.matcher(value);

        final var builder = new StringBuilder();

        // Starts with an empty token so getLast never fails on the first character.
        final var tokens = new ArrayList<>(List.of(""));

        while (matcher.find()) {

            final var group = matcher.group();

            String token;

            // Digits are tested before word characters because digits also match \w.
            if (group.matches("[\\d]")) {

                token = "\\d";

                if (Objects.equals(tokens.getLast(), "\\d") || Objects.equals(tokens.getLast(), "\\d+")) {
                    tokens.removeLast();
                    token = "\\d+";
                }

            } else if (group.matches("[\\w]")) {
                token = "\\w";

                if (Objects.equals(tokens.getLast(), "\\w") || Objects.equals(tokens.getLast(), "\\w+")) {

                    tokens.removeLast();

                    token = "\\w+";
                }

            } else {
                token = "\\" + matcher.group();
            }
            tokens.add(token);
        }
        for (int tokenIndex = 0; tokens.size() > tokenIndex; tokenIndex++) {
            builder.append(tokens.get(tokenIndex));
        }
        return builder.toString();
    }

    /**
     * Sorts in place by start position, converting each element with mapFrom on every comparison.
     */
    public static void sort(final List<Object> textPositions) {

        textPositions.sort(Comparator.comparing(textPosition -> JsonObject.mapFrom(textPosition).getInteger(START_POS)));

    }

    /**
     * Returns timestamp, format, pattern and formatter of the first loaded pattern whose match
     * parses, or an empty object when none does or an exception is thrown and logged.
     */
    public static JsonObject detectTimePattern(final String text) {

        final var result = new JsonObject();

        try {
            final JsonObject output = detectDateTimePattern(text);

            if (!output.isEmpty()) {
                result.put("timestamp", output.getString("timestamp"));

                result.put("format", output.getString("format"));

                result.put("pattern", output.getString("pattern"));

                result.put(DATE_FORMATTER,output.getValue(DATE_FORMATTER));
            }

        } catch (Exception exception) {
            LOGGER.error(exception);
        }

        return result;
    }

    /**
     * Reads custom-timestamps.json from the current directory on a worker thread and adds each
     * entry to CUSTOM_PATTERNS. A missing file completes with nothing loaded; a bad regex or
     * format fails the task, keeping the entries added before it. Two regexes with the same format
     * keep only the later regex, at the earlier one's place in the order. The completion handler
     * ignores the outcome.
     */
    public static void loadDefaultFormats() {

        Bootstrap.vertx().executeBlocking(future -> {

            try {

                final var file = new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "custom-timestamps.json");

                if (file.exists()) {
                    final var timestampPatterns = new JsonObject(Files.readString(file.toPath(), StandardCharsets.UTF_8));

                    // keys are regexes, values are the matching date-time formats
                    for (Map.Entry<String, Object> entry : timestampPatterns) {
                        CUSTOM_PATTERNS.put(entry.getValue().toString(), new PatternFormat<>(Pattern.compile(entry.getKey()), DateTimeFormat.forPattern(entry.getValue().toString()), entry.getValue().toString()));
                    }
                }

                future.complete();

            } catch (Exception exception) {

                LOGGER.error(exception);

                future.fail(exception);
            }

        }, result -> {
        });
    }

    /**
     * Tries each loaded pattern in order; only the first match of each regex is parsed, and a
     * match the formatter rejects is logged before the next pattern is tried.
     */
    private static JsonObject detectDateTimePattern(final String value) {

        final var result = new JsonObject();

        for (final Map.Entry<String, PatternFormat<Pattern, DateTimeFormatter, String>> item : CUSTOM_PATTERNS.entrySet()) {

            final var matcher = item.getValue().regex().matcher(value);

            if (matcher.find()) {
                try {

                    item.getValue().dateFormatter().parseDateTime(matcher.group(0).trim());

                    result.put(PATTERN, item.getValue().regex().pattern());

                    result.put(FORMAT, item.getValue().format());

                    result.put("timestamp", matcher.group(0).trim());

                    result.put(DATE_FORMATTER,item.getValue().dateFormatter());

                    return result;
                } catch (UnsupportedOperationException | IllegalArgumentException exception) {
                    LOGGER.error(exception);
                }
            }
        }
        return result;
    }

    /**
     * Holder for a compiled regex, its date formatter and the format string it was built from.
     */
    record PatternFormat<R, D, F>(R regex, D dateFormatter, F format) {
    }
}
