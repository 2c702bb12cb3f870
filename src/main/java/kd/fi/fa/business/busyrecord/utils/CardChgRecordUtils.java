/*
 * Writes records to fa_card_chg_rds when asset bills are audited or unaudited. Each bill is first
 * turned into a FaCardChgRecordPo by bills2List, which reads different fields for
 * fa_depresplitsetup than for card entities. The public methods then either build new record rows
 * from those objects or update rows that already exist. cardChgRecord4SetupUndit updates the
 * existing rows and sends any bill with no row to cardChgRecord4SetupAudit with the "unaudit" key.
 * The audit and unaudit async status fields are always set in opposite pairs, one UNDO and the
 * other NOTDO.
 */
package kd.fi.fa.business.busyrecord.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.busyrecord.FaCardChgRecordPo;
import kd.fi.fa.business.enums.AsynStatus;
import kd.fi.fa.business.utils.FaBillParamUtils;
import kd.fi.fa.common.util.Fa;

public class CardChgRecordUtils {
    /**
     * Fields loaded for existing record rows in cardChgRecord4SetupUndit; Fa.comma joins them into
     * one select string.
     */
    private static String selectBusyChgRecordFields =  Fa.comma(new String[]{"billid", "billstatus", "billmodifytime", "billauditdate", "billunauditdate", "auditasynstatus", "unauditasynstatus", "isunaudit", "isdelete", "billentityname"});

    /**
     * Maps each bill to a record object. Because of the org-parameter skip, the result can be
     * shorter than bills, or empty.
     */
    private static List<FaCardChgRecordPo> bills2List(String entityName, String operationKey, DynamicObject[] bills){
        List<FaCardChgRecordPo> faCardChgRecordPoList= new ArrayList(bills.length);
        for (DynamicObject bill:bills) {
            Long orgId=bill.getLong("org.id");
            // The org parameter is looked up for every bill, whatever the entity, because it is
            // the left operand of the &&. Only fa_depresplitsetup bills are dropped when the
            // parameter is true.
            if(FaBillParamUtils.getBooleanValueV2(orgId, null,null,"closeMQdepre2syn") && entityName.equals("fa_depresplitsetup")){
                continue;
            }
            FaCardChgRecordPo cardChgRecordPo=new FaCardChgRecordPo();
            cardChgRecordPo.setBillId(bill.getLong("id"));
            // fa_depresplitsetup names its card reference realcard and its status field status.
            // Other entities use realcardmasterid and billstatus.
            if(entityName.equals("fa_depresplitsetup")){
                cardChgRecordPo.setRealcardid(bill.getLong("realcard.id"));
            }else{
                cardChgRecordPo.setRealcardid(bill.getLong("realcardmasterid"));
            }
            cardChgRecordPo.setNumber(bill.getString("number"));
            cardChgRecordPo.setBillEntityName(entityName);
            if(entityName.equals("fa_depresplitsetup")){
                cardChgRecordPo.setBillStatus(bill.getString("status"));
            }else{
                cardChgRecordPo.setBillStatus(bill.getString("billstatus"));
            }
            cardChgRecordPo.setOrgId(orgId);

            cardChgRecordPo.setDepreUseId(bill.getLong("depreuse.id"));
            if(entityName.equals("fa_depresplitsetup")){
                cardChgRecordPo.setPeriodId(bill.getLong("beginperiod.id"));
                // An "invalid" operation on a split setup records the end period instead of the
                // begin period. A null key keeps the begin period.
                if(operationKey !=null && operationKey.equals("invalid")){
                    cardChgRecordPo.setPeriodId(bill.getLong("endperiod.id"));
                }
            }else{
                cardChgRecordPo.setPeriodId(bill.getLong("period.id"));
            }
            // Card entities get the current time for both create and modify time, not the values
            // stored on the bill.
            if (entityName.equals("fa_asset_initcard") || entityName.equals("fa_asset_card")) {
                cardChgRecordPo.setBillCreateTime(new Date());
                cardChgRecordPo.setBillModifyTime(new Date());
            } else {
                cardChgRecordPo.setBillCreateTime(bill.getDate("createtime"));
                cardChgRecordPo.setBillModifyTime(bill.getDate("modifytime"));
            }
            faCardChgRecordPoList.add(cardChgRecordPo);
        }
        return faCardChgRecordPoList;
    }

    /**
     * 生成FA_CARD_CHG_RDS的记录
     * @param entityName
     * @param operationKey
     * @param bills
     */
    public static void cardChgRecord4SetupAudit(String entityName, String operationKey,  DynamicObject[] bills) {
        if (bills == null || bills.length == 0) {
            return;
        }
        // The returned list can be empty even when bills is not, because bills2List may skip every
        // bill.
        List<FaCardChgRecordPo> cardChgRecordPoList = bills2List(entityName, operationKey, bills);
        if (cardChgRecordPoList.size() == 0) {
            return;
        }
        List<DynamicObject> cardChgRecordList = new ArrayList(cardChgRecordPoList.size());
        MainEntityType busyChgRecordType = EntityMetadataCache.getDataEntityType("fa_card_chg_rds");

        for (FaCardChgRecordPo busyChgRecordPo: cardChgRecordPoList) {
            DynamicObject changeDy=new DynamicObject(busyChgRecordType);
            changeDy.set("billid", busyChgRecordPo.getBillId());
            changeDy.set("realcardid", busyChgRecordPo.getRealcardid());
            changeDy.set("number", busyChgRecordPo.getNumber());
            changeDy.set("billentityname", busyChgRecordPo.getBillEntityName());
            changeDy.set("billstatus", busyChgRecordPo.getBillStatus());
            changeDy.set("org", busyChgRecordPo.getOrgId());
            changeDy.set("depreuse", busyChgRecordPo.getDepreUseId());
            changeDy.set("period",  busyChgRecordPo.getPeriodId());
            changeDy.set("billcreatetime", busyChgRecordPo.getBillCreateTime());
            changeDy.set("billmodifytime", busyChgRecordPo.getBillModifyTime());
            // The audit date takes the bill's modify time, which for card entities is the current
            // time.
            changeDy.set("billauditdate", busyChgRecordPo.getBillModifyTime());
            // Only "unaudit" marks the unaudit side as pending. Any other key, including null,
            // marks the audit side as pending.
            if (operationKey != null && operationKey.equals("unaudit")) {
                changeDy.set("auditasynstatus", AsynStatus.NOTDO.getValue());
                changeDy.set("unauditasynstatus", AsynStatus.UNDO.getValue());
            } else {
                changeDy.set("auditasynstatus", AsynStatus.UNDO.getValue());
                changeDy.set("unauditasynstatus", AsynStatus.NOTDO.getValue());
            }
            cardChgRecordList.add(changeDy);
        }
        if (cardChgRecordList.size() > 0) {
            // When the list holds exactly one element, toArray reuses the one-slot array. With
            // more elements it allocates an array of the right size. The size check keeps an empty
            // list from producing an array holding a single null.
            SaveServiceHelper.save(cardChgRecordList.toArray(new DynamicObject[1]));
        }
    }

    /**
     * Marks existing active records of these bills as unaudited, then creates unaudit records for
     * bills that have none. bills must not be null, since it is iterated without a check.
     */
    public static void cardChgRecord4SetupUndit(String entityName,   DynamicObject[] bills) {
        // If two bills share an id, the later bill replaces the earlier one in the map.
        Map<Long,DynamicObject> billIdMap=new HashMap(bills.length);
        for (DynamicObject bill:bills) {
            billIdMap.put(bill.getLong("id"), bill);
        }

        // Only rows for this entity that are neither deleted nor already unaudited are loaded, so
        // running this again only adds new records.
        QFilter[] filters = new QFilter[]{new QFilter("billid", "in", billIdMap.keySet()), new QFilter("billentityname", "=", entityName), new QFilter("isdelete", "=", Boolean.FALSE),new QFilter("isunaudit", "=", Boolean.FALSE)};
        DynamicObject[] busyRecordData = BusinessDataServiceHelper.load("fa_card_chg_rds", selectBusyChgRecordFields , filters);
        Set<Long> existedBillId = new HashSet(bills.length);
        for (DynamicObject busyRecord :busyRecordData) {
            // This lookup always finds a bill, because the filter limited billid to the map's
            // keys.
            DynamicObject bill = billIdMap.get(busyRecord.getLong("billid"));
            // The status is read from the bill's status field, the field that bills2List uses for
            // fa_depresplitsetup.
            busyRecord.set("billstatus", bill.getString("status"));
            busyRecord.set("billmodifytime", bill.getDate("modifytime"));
            busyRecord.set("billunauditdate", bill.getDate("modifytime"));
            busyRecord.set("isdelete", false);
            busyRecord.set("isunaudit", true);
            busyRecord.set("unauditasynstatus", AsynStatus.UNDO.getValue());
            existedBillId.add(busyRecord.getLong("billid"));
        }
        if (busyRecordData.length > 0)
            SaveServiceHelper.save(busyRecordData);
        // 如果CARD_CHG_RDS表中没记录,生成一条数据
        List<DynamicObject> notExtBills=new ArrayList(200);
        // Bills whose id matched no loaded row fall through to cardChgRecord4SetupAudit, where the
        // closeMQdepre2syn skip also applies.
        for (DynamicObject bill:bills) {
            if(!existedBillId.contains(bill.getLong("id"))){
                notExtBills.add(bill);
            }
        }
        if(notExtBills.size()>0){
            cardChgRecord4SetupAudit( entityName, "unaudit",  notExtBills.toArray(new DynamicObject[1]));
        }
    }

    /**
     * Builds new unaudit records for card bills. A null operation key means the period comes from
     * period.id for non-split entities.
     */
    public static void cardChgRecord4Undit4Card(String entityName, DynamicObject[] bills){
        if (bills == null || bills.length == 0) {
            return;
        }
        List<FaCardChgRecordPo> cardChgRecordPoList = bills2List(entityName,  null,  bills);
        if (cardChgRecordPoList.size() == 0) {
            return;
        }
        List<DynamicObject> cardChgRecordList = new ArrayList(cardChgRecordPoList.size());
        MainEntityType busyChgRecordType = EntityMetadataCache.getDataEntityType("fa_card_chg_rds");

        for (FaCardChgRecordPo busyChgRecordPo: cardChgRecordPoList) {
            DynamicObject changeDy=new DynamicObject(busyChgRecordType);
            changeDy.set("billid", busyChgRecordPo.getBillId());
            changeDy.set("realcardid", busyChgRecordPo.getRealcardid());
            changeDy.set("number", busyChgRecordPo.getNumber());
            changeDy.set("billentityname", busyChgRecordPo.getBillEntityName());
            changeDy.set("billstatus", busyChgRecordPo.getBillStatus());
            changeDy.set("org", busyChgRecordPo.getOrgId());
            changeDy.set("depreuse", busyChgRecordPo.getDepreUseId());
            changeDy.set("period",  busyChgRecordPo.getPeriodId());
            changeDy.set("billcreatetime", busyChgRecordPo.getBillCreateTime());
            changeDy.set("billmodifytime", busyChgRecordPo.getBillModifyTime());
            changeDy.set("billunauditdate", new Date());
            // Regular and financial cards are only flagged as unaudited. Initial cards are also
            // flagged as deleted. Any other entity name leaves both flags unset.
            if (entityName.equals("fa_asset_card") || entityName.equals("fa_card_fin")) {
                changeDy.set("isdelete", false);
                changeDy.set("isunaudit", true);
            }
            else if (entityName.equals("fa_asset_initcard") || entityName.equals("fa_initcard_fin")) {
                changeDy.set("isdelete", true);
                changeDy.set("isunaudit", true);
            }

            // Same status pair as the "unaudit" branch of cardChgRecord4SetupAudit: the audit side
            // is NOTDO and the unaudit side is UNDO.
            changeDy.set("auditasynstatus", AsynStatus.NOTDO.getValue());
            changeDy.set("unauditasynstatus", AsynStatus.UNDO.getValue());

            cardChgRecordList.add(changeDy);
        }
        if (cardChgRecordList.size() > 0) {
            SaveServiceHelper.save(cardChgRecordList.toArray(new DynamicObject[1]));
        }
    }
}
