/*
 * Android InputFilter that refuses an edit whose inserted text contains a character outside the
 * configured ASCII letters, digits and extra symbols. A refused edit returns "", so nothing is
 * inserted, and an accepted one returns null, so the text is kept as typed. The insertion is
 * accepted or refused as a whole; characters are never removed one by one. Letters and digits are
 * ASCII ranges only, so accented letters or other scripts are treated as symbols and must appear
 * in allowedSymbols.
 */
package com.pelvino.triton.apputils;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

public class CharacterInputFilter implements InputFilter {
	private static final CharacterInputFilter alphanumericFilter = new CharacterInputFilter(
			" ~`!@#$%^&*()_+-={[}]|\\:;\"'<,>.?/\n\r", true, true);

	/**
	 * Null means no extra symbols, so only the enabled letters or digits pass.
	 */
	private String allowedSymbols = null;
	private boolean emailMode = false;

	private boolean allowUpper = false;
	private boolean allowLower = false;
	private boolean allowDigits = false;

	/**
	 * This constructor is to be used if only particular symbols are to be entered in addition to alphanumeric, ...
	 * 
	 * @param allowedSymbols
	 *            characters that should be accepted regardless of the restrictions.
	 */
	public CharacterInputFilter(String allowedSymbols, boolean allowUpperAndLower, boolean allowDigits) {
		// An empty string is stored as null, which the checks in filter treat as no symbols
		// allowed.
		if (!TextUtils.isEmpty(allowedSymbols))
			this.allowedSymbols = allowedSymbols;

		// Upper and lower case are always enabled or disabled together by this constructor.
		this.allowUpper = allowUpperAndLower;
		this.allowLower = allowUpperAndLower;
		this.allowDigits = allowDigits;
	}

	/**
	 * These helpers test plain ASCII ranges, not Character's Unicode classes.
	 */
	private static boolean isDigit(char ch) {
		if (('0' <= ch) && (ch <= '9')) {
			return true;
		}
		return false;
	}

	private static boolean isLetter(char ch) {
		if ((('A' <= ch) && (ch <= 'Z')) || (('a' <= ch) && (ch <= 'z'))) {
			return true;
		}
		return false;
	}

	private static boolean isAlphanumeric(char ch) {
		if ((('A' <= ch) && (ch <= 'Z')) || (('a' <= ch) && (ch <= 'z')) || (('0' <= ch) && (ch <= '9'))) {
			return true;
		}
		return false;
	}

	private static boolean isLowercase(char ch) {
		return (('a' <= ch) && (ch <= 'z')) ? true : false;
	}

	private static boolean isUppercase(char ch) {
		return (('A' <= ch) && (ch <= 'Z')) ? true : false;
	}

	@Override
	public CharSequence filter(CharSequence cs, int istart, int iend, Spanned ds, int dstart, int dend) {
		if (emailMode) {
			if (dstart == 0 && cs.length() > 0) {
				if (cs.toString().charAt(0) == '@')
					return "";
			}

			boolean getsOneRequirement = ds.toString().contains("@");
			for (int i = istart; i < iend; i++) {
				if (!isAlphanumeric(cs.charAt(i)))
				{
					if (cs.charAt(i) == '@' && getsOneRequirement) {
						return "";
					}

					if (!allowedSymbols.contains("" + cs.charAt(i))) {
						return "";
					}
				}
			}

		} else {
			// When letters and digits are both disabled, no check runs and any input passes.
			if (allowUpper || allowLower || allowDigits) {
				// Example: with allowedSymbols "-" and letters and digits on, "ab-1" is accepted,
				// while "ab!" is refused as a whole.
				if ((allowUpper || allowLower) && allowDigits) {
					for (int i = istart; i < iend; i++) {
						if (!isAlphanumeric(cs.charAt(i))) {
							if (allowedSymbols == null || !allowedSymbols.contains("" + cs.charAt(i))) {
								return "";
							}

						} else {
							if (!allowUpper && isUppercase(cs.charAt(i))) {
								return "";

							} else if (!allowLower && isLowercase(cs.charAt(i))) {
								return "";
							}
						}
					}

				} else if (allowUpper || allowLower) {
					for (int i = istart; i < iend; i++) {
						if (!isLetter(cs.charAt(i))) {
							if (allowedSymbols == null || !allowedSymbols.contains("" + cs.charAt(i)))
								return "";

						} else {
							if (!allowUpper && isUppercase(cs.charAt(i))) {
								return "";

							} else if (!allowLower && isLowercase(cs.charAt(i))) {
								return "";
							}
						}
					}

				} else {// digits only
					for (int i = istart; i < iend; i++) {
						if (!isDigit(cs.charAt(i))) {
							if (allowedSymbols == null || !allowedSymbols.contains("" + cs.charAt(i)))
								return "";
						}
					}
				}
			}
		}

		// Null tells the framework to keep the inserted text unchanged.
		return null;
	}
}
