/*
 * Turns bare web addresses in plain text into anchor tags whose href is a custom-scheme link
 * carrying an in-app page intent, and joins list items into one string with an optional separator.
 * enableHyperlink runs four regex passes in turn, and each pass reads the output of the one
 * before.
 */
package tv.renvalio.android.misc;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.renvalio.android.ocher.PageActivity;

public class StringUtils {
    final private static String[] HYPER_LINK_PATTERN_STRINGS = new String[] {
            "\\s+((http://[^\\s]*?)|(www[^\\s]*?))\\s+",
            "^((http://[^\\s]*?)|(www[^\\s]*?))\\s+",
            "\\s+((http://[^\\s]*?)|(www[^\\s]*?))$",
            "^((http://[^\\s]*?)|(www[^\\s]*?))$"
    };

    public static String enableHyperlink(String content) {
        // Null and empty input both give "", never null.
        if (TextUtils.isEmpty(content)) {
            return "";
        }

        String text = content;
        for (String hyperLinkPatternString : HYPER_LINK_PATTERN_STRINGS) {
            //Matching urls
            Pattern pattern = Pattern.compile(hyperLinkPatternString, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(text);
            StringBuffer buffer = new StringBuffer();
            while (matcher.find()) {
                try {
                    String urlLink = matcher.group().replaceAll("http://", "").trim();
                    // The page URL is percent-encoded into the intent, and the whole intent is
                    // encoded a second time into the url parameter of the anchor.
                    String jumpUrl = "intent://" + PageActivity.class.getName() + "/?pageUrl=" + URLEncoder.encode("http://" + urlLink, "UTF-8") + "&pageJumpInside=1&title=回到帖子";
                    // Each match is swapped in place, including its leading and trailing
                    // whitespace, and the anchor is wrapped in single spaces.
                    matcher.appendReplacement(buffer, Matcher.quoteReplacement(" <a href=\"" + "renvalio://?url=" + URLEncoder.encode(jumpUrl, "UTF-8") + "\">" + matcher.group() + "</a> "));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            // appendTail copies the text after the last match, and the result becomes the input to
            // the next pattern.
            matcher.appendTail(buffer);
            text = buffer.toString();
        }

        return text;
    }

    public static String implode(List<?> pieces) {
        return implode(pieces, "");
    }

    public static String implode(List<?> pieces, String glue) {
        StringBuilder stringBuilder = new StringBuilder();
        // The glue goes only between items, so ["a","b","c"] with "," gives "a,b,c", and an empty
        // list gives "".
        for (int location = 0; location < pieces.size(); location++) {
            stringBuilder.append(pieces.get(location));
            if (location < pieces.size() - 1)
                stringBuilder.append(glue);
        }

        return stringBuilder.toString();
    }
}
