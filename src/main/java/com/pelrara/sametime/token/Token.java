package com.pelrara.sametime.token;

/**
 * A login token: its text and the type of token it is.
 */
public class Token {

	private final String m_tokenString;

	private final short m_tokenType;

	/**
	 * Neither value is checked; both are returned as given.
	 */
	public Token(String tokenString, short tokenType) {
		m_tokenString = tokenString;
		m_tokenType = tokenType;
	}

	public String getTokenString() {
		return m_tokenString;
	}

	public short getTokenType() {
		return m_tokenType;
	}
}
