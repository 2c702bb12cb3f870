/*
 * Records fixed-asset bill operations as busy-period change data and report data, and switches
 * that recording off when a bill uses national-standard (tax) depreciation. Static tables decide
 * which bill entities take part. onPreparePropertys loads the extra fields, the validator is
 * added, and beforeExecuteOperationTransaction sets isTaxDepre. beginOperationTransaction and
 * endOperationTransaction then read that flag. When it is false, the end step writes busy-period
 * records through genBusyChgRecord and report data on audit or unaudit.
 */
package kd.fi.fa.business.busyrecord;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.busyrecord.utils.BusyChgRecordUtils;
import kd.fi.fa.business.utils.FaRptMediateUtil;

/**
 * 更新繁忙期变动记录单据处理
 * 
 */
public class AbstractBusyRecordServicePlugin extends AbstractOperationServicePlugIn {

	/**
	 * Capacity 6 with load factor 1 holds the six entries below without a rehash.
	 */
	public static final Map<String, String> entity2Entry4PeriodchgMap = new HashMap<String, String>(6, 1);
	static {
		// 单据实体 -> 分录标识
		entity2Entry4PeriodchgMap.put("fa_change_dept", "fieldentry");
		entity2Entry4PeriodchgMap.put("fa_clearbill", "detail_entry");
		entity2Entry4PeriodchgMap.put("fa_asset_devalue", "changebillentry");
		entity2Entry4PeriodchgMap.put("fa_assetsplitbill", "assetsplitentry");
		entity2Entry4PeriodchgMap.put("fa_mergebill", "inentryentity");
		entity2Entry4PeriodchgMap.put("fa_restartrealbill", "restartentity");
	}

	/**
	 * 特殊单据 - 生成对应繁忙期数据
	 */
	public static final Map<String, String> entity2Entry4BusyChgRecordSpecilBillMap = new HashMap<>(2, 1);
	static {
		entity2Entry4BusyChgRecordSpecilBillMap.put("fa_depreadjustbill", "entryentity");
		entity2Entry4BusyChgRecordSpecilBillMap.put("fa_dispatch", "dispatchentry");
	}

	/**
	 * Must stay below the two static blocks it copies from, because static initializers run in
	 * text order; moved above them it would copy two empty maps. It ends with eight keys, matching
	 * its capacity of 8.
	 */
	public static final Map<String, String> entity2Entry4BusyChgRecordMap = new HashMap<>(8, 1);
	static {
		entity2Entry4BusyChgRecordMap.putAll(entity2Entry4PeriodchgMap);
		entity2Entry4BusyChgRecordMap.putAll(entity2Entry4BusyChgRecordSpecilBillMap);
	}

	/**
	 * 不刷新拆分折旧的单据
	 */
	public static final Set<String> notRefreshDepreSplit = new HashSet<String>(5, 1);
	static {
		// This set and toRefreshDepreSplit split the eight keys of entity2Entry4BusyChgRecordMap
		// between them, five here and three there.
		notRefreshDepreSplit.add("fa_assetsplitbill");
		notRefreshDepreSplit.add("fa_dispatch");
		notRefreshDepreSplit.add("fa_asset_devalue");
		notRefreshDepreSplit.add("fa_mergebill");
		notRefreshDepreSplit.add("fa_restartrealbill");
	}

	/**
	 * 需要刷新拆分折旧的单据
	 */
   public static final Set<String> toRefreshDepreSplit = new HashSet<>(5,1);
	
	static {
		toRefreshDepreSplit.add("fa_change_dept");
		toRefreshDepreSplit.add("fa_clearbill");
		toRefreshDepreSplit.add("fa_depreadjustbill");
	}

	/**
	 * 需要判断是否是国标单据
	 */
	public static final Set<String> entity4TaxBusy = new HashSet<>(5, 1);
	static {
		entity4TaxBusy.add("fa_change_dept");
		entity4TaxBusy.add("fa_clearbill");
		entity4TaxBusy.add("fa_assetsplitbill");
		entity4TaxBusy.add("fa_mergebill");
		entity4TaxBusy.add("fa_restartrealbill");
		// The two card entities here have no key in entity2Entry4BusyChgRecordMap, so they get the
		// tax check and report data but never busy-period records.
		entity4TaxBusy.add("fa_card_fin");
		//初始化卡片
		entity4TaxBusy.add("fa_initcard_fin");
	}

	/**
	 * 用国标折旧时，不记录繁忙，是否国标折旧在
	 * {@link AbstractBusyRecordServicePlugin#beforeExecuteOperationTransaction(BeforeOperationArgs)}获得
	 */
	protected boolean isTaxDepre = false;

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Fields added here are loaded onto the bill objects that the later steps and the
		// validator read.
		List<String> fieldKeys = e.getFieldKeys();
		// 记录下创建时间、修改时间和审核日期
		fieldKeys.add("createtime");
		fieldKeys.add("modifytime");
		fieldKeys.add("auditdate");
		// 为了判断是否是国标业务类型的单据，增加两个字段
		fieldKeys.add("taxbusy");
		fieldKeys.add("org");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new FinTaxBusyValidator());
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		String entityName = super.billEntityType.getName();
		// For entities outside entity4TaxBusy, isTaxDepre is left as it is, which starts out
		// false.
		if (AbstractBusyRecordServicePlugin.entity4TaxBusy.contains(entityName)) {
			// 判断是否国标折旧
			isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(e.getDataEntities());
		}
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// 用国标折旧时，不记录繁忙
		if (!isTaxDepre) {
			super.beginOperationTransaction(e);
		}
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		// 用国标折旧时，不记录繁忙
		if (!isTaxDepre) {
			// The order is the parent step, then busy-period records, then report data; a
			// tax-depreciation bill skips all three.
			super.endOperationTransaction(e);

			// 生成繁忙期数据
			genBusyChgRecord(e);

			// 审核时记录、反审核时删除报表中间数据
			String operationKey = e.getOperationKey();
			String billName = super.billEntityType.getName();
			// Matched exactly here, while genBusyChgRecord ignores case, so an "Audit" key gets
			// busy-period records but no report data.
			if ("audit".equals(operationKey)) {
				FaRptMediateUtil.record(billName, e.getDataEntities());
			} else if ("unaudit".equals(operationKey)) {
				FaRptMediateUtil.deleteByUnaudit(billName, e.getDataEntities());
			}
		}
	}

	private void genBusyChgRecord(EndOperationTransactionArgs e) {
		String operationKey = e.getOperationKey();
		DynamicObject[] bills = e.getDataEntities();
		// With no bills there is nothing to record.
		if (bills == null || bills.length == 0) {
			return;
		}

		String entityName = super.billEntityType.getName();
		// 按需生成繁忙期
		if (!entity2Entry4BusyChgRecordMap.containsKey(entityName)) {
			return;
		}

		// Example: "SUBMIT" on fa_clearbill goes to the save/update path. Any operation other than
		// the five named ones writes nothing.
		if (operationKey.equalsIgnoreCase("save") || operationKey.equalsIgnoreCase("submit")) {
			// 保存、提交
			BusyChgRecordUtils.busyChgRecord4SaveUpdate(entityName, bills);
		} else if (operationKey.equalsIgnoreCase("audit") || operationKey.equalsIgnoreCase("unaudit")) {
			// 审核、反审核
			BusyChgRecordUtils.busyChgRecord4AuditOp(operationKey, entityName, bills);
		} else if (operationKey.equalsIgnoreCase("delete")) {
			// 单据删除
			BusyChgRecordUtils.busyChgRecord4DeleteOp(entityName, bills);
		}
	}

}
