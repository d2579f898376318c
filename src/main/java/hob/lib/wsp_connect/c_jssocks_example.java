package hob.lib.wsp_connect;

import hob.lib.logger.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Connects through a SOCKS4/4a, SOCKS5 or HOB Web Secure Proxy with
 * c_jssocks.doSocksHandshaking, then copies standard input into the tunnel
 * and the tunnel to standard output. Asks the user on the terminal.
 */
public class c_jssocks_example implements i_socksui {

	//============================================================================

	private int im_state = 0;

	//----------------------------------------------------------------------------
	// main (proxyhost proxyport version targethost targetport [userid [password]])
	//
	public static void main( String[] args ) throws IOException
	{
		if( args.length<5 )
		{
			System.err.println("usage: c_jssocks_example proxyhost proxyport version(0 SOCKS4, 1 SOCKS5, 2 WSP) targethost targetport [userid [password]]");
			System.exit(2);
		}
		Log.m_set_loglevel("info");
		Socket lm_socket = new Socket( args[0], Integer.parseInt(args[1]) );
		// for the Web Secure Proxy the target host is the server to select
		// and the proxy host the destination host of the greeting
		int lm_ret = c_jssocks.doSocksHandshaking( lm_socket.getInputStream(),
		                                           lm_socket.getOutputStream(),
		                                           args.length>5 ? args[5] : null,
		                                           args.length>6 ? args[6] : null,
		                                           new c_jssocks_example(),
		                                           args[3],
		                                           Integer.parseInt(args[4]),
		                                           Integer.parseInt(args[2]),
		                                           args[0],
		                                           null );
		if( lm_ret!=0 )
		{
			Log.m_error("doSocksHandshaking returned " + lm_ret);
			lm_socket.close();
			System.exit(1);
		}
		Log.m_info("doSocksHandshaking returned 0, tunnel open");

		Thread lm_up = new Thread( () -> {
			try {
				System.in.transferTo( lm_socket.getOutputStream() );
				lm_socket.shutdownOutput();
			} catch( IOException e ) {
				// tunnel closed
			}
		} );
		lm_up.setDaemon(true);
		lm_up.start();
		lm_socket.getInputStream().transferTo( System.out );
		lm_socket.close();
	}

	//----------------------------------------------------------------------------
	// m_read_line (): one line of standard input, unbuffered so that what
	// follows stays for the tunnel; null at end of input
	//
	private String m_read_line( String lm_prompt ) throws IOException
	{
		System.err.print( lm_prompt );
		ByteArrayOutputStream lm_line = new ByteArrayOutputStream();
		int lm_c;
		while( (lm_c = System.in.read())>=0 && lm_c!='\n' )
			if( lm_c!='\r' )
				lm_line.write( lm_c );
		if( lm_c<0 && lm_line.size()==0 )
		{
			im_state |= c_jssocks.STATE_CANCELLED;
			return null;
		}
		return lm_line.toString( StandardCharsets.UTF_8 );
	}

	//----------------------------------------------------------------------------
	// i_socksui
	//
	@Override
	public boolean socks_login( String prompt, String userid, int fields, String[] result )
	{
		System.err.println( prompt );
		try {
			if( (fields & 1)!=0 )
			{
				if( (result[0] = m_read_line( "user id" + (userid!=null ? " [" + userid + "]" : "") + ": " ))==null )
					return false;
				if( result[0].length()==0 && userid!=null )
					result[0] = userid;
			}
			if( (fields & 2)!=0 && (result[1] = m_read_line( "password: " ))==null )
				return false;
			if( (fields & (4|8))!=0 && (result[2] = m_read_line( "realm: " ))==null )
				return false;
		} catch( IOException e ) {
			return false;
		}
		return true;
	}

	@Override
	public void socks_message( String msg, int flags )
	{
		System.err.println( ((flags & 1)!=0 ? "ERROR: " : "") + msg
		                    + ((flags & 2)!=0 ? " (" + (flags>>>16) + ")" : "") );
	}

	@Override
	public int socks_get_state()
	{
		return im_state;
	}

	@Override
	public int socks_select_servers( String msg, String[] servers )
	{
		System.err.println( msg );
		for( int lmi = 0; lmi < servers.length; lmi ++ )
			System.err.println( (lmi + 1) + " " + servers[lmi] );
		try {
			String lm_choice = m_read_line( "number: " );
			int lm_index = lm_choice==null ? -1 : Integer.parseInt( lm_choice.trim() ) - 1;
			return lm_index<servers.length ? lm_index : -1;
		} catch( IOException | NumberFormatException e ) {
			return -1;
		}
	}

	//============================================================================
}
