/*
 * Stand-in for the download library's Extra (see DownloadImpl): what a download was asked for.
 */
package com.download.library;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class Extra {
    public String url;
    public File targetDir;
    public String contentDisposition;
    public boolean enableIndicator;
    public final Map<String, String> headers = new LinkedHashMap<String, String>();
}
