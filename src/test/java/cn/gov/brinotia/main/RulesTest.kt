/*
 * Checks model and tool code apart from the screens: the label rule checks and their precedence,
 * and the offline operation queue with its log. It also covers the multi-select list helpers and a
 * RecyclerView that carries header views. The rest covers paging the label cache from the server,
 * outward plan dates and the stored sync settings. Most tests set up state directly, through
 * Label.updateLable_local, SQL on myApp.db() or a changed server seed, and read it back through
 * the model classes.
 */
package cn.gov.brinotia.main

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.gov.brinotia.main.model.Label
import cn.gov.brinotia.main.model.offlineOperate
import cn.gov.brinotia.main.model.other
import cn.gov.brinotia.main.model.outwardPlan
import cn.gov.brinotia.main.model.repository
import cn.gov.brinotia.main.model.spinnerDataItem
import cn.gov.brinotia.main.tools.myRecyclerView
import cn.gov.brinotia.main.tools.url_ruku
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class RulesTest : AppTest() {
    private var pages = 0

    /** A label with these flags (merge, baofei, ruku, cuku, chansheng). */
    private fun put(code: String, merge: Int, baofei: Int, ruku: Int, cuku: Int, chan: Int) =
        Label.updateLable_local(Label.label("", "W", "C", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            merge, baofei, ruku, cuku, code, "", "", "", "", chan, 0, "", "", "", ""))

    @Test
    fun labelChecksFollowTheirPrecedence() {
        // The flags are merge, baofei, ruku, cuku and chansheng. A fails every condition; B is
        // merged and produced but not stored; C is scrapped and stored; D is stored and produced
        // only.
        put("A", 1, 1, 1, 1, 0)
        put("B", 1, 0, 0, 0, 1)
        put("C", 0, 1, 1, 0, 1)
        put("D", 0, 0, 1, 0, 1)
        // When several conditions fail, the expected message is the one for the condition each
        // rule checks last. For A, store-in reports 未产生 although A is also merged, scrapped and
        // issued out, while issue-out reports 此条码已报废 for the same label.
        assertEquals("未产生", Label.checkLabel_ruku("A"))
        assertEquals("已入库", Label.checkLabel_ruku("D"))
        assertEquals("此条码被合并", Label.checkLabel_ruku("B"))
        assertEquals("此条码已报废", Label.checkLabel_chuku("A"))
        assertEquals("此条码被合并", Label.checkLabel_yiku("B"))
        assertEquals("", Label.checkLabel_chuku("D"))
        // Cancel rejects C and B alike as 未出库: not being issued out outranks B's merge and C's
        // scrapping.
        assertEquals("未出库", Label.checkLabel_cancelChuku("C"))
        assertEquals("未出库", Label.checkLabel_cancelChuku("B"))
        assertEquals("已出库的标签不能合并", Label.checkLabel_merge_old("A"))
        assertEquals("未入库的标签不能合并", Label.checkLabel_merge_old("B"))
        assertEquals("未产生", Label.checkLabel_merge_new("A"))
        assertEquals("此条码已报废", Label.checkLabel_merge_new("C"))
        assertEquals("此条码已报废", Label.checkLabel_replace_old("C"))
        // For a new replacement code, being stored outranks being scrapped, so C gives 不是一个新条码.
        assertEquals("不是一个新条码", Label.checkLabel_replace_new("C"))
        assertEquals("不是一个新条码", Label.checkLabel_replace_new("B"))
        assertEquals("无此条码", Label.checkLabel_ruku("X"))
        // The store-in check gives 无此条码 for an unknown code, while the generate check puts the
        // code itself into its message.
        assertEquals("查无此条码 X", Label.checkLabel_gene("X"))
    }

    @Test
    fun offlineQueueRequeuesFailuresAndKeepsClaimedRows() {
        synced()
        myApp.token = "YOUR_SYNC_TOKEN"
        // With the server unreachable, inRepository cannot send, and one row is left in the
        // offline queue instead.
        unreachable { repository.inRepository("", "一号仓库", "2026-12-17 10:00:00", arrayListOf("LB20260011")) }
        val queued = offlineOperate.getAll()[0]
        unreachable { assertEquals("网络连接失败", offlineOperate.syncOne(queued.ID)) }
        // A replay that fails while the server is still unreachable returns the row to the queue:
        // the count stays 1 and the row keeps its original cdt.
        val again = offlineOperate.getAll()
        assertEquals(1, again.size)
        assertEquals(queued.cdt, again[0].cdt)
        // Once the server answers, a refused replay is not requeued: the row leaves the queue, and
        // both failures end up in the log.
        assertEquals("操作失败", offlineOperate.syncOne(again[0].ID))
        assertEquals(0, offlineOperate.getAll().size)
        // Sorted so the check does not depend on the order in which getLogs returns entries.
        assertEquals(listOf("操作失败", "网络连接失败"), offlineOperate.getLogs().map { it.info ?: "" }.sorted())
        offlineOperate.saveOfflineInfo(url_ruku, "{}", offlineOperate.inrepo, offlineOperate.inrepoStr, 1L)
        val id = offlineOperate.getAll()[0].ID
        // Marks the row as already synced, which makes cancelOne refuse to delete it.
        myApp.db().execSQL("update cacheLocal set status=1 where ID=$id")
        assertEquals("数据已被同步，无法删除。", offlineOperate.cancelOne(id))
        assertEquals("成功删除全部缓存", offlineOperate.cancelAll())
    }

    @Test
    fun selectionHelpersReadAndSetCheckedItems() {
        val list = arrayListOf(spinnerDataItem("1", "甲", "a", "x"), spinnerDataItem("2", "乙", "b", "y"), spinnerDataItem("3", "丙", "c", "z"))
        // Selection here is by value: "1,3" marks the first and third items, and their names,
        // values, f2 and f3 fields then read back comma-joined.
        spinnerDataItem.setSelected(list, "1,3")
        assertEquals("甲,丙", spinnerDataItem.selectList(list))
        assertEquals("1,3", spinnerDataItem.selectValue(list))
        assertEquals("a,c", spinnerDataItem.getf2(list))
        assertEquals("x,z", spinnerDataItem.getf3(list))
        assertEquals(2, spinnerDataItem.count(list))
        // A null selection string leaves the current marks as they are, so the count stays 2.
        spinnerDataItem.setSelected(list, null)
        assertEquals(2, spinnerDataItem.count(list))
        // Selecting by name replaces the earlier marks: only 乙 remains, so the value reads "2".
        spinnerDataItem.setSelectedByName(list, "乙")
        assertEquals("2", spinnerDataItem.selectValue(list))
        spinnerDataItem.setSelectedByf2(list, "c")
        assertEquals("丙", spinnerDataItem.selectList(list))
        assertEquals("", spinnerDataItem.selectList(null))
    }

    @Test
    fun listHeadersKeepTheirPlaceAndItemNoticesSkipThem() {
        val context = RuntimeEnvironment.getApplication()
        val items = arrayListOf("a", "b")
        val inner = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = items.size
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(TextView(context)) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) { (holder.itemView as TextView).text = items[position] }
        }
        val rv = myRecyclerView(context)
        // With no item animator, the change notice is applied at the next layout rather than
        // through an animation.
        rv.itemAnimator = null
        rv.layoutManager = LinearLayoutManager(context)
        rv.adapter = inner
        rv.addHeaderView(TextView(context).apply { text = "H1" })
        // Measures and lays out the list at a fixed 480 by 800 so that its children exist without
        // a window, then returns their texts from top to bottom.
        val shown = {
            rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
            rv.layout(0, 0, 480, 800)
            (0 until rv.childCount).map { (rv.getChildAt(it) as TextView).text.toString() }
        }
        assertEquals(listOf("H1", "a", "b"), shown())
        items[0] = "c"
        // The inner adapter reports position 0. The expected list shows the change landing on the
        // first item after the header, not on H1.
        inner.notifyItemChanged(0)
        assertEquals(listOf("H1", "c", "b"), shown())
        // Index 0 puts the new header ahead of H1.
        rv.addHeaderView(TextView(context).apply { text = "H0" }, 0)
        assertEquals(listOf("H0", "H1", "c", "b"), shown())
    }

    override fun seed(): String {
        // Adds 100 labels, LB2026P100 to LB2026P199, at the front of the seed's label array by
        // text replacement. This needs the seed text to contain "labels": [ exactly; otherwise
        // replace leaves the seed unchanged.
        val extra = (100 until 200).joinToString(",") { "{\"qrCode\":\"LB2026P$it\",\"wasteName\":\"废矿物油\"}" }
        return super.seed().replace("\"labels\": [", "\"labels\": [$extra,")
    }

    @Test
    fun labelCachePagesThroughEverythingAndFailsWithoutServer() {
        myApp.token = "YOUR_SYNC_TOKEN"
        other.initSync()
        assertTrue(Label.cacheLabel("1900-01-01 01:00:00"))
        // 116 is the 100 labels added by seed plus the 16 that firstStartSyncsCachesThenShowsLogin
        // counts with the unaltered seed. WasteServer's getLabels returns at most limit rows from
        // start, so all of them arrive only if cacheLabel keeps asking for further pages.
        assertEquals(116, myApp.db().rawQuery("select count(*) from tb_label", null).use { it.moveToFirst(); it.getInt(0) })
        // Without a reachable server, cacheLabel reports false instead of true.
        unreachable { assertFalse(Label.cacheLabel("1900-01-01 01:00:00")) }
    }

    @Test
    fun outwardPlansOnlyWithinTheirDateWindow() {
        synced()
        // WasteServer sets each plan's outwardDate to today plus its outwardDays. Only WY202612001
        // is expected back, so the local plan list is filtered by that date.
        assertEquals(listOf("WY202612001"), outwardPlan.getOutwardPlan_local().map { it.outwardNumber })
        assertEquals(listOf("900-249-08"), outwardPlan.getWasteList("WY202612001").map { it.wasteCode })
        // Plans flagged isDel are left out whatever their date.
        myApp.db().execSQL("update outwardPlan set isDel=1")
        assertEquals(0, outwardPlan.getOutwardPlan_local().size)
    }

    @Test
    fun syncInfoFallsBackToDefaults() {
        // With nothing saved, the defaults are the 1900 time and an interval of 300000.
        assertEquals(other.Companion.syncInfo("1900-01-01 01:00:00", 300000), other.getOldSyncInfo())
        other.initSync()
        other.saveSync("2026-12-17 10:00:00", 60000)
        assertEquals(other.Companion.syncInfo("2026-12-17 10:00:00", 60000), other.getOldSyncInfo())
        // An unreadable stored interval falls back to 300000 instead of failing.
        myApp.db().execSQL("update config set value='x' where name='sync'")
        assertEquals(300000L, other.getOldSyncInfo().sync)
    }
}
