package cn.gov.brinotia.main.tools

enum class bluetoothType {
    weighter, //过磅
    printer //打标
}
