// Stand-in for HOB's SSL library (hob.ssl), which no registry serves:
// the SSL engine, here only its start, which opens the certificate database.
package hob.ssl;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

public class hssldpro {

	final static int RETCODE_CERTDB = -410;

	/** Opens pCertDataBuf as a PKCS12 KeyStore with pCertPwdBuf;
	 *  sets Retcode to 0 when it can, else to -410. */
	public hssldpro( HSISTR sslb1 )
	{
		int[] cfgflags = new int[1];
		hsslglib.H5N( sslb1.pCfgDataBuf, sslb1.CfgDataLen, cfgflags );
		if( sslb1.pCertDataBuf==null && (cfgflags[0] & hsslglib.FLXSSL_CFG_JAVACREDENTIALS)!=0 )
		{
			sslb1.Retcode = 0;
			return;
		}
		try {
			KeyStore certdb = KeyStore.getInstance( "PKCS12" );
			certdb.load( new ByteArrayInputStream( sslb1.pCertDataBuf, 0, sslb1.CertDataLen ),
			             new String( sslb1.pCertPwdBuf, 0, sslb1.CertPwdLen, StandardCharsets.UTF_8 ).toCharArray() );
			sslb1.Retcode = 0;
		} catch( Exception e ) {
			sslb1.Retcode = RETCODE_CERTDB;
		}
	}
}
