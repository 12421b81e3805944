/*
 * Turns repository, transfer, outward-plan and waste data into dropDownDataList models, each with
 * a title and spinnerDataItem entries. Most builders number their entries "1", "2", … in list
 * order, so an ID is a position and not a record key. getWasteList instead uses waste codes as
 * IDs. getOutWaste sets the multi-select flag; the others leave it false. getPrintNumber caches
 * its list in the companion, so later calls share one instance.
 */
package cn.gov.brinotia.main.model

//使用静态单例模式
class dropDownData{
    companion object{
        /**
         * Built on the first getPrintNumber call and returned unchanged afterwards, so any change
         * to its var list is seen by every caller.
         */
        private var printNumber:dropDownDataList? = null

        fun getCKData(enterpriseId:String):dropDownDataList{
            //数据处理
            val r=repository.getCK(enterpriseId)
            val ck=ArrayList<spinnerDataItem>()
            // Three repositories, for example, give IDs "1", "2" and "3".
            var id=1
            for(i in r){
                ck.add(spinnerDataItem(id.toString(), i.repositoryName))
                ++id
            }
            return dropDownDataList("请选择仓库:", ck, false)
        }

        fun getTrans(transList: ArrayList<transfer.transferItem>?):dropDownDataList{
            val Trans=ArrayList<spinnerDataItem>()
            var id=1
            // A null transfer list yields the title with an empty list.
            transList?.let {
                for (i in it) {
                    i.applyNumber?.let {
                        Trans.add(spinnerDataItem(id.toString(), it))
                        // id advances only for a non-null applyNumber, so IDs stay contiguous:
                        // numbers [A, null, B] give "1" and "2".
                        ++id
                    }
                }
            }
            return dropDownDataList("请选择移转申请：", Trans, false)
        }

        fun getOutward():dropDownDataList{
            val outs = outwardPlan.getOutwardPlan_local()

            val o=ArrayList<spinnerDataItem>()
            var id=1
            for (i in outs){
                i.outwardNumber?.let{
                    o.add(spinnerDataItem(id.toString(), it))
                    ++id
                }
            }
            return dropDownDataList("请选择外运计划：", o, false)
        }

        fun getOutWaste(outName: String):dropDownDataList{
            val wastes=ArrayList<spinnerDataItem>()
            var id=1
            for(w in outwardPlan.getWasteList(outName)) {
                // A null name or code becomes an empty string, and the code goes in the fourth
                // argument.
                wastes.add(spinnerDataItem(id.toString(), w.wasteName?:"", "", w.wasteCode?:""))
                ++id
            }
            return dropDownDataList("请选择危废：", wastes, true)
        }

        fun getPrintNumber():dropDownDataList {
            if(printNumber!=null) return printNumber as dropDownDataList
            else {
                val numbers = ArrayList<spinnerDataItem>()
                var i = 1
                do {
                    numbers.add(spinnerDataItem(i.toString(), i.toString(), "", ""))
                } while (++i <= 10)
                printNumber = dropDownDataList("请选择打印条码数量", numbers)
                return printNumber as dropDownDataList
            }
        }

        fun getWasteList(name:ArrayList<RFID.wastes>):dropDownDataList{
            val ns=ArrayList<spinnerDataItem>()
            // The waste code is the item ID here, so duplicate codes give duplicate IDs.
            for(i in name) ns.add(spinnerDataItem(i.wasteCode, i.wasteName, "", ""))
            return dropDownDataList("请选择危废名称", ns)
        }
    }
}
