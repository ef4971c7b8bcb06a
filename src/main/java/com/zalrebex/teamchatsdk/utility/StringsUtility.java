package com.zalrebex.teamchatsdk.utility;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Text helpers for smart-message values.
 */
public class StringsUtility {

    private static final Pattern HTML_CODE = Pattern.compile("&(#(\\d{1,6})|#[xX]([0-9a-fA-F]{1,5})|quot|amp|lt|gt|apos);");

    /**
     * Turns the characters that would break a hand-built JSON string or the rendered HTML
     * (quote, backslash, angle brackets, line breaks, tab) into HTML character codes. '&' is left
     * alone, so escaping an escaped value changes nothing. reverseEscapeHTMLCodes undoes it.
     *
     * @return null for null
     */
    public static String escapeString(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"':
                    escaped.append("&quot;");
                    break;
                case '\\':
                    escaped.append("&#92;");
                    break;
                case '<':
                    escaped.append("&lt;");
                    break;
                case '>':
                    escaped.append("&gt;");
                    break;
                case '\n':
                case '\r':
                case '\t':
                    escaped.append("&#").append((int) c).append(';');
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Decodes HTML character codes (decimal, hex, and &amp;quot; &amp;amp; &amp;lt; &amp;gt;
     * &amp;apos;) back into characters.
     *
     * @return null for null
     */
    public static String reverseEscapeHTMLCodes(String value) {
        if (value == null) {
            return null;
        }
        Matcher matcher = HTML_CODE.matcher(value);
        StringBuffer decoded = new StringBuffer(value.length());
        while (matcher.find()) {
            String name = matcher.group(1);
            String replacement;
            if (matcher.group(2) != null) {
                replacement = new String(Character.toChars(Integer.parseInt(matcher.group(2))));
            } else if (matcher.group(3) != null) {
                replacement = new String(Character.toChars(Integer.parseInt(matcher.group(3), 16)));
            } else if (name.equals("quot")) {
                replacement = "\"";
            } else if (name.equals("amp")) {
                replacement = "&";
            } else if (name.equals("lt")) {
                replacement = "<";
            } else if (name.equals("gt")) {
                replacement = ">";
            } else {
                replacement = "'";
            }
            matcher.appendReplacement(decoded, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(decoded);
        return decoded.toString();
    }

    /**
     * @return true when the whole value matches the validator's regular expression; a pattern
     * that does not compile is logged and does not fail the value
     */
    public static boolean validateStringWithPattern(String value, String regex) {
        try {
            return Pattern.compile(regex).matcher(value).matches();
        } catch (PatternSyntaxException e) {
            DebugUtility.printStackTrace(e);
            return true;
        }
    }
}
