package com.cyveza.arbaplayer.data.license

import kotlinx.serialization.Serializable

/** Informações de contato de suporte. */
@Serializable
data class SupportInfo(
    val whatsapp: String? = null,
    val telegram: String? = null,
    val email: String? = null
)
