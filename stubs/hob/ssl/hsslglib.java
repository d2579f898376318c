// Stand-in for HOB's SSL library (hob.ssl), which no registry serves:
// reads the SSL configuration in its plainest form, java.util.Properties text.
package hob.ssl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Properties;

public class hsslglib {

	final static int FLXSSL_CFG_JAVACREDENTIALS = 1;
	final static int ERRNO_CFG_INVALID = 22;

	/** Checks the configuration; 0 when it can be read, else an errno.
	 *  Sets FLXSSL_CFG_JAVACREDENTIALS in flags[0] for JavaCredentials=true. */
	public static int H5N( byte[] cfg, int len, int[] flags )
	{
		Properties props = new Properties();
		try {
			props.load( new ByteArrayInputStream( cfg, 0, len ) );
		} catch( IOException | IllegalArgumentException e ) {
			return ERRNO_CFG_INVALID;
		}
		if( props.isEmpty() )
			return ERRNO_CFG_INVALID;
		if( Boolean.parseBoolean( props.getProperty( "JavaCredentials" ) ) )
			flags[0] |= FLXSSL_CFG_JAVACREDENTIALS;
		return 0;
	}
}
