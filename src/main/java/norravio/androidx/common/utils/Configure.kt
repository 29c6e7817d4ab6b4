/*
 * Holds the Application passed to the first init call; later calls are ignored.
 * getApplicationContext throws IllegalStateException until init has run.
 */
package norravio.androidx.common.utils

import android.app.Application
import android.content.Context

/**
 * 获取Application Context
 */
object Configure {

    private var context: Application? = null

    @JvmStatic
    fun getApplicationContext(): Context {
        return this.context ?: throw  IllegalStateException("Please use SDKConfig.init(context)")
    }

    @JvmStatic
    fun init(context: Application) {
        if (this.context != null) return
        this.context = context
    }

}
