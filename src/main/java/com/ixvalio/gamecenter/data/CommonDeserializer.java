/*
 * Turns a parsed envelope into a response object: a fresh Gson reads the data object, and then the
 * code is stamped on the result. A root that is not an object gives null.
 */
package com.ixvalio.gamecenter.data;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Reads a whole server envelope {"status", "code", "data"} into T: T's fields come from "data"
 * (field names are the JSON keys) and BaseData's code from the envelope. A successful envelope
 * without a "data" object gives null; a failed one gives a T that carries only its code, so
 * callers can see a bad token (2000).
 */
public class CommonDeserializer<T> implements JsonDeserializer<T> {

	@Override
	public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		if (!json.isJsonObject()) {
			return null;
		}
		JsonObject root = json.getAsJsonObject();
		// A missing or non-primitive status counts as failure, because getInt then gives 0.
		boolean success = getInt(root, "status") == 1;
		JsonElement data = root.get("data");
		if (data == null || !data.isJsonObject()) {
			if (success) {
				return null;
			}
			// A failure without data is read from an empty object, so the caller still gets an
			// instance with its code while every other field keeps its default.
			data = new JsonObject();
		}
		// A plain Gson: the context would come back to this adapter for the same type.
		T result = new Gson().fromJson(data, typeOfT);
		if (result instanceof BaseData) {
			((BaseData) result).code = success ? 1 : getInt(root, "code");
		}
		return result;
	}

	private static int getInt(JsonObject root, String key) {
		JsonElement e = root.get(key);
		// A non-numeric primitive such as "abc" makes getAsInt throw NumberFormatException out of
		// deserialize.
		return e == null || !e.isJsonPrimitive() ? 0 : e.getAsInt();
	}
}
