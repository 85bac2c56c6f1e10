/*
 * Body returned by widgetMood, holding only whether the mood widget is enabled.
 */
package com.welvolia.malo.http.model

data class MoodModel(
    val enabled: Boolean
)
