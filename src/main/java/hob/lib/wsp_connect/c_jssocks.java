/*
 * Performs the client side of a proxy handshake over an already-open stream pair, and builds an
 * SSL protocol object from configuration and certificate buffers. doSocksHandshaking sends a
 * greeting, then dispatches on the method byte in the proxy's reply. That method is
 * username/password login, a prompt/answer exchange (method 0x83) or server selection (method
 * 0x84). It then sends a SOCKS4 or SOCKS5 CONNECT request for proxyhost and port. User input comes
 * from the i_socksui callbacks, and entered credentials and choices are written back into the
 * shared SSCparams table. The remaining private helpers encode and decode the wire formats: 7-bit
 * variable-length integers, length-prefixed UTF-8 strings, addresses and quoted field splitting.
 */
package hob.lib.wsp_connect;

import hob.ssl.HSISTR;
import hob.ssl.hssldpro;
import hob.ssl.hsslglib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

class c_jssocks {
	
	/**
	 * Bit in the flags that hsslglib.H5N fills in; when it is set, init accepts a null certificate
	 * buffer.
	 */
	final static int FLXSSL_CFG_JAVACREDENTIALS      =1;
	
	/**
	 * Returns a new array of exactly len bytes, blocking until all of them have arrived; end of
	 * stream first raises IOException through read_fully.
	 */
	private static byte[] readis(InputStream inputstream,int len )
	throws IOException
	{
		byte[] data = new byte[len];
		read_fully(inputstream, data,0,len);
		return data;
	}
	

	/**
	 * Every failure is thrown as java.lang.Error rather than an Exception, so callers catching
	 * Exception will not see it.
	 */
	static hssldpro init(byte[] pCertDataBuf,
            byte[] pCfgDataBuf,
            byte[] pCfgPwdBuf   ,
            int    Entity       ,
            i_socksui pAskUserCertsClassObj
            )
	{
		
		// One-element array so the configuration check can hand back its flags by reference; they
		// are read right below.
		int[] pcfgflags=new int[1];
		int retcode=hsslglib.H5N(  pCfgDataBuf,pCfgDataBuf.length,pcfgflags);
		
		if (retcode!=0)
		{
			throw(new Error("SSL configuration file invalid. errno="+retcode));
		}
	
		// A certificate buffer is mandatory unless the configuration flags say credentials come
		// from elsewhere.
		if (  ((pcfgflags[0] & FLXSSL_CFG_JAVACREDENTIALS)==0) &&  pCertDataBuf==null)
		{
		 throw(new Error("Unable to find certificate database"));
		}
		
		hssldpro sslpro;
		HSISTR sslb1=new HSISTR();
		sslb1.pCfgDataBuf=pCfgDataBuf;
		sslb1.CfgDataLen=pCfgDataBuf.length;
		sslb1.pCfgPwdBuf=pCfgPwdBuf;
		sslb1.CfgPwdLen=pCfgPwdBuf.length;
		// The one password buffer serves both the configuration (type 1) and the certificate store
		// (type -1).
		sslb1.CfgPwdType=1;
		sslb1.pCertDataBuf	=pCertDataBuf	;
		// A null certificate buffer is passed on with length 0; this only gets past the earlier
		// check when the credentials flag is set.
		sslb1.CertDataLen	=pCertDataBuf==null?0:pCertDataBuf.length;	
		sslb1.pCertPwdBuf	=pCfgPwdBuf	;	
		sslb1.CertPwdLen	=pCfgPwdBuf.length	;	
		sslb1.CertPwdType   =-1;
		sslb1.Entity=Entity;
		sslb1.pAskUserCertsClassObj=pAskUserCertsClassObj;
		// The SSL layer calls back into the i_socksui object through this method name, so renaming
		// it there breaks certificate prompts.
		sslb1.pAskUserCertsMethName="askUserShowDialog";
		sslpro=new hssldpro(sslb1);
	
		// The constructor reports failure through Retcode on the input structure instead of
		// throwing, so it must be checked after construction.
		if (0!=sslb1.Retcode)
		{
			throw(new Error("Unable to init SSL. Reason: "+sslb1.Retcode));
		}
				
		return sslpro;
	}
	
	private static void read_fully(InputStream instr,byte[] b,int index,int len)
	throws IOException
	{
	  // InputStream.read may return fewer bytes than asked, so it loops, advancing index and
	  // shrinking len until the range is filled.
	  while( len > 0 ) {
	    int count = instr.read(b,index,len);
	    if ( count < 0 )
	      throw new IOException("incomplete data");
	    index += count;
	    len -= count;
	  }
	}

	 /**
	  * Return codes: 0 connected or nothing more to do, 1 proxy answered the greeting with a
	  * SOCKS4-style reply, 3 unsupported version, 4 rejected or unknown method, 5 authentication
	  * failed, 6 a given password was refused, 7 user cancelled; other positive values come from
	  * the extended methods. A version of 0 or below skips the greeting and sends a SOCKS4
	  * request.
	  */
	 public static int doSocksHandshaking( InputStream   socks_is  ,
       	                       OutputStream  socks_os  ,
       	                       String        userid    ,
       	                       String        password  ,
       	                       i_socksui     uidialog  ,
       	                       String        proxyhost ,
       	                       int           port      ,
       	                       int           version   ,
       	                       String        desthost  ,
       	                       Hashtable     SSCparams
          	                       )
     throws IOException
     {
	
		// Callers may pass null; a fresh table lets the put calls below run, but the stored values
		// are then lost.
		if( SSCparams==null )
			SSCparams = new Hashtable();
		
		if( proxyhost!=null )
			proxyhost = proxyhost.trim();
	
		// One scratch buffer holds each outgoing packet; all strings written into it must fit in
		// 1024 bytes.
		byte[] socks_buf = new byte[1024];
		
		if( version>0 )
		{
			int socks_len;
			// send connect request to proxy
			switch( version )
			{
			// SOCKS5 greeting offering two methods, 2 (username/password) and 0 (none), so
			// socks_len is 4.
			case 1:
				// send greeting message
				socks_buf[0] = 5;
				socks_buf[1] = 2;
				socks_buf[2] = 2; // Prefer SOCKS auth.
				socks_buf[3] = 0;
				socks_len = 4;
				break;
			// Extended greeting: 5, 0, then a series of NUL-terminated strings (destination host,
			// then optional language=, userid=, password=, server= entries), an empty string, and
			// a method list.
			case 2:
				socks_buf[0] = 5;
				socks_buf[1] = 0;
				socks_len = 2;
				// destination host
				socks_len += write_utf8_string( socks_buf, socks_len, desthost );
				// Adds a terminating NUL only when the last byte written is not already zero, so
				// each entry ends in exactly one NUL.
				if( socks_buf[socks_len-1]!=0 )
					socks_buf[socks_len++] = 0;
				String language = (String) SSCparams.get("WSP_SOCKS_LANGUAGE");
				if( language!=null && language.length()>0 )
				{
					socks_len += write_utf8_string( socks_buf,
	                                           socks_len,
						                                  "language="+language
						                                   );
					if( socks_buf[socks_len-1]!=0 )
						socks_buf[socks_len++] = 0;
				}
				if( userid!=null && userid.length()>0 )
				{
					socks_len += write_utf8_string( socks_buf,
                                            socks_len,
                                            "userid="+userid
                                            );
					if( socks_buf[socks_len-1]!=0 )
						socks_buf[socks_len++] = 0;
					// The values sent are recorded in SSCparams so later steps and the caller can
					// reuse them.
					SSCparams.put("WSP_SOCKS_USER",userid);
				}
				if( password!=null && password.length()>0 )
				{
					socks_len += write_utf8_string( socks_buf,
                                            socks_len,
                                            "password="+password
                                            );
					if( socks_buf[socks_len-1]!=0 )
						socks_buf[socks_len++] = 0;
					SSCparams.put("WSP_SOCKS_PASSWORD",password);
					// Clearing password here means a later failure in method 2 cannot yield code 6
					// for this version.
					password = null;
				}
				if( proxyhost!=null && proxyhost.length()>0 )
				{
					socks_len += write_utf8_string( socks_buf,
                                            socks_len,
                                            "server="+proxyhost
                                            );
					if( socks_buf[socks_len-1]!=0 )
						socks_buf[socks_len++] = 0;
					SSCparams.put("WSP_SOCKS_SELECTION",proxyhost);
				}
				// A lone zero byte closes the string list; then come a count of 3 and the methods
				// 0, 0x83 and 0x84.
				socks_buf[socks_len++] = 0;
				socks_buf[socks_len++] = 3; // number of methods
				socks_buf[socks_len++] = 0;
				socks_buf[socks_len++] = (byte)0x83;
				socks_buf[socks_len++] = (byte)0x84;
				break;
			default:
				return(3);
			}
			socks_os.write( socks_buf, 0, socks_len );
			socks_os.flush();
			// Only two bytes are read: a version byte and the chosen method (or reply code).
			byte[] socks_reply = readis(socks_is,2);
			// check for version 0 and reason code.
			if( socks_reply[0]==0 &&
				(socks_reply[1]==0x5a ||
				socks_reply[1]==0x5b ||
				socks_reply[1]==0x5c ||
				socks_reply[1]==0x5d) )
			{
				// A first byte of 0 with 0x5a to 0x5d is a SOCKS4 reply, meaning the proxy did not
				// speak the offered protocol; this returns 1 before any method is handled.
				return(1);
			}
			else if( socks_reply[1]==(byte)0xff )
			{
				System.err.println("SOCKS Proxy rejects all authentication methods");
	    	     return(4);
			}
			// loop carries the current method byte; each handler returns 0 when done, a negative
			// error, or the next method byte the proxy sent. For example, the prompt exchange may
			// return 0x84, and the next pass then runs server selection.
			int loop=socks_reply[1]&0xff;
			for( ; loop>0; )
			{
				switch( loop )
				{
				case 0x02:
					if( version!=1 ) // Check for unknown method identifier
					{
						return(4);
					}
					// On success m_sockslogin returns 0, which ends the loop and falls through to
					// the CONNECT request.
					loop = m_sockslogin(socks_is,socks_os,userid,password,uidialog,SSCparams);
					// For version 1 the password is still the caller's argument, so a non-null
					// value means stored credentials were refused (6), as opposed to typed ones
					// (5).
					if( loop!=0 && password!=null )
					{
						return(6);    // Stored password false
					}
					if( loop!=0 )
					{
						return(5);  // authentication failure
					}
					continue;
				case 0x83: // WSP radius prompt
					if( version!=2 ) // Check for unknown method identifier
					{
						return(4);
					}
					loop = m_wspradius(socks_is, socks_os, userid, password, uidialog,SSCparams);
					// Setting port to 0 makes the check after the loop return 0 without sending a
					// CONNECT request, because these methods finish the session setup themselves.
					port = 0;
					continue;
				case 0x84: // Select server from list
					if( version!=2 ) // Check for unknown method identifier
					{
						return(4);
					}
					loop = m_wspserverselect(socks_is, socks_os, proxyhost, uidialog,SSCparams);
					port = 0;
					continue;
				default:
					return(4);
				}
			}
			// Handlers report errors as negatives; the sign is flipped so -5 becomes return code
			// 5. A message is printed only for codes above 2, so -2 (connection rejected) returns
			// 2 silently.
			if( loop<0 )
			{
	             loop = -loop;    // Show message if auth failed
	             if( loop>2 )
	                switch( version )
							{
							case 1:
								System.err.println("SOCKS authentication failed (code="+loop+")");
								break;
							case 2:
								System.err.println("Web Secure Proxy authentication failed (code="+loop+")");
								break;
							}	
				return(loop);
			}
		}
		
		// Nothing to connect to: a missing host or port 0, including after the extended methods,
		// ends here with success.
		if( proxyhost==null || port==0 )
			return(0);	
		
		int socks_len;
		byte ip[] = get_ipv4_address(proxyhost);
		if( version>0 )
		{
			// create request packet
			socks_buf[0] = 5; // SOCKS Protocol Version 5
			socks_buf[1] = 1; // Command Code: CONNECT
			socks_buf[2] = 0; // SOCKS Reserved Field
			if( ip==null )
			{
				socks_buf[3] = 3; // IP Address Type: DOMAINNAME
				// write domain, its length is limited to one byte
				socks_len = 5;
				// The full UTF-8 name is written, but both the length byte and socks_len are
				// capped at 255. A longer name is cut off there, and the port bytes overwrite what
				// follows.
				int domain_len = Math.min( write_utf8_string( socks_buf, socks_len, proxyhost ), 255 );
				socks_buf[4] = (byte)(domain_len);
				socks_len += domain_len;
			}
			else
			{
				socks_buf[3] = 1; // IP Address Type: IP v4
				System.arraycopy(ip,0,socks_buf,4,4);
				socks_len = 8;
			}
			// Port goes out high byte first; port 8080 becomes 0x1F 0x90.
			socks_buf[socks_len++] = (byte)(port>>8); // Network Byte Order Port
			socks_buf[socks_len++] = (byte)(port);   //
		}
		else
		{
			// Check if user is given
			if( userid==null || userid.length()==0 )
			{
				// SOCKS4 needs a user id; flag 1 asks the dialog for a name field only, and the
				// answer arrives in prompt[0].
				String prompt[] = new String[3];
				if( !uidialog.socks_login("Enter login data for SOCKS Proxy",userid,1 /* user name field */,prompt) )
				{
					return(7);
				}
				if( prompt[0]!=null )
					userid = prompt[0];
				// If the user confirms without typing a name, the fixed id "JWT" is sent.
				if( userid==null || userid.length()==0 )
					userid = "JWT";
			}
			SSCparams.put("SOCKSPROXYUSER",userid);
			//
			socks_buf[0] = 4;          // SOCKS4 Protocol Version!
			socks_buf[1] = 1;          // Command code
			socks_buf[2] = (byte)(port>>8); // Network Byte Order (IP4)
			socks_buf[3] = (byte)(port);   //
			// Bytes 4 to 7 hold the IPv4 address, so the NUL-terminated user id starts at offset
			// 8.
			socks_len = 8;
			socks_len += write_utf8_string( socks_buf, socks_len, userid );
			socks_buf[socks_len++] = 0;
			if( ip==null )
			{
				socks_buf[4] = 0; // IP4: Null IP to ignore
				socks_buf[5] = 0;
				socks_buf[6] = 0;
				socks_buf[7] = 1;
				socks_len += write_utf8_string( socks_buf, socks_len, proxyhost );
				socks_buf[socks_len++] = 0;
			}
			else
			{
				System.arraycopy(ip,0,socks_buf,4,4);
			}
		}
		socks_os.write( socks_buf, 0, socks_len );
		socks_os.flush();
	
		// The first reply byte tells the protocol apart: 0 for a SOCKS4 reply, 5 for a SOCKS5
		// reply.
		socks_buf = readis(socks_is,2);
		if( socks_buf[0]==0 )
		{
			// Only 0x5a (granted) succeeds; the six remaining bytes (port and address) are read
			// and dropped so the stream is left at the data that follows.
			if( socks_buf[1]!=0x5a )
				return(4);
			
			socks_buf = readis(socks_is,6);
			// request granted
			return(0);
		}
		
		if( socks_buf[0]==5 )
		{
			// Reply code 0 is success; 2 is taken as a demand for authentication (5); anything
			// else is a failure (4).
			switch( socks_buf[1] )
			{
			// Success
			case 0:
				// no error
				break;
			// Proxy requests authentication
			case 2:
				return(5);
			// Connection failed
			default:
				return(4);
			}
			// Reads the reserved byte and the address type; the type in socks_buf[1] decides how
			// many address bytes follow.
			socks_buf = readis(socks_is,2);
			// read bound address
			switch( socks_buf[1] )
			{
			// Each case reads the bound address off the stream; the address type alone fixes its
			// length (4, length-prefixed, or 16 bytes).
			case 1: // IPv4
				socks_buf = readis(socks_is,4);
				ipv4_address_to_string( socks_buf, 0, socks_buf.length );
				break;
			case 3: // Domain Name
				socks_buf = readis(socks_is,1);
				socks_len = socks_buf[0]&0xff;
				socks_buf = readis(socks_is,socks_len);
				read_singlebyte_string( socks_buf, 0, socks_buf.length, socks_len );
				break;
			case 4: // IPv6
				socks_buf = readis(socks_is,16);
				ipv6_address_to_string( socks_buf, 0, socks_buf.length );
				break;
			default: // Unknown address type
				return(4);
			}
			// The last two bytes are the bound port; reading them leaves the stream at the start
			// of tunnelled data.
			socks_buf = readis(socks_is,2);
			read_uint16_be( socks_buf, 0, socks_buf.length );
		}
		
		// Connect through proxy worked
		return(0);
    }
    
    /**
     * Returns 0 on success, -7 when no login was given (after telling the proxy), or -5 when the
     * proxy rejects the credentials.
     */
    private static int m_sockslogin(
                                    InputStream iis,
                                    OutputStream ios,
                                    String userid,
                                    String password,
                                    i_socksui uidialog,
                                    Hashtable SSCparams
                                    )
    throws IOException
    {
	   	// Both given values are used without asking; if either is missing, the dialog is shown
	   	// with flag 3 (name and password fields) and its array is used only when the user
	   	// confirms.
	   	String login[] = null;
		if( userid!=null && password!=null )
		{
			login = new String[2];
			login[0] = userid;
			login[1] = password;
		}
		else 
		{
			String dialogfields[] = new String[3];
			if( uidialog.socks_login("Enter login data for SOCKS Proxy",userid,3 /* user name and password fields */,dialogfields) )
			{
				login = dialogfields;
			}	
		}
		
		byte socks_buf[];
		int socks_len=0;
		int loginresult=0;
		// Cancelled dialog or empty user name: an empty username/password packet is still sent so
		// the proxy sees the negotiation end before the method returns.
		if( login==null || login[0].length()==0 )
		{
			// send empty login to indicate unwillingness to proceed
			socks_buf = new byte[3];
			socks_len = 0;
			socks_buf[socks_len++] = 1; // Sub-Negotiation Version
			socks_buf[socks_len++] = 0; // Zero Length User-Name
			socks_buf[socks_len++] = 0; // Zero Length User-Password
			loginresult=-7;    // Login cancelled
		}
		else
		{
			userid = login[0]; // Send login data reply
			password = login[1];
			
			socks_buf = new byte[1024];
			socks_len = 0;					
			socks_buf[socks_len++] = 1; // Sub-Negotiation Version
			// Each field is one length byte followed by up to 255 UTF-8 bytes;
			// put_string_len_socks returns the index after the field.
			socks_len = put_string_len_socks(socks_buf,socks_len,userid);
			socks_len = put_string_len_socks(socks_buf,socks_len,password);
		}
	    ios.write( socks_buf, 0, socks_len );
	    ios.flush();
	    if( loginresult<0 )
			return(loginresult);
		
		socks_buf = readis(iis,2);
		// Reply is version and status; any non-zero status is rejection, shown in hex.
		socks_len = socks_buf[1]&0xff; // (0=Success,other value Rejected)
		if( socks_len!=0 )
		{
			System.err.println("authentication aborted (reason="+Integer.toHexString(socks_len)+")");
			return(-5); // login rejected by socks server
		}
		// Only credentials the proxy accepted are stored for reuse.
		if( SSCparams!=null )
		{
			SSCparams.put("SOCKSPROXYUSER",userid);
			SSCparams.put("SOCKSPROXYPASSWORD",password);
		}
	    return(0); // Successfully authenticated
	}
    
    /** States. Values are flags */
	final static int STATE_CANCELLED = 1;	
    
	/**
	 * Runs the 0x83 prompt exchange: each round reads a flag byte (plus a second byte when bit 2
	 * is set, which adds bits 0x100 to 0x8000). It may show a message or a login form, answers
	 * with 5, 0x83 and the fields, then reads a two-byte reply. It returns 0 when the proxy sends
	 * all-zero flags, -5 or -7 on error or cancel, or the reply's second byte when it is not 0x83.
	 */
	private static int m_wspradius(InputStream iis,OutputStream ios,String userid,String password,i_socksui uidialog,Hashtable SSCparams)
	throws IOException
	{
 		int ubound  =  0;
 		String password0 = null;
 		String realm=null;
 		// When WSP_SOCKS_SILENT is "YES" (any case), plain informational messages are not shown;
 		// error popups still are.
 		String tempstr = (String)SSCparams.get("WSP_SOCKS_SILENT");
 		boolean responsemsgsilent = (tempstr!=null) && tempstr.equalsIgnoreCase("YES");
 		int ssterminate;
 		// Flag bits as used here: 1 rejection, 4 message text present, 8 user id present, 0x80
 		// user field, 0x40 password field, 0x8000 and 0x4000 an extra third field, with 0x4000
 		// also forcing a prompt even when credentials are known.
 		while( true )
  		{
			// read from master notification
			int imbfh = readis(iis,1)[0] & 0xff;
			// a second flag byte follows
			if( (imbfh & 2)!=0 )
				imbfh |= (readis(iis,1)[0] & 0xff) << 8;
			
			// no further authentication
			if( imbfh==0 )
			{
				// A flag value of 0 ends the exchange successfully.
				ssterminate = 0;
				break;
			}
			
			// get user
			if( (imbfh & 8)!=0 )
				userid = read_string_nhasn_utf8( iis);
			
			// get response message
			String responsemsg = (imbfh & 0x0004)!=0 ?
					read_string_nhasn_utf8(iis ) :
					"Enter login data for SOCKS Proxy";
			// if request is rejection, response indicatee reject reason and cancel
			if( (imbfh & 1)!=0 )
			{
				// show popup for rejection message
				if( (imbfh & 4)!=0 )
					uidialog.socks_message(responsemsg,1 /* error */);
				// A rejection ends the exchange with -5, after showing the proxy's text if it sent
				// any.
				ssterminate = -5; // Authentication error
				break;
			}

			// if request is not form-based, just display message to user
		    if( (imbfh & (0x0040 | 0x0080))==0 )
			{
		    	// No form bits: the message is only displayed, no answer is sent, but the two-byte
		    	// reply is still read below.
		    	if( !responsemsgsilent )
		    		uidialog.socks_message(responsemsg,0 /* message */);
			}
		    else
		    {
				// realm is reset each round so a value typed earlier is not sent again unless the
				// form asks for it.
				realm = null;
				// if form fields (user and password)
				if( userid!=null && password!=null && userid.length()!=0 && password.length()!=0 && (imbfh & 0x4000)==0 )
				{
					// reuse userid and password
					password0=password;
					// Known credentials answer the first form automatically; password is cleared
					// so a second form round prompts the user instead of repeating a refused
					// password.
					password=null;
				}
				else
				{
					// read user id, realm and password
					ubound = 0;
					// ubound tells the dialog which fields to show: 1 user, 2 password, 4 and 8
					// extra field variants. For example, flags 0xC0 give ubound 3.
					if( (imbfh & 0x0080)!=0 ) // userid
						ubound |= 1;
					if( (imbfh & 0x0040)!=0 ) // password
						ubound |= 2;
					if( (imbfh & 0x8000)!=0 )
						ubound |= 4;
					if( (imbfh & 0x4000)!=0 )
						ubound |= 8;
					String userinput[] = new String[3];
					boolean ok = uidialog.socks_login( responsemsg, userid,ubound , userinput );
					if( !ok )
					{
						ssterminate = -7; // user cancelled login
						break;
					}
					
					if( (imbfh & 0x0080)!=0 )
						userid = userinput[0];
					if( (imbfh & 0x0040)!=0 )
						password0=userinput[1];
					// Either extra-field bit makes the third dialog answer be sent as the realm.
					if( (imbfh & 0xc000)!=0 )
						realm  =userinput[2];
				}
				// generate request master
				byte socks_buf[] = new byte[2048];
				int socks_len = 0;
				socks_buf[socks_len++] = 5; // SOCKS Protocol Version
				socks_buf[socks_len++] = (byte)0x83; // Client Auth Request
				if( (imbfh & 0x0080)!=0 )
					socks_len = put_string_nhasn_utf8( socks_buf,socks_len,userid);
				if( (imbfh & 0x0040)!=0 )
				{
					// A requested password that is still unknown aborts with -5 instead of sending
					// an empty field.
					if( password0!=null )
						socks_len = put_string_nhasn_utf8(socks_buf,socks_len,password0);
					else
					{
						ssterminate = -5; // abort login
						break;
					}
				}
				if( realm!=null )
					socks_len = put_string_nhasn_utf8(socks_buf,socks_len,realm);
				
				ios.write( socks_buf, 0, socks_len );
				ios.flush();
		    }
			// Second byte 0x83 means another prompt round follows; any other value ends the loop
			// and is returned as is.
			byte reply[] = readis(iis,2);
			if( (reply[1]&0xff)!=0x83 )
			{
				ssterminate = reply[1]&0xff;
				break;
			}
		}
		// Whatever user id and password were last used are stored, whatever the outcome.
		if( userid!=null )
			SSCparams.put("WSP_SOCKS_USER",userid);
		if( password0!=null )
			SSCparams.put("WSP_SOCKS_PASSWORD",password0);
		return(ssterminate);
	} // end m_wspradius

	/**
	 * Runs the 0x84 exchange: each round reads a flag byte and optional fields, then ends with a
	 * status, offers a server choice, or shows a message. Afterwards it reads a two-byte reply
	 * whose second byte must be 0x84 to go on. It returns 0 on success, a negative error, or the
	 * reply byte that ended the loop.
	 */
	private static int m_wspserverselect(
		            InputStream iis,
		            OutputStream ios,
		            String theserver,
		            i_socksui uidialog,
		            Hashtable SSCparams
		                         )
    throws IOException
	{
		int tmin=0;
		int imbfh;
		int ubound;
		int msgvalue;
		String responsemsg;
		// server starts as the caller's preselection and is cleared after each selection is sent,
		// so a later selection round prompts the user.
		String server=theserver;
		// webproxylist keeps the last list received, so a selection round without a new list
		// reuses it.
		Vector webproxylist=null;
		for(;;)
		{
		    imbfh  = readis(iis,1)[0]&0xff;
		    // The dialog can be cancelled between messages; the state is polled once per round,
		    // after the flag byte is read.
		    int state = uidialog.socks_get_state();
		    if( (state&STATE_CANCELLED)!=0 )
		    {
		    	tmin=-7; // user cancelled login
		    	break;
		    }
	
		    // Bit 0x10 adds a numeric value, bit 8 a text, and bit 4 a server list ending with an
		    // empty string.
		    msgvalue = 0;
		    if( (imbfh & 0x0010)!=0 )
		    	msgvalue = read_int_nhasn(iis);
		    if( (imbfh & 8)!=0 )
			    responsemsg = read_string_nhasn_utf8(iis );
			else if( (imbfh &4)!=0 )
				responsemsg = "select one of the following servers:";
			else
				responsemsg = "Trying to connect to server. Please wait.";
		    if( (imbfh & 4)!=0 )
			{
				webproxylist = new Vector();
				for(;;)
				{
					String msg = read_string_nhasn_utf8(iis);
					if( msg.length()==0 )
						break;
					else
						webproxylist.addElement(msg);
				}
				// An offered but empty list means no service is available (-4).
				if( webproxylist.isEmpty() )
				{
					tmin = -4; // Requested service not available
					break;
				}
			}
		    // Bits 1, 0x20 and 0x80 are final statuses: exactly one bit picks its code, and any
		    // combination falls to -4; the loop ends in every case.
		    if( (imbfh & (0x0001|0x0020|0x0080))!=0 )
			{
				if( (imbfh & 8)!=0 )
					uidialog.socks_message(responsemsg,1 /* error */);
				switch( imbfh & (0x0001|0x0020|0x0080) )
				{
				case 1:
					tmin=-5; // Authentication error
					break;
				case 0x0020:
					tmin=-2; // Web Server Connection rejected
					break;
				case 0x0080:
					tmin=0;   // Authentication success
					break;
				default:
					tmin=-4; // Request rejected or failed
					break;
				}
				break; // exception: stop loop if login successful
			}
			else if( (imbfh & 2)!=0 && ((imbfh & 0x0040)==0 || theserver==null) )
			{
				  // A preselected server is checked case-insensitively against the received list;
				  // if it is missing from the list it is dropped so the user is asked.
				  if( server==null || server.length()==0 || webproxylist==null )
                      ; // no preselected server
                  else
                  {
                     int imb1 = webproxylist.size();
                     while( --imb1 >=0 )
                         if( server.equalsIgnoreCase((String)webproxylist.elementAt(imb1)) )
                             break;
                     if( imb1<0 )
                        server=null;
                  }
                  if( server==null )
                  {
                     String ssta[];
                     if( webproxylist==null )
                         webproxylist = new Vector();
                     ssta = to_string_array(webproxylist);
                     // The dialog gets the names sorted, so the index it returns refers to the
                     // sorted array, not the proxy's order.
                     java.util.Arrays.sort(ssta);
                     ubound = uidialog.socks_select_servers(responsemsg,ssta);
                     if( ubound<0 )
                     {
                    	 tmin = -7; // user cancelled login
                    	 break;
                     }
                     else
                     {
                    	 server = ssta[ubound];
                     }
                  }
                  // The answer is 5, 0x84, status 0x80 and the server name as a length-prefixed
                  // UTF-8 string.
                  byte socks_buf[] = new byte[2048];
                  int socks_len = 0;
                  socks_buf[socks_len++] = 5;
                  socks_buf[socks_len++] = (byte)0x0084; // Select web server
                  socks_buf[socks_len++] = (byte)0x0080; // STATUS=Selected web server
                  socks_len = put_string_nhasn_utf8( socks_buf, socks_len, server );
                  ios.write( socks_buf, 0, socks_len );
                  ios.flush();
                  if( SSCparams!=null )
                	  SSCparams.put("WSP_SOCKS_SELECTION",server);
                  server = null;
			}
			else
			{
				// Message-only round: bit 0x40 marks an error (flag 1), and a received value is
				// passed in the upper 16 bits with flag 2. For example, msgvalue 30 without 0x40
				// gives (30<<16)|2.
				ubound = 0;
				if( (imbfh &0x0040)!=0 )
					ubound |= 1;
				if( msgvalue>0 )
				{
					// flag 2, the received value goes into the upper 16 bits
					ubound |= 2;
					ubound += msgvalue<<16;
				}
				uidialog.socks_message(responsemsg,ubound);
				// An error message ends the exchange with -5 after it has been shown.
				if( (imbfh & 0x0040)!=0 )
				{
					tmin=-5; // Authentication error
					break;
				}
			}
	
			// read new request
			imbfh  = readis(iis,2)[1]&0xff;
			// Anything but 0x84 ends this handler and is returned so the caller can dispatch it as
			// the next method.
			if( imbfh!=0x84 )
			{
				tmin=imbfh;
				break;
			}
		}
	
		return(tmin);
	} // end m_wspserverselect

	/**
	 * Decodes a big-endian base-128 integer where a set top bit means more bytes follow. For
	 * example, 0x81 0x05 gives (1<<7)|5 = 133.
	 */
	private static int read_int_nhasn(InputStream instr)
	throws IOException
	{
		int ret=0;
		byte[] buf;
		for(;;)
		{
		  buf = readis(instr,1);
	      ret = (ret << 7) | (buf[0] & 0x7f);
	      if( ( buf[0] & 0x80 )==0 )
	    	  break;
		}
		return(ret);
	}
	
	private static String read_string_nhasn_utf8(InputStream instr)
	throws IOException
	{
	  int i = read_int_nhasn(instr);
	  // Length 0 returns "" without reading; the server-list loop relies on this empty string as
	  // its terminator.
	  if( i==0 )
		return("");
	  return(read_utf8_string( readis(instr,i), 0, i ));
	}
	
	/**
	 * Unlike write_utf8_string, this returns the new index rather than a byte count.
	 */
	private static int put_string_nhasn_utf8( byte[] buf, int index, String str )
	{
	  // The prefix must count UTF-8 bytes, not chars, so it is computed before writing.
	  int len = get_utf8_string_length( str );
	  index += write_hasn1_uint32_be( buf, index, len );
	  index+= write_utf8_string(buf,index,str);
	  return(index);
	}

	private static int put_string_len_socks( byte buf[], int index, String p_ut8 )
	{
	  // The string is written one byte after index to leave room for the length byte. The byte and
	  // the returned index both use the length capped at 255, so a field always ends at
	  // index+1+len.
	  int len = write_utf8_string( buf, index + 1, p_ut8 );
	  if( len>255 )
	    len=255;
	  buf[index++] = (byte)len;
	  return(index+len);
	}

	
	/**
	 * Encodes each char into 1 to 3 bytes, handling surrogate halves one at a time, and returns
	 * the bytes written. For example, 'é' (0xE9) becomes 0xC3 0xA9.
	 */
	private static int write_utf8_string( byte[] pdst, int dstindex, String str )
	{
	  int dstoffs = dstindex;
	  int srcoffs = 0;
	  int srcend = str.length();
	  while( srcoffs<srcend )
	  {
	    char c;
	    if( (c = str.charAt(srcoffs++))<0x80 )
	      pdst[dstoffs++] = (byte)c;
	    else if( c<0x800 )
	    {
	      pdst[dstoffs++] = (byte)(0xc0|(c>>6));
	      pdst[dstoffs++] = (byte)(0x80|(c&0x3f));
	    }
	    else
	    {
	      pdst[dstoffs++] = (byte)(0xe0|(c>>12));
	      pdst[dstoffs++] = (byte)(0x80|((c>>6)&0x3f));
	      pdst[dstoffs++] = (byte)(0x80|(c&0x3f));
	    }
	  }
	  return(dstoffs-dstindex);
	}

	/**
	 * Formats four bytes as dotted decimal, masking each to 0..255; fewer than four bytes before
	 * endindex throws Error.
	 */
	private static String ipv4_address_to_string( byte[] pbuf, int index, int endindex )
	{
		if( index + 4>endindex )
		  throw new Error("Invalid data");
		return((pbuf[index  ]&0xff)+"."+
		       (pbuf[index+1]&0xff)+"."+
		       (pbuf[index+2]&0xff)+"."+
		       (pbuf[index+3]&0xff));
	}
	
	/**
	 * Exactly four decimal fields from 0 to 255 are accepted. For example, "1.2.3." splits into
	 * three fields and throws, and "1..2.3" has an empty field that parses to -1 and throws.
	 */
	private static byte[] parse_ipv4_address( String str )
	throws ParseException
	{
	  String[] fields = split_string(str,'.');
	  if( fields.length!=4 )
	    throw new ParseException("invalid IPv4 address '"+str+"'",0);
	  byte addr[] = new byte[4];
	  for( int i=0 ; i<4 ; i++ )
	  {
	    int c = parse_int(fields[i],10,-1);
	    if( c<0 || c>255 )
	      throw new ParseException("invalid IPv4 address '"+str+"'",i);
	    addr[i] = (byte)c;
	  }
	  return(addr);
	}
	
	/**
	 * Turns the parse failure into null, which callers take as "not an IPv4 literal".
	 */
	private static byte[] get_ipv4_address( String p_host )
	{
	  try {
	    return(parse_ipv4_address(p_host));
	  } catch( ParseException e ) {
	    return(null);
	  }
	}

	
	/**
	 * Counts UTF-8 bytes the same way write_utf8_string emits them, so prefix and body agree.
	 */
	private static int get_utf8_string_length( String str )
	{
		return(get_utf8_string_length(str,0,str.length()));
	}
	
	private static int get_utf8_string_length( String str, int index, int len )
	{
	  int uslen = 0;
	  int endoffs = index + len;
	  while( index<endoffs )
	  {
	    char c = str.charAt(index++);
	    if( c<0x80 )
	      uslen ++;
	    else if( c<0x800 )
	      uslen += 2;
	    else
	      uslen += 3;
	  }
	  return(uslen);
	}

	/**
	 * Inverse of read_int_nhasn: the shortest big-endian base-128 form with the top bit set on
	 * every byte except the last. The byte cast keeps only the low 8 bits, and 0x80 overrides the
	 * top one. For example, 133 gives 0x81 0x05.
	 */
	private static int write_hasn1_uint32_be( byte[] pdst, int offs, int num )
	{
	  if( (num>>>7)==0 )
	  {
	    pdst[offs  ] = (byte)(num&0x7f);
	    return(1);
	  }
	  else if( (num>>>14)==0 )
	  {
	    pdst[offs++] = (byte)(0x80|(num>>7));
	    pdst[offs  ] = (byte)(num&0x7f);
	    return(2);
	  }
	  else if( (num>>>21)==0 )
	  {
	    pdst[offs++] = (byte)(0x80|(num>>14));
	    pdst[offs++] = (byte)(0x80|(num>>7));
	    pdst[offs  ] = (byte)(num&0x7f);
	    return(3);
	  }
	  else if( (num>>>28)==0 )
	  {
	    pdst[offs++] = (byte)(0x80|(num>>21));
	    pdst[offs++] = (byte)(0x80|(num>>14));
	    pdst[offs++] = (byte)(0x80|(num>>7));
	    pdst[offs  ] = (byte)(num&0x7f);
	    return(4);
	  }
	  else
	  {
	    // Values of 2^28 or more, including negatives, take five bytes; >>> is used so the sign
	    // bit does not spread into the first byte.
	    pdst[offs++] = (byte)(0x80|(num>>>28));
	    pdst[offs++] = (byte)(0x80|(num>>21));
	    pdst[offs++] = (byte)(0x80|(num>>14));
	    pdst[offs++] = (byte)(0x80|(num>>7));
	    pdst[offs  ] = (byte)(num&0x7f);
	    return(5);
	  }
	}

	/**
	 * Formats sixteen bytes as eight colon-separated hex groups without leading zeros or
	 * compression; for example, bytes 0x00 0x01 give the group "1".
	 */
	private static String ipv6_address_to_string( byte[] pbuf, int index, int endindex )
	{
	  StringBuffer tmpstr = new StringBuffer(39);
	  int stopindex = index + 16;
	  for(;;)
	  {
	    tmpstr.append(Integer.toHexString(read_uint16_be(pbuf,index,endindex)));
	    index+=2;
	    if( index==stopindex )
	      break;
	    tmpstr.append(':');
	  }
	  return(tmpstr.toString());
	}

	private static String[] to_string_array( Vector list )
	{
	  String array[] = new String[list.size()];
	  list.copyInto(array);
	  return(array);
	}

	/**
	 * Maps each byte to the char of the same value 0..255; throws Error when len bytes do not fit
	 * before endindex.
	 */
	private static String read_singlebyte_string( byte[] pbuf_str, int index, int endindex, int len )
	{
	  StringBuffer tmpstr = new StringBuffer(len);
	  if( index + len>endindex )
	    throw new Error("Invalid data");
	  while( len>0 )
	  {
	    tmpstr.append( (char)(pbuf_str[index++]&0xff) );
	    len--;
	  }
	  return(tmpstr.toString());
	}

	/**
	 * Reads two bytes big-endian as 0..65535; fewer than two bytes left throws Error.
	 */
	private static int read_uint16_be( byte[] pbuf_int16, int index, int endindex )
	{
	  if( index + 2>endindex )
	    throw new Error("Invalid data");
	  return(((pbuf_int16[index  ]&0xff)<<8)|
	         ( pbuf_int16[index+1]&0xff)    );
	}

	/**
	 * Decodes 1- to 3-byte UTF-8 sequences and throws Error on a truncated sequence or a byte that
	 * is not a continuation byte (10xxxxxx).
	 */
	private static String read_utf8_string( byte[] pbuf_str, int index, int endindex )
	{
	  StringBuffer tmpstr = new StringBuffer(endindex-index);
	  while( index<endindex )
	  {
	    char c;
	    byte c1 = pbuf_str[index++];
	    if( c1>=0 )
	    {
	      tmpstr.append((char)c1);
	      continue;
	    }
	    // The negative byte widens to a char with its high bits set; the masks below discard them.
	    // For example, 0xC3 0xA9 gives ((0x03)<<6)|0x29 = 0xE9.
	    c = (char)c1;
	    if( index>=endindex || (c1=pbuf_str[index++])>=0 || (c1&0x40)!=0 )
	      throw new Error("error in UTF-8 input");
	    // Bit 0x20 clear in the lead byte means a two-byte sequence; otherwise a third byte is
	    // read.
	    if( (c&0x20)==0 )
	    {
	      c = (char)( (((c&0x1f)<<6) | (c1&0x3f)) );
	      tmpstr.append(c);
	      continue;
	    }
	    c = (char)( (((c&0x0f)<<6) | (c1&0x3f)) );
	    if( index>=endindex || (c1=pbuf_str[index++])>=0 || (c1&0x40)!=0 )
	      throw new Error("error in UTF-8 input");
	    tmpstr.append( (char)( (c<<6) | (c1&0x3f) ) );
	  }
	  return(tmpstr.toString());
	}

	private static String[] split_string( String str, char sep )
	{
	  Vector dstalist = new Vector();
	  split_string(str,sep,dstalist);
	  return(to_string_array(dstalist));
	}

	/**
	 * The quote is '"', or '\'' when the separator itself is '"', so the two never coincide.
	 */
	private static char get_default_quote_for_separator( char sep )
	{
	  char quote = (sep =='"') ? '\'' : '"';
	  return(quote);
	}

	private static void split_string( String str, char fieldsep, Vector dstlist )
	{
	  split_string(str,fieldsep,get_default_quote_for_separator(fieldsep),dstlist);
	}

	private static void split_string( String str, char fieldsep, char quote, Vector dstlist )
	{
	  split_string(str,fieldsep, quote,false,dstlist);
	}

	/**
	 * Splits on fieldsep, ignoring separators inside quotes. Quote marks are dropped, but a
	 * doubled quote inside a quoted part keeps one: "a""b" yields a"b. A trailing empty field is
	 * not added, so "" yields no fields. With nocap the text outside the quoted part is trimmed.
	 */
	private static void split_string( String str, char fieldsep, char quote, boolean nocap, Vector dstlist )
	{
		  int strindex = 0;
		  int strend = str.length()-1;
		  int quotecnt = 0;
		  StringBuffer tmpstr = new StringBuffer(str.length());
		  int qstart = 0;
		  int qend = -1;
		  while( strindex<=strend )
		  {
		    char c = str.charAt(strindex++);
		    if( c==quote )
		    {
		      // Quote count: the first quote marks qstart, each odd-numbered one marks a possible
		      // qend, and other even-numbered ones are kept as literal quotes.
		      int qmcnt = quotecnt++;
		      if( qmcnt==0 ) {
		        qstart = tmpstr.length();
		      }
		      else if( (qmcnt&1)!=0 ) {
		        qend = tmpstr.length();
		      }
		      else
		        tmpstr.append(c);
		    }
		    else if( c==fieldsep && (quotecnt&1)==0 )
		    {
		      // A separator counts only when the quote count is even, that is outside quotes.
		      String tmpfield = tmpstr.toString();
		      if( nocap )
		      {
		    	  tmpfield = trim_quoted(tmpfield,qstart,qend);
		    	  qstart=0; qend=-1;
		      }
		      dstlist.addElement(tmpfield);
		      tmpstr.setLength(0);
		      quotecnt=0;
		    }
		    else
		      tmpstr.append(c);
		  }
		  // The last field is added only when non-empty, so "1.2.3." produces three fields, not
		  // four.
		  if( tmpstr.length()>0 )
		  {
		      String tmpfield = tmpstr.toString();
		      if( nocap )
		      {
		    	  tmpfield = trim_quoted(tmpfield,qstart,qend);
		      }
		      dstlist.addElement(tmpfield);
		  }
	}
	
	/**
	 * Without a quoted range the whole field is trimmed. Otherwise only whitespace before start
	 * and after end is removed, and the quoted text stays exactly as written.
	 */
	private static String trim_quoted( String str, int start, int end )
	{
		if( end<0 )
			end = str.length();
		if( start==0 && end==str.length() ) {
			return( str.trim() );
		} else {
			String tmpfield = str.substring(start,end);
			// check limit characters before and after field.
			// These characters either appeared before the
			// opening quot or after the closing quot and may
			// interfere with integrity of quoted value.
			String sl = trim_left(str.substring(0,start));
			String sr = trim_right(str.substring(end));
			return(sl+tmpfield+sr);
		}
	}
	
	private static String trim_left( String str )
	{
		// The appended '|' keeps trim from touching the right end, so only leading whitespace
		// goes. For example, "  ab " becomes "ab ".
		str = str+'|';
		str = str.trim();
		return(str.substring(0,str.length()-1));
	}
	
	private static String trim_right( String str )
	{
		// The prepended '|' keeps trim from touching the left end, so only trailing whitespace is
		// removed.
		str = '|'+str;
		str = str.trim();
		return(str.substring(1));
	}
	
	/**
	 * Any text Integer.parseInt rejects, including an empty field, yields defaultvalue instead of
	 * an exception.
	 */
	private static int parse_int( String str, int radix, int defaultvalue )
	{
	  try {
	    return(Integer.parseInt(str,radix));
	  } catch( NumberFormatException e ) {
	    return(defaultvalue);
	  }
	}
	

	
}
