/*
 * Reply with BaseRes's code and a Data holding a user id; data stays null unless it is set.
 */
package com.obtalin.ydncpt.model.response;

public class UserRes extends BaseRes {
	private Data data;

	public Data getData() {
		return data;
	}

	public static class Data {
		private String userId;

		public String getUserId() {
			return userId;
		}
	}
}
