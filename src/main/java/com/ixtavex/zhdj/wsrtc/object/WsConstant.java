/*
 * Declares no fields or methods.
 */
package com.ixtavex.zhdj.wsrtc.object;

public class WsConstant {
}
