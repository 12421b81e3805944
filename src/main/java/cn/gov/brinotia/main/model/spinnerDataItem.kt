/*
 * Models one selectable option with an id, display text, two extra fields and a checked flag, with
 * static helpers over lists of them. The reader helpers join one field of every checked item with
 * commas. The setter helpers first clear every flag, then check the items whose id, text or f2
 * equals one of the comma-separated parts of the given string. A null list gives an empty string,
 * a count of zero or no change.
 */
package cn.gov.brinotia.main.model

import java.io.Serializable

/**
 * Constructor values are copied into nullable mutable fields; toString returns mtext, or an empty
 * string when it is null.
 */
class spinnerDataItem(id: String, text: String, field2: String = "",field3:String="", isChecked: Boolean = false):Serializable {
        var mid: String? = id
        var mtext: String? = text
        var f2: String? = field2
        var f3: String? = field3
        var checked = isChecked
        /**
         * isShow starts true and is neither read nor changed in this class.
         */
        var isShow = true
        override fun toString(): String {
            return mtext ?: ""
        }

        companion object {
            /**
             * Adds f2 and a comma for each checked item, then cuts the last comma, so f2 values a
             * and b give "a,b"; with nothing checked the result is empty, and a null f2 appears as
             * the text null.
             */
            fun getf2(list: ArrayList<spinnerDataItem>?): String {
                var data = ""
                if (list == null)
                    return ""

                // cnt is the last index; for an empty list it is -1 and the loop is skipped.
                val cnt = list.count() - 1
                if (cnt > -1) {
                    for (i in 0..cnt) {
                        if (list[i].checked)
                            data += "${list[i].f2},"
                    }
                }

                if (data.length > 0) {
                    data = data.substring(0, data.length - 1)
                }

                return data
            }

            /**
             * Same steps as getf2, but joins f3.
             */
            fun getf3(list: ArrayList<spinnerDataItem>?): String {
                var data = ""
                if (list == null)
                    return ""

                val cnt = list.count() - 1
                if (cnt > -1) {
                    for (i in 0..cnt) {
                        if (list[i].checked)
                            data += "${list[i].f3},"
                    }
                }

                if (data.length > 0) {
                    data = data.substring(0, data.length - 1)
                }

                return data
            }


            /**
             * Joins the toString value of each checked item, which is mtext with null shown as
             * empty text; setSelectedByName reads this form back.
             */
            fun selectList(list: ArrayList<spinnerDataItem>?): String {
                var data = ""
                if (list == null)
                    return ""

                val cnt = list.count() - 1
                if (cnt > -1) {
                    for (i in 0..cnt) {
                        if (list[i].checked)
                            data += "${list[i].toString()},"
                    }
                }

                if (data.length > 0) {
                    data = data.substring(0, data.length - 1)
                }

                return data
            }

            /**
             * Joins mid of each checked item; setSelected reads this form back.
             */
            fun selectValue(list: ArrayList<spinnerDataItem>?): String {
                var data = ""
                if (list == null)
                    return ""

                val cnt = list.count() - 1
                if (cnt > -1) {
                    for (i in 0..cnt) {
                        if (list[i].checked)
                            data += "${list[i].mid},"
                    }
                }

                if (data.length > 0) {
                    data = data.substring(0, data.length - 1)
                }

                return data
            }

            fun count(list: ArrayList<spinnerDataItem>?): Int {
                var data = 0
                if (list == null)
                    return data

                val cnt = list.count() - 1
                if (cnt > -1) {
                    for (i in 0..cnt) {
                        if (list[i].checked)
                            data += 1
                    }
                }

                return data

            }

            /**
             * Sets every item to the same flag; the setters below use it to clear the old
             * selection first.
             */
            fun setChecked(list: ArrayList<spinnerDataItem>?, checked: Boolean) {
                if (list == null)
                    return

                val cnt = list.count() - 1
                if (cnt > -1) {
                    for (i in 0..cnt) {
                        list[i].checked = checked
                    }
                }

            }

            /**
             * A null id or list leaves the flags unchanged; otherwise the ids replace the previous
             * selection, so "2,5" checks the items with mid 2 and 5, and ids that match nothing
             * are skipped.
             */
            fun setSelected(list: ArrayList<spinnerDataItem>?, id: String?) {
                if(id==null)
                    return

                if (list == null)
                    return
                setChecked(list, false)

                // split does not trim, so " 5" with a leading space does not match a mid of 5.
                val ids = id.split(',')
                ids.forEach {
                    val cnt = list.count() - 1
                    if (cnt > -1) {
                        for (i in 0..cnt) {
                            if (list[i].mid == it)
                                list[i].checked = true
                        }
                    }
                }
            }

            /**
             * Same steps as setSelected, but compares each part with mtext.
             */
            fun setSelectedByName(list: ArrayList<spinnerDataItem>?, name: String?) {
                if(name==null)
                    return

                if (list == null)
                    return
                setChecked(list, false)

                val ids = name.split(',')

                ids.forEach {
                    val cnt = list.count() - 1
                    if (cnt > -1) {
                        for (i in 0..cnt) {
                            if (list[i].mtext == it)
                                list[i].checked = true
                        }
                    }
                }
            }

            /**
             * Same steps as setSelected, but compares each part with f2, matching the output of
             * getf2.
             */
            fun setSelectedByf2(list: ArrayList<spinnerDataItem>?, name: String?) {
                if(name==null)
                    return

                if (list == null)
                    return
                setChecked(list, false)

                val ids = name.split(',')

                ids.forEach {
                    val cnt = list.count() - 1
                    if (cnt > -1) {
                        for (i in 0..cnt) {
                            if (list[i].f2 == it)
                                list[i].checked = true
                        }
                    }
                }

            }

        }

    }
