/*
 * Builds and saves an asset clear bill from ClearBillData. It gives new keys to the asset org's
 * book entries, saves a bill head built from them, then links each entry's fid to the saved bill.
 * Bills from some clear sources are then submitted and audited. If that fails, the tracker rows
 * are removed in a new transaction and the bill is deleted before the error is rethrown. Merge and
 * split bills finally get the nogenvoucher operation; the id and DynamicObject overloads reach the
 * same path through the convertor.
 */
package kd.fi.fa.business.clear;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.fa.business.billmapping.BillFieldMappingConvertHelper;
import kd.fi.fa.business.clear.convertor.IClearBillConvertor;
import kd.fi.fa.business.clear.data.ClearBillData;
import kd.fi.fa.business.clear.data.ClearBillHeadData;
import kd.fi.fa.business.constants.FaClearSourceEnum;
import kd.fi.fa.business.dao.factory.FaBaseDaoFactory;

public class ClearBillHDGenerator implements IClearBillGenerator {
	private static final Log logger = LogFactory.getLog(ClearBillHDGenerator.class);

	/**
	 * Turns a source bill into ClearBillData; only generate(DynamicObject) uses it.
	 */
	private final IClearBillConvertor convertor;

	private final ClearBillGeneratorHelper helper = new ClearBillGeneratorHelper();

	public ClearBillHDGenerator(IClearBillConvertor convertor) {
		this.convertor = convertor;
	}

	/**
	 * 生成清理单
	 */
	@Override
	public void generate(ClearBillData data) {
		// 1.保存清理单分录
		Object assetOrgID = data.getAssetOrgID();
		// Order matters: entries need keys before the head is built from them, and the fid link
		// needs the saved bill's key.
		DynamicObject[] bookEntries = saveAssetBookEntries(assetOrgID);

		// 2.保存清理单
		Object clearBillID = saveClearBill(data, bookEntries);

		// 3.更新分录的clearbill外键
		updateAssetBook(clearBillID, bookEntries);

		// 特定来源的清理单自动提交审核
		ClearBillHeadData headData = data.getHeadData();
		// MERGE and SPLIT are in both source sets, so they are submitted and audited first and
		// then marked to skip vouchers.
		if (getAutoSubmitAndAuditSource().contains(headData.getClearSource())) {
			List<Long> ids = new ArrayList<>(1);
			// The bill key must parse as a long; otherwise NumberFormatException is thrown before
			// submit starts.
			ids.add(Long.parseLong(clearBillID.toString()));

			String srcEntityName = data.getSrcEntityName();
			try {
				submitAndAudit(ids, srcEntityName);
			} catch (Exception ex) {
				logger.info("清理单提交审核失败,回滚BOTP库数据");
				// Tracker cleanup runs before the delete, in its own transaction, and never
				// throws.
				rollbackClearBillBotp(clearBillID);

				// 删除已保存的单据
				OperateOption option = OperateOption.create();
				option.setVariableValue("deleteClearBillByUnAudit", "true");
				// 跳过权限验证
				option.setVariableValue("ishasright", String.valueOf(true));
				// The delete's result is not checked; the caller always receives the original
				// submit or audit exception.
				OperationServiceHelper.executeOperate("delete", "fa_clearbill", new Object[] { clearBillID }, option);
				throw ex;
			}
		}

		// Reached only when auto submit and audit did not throw, or were not needed for this
		// source.
		if (getNoGenVoucherSource().contains(headData.getClearSource())) {
			List<Long> ids = new ArrayList<>(1);
			ids.add(Long.parseLong(clearBillID.toString()));
			// 合并、拆分生成的清理单不生成凭证
			noGenVoucher(ids);
		}
	}

	private void rollbackClearBillBotp(Object clearBillID) {
		// requiresNew runs the tracker delete in a separate transaction from the caller's. Any
		// error inside is only logged, so it cannot hide the submit or audit failure.
		try (TXHandle h = TX.requiresNew()) {
			try {
				// Tracker rows are matched on both the bill id and the fa_clearbill table id, so
				// rows of other entity types that share the id are kept.
				Long clearTableId = EntityMetadataCache.loadTableDefine("fa_clearbill", "fa_clearbill").getTableId();
				String delSql = "delete from t_botp_billtracker where ftbillid = ? and fttableid = ?";
				DB.execute(DBRoute.of("sys"), delSql, new Object[] { clearBillID, clearTableId });
			} catch (Exception e) {
				logger.warn("清理单提交审核失败，回滚botp失败", e);
			}
		}
	}

	private void noGenVoucher(List<Long> ids) {
		// 合并、拆分，调用不生成凭证
		OperateOption noGenVoucherOption = OperateOption.create();
		// 跳过权限验证
		noGenVoucherOption.setVariableValue("ishasright", String.valueOf(true));

		OperationResult result =
			OperationServiceHelper.executeOperate("nogenvoucher", "fa_clearbill", ids.toArray(), noGenVoucherOption);
		// The error text is the prefix, then the result message, then "-", then every error
		// message joined with no separator. For example, messages "A" and "B" give prefix +
		// message + "-AB".
		if (!result.isSuccess()) {
			List<IOperateInfo> allError = result.getAllErrorOrValidateInfo();
			result.getAllErrorInfo();
			StringBuilder errorInfo = new StringBuilder();
			if (!CollectionUtils.isEmpty(allError)) {
				for (IOperateInfo in : allError) {
					errorInfo.append(in.getMessage());
				}
			}
			// 得加一个前缀，说明错误的类型
			String msg = new LocaleString(String.format("%s%s-%s",
				ResManager.loadKDString("清理单不生成凭证失败。", "ClearBillHDGenerator_0", "fi-fa-business", new Object[0]), result.getMessage(),
				errorInfo.toString())).toString();

			throw new KDBizException(msg);
		}
	}

	/** 不生成凭证的清理单来源：合并、拆分 */
	private Set<FaClearSourceEnum> getNoGenVoucherSource() {
		// A new set is built on each call; membership is checked by enum value.
		Set<FaClearSourceEnum> set = new HashSet<>(4);
		set.add(FaClearSourceEnum.MERGE);
		set.add(FaClearSourceEnum.SPLIT);
		return set;
	}

	/** 自动提交审核的清理单来源 */
	private Set<FaClearSourceEnum> getAutoSubmitAndAuditSource() {
		Set<FaClearSourceEnum> set = new HashSet<>(8);
		set.add(FaClearSourceEnum.DISPATCH);
		set.add(FaClearSourceEnum.LEASE_TERMINATION);
		set.add(FaClearSourceEnum.LEASE_PARTTERMINATION);
		set.add(FaClearSourceEnum.MERGE);
		set.add(FaClearSourceEnum.SPLIT);
		return set;
	}

	/** 生成清理单，自动提交审核 */
	private void submitAndAudit(List<Long> ids, String srcEntityName) {
		OperateOption submitOp = OperateOption.create();
		submitOp.setVariableValue("ishasright", String.valueOf(true));
		// 无需工作流审批
		submitOp.setVariableValue("WF", "FALSE");

		// The same two source entities get the same flags in saveClearBill, so save and submit
		// validate the bill the same way.
		if ("fa_lease_contract".equals(srcEntityName) || "fa_lease_part_ter".equals(srcEntityName)) {
			submitOp.setVariableValue("ignoreSourceFlagValidate", "true");
			submitOp.setVariableValue("sourceType", "partialTermination");
		}

		OperationResult result =
			OperationServiceHelper.executeOperate("submit", "fa_clearbill", ids.toArray(), submitOp);

		if (!result.isSuccess()) {
			List<IOperateInfo> allError = result.getAllErrorOrValidateInfo();
			result.getAllErrorInfo();
			StringBuilder errorInfo = new StringBuilder();
			if (!CollectionUtils.isEmpty(allError)) {
				for (IOperateInfo in : allError) {
					errorInfo.append(in.getMessage());
				}
			}
			String msg = new LocaleString(String.format("%s%s-%s",
				ResManager.loadKDString("生成清理单提交失败。", "ClearBillHDGenerator_1", "fi-fa-business", new Object[0]),
				result.getMessage(), errorInfo.toString())).toString();

			throw new KDBizException(msg);
		}

		// Audit runs only after submit succeeds. A failure in either step throws KDBizException,
		// which generate catches to roll back.
		OperateOption auditOp = OperateOption.create();
		auditOp.setVariableValue("ishasright", String.valueOf(true));
		result = OperationServiceHelper.executeOperate("audit", "fa_clearbill", ids.toArray(), auditOp);
		if (!result.isSuccess()) {
			List<IOperateInfo> allError = result.getAllErrorOrValidateInfo();
			result.getAllErrorInfo();
			StringBuilder errorInfo = new StringBuilder();
			if (!CollectionUtils.isEmpty(allError)) {
				for (IOperateInfo in : allError) {
					errorInfo.append(in.getMessage());
				}
			}
			String msg = new LocaleString(String.format("%s%s-%s",
				ResManager.loadKDString("生成清理单审核失败。", "ClearBillHDGenerator_2", "fi-fa-business", new Object[0]),
				result.getMessage(), errorInfo.toString())).toString();

			throw new KDBizException(msg);
		}
	}

	/**
	 * 生成清理单
	 */
	@Override
	public void generate(Object billID, String entityName) {
		// Loads the full bill by id with the entity's metadata, then converts it through the
		// DynamicObject overload.
		generate(
			BusinessDataServiceHelper.loadSingle(billID, MetadataServiceHelper.getDataEntityType(entityName)));
	}

	/**
	 * 生成清理单
	 */
	@Override
	public void generate(DynamicObject bill) {
		generate(convertor.convert(bill));
	}

	/**
	 * 保存清理单分录
	 */
	protected DynamicObject[] saveAssetBookEntries(Object assetOrgID) {
		// The entries come from the helper for this asset org. An empty array gives a bill with no
		// entries and nothing to relink later.
		DynamicObject[] bookEntries = helper.getAssetBookEntriesByAssetOrg(assetOrgID);
		Stream.of(bookEntries).forEach(v -> {
			IDataEntityType dt = v.getDataEntityType();
			// Each entry's primary key is set from the id generator for its own table alias.
			v.set(dt.getPrimaryKey(), DBServiceHelper.genLongIds(dt.getAlias(), 1)[0]);
		});
		return bookEntries;
	}

	/**
	 * Target columns never copied from the partial termination bill, so the head values set by the
	 * helper for org, date, change mode, source, reason and srcbill are kept.
	 */
	private final static Set<String> excludeFields = new HashSet<>(
		Arrays.asList("org", "cleardate", "changemode", "clearsource", "reason", "srcbill"));

	/**
	 * 保存清理单
	 */
	protected Object saveClearBill(ClearBillData data, DynamicObject[] bookEntries) {
		DynamicObject clearBill = helper.getClearBillHDByClearBillDataAndBookEntries(data, bookEntries);

		// Only partial termination bills use mapping rule LC02. If no rule with that number
		// exists, the bill is saved as the helper built it.
		if (FaClearSourceEnum.LEASE_PARTTERMINATION == data.getHeadData().getClearSource()) {
			// 获取规则
			QFilter qFilter = new QFilter("number", "=", "LC02");
			DynamicObject configMapping =
				BusinessDataServiceHelper.loadSingle("fa_billfieldmapping", qFilter.toArray());
			if (configMapping != null) {
				DynamicObjectCollection colsmap = configMapping.getDynamicObjectCollection("colsmap");
				// 存在非排除字段的映射时，按规则从部分终止单携带字段一次
				for (DynamicObject entryRow : colsmap) {
					String targetCol = entryRow.getString("targetobjcol");
					if (excludeFields.contains(targetCol)) {
						continue;
					}
					// clearbill的srcbill是源单id
					long sourceId = clearBill.getLong("srcbill");
					DynamicObject partTermBill =
						BusinessDataServiceHelper.loadSingle(sourceId, "fa_lease_part_ter");
					BillFieldMappingConvertHelper mappingHelper = new BillFieldMappingConvertHelper(configMapping);
					mappingHelper.convert(partTermBill, clearBill, false, false, excludeFields);
					break;
				}
			}
		}

		OperateOption operate = OperateOption.create();
		operate.setVariableValue("ishasright", String.valueOf(true));

		String partTerminationEntityName = "fa_lease_part_ter";
		if ("fa_lease_contract".equals(data.getSrcEntityName())
				|| partTerminationEntityName.equals(data.getSrcEntityName())) {
			operate.setVariableValue("ignoreSourceFlagValidate", "true");
			operate.setVariableValue("sourceType", "partialTermination");
		}

		OperationResult result =
			OperationServiceHelper.executeOperate("save", "fa_clearbill", new DynamicObject[] { clearBill }, operate);
		// Every part of the message carries the localized bill label: first the result message, if
		// it is not empty, then each error or validation message.
		if (!result.isSuccess()) {
			List<IOperateInfo> allError = result.getAllErrorOrValidateInfo();
			result.getAllErrorInfo();

			String resultMsg = result.getMessage();
			StringBuilder errorInfo = new StringBuilder();
			if (StringUtils.isNotEmpty(resultMsg)) {
				errorInfo.append(ResManager.loadKDString("清理单", "ClearBillHDGenerator_3", "fi-fa-business", new Object[0]))
					.append(resultMsg);
			}
			if (!CollectionUtils.isEmpty(allError)) {
				for (IOperateInfo in : allError) {
					errorInfo.append(
						ResManager.loadKDString("清理单", "ClearBillHDGenerator_3", "fi-fa-business", new Object[0]))
						.append(in.getMessage());
				}
			}
			String msg = new LocaleString(String.format("%s%s",
				ResManager.loadKDString("生成清理单失败。", "ClearBillHDGenerator_4", "fi-fa-business", new Object[0]),
				errorInfo.toString())).toString();

			throw new KDBizException(msg);
		}
		// The key is returned only after a successful save; generate passes it to the fid update
		// and to the later operations.
		return clearBill.getPkValue();
	}

	/**
	 * 更新清理单分录
	 */
	protected void updateAssetBook(Object clearBillID, DynamicObject[] bookEntries) {
		for (DynamicObject bookEntry : bookEntries) {
			// Each entry's fid points at the new bill, and the entries are written through the dao
			// for fa_clearentry_entity.
			bookEntry.set("fid", clearBillID);
		}
		FaBaseDaoFactory.getInstance("fa_clearentry_entity").update(bookEntries);
	}

}
