/*
 * Holds one style resource identifier as a static field; the class cannot be instantiated.
 */
package com.google.android.play.corecommon;

public final class R$style {
    public static int Theme_PlayCore_Transparent = 2131821060;

    private R$style() {
    }
}
