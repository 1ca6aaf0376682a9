package com.syvetia.gomel.andy.chat.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.syvetia.gomel.andy.chat.R;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The emoticons of the chat: the text each one is typed as, and the image shown for that text.
 */
public class Emoticon {

	/**
	 * Image resource to the quoted pattern of its text. Longer texts come first, so that ">:(" is
	 * shown as one image and not as ">" and ":(".
	 */
	private static final Map<Integer, Pattern> EMOTICONS = new LinkedHashMap<Integer, Pattern>();

	static {
		// Insertion order is match order, since the map is a LinkedHashMap. Texts that contain a
		// shorter one, like ":'(" and "O:)", must stay above it.
		add(R.drawable.st_angry, ">:(");
		add(R.drawable.st_angel, "O:)");
		add(R.drawable.st_cry, ":'(");
		add(R.drawable.st_grin, ":-D");
		add(R.drawable.st_half, ":-/");
		add(R.drawable.st_eyebrow, ":-?");
		add(R.drawable.st_oops, ":-O");
		add(R.drawable.st_cool, "B-)");
		add(R.drawable.st_idea, "*idea*");
		add(R.drawable.st_rofl, "*rofl*");
		add(R.drawable.st_yes, "(y)");
		add(R.drawable.st_no, "(n)");
		add(R.drawable.st_smile, ":)");
		add(R.drawable.st_bigsmile, ":D");
		add(R.drawable.st_wink, ";)");
		add(R.drawable.st_frown, ":(");
		add(R.drawable.st_shy, ":$");
		add(R.drawable.st_goofy, "%)");
		add(R.drawable.st_tongue, ":P");
	}

	private static void add(final int resId, final String text) {
		// Quoting makes "(", ")", "*", "?" and "$" match literally rather than as regex syntax.
		EMOTICONS.put(resId, Pattern.compile(Pattern.quote(text)));
	}

	/**
	 * Returns the quoted pattern of the emoticon's text, or null for an image that is no emoticon.
	 */
	public static Pattern getPattern(final Integer resId) {
		return EMOTICONS.get(resId);
	}

	/**
	 * Returns the text with each emoticon shown as its image.
	 */
	public static Spannable getSmiledText(final Context context, final String text) {
		// The text must not be null.
		Spannable spannable = new SpannableString(text);
		for (Map.Entry<Integer, Pattern> entry : EMOTICONS.entrySet()) {
			Matcher matcher = entry.getValue().matcher(text);
			while (matcher.find()) {
				// A match overlapping an image already placed by an earlier entry is skipped, so
				// ":(" inside ">:(" adds no second image.
				if (spannable.getSpans(matcher.start(), matcher.end(), ImageSpan.class).length == 0) {
					spannable.setSpan(new ImageSpan(context, entry.getKey()), matcher.start(), matcher.end(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		return spannable;
	}
}
