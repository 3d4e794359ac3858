/*
 * Gson builds the instance through the no-argument constructor, which keeps the initializer. A
 * response without appList therefore gives an empty list rather than null.
 */
package com.ixvalio.gamecenter.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The app wall (store/getapplist), read by CommonDeserializer: data.appList[] of {appId, name,
 * image, description, award, packageName, url (the APK)}.
 */
public class AppListData extends BaseData {

	private List<AppListEntity> appList = new ArrayList<AppListEntity>();

	public List<AppListEntity> getAppList() {
		return appList;
	}

	/**
	 * All fields are Strings, so Gson stores a numeric JSON value here as its text.
	 */
	public static class AppListEntity {
		private String appId;
		private String name;
		private String image;
		private String description;
		private String award;
		private String packageName;
		private String url;

		public String getAppId() {
			return appId;
		}

		public String getName() {
			return name;
		}

		public String getImage() {
			return image;
		}

		public String getDescription() {
			return description;
		}

		public String getAward() {
			return award;
		}

		public String getPackageName() {
			return packageName;
		}

		public String getUrl() {
			return url;
		}
	}
}
