/*
 * Builds service endpoint URLs once, at class load, by appending fixed paths to a base host that a
 * system property can override.
 */
package com.bririnia.util;

public class Config {
	public static String host = System.getProperty("bririnia.host", "http://203.0.113.10:9090/TabbaaniWs");
	/**
	 * These values are fixed at class initialization, so reassigning host later leaves every
	 * derived URL unchanged.
	 */
	public static String loginWs = host + "/usrWs/login/";
	public static String positionWs = host + "/posWs/getEventimei/";
	public static String invitationWs = host + "/invWs/listInv/";
	public static String accepteInvitationWs = host + "/invWs/acceptInv/";
	public static String cancelInvitationWs = host + "/invWs/cancelInv/";
	public static String searcheWs = host + "/invWs/searchFriend/";
	public static String sendInvitationWs = host + "/invWs/sendInvi/";
}
