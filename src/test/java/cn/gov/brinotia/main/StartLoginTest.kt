/*
 * Follows the app from launch to the home screen. It covers the first start that fills the local
 * cache from WasteServer, later starts, online and offline login, the remembered-user option and
 * the update screen. Without synced(), start() first shows the sync screen; after synced(), it
 * opens on login. Results are read from the top screen, from toasts, from myApp fields and from
 * row counts in the local database.
 */
package cn.gov.brinotia.main

import android.content.Intent
import android.widget.CheckBox
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import cn.gov.brinotia.main.View.checkUpdate
import cn.gov.brinotia.main.View.home
import cn.gov.brinotia.main.View.login
import cn.gov.brinotia.main.View.syncdata
import cn.gov.brinotia.main.model.User
import cn.gov.brinotia.main.tools.changeServer
import cn.gov.brinotia.main.tools.url_uploadWeight
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class StartLoginTest : AppTest() {
    private fun count(table: String) = myApp.db().rawQuery("select count(*) from $table", null).use { it.moveToFirst(); it.getInt(0) }

    @Test
    fun firstStartSyncsCachesThenShowsLogin() {
        start()
        assertTrue(top() is syncdata)
        assertTrue(text(top(), R.id.txt_log).startsWith("同步仓库数据"))
        waitFor { top() is login }
        assertEquals(16, count("tb_label"))
        assertEquals(3, count("cz_repository"))
        assertEquals(2, count("transferApply"))
        assertEquals(2, count("outwardPlan"))
        // The init entry in config reads yes once the first sync has finished.
        assertEquals("yes", myApp.db().rawQuery("select value from config where name='init'", null).use { it.moveToFirst(); it.getString(0) })
    }

    @Test
    fun firstStartWithoutServerFails() {
        unreachable {
            start()
            waitFor { text(top(), R.id.txt_log).contains("初始化失败") }
        }
        // The trigger makes every insert into config abort. The start therefore fails at the local
        // write even though the server answers again, and no token is kept.
        myApp.db().execSQL("create trigger refuse before insert on config begin select raise(abort, 'disk full'); end")
        start()
        waitFor { text(top(), R.id.txt_log).contains("初始化失败") }
        assertEquals("", myApp.token)
    }

    @Test
    fun laterStartShowsLogin() {
        synced()
        start()
        assertTrue(top() is login)
    }

    @Test
    fun loginThroughServerFieldShowsHomeWithAllTiles() {
        synced()
        // The saved server address points at port 1 on loopback, so login is expected to succeed
        // only through the address typed into txt_server.
        changeServer("http://127.0.0.1:1/webservice/interface/")
        // A stale row for admin: a count of 1 after login shows it is overwritten, not duplicated.
        myApp.db().execSQL("insert into user(ID,pwd,token,lastLogin) values('admin','old','',0)")
        start()
        type(top(), R.id.txt_server, server.url())
        login()
        waitFor { top() is home }
        // The typed server address also becomes the base of the other endpoint URLs, such as the
        // weight upload.
        assertEquals(server.url() + "weight", url_uploadWeight)
        assertEquals("当前用户：admin", text(top(), R.id.txt_currentUser))
        // E1 comes from the enterpriseId that WasteServer's login reply adds beside the token.
        assertEquals("E1", myApp.enterpriseID)
        assertEquals(1, count("user"))
        val table = top().requireView().findViewById<TableLayout>(R.id.container_button)
        val titles = (0 until table.childCount).flatMap { r -> val row = table.getChildAt(r) as TableRow; (0 until row.childCount).map { row.getChildAt(it).findViewById<TextView>(R.id.menu_title).text.toString() } }
        assertEquals(listOf("打印", "产生", "入库", "出库", "批量出库", "查询标签", "移库", "合并标签", "替换标签", "出库取消", "离线数据", "读卡", "登出"), titles)
    }

    @Test
    fun wrongCaptchaOrPasswordIsRefused() {
        synced()
        start()
        val l = top() as login
        type(l, R.id.txt_user, "admin")
        type(l, R.id.txt_pwd, "123456")
        type(l, R.id.txt_input_checkChar, "x")
        click(l, R.id.btn_login)
        // The captcha toast is checked right after the click. The wrong-password toast is awaited
        // because it depends on the server's 密码错误 reply.
        assertEquals("验证码不正确", ShadowToast.getTextOfLatestToast())
        login(pwd = "000000")
        waitFor { ShadowToast.getTextOfLatestToast() == "密码错误" }
        assertTrue(top() is login)
    }

    @Test
    fun offlineLoginUsesSavedUser() {
        synced()
        User.login("admin", "123456")
        val token = myApp.token
        myApp.enterpriseID = ""
        // With the server stopped, the login below can only use the user, token and enterpriseID
        // that User.login saved earlier.
        server.stop()
        start()
        login()
        waitFor { top() is home }
        assertEquals(token, myApp.token)
        assertEquals("E1", myApp.enterpriseID)
        assertEquals("当前用户：admin", text(top(), R.id.txt_currentUser))
        // A user who was never saved locally cannot log in while the server is down.
        assertEquals("登录失败，请重试", User.login("zhang", "888888"))
    }

    @Test
    fun rememberedUserIsFilledInNextTime() {
        synced()
        start()
        // Ticking chkSaveID is what makes the name and password reappear after logout.
        top().requireView().findViewById<CheckBox>(R.id.chkSaveID).isChecked = true
        login()
        waitFor { top() is home }
        open("登出")
        assertTrue(top() is login)
        assertEquals(false, myApp.isLogin)
        assertEquals("admin", text(top(), R.id.txt_user))
        assertEquals("123456", text(top(), R.id.txt_pwd))
    }

    @Test
    fun newerVersionShowsUpdateScreen() {
        server.stop()
        // Replaces the server with one whose seed reports version 7. This relies on the seed text
        // containing "version": 1 exactly.
        server = wasteserver.WasteServer(java.io.StringReader(seed().replace("\"version\": 1", "\"version\": 7"))).start(0)
        changeServer(server.url())
        synced()
        start()
        login()
        waitFor { top() is checkUpdate }
        assertEquals("当前版本", text(top(), R.id.txt_versionDesc))
        click(top(), R.id.btn_go_update)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("http://127.0.0.1/app-release.apk", intent.dataString)
        click(top(), R.id.btn_close)
        waitFor { top() is home }
    }
}
