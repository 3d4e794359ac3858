/*
 * Gson sets both fields by name with no defaults, so a missing key leaves null, and typeId stays
 * text when sent back.
 */
package com.ixvalio.gamecenter.data;

/**
 * One game type of the challenge list's filter tags, read by Gson from data.typeList[] of
 * challenge/getpklistv2. JSON keys (chosen here): typeName (the tag's text), typeId (sent back as
 * typeFilter; "0" = all).
 */
public class TypeModel {

	private String typeName;
	private String typeId;

	public String getTypeName() {
		return typeName;
	}

	public String getTypeId() {
		return typeId;
	}
}
