/*
 * Holds the SDK key and environment as mutable statics, so code can change them before checkout
 * starts.
 */
package com.welretec.android;

import com.elsadex.libs.spa.FujifilmSPA;

/**
 * The print SDK settings that FujiIntegrationActivity checks out with.
 */
public class AppConfig {
    /** The partner key issued for the SDK (a placeholder). */
    public static String apiKey = "spa-placeholder-api-key";
    public static FujifilmSPA.SdkEnvironment environment = FujifilmSPA.SdkEnvironment.Production;
}
