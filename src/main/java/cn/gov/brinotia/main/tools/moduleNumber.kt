package cn.gov.brinotia.main.tools

class moduleNumber {
    //类似于enum类型
    companion object {
        const val inRepository = "2"//入库
        const val outRepository="3"//出库
        const val generate="1"//分裝
        const val print="4"//打籤
        const val move="6"//搬動
        const val receive="5"//收單
    }
}
