/*
 * Checks that a Gson built with CommonDeserializer for ChallengeHistoryData unwraps the server
 * envelope. A status 1 reply fills the model from its data object, and a status 0 reply yields a
 * model carrying the envelope's code. A status 1 reply without data yields null.
 */
package com.ixvalio.gamecenter.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Read as ChallengeHistoryActivity reads the challenge history answer.
 */
public class CommonDeserializerTest {

	/**
	 * JUnit creates a new instance for each test, so this Gson is built afresh every time.
	 */
	private final Gson gson = new GsonBuilder().registerTypeAdapter(ChallengeHistoryData.class,
			new CommonDeserializer<ChallengeHistoryData>()).create();

	@Test
	public void successEnvelopeFillsTheModelFromData() {
		ChallengeHistoryData data = gson.fromJson("{\"status\":1,\"code\":0,\"data\":{\"challengeList\":["
				+ "{\"tid\":\"31\",\"ouid\":\"8\",\"ko\":\"1\",\"userName\":\"Ann\",\"wins\":true,"
				+ "\"giveup\":\"0\",\"color\":\"255,64,0\",\"time\":\"2016-03-01 10:00:00\"}]}}",
				ChallengeHistoryData.class);

		// On success the model's code reads 1, not the envelope's code 0.
		assertEquals(1, data.getCode());
		assertEquals(1, data.getChallengeList().size());
		ChallengeHistoryData.ChallengeListEntity entity = data.getChallengeList().get(0);
		assertEquals("31", entity.getTid());
		assertEquals("8", entity.getOuid());
		assertTrue(entity.isWins());
		// The color string "255,64,0" comes back split into the three integers 255, 64 and 0.
		assertEquals(Arrays.asList(255, 64, 0), entity.getRgb());
	}

	@Test
	public void errorEnvelopeBringsItsCode() {
		ChallengeHistoryData data = gson.fromJson("{\"status\":0,\"code\":2000}",
				ChallengeHistoryData.class);

		// Code 2000 reaches the model unchanged and equals ServerData.ILLEGAL_TOKEN, and the list
		// comes back empty rather than null.
		assertEquals(ServerData.ILLEGAL_TOKEN, data.getCode());
		assertTrue(data.getChallengeList().isEmpty());
	}

	@Test
	public void envelopeWithoutDataGivesNull() {
		assertNull(gson.fromJson("{\"status\":1,\"code\":0}", ChallengeHistoryData.class));
	}
}
