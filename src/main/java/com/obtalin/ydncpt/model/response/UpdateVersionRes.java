/*
 * Update-check reply: BaseRes's code plus a nested Data whose version, download address and
 * publish time are read-only strings, null when the reply omits them.
 */
package com.obtalin.ydncpt.model.response;

public class UpdateVersionRes extends BaseRes {
	private Data data;

	public Data getData() {
		return data;
	}

	public static class Data {
		private String version; // 版本名, 如1.0.1
		private String downloadurl; // 安装包地址
		private String publishtime; // 发布时间

		public String getVersion() {
			return version;
		}

		public String getDownloadurl() {
			return downloadurl;
		}

		public String getPublishtime() {
			return publishtime;
		}
	}
}
