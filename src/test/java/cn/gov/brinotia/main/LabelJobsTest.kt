/*
 * Drives four label screens from the home menu (warehouse move, merge, replace and issue-out
 * cancel) by typing and camera-scanning label codes. Each test then checks both WasteServer's copy
 * of a label and the app's local label table. Codes go in one at a time: a rejected code must
 * raise its error toast, and an accepted code raises none. The final submit must return the
 * screen's success message. The expected server fields follow from WasteServer.change, which
 * rewrites the labels only after every code has passed its rule.
 */
package cn.gov.brinotia.main

import android.view.View
import cn.gov.brinotia.main.View.cancelChuKu
import cn.gov.brinotia.main.View.labelMerge
import cn.gov.brinotia.main.View.laeblReplace
import cn.gov.brinotia.main.View.yiKu
import cn.gov.brinotia.main.model.Label
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class LabelJobsTest : AppTest() {
    @Test
    fun moveCodesOfOneCategoryToChosenWarehouse() {
        home()
        val y = open("移库") as yiKu
        pick("二号仓库")
        type(y, R.id.txt_input, "LB20260021")
        cameraScan(y, "LB20260022")
        assertEquals(0, ShadowToast.shownToastCount())
        type(y, R.id.txt_input, "LB20260061")
        assertEquals("危废类别不一致", errorToast())
        type(y, R.id.txt_input, "LB20260001")
        assertEquals("未入库", errorToast())
        assertEquals("移库成功！", submit(y))
        assertEquals("二号仓库", server.label("LB20260021")!!.get("repositoryName").asString)
        assertEquals("二号仓库", Label.QueryLabel_Local("LB20260021")!!.repositoryName)
    }

    @Test
    fun mergeOldCodesIntoNewOne() {
        home()
        val m = open("合并标签") as labelMerge
        type(m, R.id.txt_input, "LB20260021")
        type(m, R.id.txt_input, "LB20260022")
        type(m, R.id.txt_input, "LB20260061")
        assertEquals("危废类别不一致", errorToast())
        // LB20260011 is refused here as an old code because it is not stored, yet a few steps on
        // it is accepted as the new label, so the old-code and new-code checks differ.
        type(m, R.id.txt_input, "LB20260011")
        assertEquals("未入库的标签不能合并", errorToast())
        // Switches entry to the new-label field: the codes typed after this are checked as the new
        // label and shown in txt_new_label instead of joining the old list.
        click(m, R.id.panel_new_input)
        assertEquals(View.VISIBLE, m.requireView().findViewById<View>(R.id.info_new_input).visibility)
        type(m, R.id.txt_input, "LB20260001")
        assertEquals("未产生", errorToast())
        type(m, R.id.txt_input, "LB20260011")
        assertEquals("LB20260011", text(m, R.id.txt_new_label))
        assertEquals("合并成功", submit(m, R.id.btn_merge))
        assertEquals(1, server.label("LB20260022")!!.get("isMerge").asInt)
        // The server sums the old labels' weights as a double and stores String.valueOf of the
        // sum, hence the ".0" in "51.0".
        assertEquals("51.0", server.label("LB20260011")!!.get("weight").asString)
        assertEquals(1, Label.QueryLabel_Local("LB20260021")!!.isMerge)
    }

    @Test
    fun replaceOldCodeWithNewOne() {
        home()
        val r = open("替换标签") as laeblReplace
        type(r, R.id.txt_input, "LB20260051")
        assertEquals("此条码已报废", errorToast())
        cameraScan(r, "LB20260021")
        assertEquals(0, ShadowToast.shownToastCount())
        type(r, R.id.txt_input, "LB20260022")
        assertEquals("不是一个新条码", errorToast())
        type(r, R.id.txt_input, "LB20260001")
        assertEquals(View.VISIBLE, r.requireView().findViewById<View>(R.id.btn_replace).visibility)
        assertEquals("替换成功", submit(r, R.id.btn_replace))
        assertEquals(1, server.label("LB20260021")!!.get("isBaofei").asInt)
        // The server gives the new code a deep copy of the old label's data, so LB20260021's
        // warehouse carries over to LB20260001.
        assertEquals("一号仓库", server.label("LB20260001")!!.get("repositoryName").asString)
        assertEquals(1, Label.QueryLabel_Local("LB20260001")!!.isRuku)
    }

    @Test
    fun cancelIssueOutPutsCodesBackInStock() {
        home()
        val c = open("出库取消") as cancelChuKu
        type(c, R.id.txt_input, "LB20260021")
        assertEquals("未出库", errorToast())
        type(c, R.id.txt_input, "LB20260031")
        cameraScan(c, "LB20260032")
        assertEquals(0, ShadowToast.shownToastCount())
        type(c, R.id.txt_input, "LB20260062")
        assertEquals("危废类别不一致", errorToast())
        assertEquals("操作成功！", submit(c))
        // cancelCuku sets isCuku back to 0, blanks the issue-out number, date, person and weight,
        // and marks the label as stored again.
        assertEquals(0, server.label("LB20260031")!!.get("isCuku").asInt)
        assertEquals(0, Label.QueryLabel_Local("LB20260031")!!.isCuku)
    }
}
