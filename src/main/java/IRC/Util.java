package IRC;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String, time and mode helpers shared by the protocol classes and the applet.
 */
public class Util {

	private static SimpleDateFormat dateformat;

	// A web address ends at white space, a control character, a quote or an angle bracket.
	private static final Pattern LINK = Pattern.compile("https?://[^\\s<>\"\\x00-\\x1f]+");

	// mIRC bold, colour with its optional foreground[,background] digits, plain, reverse and underline.
	private static final Pattern MIRC = Pattern.compile("\002|\003(\\d\\d?(,\\d\\d?)?)?|\017|\026|\037");

	/**
	 * Sets up what later calls rely on: the date format of unixtimeToString.
	 */
	public static void initialize() {
		dateformat = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy");
	}

	/**
	 * The pieces between the delimiters, in order; an empty piece is null, so a trailing
	 * delimiter gives a last null entry.
	 */
	public static String[] split(String s, String delim) {
		String[] pieces = s.split(Pattern.quote(delim), -1);
		for (int i = 0; i < pieces.length; i++) {
			if (pieces[i].equals(""))
				pieces[i] = null;
		}
		return pieces;
	}

	public static String join(String sep, String[] a) {
		return join(0, sep, a);
	}

	/**
	 * Joins the entries from index 'from' on, skipping null and empty ones.
	 */
	public static String join(int from, String sep, String[] a) {
		StringBuffer result = new StringBuffer();
		for (int i = from; i < a.length; i++) {
			if (a[i] != null && !a[i].equals("")) {
				if (result.length() > 0)
					result.append(sep);
				result.append(a[i]);
			}
		}
		return result.toString();
	}

	public static int compare(String a, String b) {
		return Integer.signum(a.compareToIgnoreCase(b));
	}

	/**
	 * A sorted copy, by name ignoring case, with the free (null) slots last.
	 */
	public static User[] sortItemsAlphabetically(User[] users) {
		User[] sorted = users.clone();
		Arrays.sort(sorted, Comparator.nullsLast(
				Comparator.comparing(User::getName, String.CASE_INSENSITIVE_ORDER)));
		return sorted;
	}

	public static long unixtime() {
		return System.currentTimeMillis() / 1000;
	}

	public static String unixtimeToString(String seconds) {
		return dateformat.format(new Date(Long.parseLong(seconds) * 1000));
	}

	/**
	 * Breaks the text at spaces into lines of at most width characters; a longer word stays
	 * whole on its own line.
	 */
	public static String wordWrap(String text, int width) {
		StringBuffer result = new StringBuffer();
		int linelength = 0;
		String[] words = split(text, " ");
		for (int i = 0; i < words.length; i++) {
			if (words[i] == null)
				continue;
			if (linelength > 0 && linelength + 1 + words[i].length() > width) {
				result.append("\n");
				linelength = 0;
			} else if (linelength > 0) {
				result.append(" ");
				linelength++;
			}
			result.append(words[i]);
			linelength += words[i].length();
		}
		return result.toString();
	}

	/**
	 * Escapes angle brackets so the text shows as text, and makes each web address a link.
	 * Entities such as &amp;lt; are left as they are.
	 */
	public static String filterHTML(String s) {
		StringBuffer result = new StringBuffer();
		Matcher m = LINK.matcher(s);
		int last = 0;
		while (m.find()) {
			result.append(escapeBrackets(s.substring(last, m.start())));
			result.append("<a href=\"" + m.group() + "\">" + m.group() + "</a>");
			last = m.end();
		}
		result.append(escapeBrackets(s.substring(last)));
		return result.toString();
	}

	private static String escapeBrackets(String s) {
		return replaceStringByString(replaceStringByString(s, "<", "&lt;"), ">", "&gt;");
	}

	public static String filterMircAttributes(String s) {
		return MIRC.matcher(s).replaceAll("");
	}

	/**
	 * One Mode per flag letter of e.g. "+ov-v"; the flags that take an argument take the next
	 * word of args in order (l only when it is added). Unused slots at the end are null.
	 */
	public static Mode[] modeParser(String flags, String args) {
		Mode[] modes = new Mode[flags.length()];
		String[] words = split(args, " ");
		int word = 0;
		int j = 0;
		boolean add = true;
		for (int i = 0; i < flags.length(); i++) {
			char c = flags.charAt(i);
			if (c == '+' || c == '-') {
				add = (c == '+');
			} else if ("ohvbeIk".indexOf(c) > -1 || (c == 'l' && add)) {
				modes[j++] = new Mode(add, c, word < words.length ? words[word++] : null);
			} else {
				modes[j++] = new Mode(add, c);
			}
		}
		return modes;
	}

	public static String replaceCharByString(String s, char c, String r) {
		return replaceStringByString(s, String.valueOf(c), r);
	}

	/**
	 * A null or empty find, or a null replacement, leaves s as it is.
	 */
	public static String replaceStringByString(String s, String find, String repl) {
		if (s == null || find == null || find.equals("") || repl == null)
			return s;
		return s.replace(find, repl);
	}

	public static int hexToDecimal(String hex) {
		return Integer.parseInt(hex, 16);
	}
}
