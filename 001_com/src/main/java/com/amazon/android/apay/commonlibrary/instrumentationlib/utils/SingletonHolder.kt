/*
 * Lazily builds one shared instance from the first caller's argument using double-checked locking;
 * later arguments are ignored until clear() resets it.
 */
package com.amazon.android.apay.commonlibrary.instrumentationlib.utils

public open class SingletonHolder<out T, in A>(private val constructor: (A) -> T) {
    @Volatile
    private var instance: T? = null

    fun getInstance(args: A): T =
        instance ?: synchronized(this) {
            instance ?: constructor(args).also { instance = it }
        }

    // Clear the singleton instance
    fun clear() {
        instance = null
    }

}
