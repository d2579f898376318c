// Stand-in for HOB's SSL library (hob.ssl), which no registry serves:
// the parameter block of hssldpro, with only the fields that c_jssocks.init sets.
package hob.ssl;

public class HSISTR {
	public byte[] pCfgDataBuf;
	public int    CfgDataLen;
	public byte[] pCfgPwdBuf;
	public int    CfgPwdLen;
	public int    CfgPwdType;
	public byte[] pCertDataBuf;
	public int    CertDataLen;
	public byte[] pCertPwdBuf;
	public int    CertPwdLen;
	public int    CertPwdType;
	public int    Entity;
	public Object pAskUserCertsClassObj;
	public String pAskUserCertsMethName;
	public int    Retcode;
}
