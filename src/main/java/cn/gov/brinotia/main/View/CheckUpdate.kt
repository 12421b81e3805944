/*
 * Shows an update description and lets the user open the download address. newInstance stores the
 * address and the text in the fragment arguments, and onCreate copies them into fileURL and
 * updateInfo, using empty strings when they are missing. onActivityCreated then puts the text on
 * screen and wires the update and close buttons.
 */
package cn.gov.brinotia.main.View

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import cn.gov.brinotia.main.R
import cn.gov.brinotia.main.tools.backFragment

import kotlin.jvm.JvmStatic

/**
 * Argument keys shared by newInstance and onCreate; they must match for the values to arrive.
 */
private const val ARG_info = "info"
private const val ARG_url = "url"

class checkUpdate : Fragment() {
    var fileURL = ""
    var updateInfo = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            fileURL = it.getString(ARG_url) ?: ""
            updateInfo = it.getString(ARG_info) ?: ""
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_check_update, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        view?.run {
            findViewById<TextView>(R.id.txt_versionDesc).text = updateInfo
            findViewById<TextView>(R.id.btn_go_update).setOnClickListener {
                downFile()
            }
            findViewById<TextView>(R.id.btn_close).setOnClickListener {
                backFragment(activity)
            }
        }
    }

    private fun downFile() {
        val u = Uri.parse(fileURL)
        // ACTION_VIEW hands the address to whichever installed app handles it, such as a browser,
        // instead of downloading inside this screen.
        val intent = Intent(Intent.ACTION_VIEW, u)
        startActivity(intent)
    }


    companion object {
        @JvmStatic
        fun newInstance(url: String, info: String) =
            checkUpdate().apply {
                arguments = Bundle().apply {
                    putString(ARG_url, url)
                    putString(ARG_info, info)
                }
            }
    }
}
