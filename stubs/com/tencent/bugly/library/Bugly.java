// Stand-in for bugly-pro's Bugly entry, which no registry serves: postException hands on to the
// real crashreport package's CrashReport.postException, which takes the same parameters.
package com.tencent.bugly.library;

import com.tencent.bugly.crashreport.CrashReport;

import java.util.Map;

public class Bugly {
    public static void postException(int category, String errorType, String errorMsg, String stack,
                                     Map<String, String> extraInfo) {
        CrashReport.postException(category, errorType, errorMsg, stack, extraInfo);
    }
}
