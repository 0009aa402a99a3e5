package com.zentetro.utils;

/**
 * Initial consonants (chosung) of Hangul syllables, used for the index sections and the initial
 * consonant search.
 */
public class HangulUtils {

	private static final char HANGUL_BEGIN = 0xAC00;
	private static final char HANGUL_END = 0xD7A3;
	private static final int SYLLABLES_PER_CHOSUNG = 21 * 28;

	/** The 19 initial consonants in syllable order, double consonants among them. */
	private static final String[] CHOSUNG = { "ㄱ", "ㄲ", "ㄴ", "ㄷ", "ㄸ", "ㄹ", "ㅁ", "ㅂ", "ㅃ",
			"ㅅ", "ㅆ", "ㅇ", "ㅈ", "ㅉ", "ㅊ", "ㅋ", "ㅌ", "ㅍ", "ㅎ" };

	/** Base consonant of each entry of CHOSUNG: a double consonant folds to its single form. */
	private static final String[] CHOSUNG_BASE = { "ㄱ", "ㄱ", "ㄴ", "ㄷ", "ㄷ", "ㄹ", "ㅁ", "ㅂ", "ㅂ",
			"ㅅ", "ㅅ", "ㅇ", "ㅈ", "ㅈ", "ㅊ", "ㅋ", "ㅌ", "ㅍ", "ㅎ" };

	public static final String[] INITIAL_HANGUL_SECTION = { "ㄱ", "ㄴ", "ㄷ", "ㄹ", "ㅁ", "ㅂ",
			"ㅅ", "ㅇ", "ㅈ", "ㅊ", "ㅋ", "ㅌ", "ㅍ", "ㅎ" };

	private static boolean isHangul(char c) {
		return c >= HANGUL_BEGIN && c <= HANGUL_END;
	}

	/** Initial consonant of c, unfolded (ㄲ stays ㄲ); "" when c is not a Hangul syllable. */
	private static String getChosung(char c) {
		if (!isHangul(c)) return "";
		return CHOSUNG[(c - HANGUL_BEGIN) / SYLLABLES_PER_CHOSUNG];
	}

	/** Section of a name: initial consonant of its first character, folded to the base form. */
	public static String getHangulChosung(String value) {
		if (value == null || value.length() == 0 || !isHangul(value.charAt(0))) return "";
		return CHOSUNG_BASE[(value.charAt(0) - HANGUL_BEGIN) / SYLLABLES_PER_CHOSUNG];
	}

	/** True when the text holds only compatibility jamo consonants, as typed for a chosung search. */
	public static boolean isChosungOnly(String value) {
		if (value == null || value.length() == 0) return false;
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c < 'ㄱ' || c > 'ㅎ') return false;
		}
		return true;
	}

	/** Initial consonants of every Hangul syllable of the text; other characters stay as they are. */
	public static String getChosungString(String value) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			sb.append(isHangul(c) ? getChosung(c) : String.valueOf(c));
		}
		return sb.toString();
	}
}
