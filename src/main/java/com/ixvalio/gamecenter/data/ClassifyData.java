/*
 * Gson fills tabList by field name, and with no initializer it is null when data has no tabList.
 */
package com.ixvalio.gamecenter.data;

import java.util.List;

/**
 * The game categories, read by CommonDeserializer: data.tabList[] of {name, pic}.
 */
public class ClassifyData extends BaseData {

	private List<TabListEntity> tabList;

	public List<TabListEntity> getTabList() {
		return tabList;
	}

	public static class TabListEntity {
		private String name;
		private String pic;

		public String getName() {
			return name;
		}

		public String getPic() {
			return pic;
		}
	}
}
