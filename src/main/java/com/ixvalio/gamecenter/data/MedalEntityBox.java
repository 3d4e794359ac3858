/*
 * Groups medal entries into boxes of four: packpageBoxs splits entries by tier, and packpageBox
 * cuts each tier into boxes, padding the last. Since tiers are boxed apart, each box reads its
 * label and medal from its first entry.
 */
package com.ixvalio.gamecenter.data;

import java.util.ArrayList;
import java.util.List;

public class MedalEntityBox {

	public static int boxNum = 4;

	private List<MedalListEntity> entities = new ArrayList<MedalListEntity>();

	public List<MedalListEntity> getEntities() {
		return entities;
	}

	public void setEntities(List<MedalListEntity> entities) {
		this.entities = entities;
	}

	/**
	 * Returns the literal text null for an empty box or a medal outside 1 to 3; Integer.valueOf
	 * throws on non-numeric text.
	 */
	public String getMedalContent() {
		String content = "null";

		if (entities.size() == 0) {
			return content;
		}
		int medal = Integer.valueOf(entities.get(0).getMedal());

		if (medal == 1) {
			content = "铜牌区";
		} else if (medal == 2) {
			content = "银牌区";
		} else if (medal == 3) {
			content = "金牌区";
		}
		return content;
	}

	public void addEntity(MedalListEntity e) {
		entities.add(e);
	}

	public int getMedal() {
		return entities.size() == 0 ? -1 : Integer.valueOf(entities.get(0)
				.getMedal());
	}

	public static List<MedalEntityBox> packpageBoxs(
			List<MedalListEntity> entities) {
		List<MedalListEntity> gold = new ArrayList<MedalListEntity>();
		List<MedalListEntity> silver = new ArrayList<MedalListEntity>();
		List<MedalListEntity> copper = new ArrayList<MedalListEntity>();
		for (int i = 0; i < entities.size(); i++) {
			MedalListEntity e = entities.get(i);
			// Entries whose medal is none of 3, 2 or 1 are dropped; gold boxes come first, then
			// silver, then copper.
			if (e.getMedal().equals("3")) {
				gold.add(e);
			} else if (e.getMedal().equals("2")) {
				silver.add(e);
			} else if (e.getMedal().equals("1")) {
				copper.add(e);
			}
		}

		List<MedalEntityBox> boxs = new ArrayList<MedalEntityBox>();
		if (gold.size() > 0) {
			boxs.addAll(packpageBox(gold));
		}
		if (silver.size() > 0) {
			boxs.addAll(packpageBox(silver));
		}
		if (copper.size() > 0) {
			boxs.addAll(packpageBox(copper));
		}

		return boxs;
	}

	public static List<MedalEntityBox> packpageBox(List<MedalListEntity> entities) {
		List<MedalEntityBox> boxs = new ArrayList<MedalEntityBox>();
		MedalEntityBox box = new MedalEntityBox();
		int i = 0;
		for (; i < entities.size(); i++) {
			box.addEntity(entities.get(i));
			// The literal 3 is boxNum - 1 for boxNum 4, so the two must change together.
			if (i % boxNum == 3) {
				boxs.add(box);
				box = new MedalEntityBox();
			}
		}
		// pad the last box with empty entities
		int num = boxNum - (i % boxNum);
		// For 6 entries, one full box closes at i = 3, i ends at 6, num = 2, and two blank entries
		// fill the second box; for 8 or 0 entries num equals boxNum, so nothing is padded and no
		// extra box is added.
		if (num > 0 && num != boxNum) {
			for (int j = 0; j < num; j++) {
				box.addEntity(new MedalListEntity());
			}
			boxs.add(box);
		}
		return boxs;
	}

}
