/*
 * Defines the schema of the encrypted SQLCipher database named "waste" at version 1, and hands out
 * one shared open-helper per process. getInstance builds the helper on first use while holding a
 * lock. The init block loads the SQLCipher native libraries before any database is opened.
 * onCreate runs only when the database file is first created: it issues its table and index
 * statements in order, then calls onUpgrade.
 */
package cn.gov.brinotia.main.DB

import android.content.Context
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteOpenHelper

class mySQLite(context: Context) :
    SQLiteOpenHelper(context, "waste", null, 1) {

    companion object {
        /**
         * Process-wide helper; it stays null until the first getInstance call and is reused
         * afterwards.
         */
        private var instance: mySQLite? = null
        //获取mySQLite操作库
        @Synchronized
        fun getInstance(context: Context): mySQLite {
            var lite = instance
            if (lite == null) {
                // Passing applicationContext means the cached helper never keeps an Activity or
                // other short-lived context alive.
                lite = mySQLite(context.applicationContext)
                instance = lite
            }
            return lite
        }
    }

    init {
        // The native libraries must be loaded before getWritableDatabase is called, and putting
        // the call here ties that to building the helper.
        SQLiteDatabase.loadLibs(context);
    }

    override fun onCreate(db: SQLiteDatabase?) {
        // db is nullable in this override, so each statement is skipped without error when it is
        // null.
        db?.execSQL("create table cz_repository(isNew TINYINT,REPOSITORY_NAME text)") // 设置的仓库

        db?.execSQL("create index index_cz_repository_name on cz_repository(REPOSITORY_NAME)")

        db?.execSQL("create table outwardPlan(outwardNumber text, outwardDate text,whereabouts text,is_Sel TINYINT,isDel TINYINT)") // 出库计划

        db?.execSQL("create index index_outwardPlan_name on outwardPlan(outwardNumber)")

        db?.execSQL("create table outwardPlanWastes(outwardNumber text,wasteCode text,wasteName text)") // 出库计划

        db?.execSQL("create index outwardPlanWastes_outwardNumber on outwardPlanWastes(outwardNumber)")

        db?.execSQL("create table outwardPlanCask(outwardNumber text,caskName text)") // 出库计划

        db?.execSQL("create index outwardPlanCask_outwardNumber on outwardPlanCask(outwardNumber)")

        db?.execSQL("create table tb_label(QR_Code text,WASTE_NAME text,WASTE_CODE text,packageType text,APPLY_NUMBER text,APPARATUS_INFO text,Feature text,COMPONENT text,DANGEROUS text,MEASURES text,WEIGHT text,REPOSITORY_NAME text,RUKU_DATE text,RUKU_PERSON text,rukuNumber text,CUKU_DATE text,CUKU_PERSON text,cukuNumber text,WHEREABOUTS text,productionLink text,wac text,labelStatus text,IS_RUKU TINYINT,IS_CHUKU TINYINT,IS_BAOFEI TINYINT,IS_MERGE TINYINT,applyNumber text,isChansheng TINYINT)") // 桶标签数据库

        // QR_Code is indexed but not declared unique, so inserting the same code twice yields two
        // rows.
        db?.execSQL("create index index_label_id on tb_label(QR_Code)")


        db?.execSQL("create table transferApply(applyNumber text,wasteName text,wasteCode text,apparatusInfo text,productionLink text,labelNumber text,inUse TINYINT,auditState TINYINT)") //流转单申请

        db?.execSQL("create index index_transferApply_applyNumber on transferApply(applyNumber)")


        db?.execSQL("create table transferApplySub(applyNumber text,packageType text,packageNumber text)") //流转单申请物料

        db?.execSQL("create index index_transferApplySub_applyNumber on transferApplySub(applyNumber)")

        db?.execSQL("create table user(ID text,pwd text,token text,lastLogin INTEGER)")

        db?.execSQL("create index index_user_id on user(ID)")

        db?.execSQL("create table LogInfo(errorInfo text,stackInfo text,cdt INTEGER)") // 错误日志

        db?.execSQL("create index index_LogInfo_CDT on LogInfo(cdt)")

        db?.execSQL("create table config(name text,value text)") // 配置文件

        db?.execSQL("create index index_config_name on config(name)")

        // Only cacheLocal and opLog get an autoincrementing primary key; cacheLocal_bak has a
        // plain ID column plus an extra info column.
        db?.execSQL(
            "create table cacheLocal(ID INTEGER PRIMARY KEY AUTOINCREMENT, url text, args text," +
                    "type text,des text, status TINYINT,cdt INTEGER)"
        ) // 本地缓存

        db?.execSQL(
            "create table cacheLocal_bak(ID INTEGER, url text, args text," +
                    "type text,des text, status TINYINT,cdt INTEGER,info text)"
        ) // 本地缓存备份

        db?.execSQL("create table opLog(ID INTEGER PRIMARY KEY AUTOINCREMENT,type text,url text, args text,token text,cdt INTEGER)")

        db?.execSQL("create table cards(id text,value integer)") // 数据库测试
        


        // Passes the fresh schema to onUpgrade as a move from version 1 to 100, so any steps
        // written there also run on new installs.
        onUpgrade(db, 1, 100)
    }

    /**
     * The body is empty, so a version change leaves existing tables and data exactly as they were.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

    }
}
