/*
 * Recomputes depreciation split data for a batch of change records, then marks their pending
 * asynchronous statuses as done. The constructor loads the records whose ids are the map keys.
 * BILL reads from the bill change entity and every other type from the card change entity. asynOp
 * merges the real master ids from all RecordsPo entries, runs the split matching the type, updates
 * the statuses and saves the records.
 */
package kd.fi.fa.business.mq;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.depretask.DepreSplitSum;
import kd.fi.fa.business.enums.AsynStatus;
import kd.fi.fa.business.enums.SplitMode;
import kd.fi.fa.common.util.Fa;

/**
 * 通用型异步业务逻辑
 * 用于后端处理的通用异步固资业务逻辑
 */
public class GeneralAsynOp implements AsynOpInter{
	
	/**
	 * Both change-record entities are loaded with this field list, so each must expose all of
	 * these fields.
	 */
	private static String  selectBillFields=Fa.comma(
			"id",
			"billid",
			"billentityname",
			"org",
			"depreuse",
			"period",
			"auditasynstatus",
			"unauditasynstatus"
			);
	protected DynamicObject[] recordList;
	protected Map<Long, RecordsPo> rdsId2RecordsPo;
	protected Long orgId;
	protected Long depreuseId;
	protected Long periodId;
	protected String type;

	/**
	 * 业务处理对象构造
	 */
	public GeneralAsynOp(Long orgId, Long depreuseId, Long periodId, String type,
			Map<Long, RecordsPo> rdsId2RecordsPo) {
		super();
		QFilter[] filter= {new QFilter("id", "in", rdsId2RecordsPo.keySet())};
		// Type is compared by enum name. Any value other than BILL, including ALL, reads the card
		// change entity.
		if (type.equals(FaMqBusyEnum.BILL.name())) {
			DynamicObject[] records = BusinessDataServiceHelper.load("fa_busy_chg_record", selectBillFields, filter);
			this.recordList = records;
		}else {
			DynamicObject[] records = BusinessDataServiceHelper.load("fa_card_chg_rds", selectBillFields, filter);
			this.recordList = records;
		}
		this.rdsId2RecordsPo = rdsId2RecordsPo;
		this.orgId = orgId;
		this.depreuseId = depreuseId;
		this.periodId = periodId;
		this.type = type;
	}

	@Override
	public void asynOp() {
		//1.拆分
		Set<Long> realCardIds = new HashSet<Long>(2000);
		// Ids from every record go into one set, so a card named by several records is split only
		// once.
		for (Map.Entry<Long, RecordsPo> entry : rdsId2RecordsPo.entrySet()) {
			realCardIds.addAll(entry.getValue().getRealMasterIdSet());
		}
		// CARD and SETUP call the same setup split with different modes, and SETUP also passes a
		// fixed large argument. Every other type, including ALL, uses the change-bill split.
		if (type.equals(FaMqBusyEnum.CARD.name())) {
			// 解耦卡片分摊
			DepreSplitSum depreSplitSum = new DepreSplitSum();
			depreSplitSum.updateDepreSplit4SetUp(orgId, depreuseId, periodId, null, true, realCardIds, false,SplitMode.DELEINCOUCHER);
		} else if (type.equals(FaMqBusyEnum.SETUP.name())) {
			// 设置变更分摊
			DepreSplitSum depreSplitSum = new DepreSplitSum();
			depreSplitSum.updateDepreSplit4SetUp(orgId, depreuseId, periodId, 99999999999L, true, realCardIds, false,SplitMode.DETAILADDREVERSE);
		} else {
			// 单据变更分摊
			DepreSplitSum depreSplitSum = new DepreSplitSum();
			depreSplitSum.updateDepreSplit4ChangeBill(orgId, depreuseId, periodId, realCardIds);
		}
		//2.更新记录状态
		for (DynamicObject record : recordList) {
			// The load filtered on the map's keys, so every loaded id has an entry here.
			RecordsPo recordsPo = rdsId2RecordsPo.get(record.getLong("id"));
			// The decision uses the status captured in RecordsPo, not the value just loaded.
			// Statuses other than UNDO keep their loaded value.
			if (recordsPo.getAuditasynstatus().equals(AsynStatus.UNDO.getValue())){
				record.set("auditasynstatus", AsynStatus.DONE.getValue());
			}
			if (recordsPo.getUnauditasynstatus().equals(AsynStatus.UNDO.getValue())){
				record.set("unauditasynstatus", AsynStatus.DONE.getValue());
			}
		}
		//3.持久化
		SaveServiceHelper.save(recordList);
	}

}
