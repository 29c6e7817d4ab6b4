package norravio.android.markdown.utils.schedulers

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Maps to RxJava's shared computation and io pools and to Android's main thread.
 */
object SchedulerProvider : BaseSchedulerProvider {

    override fun computation() = Schedulers.computation()

    override fun io() = Schedulers.io()

    override fun ui() = AndroidSchedulers.mainThread()

    /** For callers that ask for the provider by a factory call (the SDK screens). */
    @JvmStatic
    fun instance(): SchedulerProvider = this

}
