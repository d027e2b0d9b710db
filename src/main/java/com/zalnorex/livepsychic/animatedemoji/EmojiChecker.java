/*
 * Decides whether a message is exactly one animated emoji and, if it is, turns it into hexadecimal
 * code points. Both public methods normalise first, by trimming and removing variation selectors,
 * so the check and the conversion see the same string.
 */
package com.zalnorex.livepsychic.animatedemoji;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Knows the emoji that have an animation. A message that is exactly one of them is sent as an
 * animated emoji: its code point in hexadecimal (for example "1f602"), which the server turns
 * into the animation.
 */
public final class EmojiChecker {

    /** The animated emoji, in the order the popup shows them. */
    public static final List<String> ANIMATED_EMOJI = Collections.unmodifiableList(Arrays.asList(
            "\uD83D\uDE00", "\uD83D\uDE02", "\uD83D\uDE0A", "\uD83D\uDE0D", "\uD83D\uDE2E", "\uD83D\uDE22",
            "\uD83D\uDE21", "\uD83D\uDC4D", "\uD83D\uDE4F", "\u2764", "\uD83D\uDD25", "\uD83C\uDF89",
            "\u2728", "\uD83C\uDF19", "\u2B50", "\uD83D\uDD2E"));

    /** Emoji presentation selector: "❤️" and "❤" are the same emoji. */
    private static final String VARIATION_SELECTOR = "\uFE0F";

    /**
     * Private, so the class is never instantiated.
     */
    private EmojiChecker() {
    }

    /** Whether the text, apart from surrounding blanks, is one animated emoji and nothing else. */
    public static boolean isSingleAnimatedEmoji(String text) {
        // Matching is exact after normalising. Two emoji, or an emoji with text, are not found,
        // and null gives false.
        return text != null && ANIMATED_EMOJI.contains(normalize(text));
    }

    /**
     * The emoji's code points in lower-case hexadecimal joined by "-" ("1f602"); null for text
     * that is not a single animated emoji.
     */
    public static String getUnicodePoint(String text) {
        if (!isSingleAnimatedEmoji(text)) {
            return null;
        }
        String emoji = normalize(text);
        StringBuilder codePoints = new StringBuilder();
        // Steps by Character.charCount, so a surrogate pair counts as one code point and yields
        // one hex group, not two.
        for (int i = 0; i < emoji.length(); i += Character.charCount(emoji.codePointAt(i))) {
            if (codePoints.length() > 0) {
                codePoints.append('-');
            }
            // toHexString gives lower-case digits with no padding.
            codePoints.append(Integer.toHexString(emoji.codePointAt(i)));
        }
        return codePoints.toString();
    }

    private static String normalize(String text) {
        // trim drops only characters up to U+0020, so a no-break space around the emoji still
        // prevents a match. Every selector is removed, not just a trailing one.
        return text.trim().replace(VARIATION_SELECTOR, "");
    }
}
