package cn.gov.brinotia.main

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import cn.gov.brinotia.main.DB.mySQLite
import cn.gov.brinotia.main.View.home
import cn.gov.brinotia.main.View.login
import cn.gov.brinotia.main.model.Label
import cn.gov.brinotia.main.model.other
import cn.gov.brinotia.main.model.outwardPlan
import cn.gov.brinotia.main.model.repository
import cn.gov.brinotia.main.model.transfer
import cn.gov.brinotia.main.tools.changeServer
import cn.gov.brinotia.main.tools.lastClickTime
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import wasteserver.WasteServer
import java.io.StringReader
import java.util.Timer

/** Starts the web service stand-in on a free loopback port and drives the app as a user does. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FreshSocketDevice::class, DeviceSocket::class])
abstract class AppTest {
    lateinit var server: WasteServer
    lateinit var activity: index
    lateinit var controller: ActivityController<index>

    /** The seed the stand-in starts from; a test may change it. */
    open fun seed(): String = javaClass.getResource("/wasteserver-seed.json")!!.readText()

    @Before
    fun startServer() {
        ReflectionHelpers.setStaticField(mySQLite::class.java, "instance", null)
        myApp.closeDB()
        myApp.isLogin = false
        myApp.weightAddress = ""
        myApp.printerAddress = ""
        server = WasteServer(StringReader(seed())).start(0)
        changeServer(server.url())
    }

    @After
    fun stopServer() {
        myApp.getTimer().cancel()
        myApp.setTimer(Timer())
        server.stop()
        myApp.closeDB()
    }

    /** The stand-in is out of reach while [offline] runs. */
    fun unreachable(offline: () -> Unit) {
        val port = server.port()
        server.stop()
        offline()
        server.start(port)
    }

    /** Runs the main looper until cond holds. */
    fun waitFor(seconds: Int = 20, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        val looper = shadowOf(Looper.getMainLooper())
        while (true) {
            looper.idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) fail("timed out")
            Thread.sleep(20)
        }
    }

    /** The local caches as the initial sync leaves them, so index opens on login. */
    fun synced() {
        myApp.token = "YOUR_SYNC_TOKEN"
        other.initSync()
        repository.cacheCK()
        transfer.cacheTransfer("1900-01-01 01:00:00")
        outwardPlan.cacheOutwardPlan("1900-01-01 01:00:00")
        Label.cacheLabel("1900-01-01 01:00:00")
        myApp.db().execSQL("insert into config(name,value) values('showID','N')")
        myApp.db().execSQL("update config set value='yes' where name='init'")
        myApp.token = ""
    }

    fun start(): index {
        controller = Robolectric.buildActivity(index::class.java).setup()
        activity = controller.get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    fun top(): Fragment = activity.supportFragmentManager.fragments.last()

    fun text(f: Fragment, id: Int): String = f.requireView().findViewById<TextView>(id).text.toString()

    fun type(f: Fragment, id: Int, value: String) = f.requireView().findViewById<EditText>(id).setText(value)

    fun click(f: Fragment, id: Int) {
        lastClickTime = 0
        f.requireView().findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun login(user: String = "admin", pwd: String = "123456"): Fragment {
        val l = top() as login
        type(l, R.id.txt_user, user)
        type(l, R.id.txt_pwd, pwd)
        type(l, R.id.txt_input_checkChar, l.checkCharString)
        click(l, R.id.btn_login)
        return l
    }

    /** Synced, started and logged in: the home menu. */
    fun home(): home {
        synced()
        start()
        login()
        waitFor { top() is home }
        return top() as home
    }

    /** Taps the home tile with this title and waits for its screen. */
    fun open(title: String, wait: Boolean = true): Fragment {
        val h = top() as home
        val tile = views(h.requireView()).first { it.findViewById<TextView>(R.id.menu_title)?.text == title && it.id == View.NO_ID && it is ViewGroup && it.tag != null }
        lastClickTime = 0
        tile.performClick()
        if (wait) waitFor { top() !== h }
        return top()
    }

    fun views(v: View): List<View> =
        if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)

    /** The text of the latest error toast (tools.showError). */
    fun errorToast(): String = ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.txt_errorinfo).text.toString()

    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    fun message(): String = shadowOf(dialog()).message.toString()

    fun press(button: Int = DialogInterface.BUTTON_POSITIVE) {
        dialog().getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Confirms the screen's submit and returns the result dialog's message. */
    fun submit(f: Fragment, id: Int = R.id.btn_subject): String {
        click(f, id)
        press()
        waitFor { runCatching { !message().contains("是否确认") }.getOrDefault(false) }
        return message()
    }

    /** Scans this code with the camera screen that the scan button of [f] opens; earlier toasts are cleared. */
    fun cameraScan(f: Fragment, code: String) {
        while (shadowOf(activity).nextStartedActivityForResult != null) continue
        click(f, R.id.btn_scan)
        val started = shadowOf(activity).nextStartedActivityForResult
        ShadowToast.reset()
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", code))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A paired scale, chosen in settings, streaming these bytes. */
    fun scale(stream: String) {
        DeviceSocket.pair("66:77:88:99:AA:BB", "Scale")
        myApp.weightAddress = "66:77:88:99:AA:BB"
        DeviceSocket.stream = stream.toByteArray()
    }

    /** Waits for the selection dialog that a screen opens by itself, ticks this entry and confirms. */
    fun pick(text: String) {
        waitFor { runCatching { dialog().isShowing }.getOrDefault(false) }
        choose(text)
        press()
    }

    /** Ticks the entry with this text in the open selection dialog (tools.AlertDialog). */
    fun choose(text: String) {
        val rv = views(dialog().window!!.decorView).first { it is RecyclerView } as RecyclerView
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 480, 800)
        views(rv).filterIsInstance<CheckBox>().first { it.text == text }.performClick()
    }
}
