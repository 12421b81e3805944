/*
 * Builds the main menu as a three-column grid of icon and title cells and opens the chosen screen.
 * Each entry's fragment string is kept as the cell tag. The tag readFid starts a card read on the
 * hosting activity, and any other tag is a fully qualified class name that showFrag creates by
 * reflection and passes to changeFragment. Entries with a non-blank module must first pass an RFID
 * check through the activity, and a pass is remembered in RFIDChecked so that module is not
 * checked again. The screen also shows the current user and a button that opens the log.
 */
package cn.gov.brinotia.main.View

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.fragment.app.Fragment

import cn.gov.brinotia.main.R
import cn.gov.brinotia.main.index
import cn.gov.brinotia.main.myApp
import cn.gov.brinotia.main.tools.changeFragment
import cn.gov.brinotia.main.tools.interfaces
import cn.gov.brinotia.main.tools.isFastClick

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [home.newInstance] factory method to
 * create an instance of this fragment.
 */
class home : Fragment() {
    private var param1: String? = null
    private var param2: String? = null

    /**
     * Pass results per module, kept on this fragment instance, so they last only as long as it
     * does; a missing key counts as not checked.
     */
    val RFIDChecked: MutableMap<String, Boolean> = mutableMapOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // fragment holds either a class name for reflection or the readFid marker; module is blank
        // when no RFID check is needed.
        data class menuItem(val image:Int,val title:String,val fragment:String,val module:String)

        var menus: ArrayList<menuItem> = ArrayList()

        //所有菜单
        menus.add(menuItem(R.drawable.print, "打印", "cn.gov.brinotia.main.View.PrintLabelFragment", ""))
        menus.add(menuItem(R.drawable.generate, "产生", "cn.gov.brinotia.main.View.WeightFragment", ""))
        menus.add(menuItem(R.drawable.inrepo, "入库", "cn.gov.brinotia.main.View.ruku", ""))
        menus.add(menuItem(R.drawable.outrepo, "出库", "cn.gov.brinotia.main.View.chuKu", ""))
        menus.add(menuItem(R.drawable.outrepo, "批量出库", "cn.gov.brinotia.main.View.BatchChuku", ""))
        menus.add(menuItem(R.drawable.query, "查询标签", "cn.gov.brinotia.main.View.Query", ""))
        menus.add(menuItem(R.drawable.moverepo, "移库", "cn.gov.brinotia.main.View.yiKu", ""))
        menus.add(menuItem(R.drawable.merge, "合并标签", "cn.gov.brinotia.main.View.labelMerge", ""))
        menus.add(menuItem(R.drawable.replace, "替换标签", "cn.gov.brinotia.main.View.laeblReplace", ""))
        menus.add(menuItem(R.drawable.cancelrepo, "出库取消", "cn.gov.brinotia.main.View.cancelChuKu", ""))
        menus.add(menuItem(R.drawable.offline, "离线数据", "cn.gov.brinotia.main.View.showOffline", ""))
        menus.add(menuItem(R.drawable.readfid, "读卡", "readFid", ""))

        menus.add(menuItem(R.drawable.logout, "登出", "cn.gov.brinotia.main.View.Logout", ""))



        val totleMenu = menus.size
        val column = 3

        //菜单处理
        val TableContainer = this.getView()?.findViewById<TableLayout>(R.id.container_button)
        // Stretching all columns spreads the three cells of each row across the full width.
        TableContainer!!.setStretchAllColumns(true)

        var row: TableRow = TableRow(context)

        if (totleMenu > 0) {
            for (i in 0..totleMenu - 1) {

                // A full row is flushed before starting the next, so with 13 items and 3 columns
                // rows of 3 are added at i = 3, 6, 9 and 12, and the last 1 goes in with the final
                // row below.
                if (i % column == 0 && i > 0) {
                    TableContainer.addView(row)
                    row = TableRow(context)
                }

                val item=
                    LayoutInflater.from(context).inflate(R.layout.home_menu_item,null)
                val img = item.findViewById<ImageView>(R.id.menu_img)
                val title = item.findViewById<TextView>(R.id.menu_title)

                img.setImageResource(menus[i].image)
                title.text = menus[i].title
                item.tag = menus[i].fragment
                // The listener captures i, so each cell reads its own entry when tapped; a true
                // result from isFastClick ends the tap with no action.
                item.setOnClickListener(View.OnClickListener { v ->
                    if(isFastClick())return@OnClickListener
                    val m = menus[i].module
                    if(!m.isBlank()) {
                        //既然有module，那么就要确定是否已经RFID校验通过了
                        val isChecked = RFIDChecked.getOrDefault(m, false)
                        if(!isChecked) {
                            //还没有校验通过的话, 就得去校验了
                            (this.activity as index).showRFID(m, object : interfaces.rfidCheckCallback {
                                // On a pass the module is marked and the screen opened. onFail
                                // does nothing, so the user stays on the menu and is checked again
                                // on the next tap.
                                override fun onPass() {
                                    //通过后，就给该模块添加一个属性
                                    RFIDChecked[m] = true
                                    //同时，去页面
                                    showFrag(v)
                                }

                                override fun onFail() {
                                }
                            })
                        } else
                            showFrag(v)
                    }else if(v.tag.toString() == "readFid") (this.activity as index).readRFID()
                    else showFrag(v)

                })

                row.addView(item)

                // Adds the last row, whether partial or full: with 12 items the fourth full row is
                // only added here, since the flush above runs only at the start of a later item.
                if (i + 1 == totleMenu) {
                    TableContainer.addView(row)
                }
            }
        }

        //展示当前用户
        this.getView()!!.findViewById<TextView>(R.id.txt_currentUser).text = "当前用户：${myApp.userName}"

        //查看日志
        this.getView()!!.findViewById<ImageView>(R.id.btn_log).setOnClickListener {
            (this.activity as index).showWait();
            // The wait overlay is shown before the log screen opens, as in showFrag.
            val f=showLog();
            changeFragment(this.activity!!,f);
        }
    }

    /**
     * Shows the wait overlay, then creates the fragment named by the tag. The class needs a public
     * no-argument constructor, and the new screen closes the overlay once it is built, as
     * BatchChuku does.
     */
    fun showFrag(v: View) {
        (this.activity as index).showWait();

        val f = Class.forName(v.tag.toString()).newInstance() as Fragment;
        changeFragment(this.activity!!, f);
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment home.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            home().apply {
                // The arguments are stored in a Bundle so that onCreate can read them back into
                // param1 and param2.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
