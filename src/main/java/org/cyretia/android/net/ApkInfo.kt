package org.cyretia.android.net

/** APK update metadata: download [url], its [sha256], optional [size] and [version]. */
data class ApkInfo(
    val url: String,
    val sha256: String,
    val size: Long?,
    val version: String,
)
