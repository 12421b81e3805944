/*
 * Hosts the app's main screen: on creation it uses a config row to pick the first fragment (sync
 * or login), asks for storage and camera permissions, and starts a background sync loop that keeps
 * rescheduling itself on the shared app timer. It also runs a badge-swipe panel. A fragment calls
 * showRFID with a callback, NFC tags reach onNewIntent through foreground dispatch and fill two
 * card slots, and confirmRFID checks them on a worker thread before calling onPass or onFail. Back
 * presses go first to an IOnBackPressed fragment, then to a confirm dialog when the back stack is
 * not empty, and last to a double-press exit that tears everything down.
 */
package cn.gov.brinotia.main

import android.Manifest
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import cn.gov.brinotia.main.View.login
import cn.gov.brinotia.main.View.syncdata
import cn.gov.brinotia.main.model.Label
import cn.gov.brinotia.main.model.RFID
import cn.gov.brinotia.main.model.offlineOperate
import cn.gov.brinotia.main.model.other
import cn.gov.brinotia.main.model.outwardPlan
import cn.gov.brinotia.main.model.repository
import cn.gov.brinotia.main.model.transfer
import cn.gov.brinotia.main.tools.AlertConfirm
import cn.gov.brinotia.main.tools.replaceFragment
import cn.gov.brinotia.main.tools.interfaces

import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.activity_index.*

class index : AppCompatActivity() {
    // Points back at this same activity with SINGLE_TOP, so a scanned tag is delivered to
    // onNewIntent of the running instance. It is assigned in onCreate, before onResume uses it.
    lateinit var mPendingIntent: PendingIntent
    // Null when the device has no NFC adapter; onResume and onPause then skip foreground dispatch.
    private var nfc: NfcAdapter? = null
    // Only a successful check clears this, so after a failure the same callback stays in place for
    // another swipe.
    var rfidCallback: interfaces.rfidCheckCallback? = null
    var startTime: Long = 0
    // R1 and R2 hold the hex ids of the first and second swiped card; clearRFIDInfo empties both.
    var R1: String = ""
    var R2: String = ""
    // Keyed by module id, so a later success for the same module overwrites the earlier result.
    val rfidResultMap: MutableMap<String, RFID.RFIDCheck> = mutableMapOf()
    var module: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_index)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        panel_readRFID.setOnClickListener { }
        panel_wait.setOnClickListener { }
        btn_cancel.setOnClickListener { cancelRFID() }
        btn_confirm.setOnClickListener { confirmRFID() }
        btn_closeRead.setOnClickListener {
            justRead=false
            panel_justReadFid.visibility= View.GONE
        }
        panel_justReadFid.setOnClickListener{ }
        // Stays empty when no 'init' row exists, which routes the user to the sync fragment below.
        var isInit = ""
        val sql = "select * from config where name='init'"
        val r = myApp.db().rawQuery(sql, null)
        r.moveToFirst()
        // On an empty result, moveToFirst leaves the cursor after the last row, so this branch
        // means the init row is missing.
        if (r.isAfterLast) {
            r.close()
            other.initSync()
        } else {
            isInit = r.getString(r.getColumnIndex("value"))
            r.close()
        }
        // Any value other than "yes", including a missing row, shows syncdata; only "yes" goes
        // straight to login.
        if (isInit != "yes") {
            var f = syncdata()
            replaceFragment(this, f)
        } else {
            var f = login()
            replaceFragment(this, f)
        }
        mPendingIntent = PendingIntent.getActivity(
            this, 0,
            Intent(
                this,
                javaClass
            ).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0
        )
        nfc = NfcAdapter.getDefaultAdapter(this)
        var mPermissionList: Array<String> = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA
        )
        // The whole set is requested first with code 123. The loop then asks again, with the same
        // code, for each permission still not granted.
        if (Build.VERSION.SDK_INT >= 23) {
            ActivityCompat.requestPermissions(this, mPermissionList, 123)
        }
        //检测是否有写的权限
        for (p in mPermissionList) {
            val permission: Int = ContextCompat.checkSelfPermission(this, p)
            if (permission != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                // 没有写的权限，去申请写的权限，会弹出对话框
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        p
                    )
                ) {
                }
                if (Build.VERSION.SDK_INT >= 23) {
                    ActivityCompat.requestPermissions(this, arrayOf(p), 123);
                }
            }
        }
        // Starts the first sync cycle; from then on, each cycle schedules the next one.
        syncData()
    }

    /***
     * 同步
     */
    fun syncData() {
        // Read on the calling thread. Its dateTime is passed as the starting point to the cache
        // calls, and its sync is the fallback delay in milliseconds.
        val oldS = other.getOldSyncInfo()
        try {
            var thread = Thread {
                val newSync = other.getNewSyncInfo()
                Log.d("sync", "run")
                try {
                    // Real work happens only when new sync info exists and a user is logged in;
                    // otherwise the loop just waits oldS.sync ms and tries again.
                    if (newSync != null && myApp.isLogin) {
                        runOnUiThread {
                            this.img_flag.visibility = View.VISIBLE
                            this.img_flag.setImageResource(R.drawable.up_foreground)
                        }
                        // Offline data is uploaded first, under the up icon, and then the caches
                        // are refreshed, under the down icon. saveSync runs only after every
                        // refresh returns, so an exception leaves the old timestamp and the next
                        // cycle repeats the same window.
                        offlineOperate.upOfflineData()
                        runOnUiThread {
                            this.img_flag.setImageResource(R.drawable.down_foreground)
                        }
                        Label.cacheLabel(oldS.dateTime)
                        repository.cacheCK()
                        transfer.cacheTransfer(oldS.dateTime)
                        outwardPlan.cacheOutwardPlan(oldS.dateTime)
                        runOnUiThread {
                            this.img_flag.visibility = View.INVISIBLE
                        }
                        other.saveSync(newSync.dateTime, newSync.sync)
                        myApp.getTimer().schedule(object : TimerTask() {
                            override fun run() {
                                syncData()
                            }
                        }, newSync.sync)
                    } else {
                        myApp.getTimer().schedule(object : TimerTask() {
                            override fun run() {
                                syncData()
                            }
                        }, oldS.sync)
                    }
                } catch (e: Exception) {
                    // A new Timer replaces the shared one, so the retry can still be scheduled
                    // even if the old timer was cancelled, which makes Timer.schedule throw.
                    myApp.setTimer(Timer())
                    myApp.getTimer().schedule(object : TimerTask() {
                        override fun run() {
                            syncData()
                        }
                    }, oldS.sync)
                }
            }
            thread.start()
        } catch (e: Exception) {
            // This outer catch only covers creating and starting the thread; errors inside the
            // thread are handled by the inner catch.
            myApp.getTimer().schedule(object : TimerTask() {
                override fun run() {
                    syncData()
                }
            }, oldS.sync)
        }
    }

    /**
     * 显示工牌刷卡面板；
     */
    var justRead=false
    // Opens the panel in a fresh state, with both checkboxes cleared and RFID1 reset so the next
    // tag fills slot one. The raw tag id text is shown only when moduleID is blank.
    fun showRFID(moduleID: String, callback: interfaces.rfidCheckCallback){
        if(moduleID.isBlank())
            this.txt_RFID.visibility=View.VISIBLE
        else
            this.txt_RFID.visibility=View.GONE
        this.rfidCallback=callback
        this.module = moduleID
        this.listenRFID=true
        this.chk_rfid1.isChecked =false
        this.chk_rfid2.isChecked =false
        this.RFID1 = false
        this.panel_readRFID.visibility = View.VISIBLE
    }
    // Switches to display-only mode: onNewIntent just shows the tag id and skips the badge check
    // until btn_closeRead resets justRead.
    fun readRFID(){
        justRead=true
        panel_justReadFid.visibility= View.VISIBLE
    }
    // listenRFID is true while the badge panel accepts tags; RFID1 becomes true once slot one is
    // filled.
    var listenRFID = false
    var RFID1=false

    // Hides the panel without clearing the slots or the callback.
    fun cancelRFID(){
        listenRFID=false
        panel_readRFID.visibility = View.GONE
    }
    // This runs from the confirm button, or on its own after the second tag. From the button, R2
    // may still be empty.
    fun confirmRFID(){
        if (!RFID1) {
            Toast.makeText(this, "请先刷入单位人员工牌号！", Toast.LENGTH_LONG).show()
            return
        }
        // The check runs off the UI thread, and the result handlers are posted back with
        // runOnUiThread because they touch views.
        Thread {
            var r = RFID.checkRFID(module,R1, R2)
            if (r.error.isBlank()) {
                rfidResultMap.put(module,r)
                runOnUiThread {
                    rfidSuccess(r)
                }
            } else {
                runOnUiThread {
                    rfidFailed(r)
                }
            }
        }.start()
    }
    // Resets the slots, closes the panel and stops listening, then calls onPass once and drops the
    // callback.
    fun rfidSuccess(r:RFID.RFIDCheck){
        clearRFIDInfo()
        panel_readRFID.visibility = View.GONE
        listenRFID = false
        rfidResultMap.put(module,r)
        rfidCallback?.onPass()
        rfidCallback=null
    }
    /***
     *工牌刷取失败
     */
    fun rfidFailed(r:RFID.RFIDCheck){
        // The panel stays open and listenRFID stays true, so after the slots reset, the user can
        // swipe again from slot one.
        clearRFIDInfo()
        Toast.makeText(this, r.error, Toast.LENGTH_LONG).show()
        rfidCallback?.onFail()
    }
    fun clearRFIDInfo(){
        R1 = ""
        R2 = ""
        RFID1 = false
        this.chk_rfid1.isChecked = false
        this.chk_rfid2.isChecked = false
    }
    /***
     * 显示等待
     */
    fun showWait() {
        panel_wait.visibility = View.VISIBLE
    }

    fun closeWait() {
        panel_wait.visibility = View.GONE
    }

    override fun onBackPressed() {
        // Gives the fragment in the container the first chance to consume the press; returning
        // true stops everything else.
        val fragment: Fragment? = supportFragmentManager.findFragmentById(R.id.container)
        if (fragment is IOnBackPressed) {
            if (fragment.onBackPressed()) {
                return
            }
        }
        if (supportFragmentManager.backStackEntryCount > 0) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("提示")
            builder.setIcon(R.drawable.icon_info_fore)
            builder.setMessage("\n\t是否返回主界面？")
            builder.setPositiveButton("确定") { _, _ ->
                closeWait()
                supportFragmentManager.popBackStack()
            }
            builder.setNegativeButton("取消") { _, _ ->

            }
            builder.show()
        } else {
            // Example: presses at 10000 ms and 11500 ms differ by 1500, which is under 2000, so
            // the second press exits. A gap of exactly 2000 shows the toast again and restarts the
            // window.
            val currentTime = System.currentTimeMillis()
            if (currentTime - startTime >= 2000) {
                Toast.makeText(this, R.string.click_onemore_return, Toast.LENGTH_SHORT).show()
                startTime = currentTime
            } else {
                super.onBackPressed()
                // The teardown closes the database and both dialog helpers, cancels the shared
                // timer so the sync loop stops, and clears the token.
                myApp.closeDB()
                AlertConfirm.close()
                cn.gov.brinotia.main.tools.AlertDialog.close()
                myApp.getTimer().cancel()
                myApp.token = ""
                finish()
            }
        }
    }

    /**
     * Fragment实现此接口时，可以让Fragment和activity具有相同的Back按键行为。
     */
    interface IOnBackPressed {
        /**
         * 执行back操作
         *
         * @return 如果需要让 activity 执行 onBackPressed 默认操作，则返回false
         */
        fun onBackPressed(): Boolean
    }

    /***
     * 开启NFC前台分发
     */
    override fun onResume() {
        super.onResume()
        if (nfc != null) {
            // Null filters and tech lists mean every tag discovered while this activity is in the
            // foreground is sent to it.
            nfc!!.enableForegroundDispatch(this, mPendingIntent, null, null)
        }
    }

    override fun onPause() {
        super.onPause()
        if (nfc != null)
            // Foreground dispatch has to be turned off before the activity leaves the foreground,
            // so it is undone here in onPause.
            nfc!!.disableForegroundDispatch(this)
    }

    // Null input gives "". Each byte is masked with 0xFF to drop sign extension and padded to two
    // digits, so bytes 0x0A and 0xFF give "0AFF".
    fun toHexString(src: ByteArray?): String {
        val stringBuilder: StringBuilder = StringBuilder("")
        if (src == null ) {
            return ""
        }else{
            for (i in src.indices) {
                val v = src[i].toInt() and 0xFF
                val hv = Integer.toHexString(v)
                if (hv.length < 2) {
                    stringBuilder.append(0)
                }
                stringBuilder.append(hv)
            }
            return stringBuilder.toString().toUpperCase()
        }
    }
    /***
     * 接收到Intent事件
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Display mode is checked first, so a tag shown here never fills a badge slot.
        if(justRead){
            var tag: Tag?=intent?.getParcelableExtra<Tag?>(NfcAdapter.EXTRA_TAG)
            var rfid=toHexString(tag?.getId())
            this.txt_showRFID.setText(rfid)
            return
        }
        if(!listenRFID) return
        // A missing tag or id gives an empty string, which still fills a slot.
        var tag: Tag?=intent?.getParcelableExtra<Tag?>(NfcAdapter.EXTRA_TAG)
        var rfid=toHexString(tag?.getId())
        this.txt_RFID.setText(rfid)
        // Example: the first tag sets R1 and checks box one; the next tag sets R2, checks box two
        // and calls confirmRFID automatically.
        if (!RFID1) {
            this.chk_rfid1.isChecked = true
            R1 = rfid
            RFID1 = true
        } else {
            this.chk_rfid2.isChecked = true
            R2 = rfid
            confirmRFID()
        }
    }

}
