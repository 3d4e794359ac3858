/*
 * Carries one challenge's values as plain public fields. Implementing Serializable lets the whole
 * object travel in an intent extra, and every field type is itself serializable.
 */
package com.ixvalio.gamecenter.data;

import java.io.Serializable;

/**
 * One challenge as the game screen needs it, handed on in the intent extra "challengeData".
 * gameScene: 1 = sending a challenge, 2 = accepting one.
 */
public class ChallengeData implements Serializable {

	public int gameScene;
	public int tid;
	public int opponentUid;
	public String opponentName;
	public String opponentAvatar;
	/** The opponent's real score as text, from Util.getRealScore. */
	public String opponentScore;
	public int opponentTalentValue;
	public String time;
	public String words;
	/** The bounty in coins. */
	public String coins;
	public int winCoins;
	public int winTalent;
	public int loseCoins;
	public int loseTalent;
}
