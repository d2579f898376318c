/*
 * Drives c_jssocks.doSocksHandshaking against a proxy played by byte arrays: each run feeds
 * scripted replies through an input stream, collects what the client writes, and answers prompts
 * from a scripted i_socksui. It then compares the return code and the exact bytes sent. The cases
 * cover SOCKS4 and 4a, SOCKS5 with and without login, the Web Secure Proxy login form and server
 * list, the failure and cancel codes, and the SSL set-up through c_jssocks.init.
 */
package hob.lib.wsp_connect;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import org.junit.jupiter.api.Test;

/**
 * Return codes as these cases show them: 0 tunnel open, 3 unknown version, 4 refused by the proxy,
 * 5 an asked SOCKS5 login rejected or cancelled or a WSP login rejected, 6 a given SOCKS5 password
 * rejected, 7 cancelled by the user.
 */
class c_jssocks_test {

	//============================================================================
	// the user, scripted: login answers (null: cancel) and the server to choose

	static class c_ui implements i_socksui {
		String[] str_login;
		int      im_select;
		/**
		 * Field mask of the last socks_login call; 1 is user id and 2 password, so 3 means both
		 * were asked.
		 */
		int      im_fields;
		String[] str_servers;
		String   str_error;

		public boolean socks_login( String prompt, String userid, int fields, String[] result ) {
			im_fields = fields;
			if( str_login==null )
				return false;
			System.arraycopy( str_login, 0, result, 0, str_login.length );
			return true;
		}
		public void socks_message( String msg, int flags ) {
			if( (flags & 1)!=0 )
				str_error = msg;
		}
		/**
		 * Never reports STATE_CANCELLED, so here a cancel comes only from socks_login returning
		 * false or a negative index from socks_select_servers.
		 */
		public int socks_get_state() {
			return 0;
		}
		public int socks_select_servers( String msg, String[] servers ) {
			str_servers = servers;
			return im_select;
		}
	}

	// the proxy's side: what it answers, and what the client sent
	private ByteArrayInputStream dsc_in;
	private ByteArrayOutputStream dsc_out;

	/**
	 * Fresh streams for each run, so dsc_out afterwards holds only that handshake's bytes;
	 * wsp.example always goes in as the greeting's destination host.
	 */
	private int m_run( byte[] lm_answers, String lm_userid, String lm_password, c_ui lm_ui,
	                   String lm_host, int lm_port, int lm_version ) throws Exception {
		dsc_in = new ByteArrayInputStream( lm_answers );
		dsc_out = new ByteArrayOutputStream();
		return c_jssocks.doSocksHandshaking( dsc_in, dsc_out, lm_userid, lm_password, lm_ui,
		                                     lm_host, lm_port, lm_version, "wsp.example", null );
	}

	// bytes of ints, byte arrays, and strings as their UTF-8 bytes
	private static byte[] m_bytes( Object... lm_parts ) {
		ByteArrayOutputStream lm_buf = new ByteArrayOutputStream();
		// Integers go through write(int), which keeps only the low 8 bits, so 0xbb is one byte and
		// each value must lie in 0..255.
		for( Object lm_p : lm_parts )
			if( lm_p instanceof String )
				lm_buf.writeBytes( ((String) lm_p).getBytes( StandardCharsets.UTF_8 ) );
			else if( lm_p instanceof byte[] )
				lm_buf.writeBytes( (byte[]) lm_p );
			else
				lm_buf.write( (Integer) lm_p );
		return lm_buf.toByteArray();
	}

	//============================================================================

	@Test
	void socks4_ipv4_and_socks4a_host_name() throws Exception {
		// SOCKS4 reply: version 0, code 0x5a granted, then six bytes of port and address, here all
		// zero.
		byte[] lm_granted = m_bytes( 0, 0x5a, 0, 0, 0, 0, 0, 0 );
		assertEquals( 0, m_run( lm_granted, "joe", null, new c_ui(), "127.1.2.3", 8080, 0 ) );
		// Request: version 4, command 1, port 8080 as 0x1f 0x90, the four address bytes, the user
		// id and a zero byte.
		assertArrayEquals( m_bytes( 4, 1, 0x1f, 0x90, 127, 1, 2, 3, "joe", 0 ), dsc_out.toByteArray() );

		c_ui lm_ui = new c_ui();
		lm_ui.str_login = new String[] { "ann", null, null };
		assertEquals( 0, m_run( lm_granted, null, null, lm_ui, "web.example", 80, 0 ) );
		assertEquals( 1, lm_ui.im_fields );
		assertArrayEquals( m_bytes( 4, 1, 0, 80, 0, 0, 0, 1, "ann", 0, "web.example", 0 ), dsc_out.toByteArray() );

		assertEquals( 4, m_run( m_bytes( 0, 0x5b ), "joe", null, new c_ui(), "127.1.2.3", 80, 0 ) );
		// The user cancels the id prompt, and 7 comes back before any byte is written.
		assertEquals( 7, m_run( lm_granted, null, null, new c_ui(), "web.example", 80, 0 ) );
		assertEquals( 0, dsc_out.size() );
	}

	@Test
	void socks5_user_password_asked_and_domain_bound_address() throws Exception {
		c_ui lm_ui = new c_ui();
		lm_ui.str_login = new String[] { "ann", "pw", null };
		assertEquals( 0, m_run( m_bytes( 5, 2,   1, 0,   5, 0, 0, 3, 4, "bind", 0x12, 0x34 ),
		                        null, null, lm_ui, "web.example", 443, 1 ) );
		assertEquals( 3, lm_ui.im_fields );
		// Client offers methods 2 and 0, sends the login as version 1 with length-prefixed id and
		// password, then connects to domain type 3 of length 11 with port 443 as 0x01 0xbb.
		assertArrayEquals( m_bytes( 5, 2, 2, 0,   1, 3, "ann", 2, "pw",
		                            5, 1, 0, 3, 11, "web.example", 1, 0xbb ), dsc_out.toByteArray() );
		// The whole reply, the bound domain address included, was consumed.
		assertEquals( 0, dsc_in.available() );
	}

	@Test
	void socks5_no_auth_ipv4_target_ipv6_bound_address() throws Exception {
		assertEquals( 0, m_run( m_bytes( 5, 0,   5, 0, 0, 4, new byte[16], 0, 80 ),
		                        null, null, new c_ui(), "127.0.0.9", 80, 1 ) );
		// The same two methods are offered without credentials, and the dotted target goes as
		// address type 1 with four bytes.
		assertArrayEquals( m_bytes( 5, 2, 2, 0,   5, 1, 0, 1, 127, 0, 0, 9, 0, 80 ), dsc_out.toByteArray() );
		assertEquals( 0, dsc_in.available() );
	}

	@Test
	void socks5_failures() throws Exception {
		// given password rejected
		assertEquals( 6, m_run( m_bytes( 5, 2, 1, 1 ), "ann", "bad", new c_ui(), "web.example", 80, 1 ) );
		// asked password rejected, and login cancelled
		c_ui lm_ui = new c_ui();
		lm_ui.str_login = new String[] { "ann", "bad", null };
		assertEquals( 5, m_run( m_bytes( 5, 2, 1, 1 ), null, null, lm_ui, "web.example", 80, 1 ) );
		// On a cancelled prompt the client still sends a login with empty id and password, then
		// returns 5.
		assertEquals( 5, m_run( m_bytes( 5, 2 ), null, null, new c_ui(), "web.example", 80, 1 ) );
		assertArrayEquals( m_bytes( 5, 2, 2, 0, 1, 0, 0 ), dsc_out.toByteArray() );
		// no acceptable method, connect refused
		assertEquals( 4, m_run( m_bytes( 5, 0xff ), "ann", "pw", new c_ui(), "web.example", 80, 1 ) );
		assertEquals( 4, m_run( m_bytes( 5, 0, 5, 5 ), "ann", "pw", new c_ui(), "web.example", 80, 1 ) );
	}

	@Test
	void wsp_login_form_and_server_chosen() throws Exception {
		c_ui lm_ui = new c_ui();
		lm_ui.str_login = new String[] { "ann", "pw", null };
		lm_ui.im_select = 1;
		byte[] lm_answers = m_bytes( 5, 0x83,   0x80|0x40|0x04, 5, "login",
		                             5, 0x84,   0x02|0x04, 4, "zeta", 5, "alpha", 0,
		                             5, 0x84,   0x80 );
		assertEquals( 0, m_run( lm_answers, null, null, lm_ui, null, 0, 2 ) );
		assertEquals( 3, lm_ui.im_fields );
		// The names reach the user in the reverse of the order sent, and index 1 picks zeta from
		// that list.
		assertArrayEquals( new String[] { "alpha", "zeta" }, lm_ui.str_servers );
		// Greeting: 5 0, the destination host zero-terminated, an empty key=value list, method
		// count 3 with methods 0, 0x83, 0x84; then the form answer, then 0x84 0x80 with the chosen
		// name.
		assertArrayEquals( m_bytes( 5, 0, "wsp.example", 0, 0, 3, 0, 0x83, 0x84,
		                            5, 0x83, 3, "ann", 2, "pw",
		                            5, 0x84, 0x80, 4, "zeta" ), dsc_out.toByteArray() );

		// the given server, when listed, is taken without asking
		lm_ui = new c_ui();
		// Given credentials and host travel in the greeting as userid, password and server
		// entries; the list holds only alpha, which matches the host.
		assertEquals( 0, m_run( m_bytes( 5, 0x84, 0x02|0x04, 5, "alpha", 0, 5, 0x84, 0x80 ),
		                        "ann", "pw", lm_ui, "alpha", 0, 2 ) );
		assertNull( lm_ui.str_servers );
		assertTrue( dsc_out.toString( StandardCharsets.UTF_8 ).startsWith(
		            "\5\0wsp.example\0userid=ann\0password=pw\0server=alpha\0\0" ) );
	}

	@Test
	void wsp_rejected_cancelled_and_unknown_version() throws Exception {
		c_ui lm_ui = new c_ui();
		lm_ui.str_login = new String[] { "ann", "bad", null };
		byte[] lm_form = m_bytes( 5, 0x83, 0x80|0x40|0x04, 5, "login" );
		// A second 0x83 with flags 0x01|0x04 and a message rejects the login; the message is shown
		// as an error.
		assertEquals( 5, m_run( m_bytes( lm_form, 5, 0x83, 0x01|0x04, 6, "denied" ), null, null, lm_ui, null, 0, 2 ) );
		assertEquals( "denied", lm_ui.str_error );

		assertEquals( 7, m_run( lm_form, null, null, new c_ui(), null, 0, 2 ) );
		// A negative index from the selection counts as a cancel too.
		assertEquals( 7, m_run( m_bytes( 5, 0x84, 0x02|0x04, 1, "a", 0 ), null, null, new c_ui() {{ im_select = -1; }}, null, 0, 2 ) );
		assertEquals( 3, m_run( new byte[0], "ann", "pw", new c_ui(), "web.example", 80, 3 ) );
	}

	//============================================================================

	@Test
	void init_ssl() throws Exception {
		byte[] lm_pwd = "secret".getBytes( StandardCharsets.UTF_8 );
		KeyStore lm_ks = KeyStore.getInstance( "PKCS12" );
		lm_ks.load( null, null );
		ByteArrayOutputStream lm_certs = new ByteArrayOutputStream();
		lm_ks.store( lm_certs, "secret".toCharArray() );
		byte[] lm_cfg = "Protocol=TLS\n".getBytes( StandardCharsets.UTF_8 );

		assertNotNull( c_jssocks.init( lm_certs.toByteArray(), lm_cfg, lm_pwd, 0, new c_ui() ) );
		// With JavaCredentials=true no certificate database is needed.
		assertNotNull( c_jssocks.init( null, "JavaCredentials=true\n".getBytes(), lm_pwd, 0, new c_ui() ) );

		Error lm_e = assertThrows( Error.class, () -> c_jssocks.init( lm_certs.toByteArray(), new byte[0], lm_pwd, 0, null ) );
		assertTrue( lm_e.getMessage().startsWith( "SSL configuration file invalid" ), lm_e.getMessage() );
		lm_e = assertThrows( Error.class, () -> c_jssocks.init( null, lm_cfg, lm_pwd, 0, null ) );
		assertEquals( "Unable to find certificate database", lm_e.getMessage() );
		// A password that doesn't open the keystore surfaces as code -410 in the Error message.
		lm_e = assertThrows( Error.class, () -> c_jssocks.init( lm_certs.toByteArray(), lm_cfg, "wrong".getBytes(), 0, null ) );
		assertEquals( "Unable to init SSL. Reason: -410", lm_e.getMessage() );
	}
}
