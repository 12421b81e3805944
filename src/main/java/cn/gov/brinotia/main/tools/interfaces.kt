/*
 * Holds the callback through which an RFID check reports pass or fail.
 */
package cn.gov.brinotia.main.tools

class interfaces {
    /**
     * RFID校验回调
     */
    interface rfidCheckCallback {
        fun onPass() //通过
        fun onFail() //不通过
    }
}
