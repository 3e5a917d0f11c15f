/*
 * Rewrites dates between the API form (year-month-day, optionally with hour and minute) and the
 * display form (day/month/year). `isField` names the keys holding dates, and `dateOnly` names the
 * subset without a time. `display` changes every embedded API date in a text, while `toApi`
 * changes only a leading display date.
 */
package com.soldedex.gestion;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DateFormats {
    private DateFormats() {}

    public static boolean isField(String key) {
        return Arrays.asList("start_at", "end_at", "next_session_at", "started_on", "expected_end_on", "completion_date").contains(key);
    }

    public static boolean dateOnly(String key) { return Arrays.asList("started_on", "expected_end_on", "completion_date").contains(key); }

    public static String display(String value) {
        if (value == null) return "";
        // The lookarounds skip digits that are part of a word, a path or a longer hyphenated run.
        // Seconds are accepted but dropped, so "YYYY-MM-DD HH:mm:ss" becomes "DD/MM/YYYY HH:mm".
        Matcher match = Pattern.compile("(?<![\\w/])([0-9]{4})-([0-9]{2})-([0-9]{2})(?:[ T]([0-9]{2}):([0-9]{2})(?::[0-9]{2})?)?(?![\\w/-])").matcher(value);
        StringBuffer result = new StringBuffer();
        while (match.find()) {
            String time = match.group(4) == null ? "" : " " + match.group(4) + ":" + match.group(5);
            match.appendReplacement(result, Matcher.quoteReplacement(match.group(3) + "/" + match.group(2) + "/" + match.group(1) + time));
        }
        match.appendTail(result);
        return result.toString();
    }

    public static String toApi(String value) {
        if (value == null) return "";
        String text = value.trim();
        // Only the leading day/month/year is reordered, and any tail such as " HH:mm" is kept
        // verbatim. Other text comes back trimmed but otherwise unchanged. Day and month values
        // are not range-checked.
        Matcher match = Pattern.compile("^([0-9]{2})/([0-9]{2})/([0-9]{4})(.*)$").matcher(text);
        return match.matches() ? match.group(3) + "-" + match.group(2) + "-" + match.group(1) + match.group(4) : text;
    }
}
