/*
 * Build flag, true only when the constant version string starts with ScRtc.
 */
package com.alberio.wsrtcsdk.utils;

public class VersionFlags {
	public static final boolean isScRtcBuild = "RtcSdkV2.4.3.20190507".startsWith("ScRtc");
}
