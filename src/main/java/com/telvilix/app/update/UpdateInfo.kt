package com.telvilix.app.update

/** A version that the media server offers: what the dialog shows and where its APK lies. */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val notes: String,
    val apkUrl: String,
)
