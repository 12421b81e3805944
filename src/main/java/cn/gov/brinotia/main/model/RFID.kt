/*
 * Looks up an enterprise's waste entries (code plus name) on the server through synchronous getPut
 * calls with JSON request bodies. checkRFID first sends the module and two tag values to url_rfid
 * and reads the reply's data as an enterprise ID. It then asks url_wastename for that enterprise's
 * entries and decodes each JSON array element with Gson into wastes. getWastes runs only that
 * second request. checkRFID reports failures in RFIDCheck.error, while getWastes just returns an
 * empty list.
 */
package cn.gov.brinotia.main.model

import cn.gov.brinotia.main.tools.getPut
import cn.gov.brinotia.main.tools.result_OK
import cn.gov.brinotia.main.tools.url_rfid
import cn.gov.brinotia.main.tools.url_wastename
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject

class RFID{
    companion object{
        /**
         * Returns an empty list when state is not 1, when success differs from result_OK, or when
         * the array is empty; the caller cannot tell these cases apart.
         */
        fun getWastes(enterpriseId: String):ArrayList<wastes>{
            var r= arrayListOf<wastes>()

            val data = JSONObject().put("token", "{token}").put("enterpriseId", enterpriseId).toString()
            val result2 = getPut(url_wastename, data)
            if (result2.state == 1) {
                if (result2.success == result_OK){
                    // result2.data is parsed as a JSON array, and each element is read with
                    // getString before Gson decodes it.
                    val l = JSONArray(result2.data)
                    var i=0
                    val len=l.length()
                    // This guard is needed because do-while runs its body once before testing; on
                    // an empty array, getString(0) would fail.
                    if(len>0){
                        do{
                            //访问危废名称
                            val w=l.getString(i++)
                            r.add(Gson().fromJson(w, wastes::class.java))
                        }while(i<len)
                    }
                }
            }
            return r
        }

        fun checkRFID(module: String, rfid1:String, rfid2:String):RFIDCheck{
            // Starts empty and is filled in step by step; on full success, error stays an empty
            // string.
            var r=RFIDCheck("", arrayListOf<wastes>(),"")

            val data= JSONObject().put("token", "{token}").put("module", module).put("rfid1", rfid1).put("rfid2", rfid2).toString()
            val result= getPut(url_rfid, data)
            if(result.state==1){
                //访问企业ID
                val enterpriseId=result.data
                // The ID is stored before success is checked, so a failed result can still carry
                // it alongside an error.
                r.enterpriseId=enterpriseId
                // A blank ID skips the second request and reports result.message, which becomes
                // empty when the message is null.
                if(result.success==result_OK && !enterpriseId.isBlank()){
                    //按企业ID从服务端查询危废名称
                    val data2=JSONObject().put("token", "{token}").put("enterpriseId", enterpriseId).toString()
                    val result2= getPut(url_wastename, data2)
                    if(result2.state==1){
                        if(result2.success==result_OK){
                            //访问危废名称
                            val l=JSONArray(result2.data)
                            var i=0
                            val len=l.length()
                            if(len>0){
                                do{
                                    //访问危废名称
                                    val w=l.getString(i++)
                                    r.wastNames.add(Gson().fromJson(w, wastes::class.java))
                                }while(i<len)
                            }
                        }else{
                            r.error=result2.message?:""
                        }
                    }else{
                        // A state other than 1 prefixes a fixed retry message to the server
                        // message.
                        r.error="访问网络失败，请重试。" + result2.message
                    }
                }else{
                    r.error=result.message?:""
                }
            }else{
                r.error="访问网络失败，请重试!" + result.message
            }
            return r
        }
    }
    /**
     * Gson fills these by field name, so the names must match the keys in the server's JSON.
     */
    data class wastes(val wasteCode:String, val wasteName:String)
    /**
     * wastNames is appended to in place by checkRFID.
     */
    data class RFIDCheck(var enterpriseId:String, var wastNames:ArrayList<wastes>, var error:String)
}
