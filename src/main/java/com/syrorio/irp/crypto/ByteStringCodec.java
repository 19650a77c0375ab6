package com.syrorio.irp.crypto;

/**
 * Decoding an encoded string should give back the original bytes.
 */
public interface ByteStringCodec {

    /**
     * 将字节数组转换为字符串
     * @param bytes 字节数组
     * @return 字符串
     */
    String encodeToString(byte[] bytes);


    /**
     * 将字符串转换为字节数组
     * @param byteString 字符串
     * @return 字节数组
     */
    byte[] decodeFromString(String byteString);
}
