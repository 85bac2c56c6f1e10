package com.welvolia.malo.http.model.qa

/**
 * One pull-request preview: name labels it, url is its base URL.
 */
data class PullPreviewModel(
    val name: String,
    val url: String
)
