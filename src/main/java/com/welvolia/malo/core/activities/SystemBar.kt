/*
 * Names the system bar that an operation targets. In both companion checks, ALL counts as both the
 * status bar and the navigation bar.
 */
package com.welvolia.malo.core.activities

enum class SystemBar {
    ALL,
    STATUS,
    NAVIGATION;

    companion object {
        fun isForStatus(systemBar: SystemBar): Boolean = arrayOf(ALL, STATUS).contains(systemBar)
        fun isForNavigation(systemBar: SystemBar): Boolean = arrayOf(ALL, NAVIGATION).contains(systemBar)
    }
}
