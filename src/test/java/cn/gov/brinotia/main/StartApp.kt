package cn.gov.brinotia.main

import android.view.View
import android.widget.TextView
import cn.gov.brinotia.main.View.login
import org.junit.Test

/**
 * Starts the app the way its users do, against the web service stand-in, and prints what the
 * window shows once it settles: mvn -B -q test -Dtest=StartApp
 */
class StartApp : AppTest() {
    @Test
    fun showsWhatUsersSee() {
        println("web service stand-in: " + server.url())
        start()
        waitFor { text(top(), R.id.txt_log).contains("初始化结束") }
        println(text(top(), R.id.txt_log))
        waitFor { top() is login }
        views(activity.window.decorView)
            .filter { it is TextView && it.isShown && (it as TextView).text.isNotBlank() }
            .forEach { println((it as TextView).text) }
    }
}
