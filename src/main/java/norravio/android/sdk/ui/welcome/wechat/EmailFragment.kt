/*
 * Shows a form that collects an email address and passes the typed text to its host. The host
 * Context must implement OnEmailListener; it is captured on attach, released on detach and called
 * when the submit button is tapped. Lifecycle and visibility callbacks are reported to Tracker
 * before the superclass handles them.
 */
package norravio.android.sdk.ui.welcome.wechat

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import androidx.fragment.app.Fragment

import com.bytedance.applog.tracker.Tracker

import norravio.android.sdk.R

class EmailFragment : Fragment() {

    private var mOnEmailListener: OnEmailListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to a host that does not implement OnEmailListener fails at once with
        // ClassCastException rather than later at submit time.
        if (context is OnEmailListener) {
            mOnEmailListener = context
        } else {
            throw ClassCastException()
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Clearing the reference stops a detached fragment from holding its old host, and the
        // null-safe call in the click handler then does nothing.
        mOnEmailListener = null
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.ns_fragment_wechat_email, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<Button>(R.id.btn_wechat_email_submit)
            .setOnClickListener {
                Tracker.onClick(it)
                mOnEmailListener?.run {
                    // The field is read at click time and passed as typed, with no trimming or
                    // checking; an empty field sends an empty string.
                    onEmail(
                            requireView().findViewById<EditText>(R.id.et_wechat_email).text.toString()
                    )
                }
            }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        Tracker.onHiddenChanged(this, hidden)
        super.onHiddenChanged(hidden)
    }

    override fun onPause() {
        Tracker.onPause(this)
        super.onPause()
    }

    override fun onResume() {
        Tracker.onResume(this)
        super.onResume()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        Tracker.setUserVisibleHint(this, isVisibleToUser)
        super.setUserVisibleHint(isVisibleToUser)
    }

    companion object {
        fun newInstance(): EmailFragment {
            return EmailFragment()
        }
    }

    interface OnEmailListener {
        fun onEmail(email: String)
    }
}
