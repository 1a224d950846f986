/*
 * Declares an empty abstract class with no members to call or instantiate.
 */
package com.syrorex.webapp.system.utils;

public abstract class DownloadUtils$$ExternalSyntheticApiModelOutline0 {
}
