package cn.gov.brinotia.main.tools

enum class operatorType {
    Edit, //编辑
    Add,//添加
    View  //查看
}
