/*
 * Base fragment that ties a presenter's subscription to the fragment's resume and pause, and
 * forwards lifecycle and visibility changes to the Tracker before the framework handles them.
 */
package norravio.android.markdown.base

import androidx.fragment.app.Fragment
import com.bytedance.applog.tracker.Tracker
import norravio.android.sdk.ui.base.BasePresenter
import norravio.android.sdk.ui.base.BaseView

abstract class BaseFragment<P : BasePresenter> : Fragment(), BaseView<P> {


    /**
     * setPresenter must run before the first onResume, since onResume and onPause read this
     * lateinit field and would throw if it were unset.
     */
    lateinit var mPresenter: P
        protected set

    protected var isFirst = true

    override fun onResume() {
        Tracker.onResume(this)
        super.onResume()
        // The presenter subscribes on every resume and unsubscribes on every pause, so each
        // subscribe call is paired with an unsubscribe call.
        mPresenter.subscribe()
    }

    override fun onPause() {
        Tracker.onPause(this)
        super.onPause()
        mPresenter.unsubscribe()
    }

    override fun setPresenter(presenter: P) {
        mPresenter = presenter
    }

    override fun onHiddenChanged(hidden: Boolean) {
        Tracker.onHiddenChanged(this, hidden)
        super.onHiddenChanged(hidden)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        Tracker.setUserVisibleHint(this, isVisibleToUser)
        super.setUserVisibleHint(isVisibleToUser)
    }
}
