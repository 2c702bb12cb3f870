package kd.fi.fa.business.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.enums.depre.FaOperationStatusEnum;
import kd.fi.fa.business.po.FaOperationLogInsertPo;

/**
 * Operation log of depreciation runs (entity fa_operationlog): a row is inserted when a run
 * starts and gets its outcome when it ends.
 */
public class FaOperationLogUtils {

    private static final String ENTITY = "fa_operationlog";

    /** Length of the text columns; longer parameters and error texts keep their beginning. */
    private static final int TEXT_LENGTH = 255;

    /**
     * Inserts a started run (no status yet) and returns its id.
     */
    public static Long insertOperationLog(FaOperationLogInsertPo po) {
        return insertOperationLog(po, null, null);
    }

    /**
     * Inserts a run that already has its outcome, for example a failure before the start was
     * logged, and returns its id.
     */
    public static Long insertOperationLog(FaOperationLogInsertPo po, FaOperationStatusEnum status, String errorMsg) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        log.set("orgname", po.getOrgName());
        log.set("depreusename", po.getDepreUseName());
        log.set("bookname", po.getBookName());
        log.set("periodname", po.getPeriodName());
        log.set("cardcount", po.getCardCount());
        log.set("fromentity", po.getFromEntity());
        log.set("params", cut(po.getParams()));
        log.set("optype", po.getOpType() == null ? null : po.getOpType().name());
        log.set("starttime", new Date());
        if (status != null) {
            setOutcome(log, status, errorMsg);
        }
        DynamicObject saved = (DynamicObject) SaveServiceHelper.save(new DynamicObject[]{log})[0];
        return saved.getLong("id");
    }

    /**
     * Records the outcome of the run logged under this id.
     */
    public static void updateOperationLog(Long id, FaOperationStatusEnum status, String errorMsg) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(id, ENTITY);
        setOutcome(log, status, errorMsg);
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    private static void setOutcome(DynamicObject log, FaOperationStatusEnum status, String errorMsg) {
        log.set("status", status.name());
        log.set("errormsg", cut(errorMsg));
        log.set("endtime", new Date());
    }

    private static String cut(String text) {
        return text != null && text.length() > TEXT_LENGTH ? text.substring(0, TEXT_LENGTH) : text;
    }
}
