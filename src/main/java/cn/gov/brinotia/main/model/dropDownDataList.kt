package cn.gov.brinotia.main.model

//数据格式
data class dropDownDataList(val title:String, var list:ArrayList<spinnerDataItem>, var mutilSel:Boolean=false)
