/*
 * Data model for a JSON license response, with token, trial and expiry data, server playlists,
 * company and support details, prices, app version limits and maintenance flags, all decoded by
 * kotlinx.serialization.
 */
package com.cyveza.arbaplayer.data.license

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so any key may be missing from the JSON: a missing status becomes
 * "trial" and missing version numbers become 0. SerialName maps the snake_case keys to these
 * properties.
 */
@Serializable
data class LicenseStatus(
    val token: String? = null,
    val mac: String = "",
    @SerialName("device_key") val deviceKey: String = "",
    val status: String = "trial",
    val plan: String? = null,
    @SerialName("trial_ends_at") val trialEndsAt: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("days_left") val daysLeft: Int? = null,
    val playlists: List<ServerPlaylist> = emptyList(),
    @SerialName("web_url") val webUrl: String? = null,
    val company: CompanyInfo? = null,
    val support: SupportInfo = SupportInfo(),
    val announcement: String? = null,
    val prices: Map<String, Int> = emptyMap(),
    val products: Map<String, String> = emptyMap(),
    @SerialName("min_app_version") val minAppVersion: Int = 0,
    @SerialName("latest_app_version") val latestAppVersion: Int = 0,
    @SerialName("apk_url") val apkUrl: String? = null,
    val maintenance: Boolean = false,
    @SerialName("maintenance_message") val maintenanceMessage: String? = null,
    val consume: Boolean? = null
)
