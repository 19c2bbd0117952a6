/*
 * Single-method result callback; `in T` lets a broader-typed callback be passed.
 */
package com.jalnoza.doujin.util.nim

interface NimCallback<in T> {
    fun onResult(result: T?)
}
