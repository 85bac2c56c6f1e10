/*
 * Maps the "flash-message" bridge component name to FlashMessageComponent's constructor.
 */
package com.welvolia.malo.strada

import dev.fenlario.strada.BridgeComponentFactory

val bridgeComponentFactories = listOf(
        BridgeComponentFactory("flash-message", ::FlashMessageComponent)
)
