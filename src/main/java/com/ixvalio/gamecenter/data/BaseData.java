/*
 * Gives every response model the envelope's result code, which CommonDeserializer writes and
 * callers read through getCode.
 */
package com.ixvalio.gamecenter.data;

/**
 * Superclass of the response models that CommonDeserializer builds. The server answers with an
 * envelope {"status": 1|0, "code": 0|error code, "data": {...}}; getCode() gives 1 for a
 * successful envelope and the envelope's code (2000 for a bad token) otherwise.
 */
public class BaseData {

	/** Set by CommonDeserializer from the envelope; transient so Gson never reads it from data. */
	transient int code;

	public int getCode() {
		return code;
	}
}
