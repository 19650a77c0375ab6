/*
 * Plain credential fields for a message, with defaults for version, signed info type and digest
 * algorithm; lengths start at zero and the signature at null.
 */
package org.syrorio.irp.irplib.core;

import org.syrorio.irp.irplib.util.IrpCommon;

public class IrpMessageCredential {

	public int credentialLength=0;
	public byte version=1;
    public byte reserved =0;
    public short options=0;
	public byte[] handle;
	public int handleIdx;
	public byte[] signerDoid;
	public byte[] signedInfoType= IrpCommon.DEFAULT_CREDENTIAL_SIGNEDINFO_TYPE;
	public int signedInfoLength=0;
	public byte[] signedInfoDigestAlgorithm= IrpCommon.DEFAULT_CREDENTIAL_SIGNEDINFO_DIGEST_ALG;
	public byte[] signature=null;
}
