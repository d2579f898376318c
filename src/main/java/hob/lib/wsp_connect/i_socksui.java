package hob.lib.wsp_connect;

/**
 * What c_jssocks asks of the user while it talks to a SOCKS proxy or a
 * Web Secure Proxy. The caller of c_jssocks hands it in.
 */
public interface i_socksui {

	/**
	 * Asks for login data.
	 * fields: 1 user id, 2 password, 4 and 8 realm.
	 * result: [0] user id, [1] password, [2] realm.
	 * Returns false when the user cancels.
	 */
	boolean socks_login( String prompt, String userid, int fields, String[] result );

	/**
	 * Shows a message. flags: 0 a message, 1 an error,
	 * 2 a progress value carried in the upper 16 bits.
	 */
	void socks_message( String msg, int flags );

	/** The state, c_jssocks.STATE_CANCELLED when the user cancelled. */
	int socks_get_state();

	/** Returns the index of the chosen server, below 0 when cancelled. */
	int socks_select_servers( String msg, String[] servers );
}
