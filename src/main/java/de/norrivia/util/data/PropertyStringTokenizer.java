package de.norrivia.util.data;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * The string tokenizer class allows an application to break a string
 * into tokens. 
 * <p>
 * The set of delimiters (the characters that separate tokens) may
 * be specified either at creation time or on a per-token basis.
 * <p>
 * A <tt>PropertyStringTokenizer</tt> object internally maintains a current 
 * position within the string to be tokenized. Some operations advance this
 * current position past the characters processed. 
 * <p>A token is returned by taking a substring of the string that was used to
 * create the <tt>PropertyStringTokenizer</tt> object. Only one delimiter is
 * skipped before each token but the first, so a leading delimiter and
 * consecutive delimiters yield empty tokens.
 */
public class PropertyStringTokenizer implements Enumeration {
	private int currentPosition;
	private int maxPosition;
	private String str;
	private String delimiters;
	private boolean retTokens;
	/** Set by the first nextToken; before it there is no delimiter of a previous token to skip. */
	private boolean tokenReturned = false;

	/**
	 * Constructs a string tokenizer for the specified string. The
	 * characters in the <code>delim</code> argument are the delimiters for
	 * separating tokens.
	 * 
	 * @param      str               a string to be parsed.
	 * @param      delim             the delimiters.
	 * @param      returnTokens   flag indicating whether to return the delimiters
	 *                            as tokens.
	 */
	public PropertyStringTokenizer(String str, String delim, boolean returnTokens) {
		currentPosition = 0;
		this.str = str;
		// Fixed at construction; later changes to the delimiters do not affect it.
		maxPosition = str.length();
		delimiters = delim;
		retTokens = returnTokens;
	}

	/**
	 * Constructs a string tokenizer for the specified string. The
	 * characters in the <code>delim</code> argument are the delimiters
	 * for separating tokens. Delimiter characters themselves will not
         * be treated as tokens.
	 * <p>
	 *
	 * @param   str     a string to be parsed.
	 * @param   delim   the delimiters.
	 */
	public PropertyStringTokenizer(String str, String delim) {
		this(str, delim, false);
	}

	/**
	 * Constructs a string tokenizer for the specified string. The
	 * tokenizer uses the default delimiter set, which is
	 * <code>" \t\n\r"</code>: the space character, the tab character, the
	 * newline character, and the carriage-return character.
         *
         * Delimiter characters themselves will not be treated as tokens.
	 *
	 * @param   str   a string to be parsed.
	 */
	public PropertyStringTokenizer(String str) {
		this(str, " \t\n\r", false);
	}

	/**
	 * If retTokens is false, a token has already been returned and the character at the
	 * current position is a delimiter, advances the current position by one.
	 */
	private void skipDelimiters() {
			// Skips at most one delimiter, and none when delimiters are returned as tokens; this
			// is what turns ";;" into an empty token. Before the first token nothing is skipped,
			// so ";a" yields "" and "a".
			if ((!retTokens) && tokenReturned &&
			    (currentPosition < maxPosition) && 
			    (delimiters.indexOf(str.charAt(currentPosition)) >= 0)) {
				currentPosition++;
			}
	}
	
	/**
	 * Tests if there are more tokens available from this tokenizer's string. 
	 *
	 * @return <code>true</code> if and only if the current position is
	 *          before the end of the string; <code>false</code> 
	 *          otherwise.
	 */
	public boolean hasMoreTokens() {
		// True while any character is left, even a lone delimiter: "a;" yields "a" and then "". An
		// empty string has no tokens here, although countTokens reports 1.
		if (currentPosition < maxPosition) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Returns the next token from this string tokenizer.
	 *
	 * @return     the next token from this string tokenizer.
	 * @exception  NoSuchElementException  if there are no more tokens in this
     *               tokenizer's string.
	 */
	public String nextToken() {
		if (currentPosition >= maxPosition) {
			throw new NoSuchElementException();
		}
		skipDelimiters();
		tokenReturned = true;

		// nun steht currentPosition auf dem Startindex
		int start = currentPosition;
		while ((currentPosition < maxPosition) && 
		       (delimiters.indexOf(str.charAt(currentPosition)) < 0)) {
			currentPosition++;
		}
		
		// With returnTokens, a delimiter at the current position comes back alone as a
		// one-character token.
		if ((retTokens) && (start == currentPosition) && 
		    (delimiters.indexOf(str.charAt(currentPosition)) >= 0)) {
			currentPosition++;
		}
		return str.substring(start, currentPosition);
    }
    
    /**
     * Returns the next token in this string tokenizer's string. First, 
     * the set of characters considered to be delimiters by this 
     * <tt>PropertyStringTokenizer</tt> object is changed to be the characters in 
     * the string <tt>delim</tt>. Then the next token in the string 
     * after the current position is returned. The current position is 
     * advanced beyond the recognized token.  The new delimiter set 
     * remains the default after this call. 
     * 
     * @param      delim   the new delimiters.
     * @return     the next token, after switching to the new delimiter set.
     * @exception  NoSuchElementException  if there are no more tokens in this
     *               tokenizer's string.
     */
    public String nextToken(String delim) {
		// The new set stays in effect for later nextToken and countTokens calls.
		delimiters = delim;
	
		return nextToken();
    } 

    /**
     * Returns the same value as the <code>hasMoreTokens</code>
     * method. It exists so that this class can implement the
     * {@link Enumeration} interface. 
     *

     * @return  <code>true</code> if there are more tokens;
     *          <code>false</code> otherwise.
     * @see     PropertyStringTokenizer#hasMoreTokens()
     */
    public boolean hasMoreElements() {
		return hasMoreTokens();
   }

	/**
     * Returns the same value as the <code>nextToken()</code> method,
     * except that its declared return value is <code>Object</code> rather than
     * <code>String</code>. It exists so that this class can implement the
     * {@link Enumeration} interface. 
     *

     * @return     the next token in the string.
     * @exception  NoSuchElementException  if there are no more tokens in this
     *               tokenizer's string.
     * @see        PropertyStringTokenizer#nextToken()
     */
    public Object nextElement() {
		return nextToken();
    }

    /**
	 * Calculates the number of tokens in the whole string, counted as the
	 * number of delimiter characters plus one. The current position is
	 * neither used nor advanced.
	 *

	 * @return  the number of tokens in the string using the current
	 *          delimiter set.
	 * @see     PropertyStringTokenizer#nextToken()
	 */
	public int countTokens() {
		// Counts over the whole string from index 0, independent of the current position.
		int count = 0;
		int currpos = 0;
		
		while (currpos < maxPosition) {
			if (delimiters.indexOf(str.charAt(currpos)) >= 0) {
				++count;
			}
			currpos++;
		}
		
		return count + 1;
	}
	
	public static void main(String[] args) {
		// Five delimiters give countTokens 6: aaa, "", bbb, ccc, "", ddd.
		final String str = "aaa;;bbb;ccc;;ddd";
		PropertyStringTokenizer t = new PropertyStringTokenizer(str, ";");
		System.out.println("count tokens = "+t.countTokens());
		while(t.hasMoreTokens()){
			System.out.println("token = " + t.nextToken());	
		}
		
	}
}
