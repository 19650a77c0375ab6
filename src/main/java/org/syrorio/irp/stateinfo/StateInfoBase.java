/*
 * Identifier record: an identifier string and its values as a JSON object that starts empty.
 */
package org.syrorio.irp.stateinfo;

import com.google.gson.JsonObject;

/**
 * 标识记录：标识与其键值
 */
public class StateInfoBase {
    public String identifier;
    public JsonObject handleValues = new JsonObject();
}
