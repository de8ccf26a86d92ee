package com.pelrenor.mind

/** The fields that the Android build generates; they agree with pom.xml and AndroidManifest.xml. */
object BuildConfig {
    const val APPLICATION_ID = "com.pelrenor.mind"
    /**
     * Tests read these values back through privacy_plugin's getBuildConfigString.
     */
    const val BUILD_TYPE = "debug"
    const val VERSION_NAME = "1.0.0"
    const val VERSION_CODE = 1
    const val DEBUG = true
}
