package com.brimevio.valor;

import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the BBCode tags of player texts ([player]LOGIN[/player], [guild]TAG[/guild],
 * [coord]X,Y[/coord], or the [type=id]text[/type] form) into plain display text, and then into
 * links on the TextView that shows it. A link opens "valor://player/<id>",
 * "valor://guild/<id>" or "valor://coord/<x,y>" with ACTION_VIEW: PlayerDetailsActivity,
 * GuildProfileActivity and CityDetailsActivity take those and read the id with getIdFromUri.
 */
public class Linkifier {

	private static final String SCHEME = "valor";

	private static final Pattern BBCODE = Pattern.compile(
			"\\[(player|guild|coord)(?:=([^\\]]*))?\\](.*?)\\[/\\1\\]", Pattern.DOTALL);

	/**
	 * A tag found in the text, with where its display text sits in the regexed text.
	 */
	private static class Link extends BBCode {
		final int mStart, mEnd;

		Link(String code, String id, String type, int start, int end) {
			super(code, id, type);
			mStart = start;
			mEnd = end;
		}

		String getUri() {
			return SCHEME + "://" + getType() + "/" + Uri.encode(getId(), ",");
		}
	}

	private String mRegexedText;
	private ArrayList<Link> mLinks = new ArrayList<Link>();

	/**
	 * A null text gives "" as display text.
	 */
	public Linkifier(String text) {
		StringBuilder out = new StringBuilder();
		if (text != null) {
			Matcher m = BBCODE.matcher(text);
			int last = 0;
			while (m.find()) {
				out.append(text, last, m.start());
				String code = m.group(3);
				String id = m.group(2) != null && m.group(2).trim().length() > 0 ? m.group(2).trim() : code.trim();
				int start = out.length();
				out.append(code);
				mLinks.add(new Link(code, id, m.group(1), start, out.length()));
				last = m.end();
			}
			out.append(text, last, text.length());
		}
		mRegexedText = out.toString();
	}

	/**
	 * The text with the tags removed, their contents kept.
	 */
	public String getRegexedText() {
		return mRegexedText;
	}

	/**
	 * Adds the links to a view that already shows getRegexedText(). Tag links are placed only
	 * when the view's text is that text. The view is left as it is when there is no link, so a
	 * plain text keeps passing taps to its row.
	 */
	public void linkify(TextView view) {
		CharSequence shown = view.getText();
		if (shown == null)
			return;
		SpannableString text = new SpannableString(shown);
		boolean linked = false;
		if (shown.toString().equals(mRegexedText)) {
			for (Link link : mLinks) {
				if (link.mEnd > link.mStart) {
					text.setSpan(new URLSpan(link.getUri()), link.mStart, link.mEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					linked = true;
				}
			}
		}
		if (linked) {
			view.setText(text);
			view.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	/**
	 * The id that a link carries: "valor://coord/12,34" gives "12,34".
	 */
	public static String getIdFromUri(String uri) {
		if (uri == null)
			return null;
		return Uri.parse(uri).getLastPathSegment();
	}
}
