package norravio.android.sdk.ui.base

import androidx.fragment.app.Fragment
import com.bytedance.applog.tracker.Tracker

/**
 * Fragment side of an MVP pair: the presenter binds itself through setPresenter and is
 * subscribed between onResume and onPause.
 */
abstract class BaseFragment<P : BasePresenter> : Fragment(), BaseView<P> {

    lateinit var mPresenter: P
        protected set

    override fun onResume() {
        Tracker.onResume(this)
        super.onResume()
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
