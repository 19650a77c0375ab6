/*
 * Holds a request digest and a payload; the length sums both, so neither may be null.
 */
package org.syrorio.irp.irplib.core;

public class IrpMessageBody {

	public byte[] requestDigest=null;
	public byte[] messageBody=null;
	public byte digestType= 2;
	
	public int getMessageBodyLength(){
		return requestDigest.length+messageBody.length;
	}
}
