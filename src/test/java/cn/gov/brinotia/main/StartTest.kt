package cn.gov.brinotia.main

import android.widget.TextView
import cn.gov.brinotia.main.View.syncdata
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun firstStartShowsSync() {
        val a = Robolectric.buildActivity(index::class.java).setup().get()
        val f = a.supportFragmentManager.findFragmentById(R.id.container)
        assertTrue(f is syncdata)
        assertTrue(f!!.requireView().findViewById<TextView>(R.id.txt_log).text.contains("同步仓库数据"))
    }
}
