package com.cyveza.arbaplayer.data.license

import kotlinx.serialization.Serializable

/** The reseller company named in the licence reply. */
@Serializable
data class CompanyInfo(
    val name: String? = null
)
