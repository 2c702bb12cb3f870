/*
 * Writes and updates rows in the asynchronous job log entity that track a depreciation split run.
 * insertMqAsynLog creates a row from a FaMqAsynLogPo and returns the new id. updateMqAsynLog needs
 * that id in its FaMqAsynLogPo to find the row. It then sets the final status, end time and
 * result, and saves the row, optionally in its own transaction.
 */
package kd.fi.fa.business.mq.utils;

import java.util.Date;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.mq.FaMqAsynLogPo;

/**
 * 折旧拆分日志
 *
 */
public class FaDepreSplitLogUtils {
    private static final Log logger = LogFactory.getLog(FaDepreSplitLogUtils.class);

    public static Long insertMqAsynLog(FaMqAsynLogPo logPo) {
        MainEntityType type = EntityMetadataCache.getDataEntityType("fa_mq_asyn_rds");
        DynamicObject splitLogObj = new DynamicObject(type);
        splitLogObj.set("org", logPo.getOrgId());
        splitLogObj.set("depreuse", logPo.getDepreuseId());
        splitLogObj.set("period", logPo.getPeriodId());
        splitLogObj.set("busytype", logPo.getBusytype());
        splitLogObj.set("starttime", new Date());
        splitLogObj.set("fromtype", logPo.getFromType());
        // A non-null end time only signals that one is wanted. The stored value is the current
        // time, not the given one.
        if (logPo.getEndtime() != null) {
            splitLogObj.set("endtime", new Date());
        }
        if (logPo.getStatus() != null) {
            splitLogObj.set("status", logPo.getStatus());
        }
        if (logPo.getRemark() != null) {
            splitLogObj.set("remark", logPo.getRemark());
        }
        // requiresNew commits the row in a separate transaction, so it stays even if the caller's
        // own transaction later rolls back.
        try (TXHandle txHandle =  TX.requiresNew("FaDepreSplitLogUtils_insertDepreSplitLog")) {
            try {
                Object[] rDataArr = SaveServiceHelper.save(new DynamicObject[]{splitLogObj});
                DynamicObject rData = (DynamicObject) rDataArr[0];
                Long logId = rData.getLong("id");
                txHandle.commit();
                return logId;
            } catch (Throwable error) {
                logger.error("插入日志异常", error);
                // Any failure rolls back the new transaction and rethrows the error, so no id is
                // returned for an unsaved row.
                txHandle.markRollback();
                throw error;
            }
        }
    }

    /**
     * @param isNewTran 是否开启新的事务
     */
    public static void updateMqAsynLog(FaMqAsynLogPo logPo, boolean isNewTran){
        // Precondition: logPo holds the id of an existing row, such as one returned by
        // insertMqAsynLog.
        DynamicObject asynLog = BusinessDataReader.loadSingle(logPo.getId(),EntityMetadataCache.getDataEntityType("fa_mq_asyn_rds"));
        // Status and end time are always overwritten, even when the given status is null. Remark
        // is changed only when one is supplied.
        asynLog.set("status", logPo.getStatus());
        asynLog.set("endtime", new Date());
        if (logPo.getRemark() != null) {
            asynLog.set("remark", logPo.getRemark());
        }
        String result = logPo.getResult();
        if(result!=null && result.length()>0) {
            /**
             * 错误信息大于100个字，超出数据库字段长度
             */
            String resultMark = result;
            // For example, a 150-character message is stored here as its first 100 characters,
            // while result_tag keeps all 150.
            if (result.length() > 100) {
                resultMark = result.substring(0, 100);
            }
            asynLog.set("result", resultMark);
            asynLog.set("result_tag",logPo.getResult());
        }
        DynamicObject[] disLogArr = new DynamicObject[]{asynLog};

        // When isNewTran is false, the save joins the caller's open transaction and commits or
        // rolls back with that work.
        if (isNewTran) {
            try (TXHandle txHandle = TX.requiresNew("FaDisDepreLogUtils_updateMqAsynLog")) {
                try {
                    SaveServiceHelper.save(disLogArr);
                    txHandle.commit();
                } catch (Throwable error) {
                    logger.error("插入日志异常", error);
                    txHandle.markRollback();
                    throw error;
                }
            }
        }else{
            SaveServiceHelper.save(disLogArr);
        }
    }

}
