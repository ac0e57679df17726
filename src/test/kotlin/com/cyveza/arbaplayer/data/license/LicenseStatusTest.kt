/*
 * Decodes a licence reply with plain Json and checks that snake_case keys fill the matching
 * properties and that absent keys fall back to defaults.
 */
package com.cyveza.arbaplayer.data.license

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json

class LicenseStatusTest {
    @Test
    fun decodesSnakeCaseKeysAndDefaults() {
        val s = Json.decodeFromString<LicenseStatus>(
            """{"device_key":"k","expires_at":"2027-01-01","days_left":3,"playlists":[{"server":"s"}],
               "company":{"name":"C"},"min_app_version":2,"maintenance":true}"""
        )
        assertEquals(
            LicenseStatus(
                deviceKey = "k", expiresAt = "2027-01-01", daysLeft = 3, playlists = listOf(ServerPlaylist("s")),
                company = CompanyInfo("C"), minAppVersion = 2, maintenance = true,
            ),
            s,
        )
        // The absent status and latest app version default to "trial" and 0.
        assertEquals("trial" to 0, s.status to s.latestAppVersion)
    }
}
