/*
 * Holds global settings: a compile-time dev flag and a reassignable server URL.
 */
package com.jalnoza.environment

object CommonValues {

    const val IS_DEV: Boolean = false

    /**
     * Unlike IS_DEV, this is a public var, so any code may reassign it.
     */
    var SERVER_URL: String = "http://admin.sample.example/"
}
