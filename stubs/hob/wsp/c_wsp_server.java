// Stand-in for HOB's Web Secure Proxy (WSP) server, which can't be had:
// the server side of the handshake that hob.lib.wsp_connect.c_jssocks speaks
// (greeting, login form, server selection), then a relay to the chosen server.
// Start: c_wsp_server port userid password name=host:port ...  (on 127.0.0.1)
package hob.wsp;

import hob.lib.cipher.nhasn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class c_wsp_server {

	private final String str_userid;
	private final String str_password;
	private final Map<String,String> dsc_servers = new LinkedHashMap<>();

	private c_wsp_server( String[] args )
	{
		str_userid = args[1];
		str_password = args[2];
		for( int lmi = 3; lmi < args.length; lmi ++ )
		{
			int lm_eq = args[lmi].indexOf('=');
			dsc_servers.put( args[lmi].substring(0,lm_eq), args[lmi].substring(lm_eq + 1) );
		}
	}

	public static void main( String[] args ) throws IOException
	{
		if( args.length<4 )
		{
			System.err.println("usage: c_wsp_server port userid password name=host:port ...");
			System.exit(2);
		}
		c_wsp_server lm_server = new c_wsp_server( args );
		ServerSocket lm_listen = new ServerSocket( Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress() );
		System.err.println("Web Secure Proxy stand-in listening on 127.0.0.1:" + args[0]);
		for(;;)
		{
			Socket lm_client = lm_listen.accept();
			new Thread( () -> lm_server.m_serve( lm_client ) ).start();
		}
	}

	//----------------------------------------------------------------------------
	// m_serve (): one client, handshake then relay
	//
	private void m_serve( Socket lm_client )
	{
		try( Socket lm_c = lm_client ) {
			InputStream lm_in = lm_c.getInputStream();
			OutputStream lm_out = lm_c.getOutputStream();
			// greeting: 5, 0, destination host, key=value ..., "", method count, methods
			if( lm_in.read()!=5 || lm_in.read()!=0 )
				return;
			String lm_desthost = m_read_zstring( lm_in );
			Map<String,String> lm_params = new LinkedHashMap<>();
			for( String lm_s; (lm_s = m_read_zstring( lm_in )).length()>0; )
			{
				String[] lm_kv = lm_s.split( "=", 2 );
				lm_params.put( lm_kv[0], lm_kv[lm_kv.length - 1] );
			}
			lm_in.readNBytes( lm_in.read() );
			System.err.println("greeting for " + lm_desthost + ": " + lm_params.keySet());

			if( !(str_userid.equals(lm_params.get("userid")) && str_password.equals(lm_params.get("password"))) )
			{
				// login form: user id, password, message
				lm_out.write( new byte[] { 5, (byte)0x83, (byte)(0x80|0x40|0x04) } );
				m_write_string( lm_out, "Web Secure Proxy login" );
				if( lm_in.read()!=5 || lm_in.read()!=0x83 )
					return;
				String lm_userid = m_read_string( lm_in );
				String lm_password = m_read_string( lm_in );
				if( !(str_userid.equals(lm_userid) && str_password.equals(lm_password)) )
				{
					lm_out.write( new byte[] { 5, (byte)0x83, 0x01|0x04 } );
					m_write_string( lm_out, "Login rejected for " + lm_userid );
					return;
				}
			}
			// server list
			lm_out.write( new byte[] { 5, (byte)0x84, 0x02|0x04 } );
			for( String lm_name : dsc_servers.keySet() )
				m_write_string( lm_out, lm_name );
			m_write_string( lm_out, "" );
			if( lm_in.read()!=5 || lm_in.read()!=0x84 || lm_in.read()!=0x80 )
				return;
			String lm_target = dsc_servers.get( m_read_string( lm_in ) );
			if( lm_target==null )
				return;
			int lm_colon = lm_target.lastIndexOf(':');
			try( Socket lm_server = new Socket( lm_target.substring(0,lm_colon), Integer.parseInt(lm_target.substring(lm_colon + 1)) ) ) {
				lm_out.write( new byte[] { 5, (byte)0x84, (byte)0x80 } );
				Thread lm_up = new Thread( () -> {
					try {
						lm_in.transferTo( lm_server.getOutputStream() );
						lm_server.shutdownOutput();
					} catch( IOException e ) {
						// relay closed
					}
				} );
				lm_up.start();
				lm_server.getInputStream().transferTo( lm_out );
			}
		} catch( IOException e ) {
			System.err.println("client: " + e);
		}
	}

	//----------------------------------------------------------------------------
	// strings: zero-terminated UTF-8 in the greeting, nhasn-length UTF-8 after
	//
	private static String m_read_zstring( InputStream lm_in ) throws IOException
	{
		ByteArrayOutputStream lm_buf = new ByteArrayOutputStream();
		for( int lm_c; (lm_c = lm_in.read())!=0; )
		{
			if( lm_c<0 )
				throw new IOException("incomplete greeting");
			lm_buf.write( lm_c );
		}
		return lm_buf.toString( StandardCharsets.UTF_8 );
	}

	private static String m_read_string( InputStream lm_in ) throws IOException
	{
		ByteArrayOutputStream lm_len = new ByteArrayOutputStream();
		int lm_c;
		do {
			if( (lm_c = lm_in.read())<0 )
				throw new IOException("incomplete string");
			lm_len.write( lm_c );
		} while( (lm_c & 0x80)!=0 );
		return new String( lm_in.readNBytes( nhasn.m_nhasn_to_int( lm_len.toByteArray() ) ), StandardCharsets.UTF_8 );
	}

	private static void m_write_string( OutputStream lm_out, String lm_s ) throws IOException
	{
		byte[] lm_bytes = lm_s.getBytes( StandardCharsets.UTF_8 );
		lm_out.write( nhasn.m_int_to_nhasn( lm_bytes.length ) );
		lm_out.write( lm_bytes );
	}
}
