package zzstubscratch

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.github.lzyzsd.jsbridge.BridgeHandler
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.github.lzyzsd.jsbridge.CallBackFunction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StubScratchTest {
    class A : BaseQuickAdapter<String, BaseViewHolder>(android.R.layout.simple_list_item_2, null) {
        override fun convert(helper: BaseViewHolder, item: String) {
            helper.setText(android.R.id.text1, item)
            helper.addOnClickListener(android.R.id.text1)
        }
    }

    @Test
    fun adapterAndBridge() {
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        val rv = RecyclerView(act)
        rv.layoutManager = LinearLayoutManager(act)
        act.setContentView(rv, FrameLayout.LayoutParams(1000, 1000))
        val a = A()
        a.bindToRecyclerView(rv)
        a.setEmptyView(norravio.android.markdown.R.layout.stub_activity_sobot_main)
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY)); rv.layout(0, 0, 1000, 1000)
        assertEquals(1, rv.childCount)
        var clicked = -1; var child = -1
        a.setOnItemClickListener { ad, _, p -> clicked = p; assertEquals("b", ad.data[p]) }
        a.onItemChildClickListener = BaseQuickAdapter.OnItemChildClickListener { _, _, p -> child = p }
        a.replaceData(listOf("a", "b"))
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY)); rv.layout(0, 0, 1000, 1000)
        assertEquals(2, rv.childCount)
        rv.getChildAt(1).performClick()
        assertEquals(1, clicked)
        rv.getChildAt(0).findViewById<TextView>(android.R.id.text1).performClick()
        assertEquals(0, child)
        a.setNewData(null)
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY)); rv.layout(0, 0, 1000, 1000)
        assertEquals(1, rv.childCount)

        val wv = BridgeWebView(act)
        wv.registerHandler("readFile", object : BridgeHandler {
            override fun handler(data: String, function: CallBackFunction) { function.onCallBack("got:$data") }
        })
        var ans = ""
        assertTrue(wv.dispatchFromPage("readFile", null, object : CallBackFunction { override fun onCallBack(data: String) { ans = data } }))
        assertEquals("got:", ans)
        var back = ""
        wv.callHandler("saveFile", "native:saveFile", object : CallBackFunction { override fun onCallBack(data: String) { back = data } })
        val calls = wv.getUnansweredCallsToPage()
        assertEquals("saveFile", calls[0][1])
        wv.respondFromPage(calls[0][0], "text")
        assertEquals("text", back)
        wv.loadUrl("file:///android_asset/x.html")
        ShadowLooper.idleMainLooper()
        println("LAST URL " + shadowOf(wv).lastLoadedUrl)
    }
}

@RunWith(RobolectricTestRunner::class)
class StubScratchRoomTest {
    @Test
    fun flowableRequeries() {
        val db = androidx.room.Room.inMemoryDatabaseBuilder(org.robolectric.RuntimeEnvironment.getApplication(), norravio.android.markdown.data.FilesDaoDataBase::class.java).build()
        val seen = java.util.concurrent.CopyOnWriteArrayList<Int>()
        val d = db.FileDao().loadAll().subscribe { seen.add(it.size) }
        val deadline = System.currentTimeMillis() + 5000
        while (seen.isEmpty() && System.currentTimeMillis() < deadline) { Thread.sleep(20); ShadowLooper.idleMainLooper() }
        assertEquals(listOf(0), seen.toList())
        db.FileDao().save(norravio.android.markdown.data.bean.FileEntity("/tmp/a.md"))
        while (seen.size < 2 && System.currentTimeMillis() < deadline) { Thread.sleep(20); ShadowLooper.idleMainLooper() }
        assertEquals(listOf(0, 1), seen.toList())
        d.dispose()
    }
}
