/*
 * Defines fixed build-mode flags, builds the user agent string from the OS version, a fixed app
 * tag and the Strada component list, and lists the regular expressions that make up the authorized
 * URL set.
 */
package com.welvolia.malo.core

import android.os.Build

import com.welvolia.malo.strada.bridgeComponentFactories

import dev.fenlario.strada.Strada

const val IS_DEBUG = false
const val IS_RELEASE = true
const val IS_PRODUCTION = true

fun userAgent(): String {
    val platform = "android ${Build.VERSION.RELEASE}"
    val superUserAgent = "malo/3.11.1-316"
    val turboUserAgent = "Turbo Native"
    val strada = Strada.userAgentSubstring(bridgeComponentFactories)
    // For example, on Android 14 this gives "malo/3.11.1-316 (android 14; Turbo Native; " followed
    // by the Strada substring and a closing parenthesis.
    return "$superUserAgent ($platform; $turboUserAgent; $strada)"
}

val AUTHORIZED_URLS = arrayOf(
    "^https://app\\.company\\.example([:/?#].*)?$",
    "^https://app-staging\\.company\\.example([:/?#].*)?$",
    "^https?://([^/?#@:]*\\.)?pullpreview\\.com([:/?#].*)?$",
    "^https?://([^/?#@:]*\\.)?localhost\\:3000([/?#].*)?$",
    "^https://[^/?#@:]*\\.ngrok-free\\.app([:/?#].*)?$",
)
