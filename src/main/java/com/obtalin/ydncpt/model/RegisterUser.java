/*
 * Immutable registration data passed as params[0] of mission 102. All seven fields are set once in
 * the constructor and only read through getters.
 */
package com.obtalin.ydncpt.model;

public class RegisterUser {
	private String zjlx; // 证件类型
	private String zjhm; // 证件号码
	private String name; // 用户名
	private String phone; // 手机号
	private String areaId; // 地区id
	private String password; // 密码
	private String code; // 验证码

	/**
	 * Arguments go in field order; since all are Strings, swapped arguments still compile.
	 */
	public RegisterUser(String zjlx, String zjhm, String name, String phone, String areaId, String password,
			String code) {
		this.zjlx = zjlx;
		this.zjhm = zjhm;
		this.name = name;
		this.phone = phone;
		this.areaId = areaId;
		this.password = password;
		this.code = code;
	}

	public String getZjlx() {
		return zjlx;
	}

	public String getZjhm() {
		return zjhm;
	}

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}

	public String getAreaId() {
		return areaId;
	}

	public String getPassword() {
		return password;
	}

	public String getCode() {
		return code;
	}
}
