/*
 * Default type and digest-algorithm names for a credential's signed info, stored as UTF-8 bytes
 * ready to write.
 */
package org.syrorio.irp.irplib.util;

import com.syrorio.irp.util.GlobalUtils;

public class IrpCommon {
    public static final byte[] DEFAULT_CREDENTIAL_SIGNEDINFO_TYPE = GlobalUtils.encodeString("HS_SIGNED");
    public static final byte[] DEFAULT_CREDENTIAL_SIGNEDINFO_DIGEST_ALG = GlobalUtils.encodeString("SHA-256");
}
