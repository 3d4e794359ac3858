/*
 * Holds the one field Gson reads from data; the empty-string fallback is applied when read, not
 * when parsed.
 */
package com.ixvalio.gamecenter.data;

/**
 * The answer to an avatar upload, read by CommonDeserializer: data.avatar, the new avatar URL.
 * Empty (never null) when the upload failed.
 */
public class AvatarData extends BaseData {

	private String avatar;

	public String getAvatar() {
		return avatar == null ? "" : avatar;
	}
}
