/*
 * Holds the app's server endpoint addresses, reply status strings, local record status codes and
 * date patterns as top-level values. Every url_ value is a path appended to a base address. They
 * start from Server, and changeServer rebuilds each one from a new base at runtime. Code that
 * reads the url_ variables after changeServer sees the new base, while Server itself stays fixed.
 */
package cn.gov.brinotia.main.tools

/**
 * Default base; it ends in a slash because each path below is appended to it directly.
 */
const val Server = "http://203.0.113.10:8082/webservice/interface/"

var url_login = Server + "login"                                       //登录
var url_label_query = Server + "queryLabel"                             //信息查询
var url_label_replace = Server + "replaceLabel"                         //替换标签
var url_label_mergeLabel = Server + "mergeLabel"                        //合并标签
var url_transferApply = Server + "transferApply"                        //转移申请
var url_outwardplan = Server + "outwardPlan"                            //出库计划表
var url_repository = Server + "repository"                              //仓库列表
var url_ruku = Server + "ruku"                                          //入库
var url_changeRepo = Server + "changeRepo"                              //移库
var url_cuku = Server + "cuku"                                          //出库
var url_cancel_cuku = Server + "cancelCuku"                             //取消出库
var url_version = Server + "version"                                    //版本
var url_filedown = Server + "downdoad"                                  //文件下载
var url_getLabels = Server + "getLabels"                                //创建标签
var url_sync = Server + "sync"                                          //同步磅单
var url_rfid = Server + "rfid"                                        //ifid获取标签信息
var url_wastename = Server + "getWasteName"                             //品名
var url_newlabels = Server + "printLabel"                               //补打印
var url_activeLabel = Server + "generate"                               //激活标签
var url_batchChuku = Server + "batchCuku"                               //批量出库
/**
 * Endpoint for uploading weights; like the others, it is rebuilt by changeServer.
 */
var url_uploadWeight = Server + "weight"

/**
 * Reply status values are strings, matching the String success field of NetInfo, which defaults to
 * Result_Fail.
 */
var result_OK = "true"                                                  //true:成功
const val Result_Fail = "false"                                         //false:失败
const val Result_Part = "partture"                                      //partture:部分提交
const val netFail_localSave = "接口调用失败."
//本地数据库状态 通用
var localstatus_normal = 0                                                 //初始状态

/**
 * Status codes for locally stored records; the values 0 to 10 are all distinct, so one int can
 * tell every state apart.
 */
var localstatus_new = 1                                                 //待上传
var localstatus_update = 2                                              //已更改

const val DB_PWD=  "<DB_PASSWORD>"
/**
 * These codes are val rather than var, so unlike the first three they cannot be reassigned at
 * runtime.
 */
val localstatus_checknote = 3
val localstatus_asknote = 4
val localstatus_meetnote = 5
val localstatus_illegatenote = 6
val localstatus_ordernote = 7

val localstatus_fssj = 8
val localstatus_fsHeChe= 9
val localstatus_fsOther = 10

/**
 * Date pattern strings where HH is a 0 to 23 hour, and MM (month) and mm (minute) differ only by
 * case.
 */
var DateTimeFormat = "yyyy-MM-dd HH:mm:ss"                              //时间格式
var DateFormat = "yyyy-MM-dd"                                           //时间格式
var DateHourFormat = "yyyy-MM-dd HH:mm"                                 //时间格式

/**
 * 修改服务器地址
 */
fun changeServer(server: String) {
    // A blank argument leaves every URL unchanged. The base is joined directly, so it must end
    // with a slash; a base ending in "interface" would give "interfacelogin".
    if(server.isBlank()) return
    url_login = server + "login"                                       //登录
    url_label_query = server + "queryLabel"                             //信息查询
    url_label_replace = server + "replaceLabel"                         //替换标签
    url_label_mergeLabel = server + "mergeLabel"                        //合并标签
    url_transferApply = server + "transferApply"                        //转移申请
    url_outwardplan = server + "outwardPlan"                            //出库计划表
    url_repository = server + "repository"                              //仓库列表
    url_ruku = server + "ruku"                                          //入库
    url_changeRepo = server + "changeRepo"                              //移库
    url_cuku = server + "cuku"                                          //出库
    url_cancel_cuku = server + "cancelCuku"                             //取消出库
    url_version = server + "version"                                    //版本
    url_filedown = server + "downdoad"                                  //文件下载
    url_getLabels = server + "getLabels"                                //创建标签
    url_sync = server+ "sync"                                          //同步磅单
    url_rfid = server + "rfid"                                        //ifid获取标签信息
    url_wastename = server + "getWasteName"                             //品名
    url_newlabels = server + "printLabel"                               //补打印
    url_activeLabel = server + "generate"                               //激活标签
    url_batchChuku = server + "batchCuku"                               //批量出库
    url_uploadWeight = server + "weight"
}
