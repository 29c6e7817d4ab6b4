/*
 * Hosts a two-page tab screen. Once its view exists, it builds a recent-files page and a
 * local-files page. It hands them, with their titles, to an inner pager adapter backed by the
 * child fragment manager, and attaches that adapter to the ViewPager. The adapter only returns the
 * list and title array it was given. Each lifecycle and visibility override passes the event to
 * Tracker before calling super.
 */
package norravio.android.markdown.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bytedance.applog.tracker.Tracker
import com.google.android.material.tabs.TabLayout
import norravio.android.markdown.R
import norravio.android.markdown.base.BaseFragment
import norravio.android.markdown.ui.files.FilesFragment
import norravio.android.markdown.ui.recentlyfile.RecentFilesFragment

class TabsFragment : Fragment() {

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_tabs, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Runs here and not in onCreateView because initFragments finds views through requireView,
    // which throws until the view has been returned.
    initFragments()
  }

  private fun initFragments() {
    val titles = arrayOf(getString(R.string.title_recent), getString(R.string.title_local))
    val fragments = arrayListOf<BaseFragment<*>>(RecentFilesFragment(), FilesFragment())
    // The child fragment manager makes both pages children of this fragment rather than of the
    // activity.
    val pagerAdapter = TabPagerAdapter(childFragmentManager)
    // This must run before the adapter is attached, because getCount and getItem read lateinit
    // fields and throw if the pager queries them first.
    pagerAdapter.setFragments(fragments, titles)
    val tabs: TabLayout = requireView().findViewById(R.id.tabs)
    tabs.tabMode = TabLayout.MODE_FIXED
    val pager: ViewPager = requireView().findViewById(R.id.pager)
    pager.adapter = pagerAdapter
  }

  inner class TabPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
    private lateinit var fragments: List<Fragment>
    private lateinit var titles: Array<String>

    internal fun setFragments(fragments: List<Fragment>, titles: Array<String>) {
      this.fragments = fragments
      this.titles = titles
    }

    override fun getCount(): Int {
      return fragments.size
    }

    override fun getItem(position: Int): Fragment {
      return fragments[position]
    }

    /**
     * Titles share their index with fragments, so both must be the same length; for example,
     * position 2 on the two-entry title array would throw.
     */
    override fun getPageTitle(position: Int): CharSequence? {
      return titles[position]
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
}
