package com.symbol.osx.proxyframework;

import android.os.Build;

/**
 * Tells the device model apart where a feature differs between models.
 */
public class SystemInformationReportingService {

    public static boolean isDeviceTC70() {
        return Build.MODEL.startsWith("TC70");
    }

    public static boolean isDeviceTC55() {
        return Build.MODEL.startsWith("TC55");
    }
}
