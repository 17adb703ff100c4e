/*
 * Holds the push client's app id and token as mutable static strings.
 */
package com.sina.mask.push;

public final class PushConstants {
	public static String appId = "YOUR_APP_ID";
	public static String appToken = "YOUR_APP_TOKEN";

}
