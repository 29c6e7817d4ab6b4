package norravio.android.markdown.utils.schedulers

import io.reactivex.Scheduler

/**
 * Allow providing different types of [Scheduler]s.
 */
interface BaseSchedulerProvider {

    /**
     * Each method gives the scheduler for one kind of work, and an implementation chooses what
     * backs it.
     */
    fun computation(): Scheduler

    fun io(): Scheduler

    fun ui(): Scheduler

}
