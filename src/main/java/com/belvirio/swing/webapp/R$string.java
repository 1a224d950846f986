/*
 * Holds the app's string resource identifiers as public static int fields, one per named string,
 * for use in resource lookups.
 */
package com.belvirio.swing.webapp;

public final class R$string {
    public static int app_name = 2131755041;
    public static int default_web_client_id = 2131755121;
    public static int empty = 2131755136;
    public static int facebook_app_id = 2131755147;
    public static int facebook_client_token = 2131755148;
    public static int firebase_database_url = 2131755160;
    public static int gcm_defaultSenderId = 2131755161;
    public static int google_api_key = 2131755165;
    public static int google_app_id = 2131755166;
    public static int google_crash_reporting_api_key = 2131755167;
    public static int google_storage_bucket = 2131755168;
    public static int project_id = 2131755256;

    /**
     * The private constructor keeps the class from being instantiated, so only its static fields
     * are used.
     */
    private R$string() {
    }
}
