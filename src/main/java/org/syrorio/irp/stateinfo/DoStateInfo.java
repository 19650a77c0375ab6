/*
 * Identifier record for a digital object. Its values hold a repository and an owner under those
 * two keys, and identifier is left unset.
 */
package org.syrorio.irp.stateinfo;

/**
 * 数字对象的标识记录
 */
public class DoStateInfo extends StateInfoBase {

    public DoStateInfo(String repository, String owner) {
        handleValues.addProperty("repository", repository);
        handleValues.addProperty("owner", owner);
    }
}
