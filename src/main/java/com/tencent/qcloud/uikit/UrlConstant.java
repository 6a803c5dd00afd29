/*
 * Empty class with no fields or methods.
 */
package com.tencent.qcloud.uikit;

public class UrlConstant {
}
