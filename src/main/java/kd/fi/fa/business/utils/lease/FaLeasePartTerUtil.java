/*
 * Query helpers over lease partial-termination bills (fa_lease_part_ter) that find bills whose
 * clrpushstatus or pushstatus equals "A", either as a single bill for a caller's filter or as a
 * contract-to-bill-number map. addErrorInfo collects validation messages produced lazily by
 * suppliers.
 */
package kd.fi.fa.business.utils.lease;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

public class FaLeasePartTerUtil {

  /**
   * 根据过滤条件从部分终止单取出核算推送状态或推送状态为A的一条单据
   **/
  public static DynamicObject getLeasePartTer(QFilter filter) {
    QFilter clrPushStatusFilter = new QFilter("clrpushstatus", "=", "A");
    QFilter pushStatusFilter = new QFilter("pushstatus", "=", "A");
    // The two status conditions are combined with or, so a bill matches when either status is "A".
    // The caller's filter is then applied alongside it as a separate array element.
    pushStatusFilter = clrPushStatusFilter.or(pushStatusFilter);
    String selectFields = Fa.comma("pushstatus", "clrpushstatus", "billno");
    return QueryServiceHelper.queryOne("fa_lease_part_ter", selectFields,
      new QFilter[]{pushStatusFilter, filter});
  }

  /**
   * 按照租赁合同id查询核算推送状态或推送状态为A的部分终止单
   *
   * @param leaseContractIds 租赁合同ids
   * @return 租赁合同id到部分终止单单据编号的映射
   */
  public static Map<Long, String> getNotPushedLeaseContractIdFromPartTerByLeaseContractId(Set<Long> leaseContractIds) {
    if (CollectionUtils.isEmpty(leaseContractIds)) {
      return new HashMap<>(0);
    }

    QFilter clrPushStatusFilter = new QFilter("clrpushstatus", "=", "A");
    QFilter pushStatusFilter = new QFilter("pushstatus", "=", "A");
    pushStatusFilter = clrPushStatusFilter.or(pushStatusFilter);
    //部分终止单拥有租赁合同
    QFilter leaseContractFilter = new QFilter("leasecontract", "in", leaseContractIds);
    String selectFields = Fa.comma("billno", "leasecontract");
    //用作存储结果集
    DynamicObjectCollection result = QueryServiceHelper.query("fa_lease_part_ter", selectFields,
      new QFilter[]{leaseContractFilter, pushStatusFilter});
    Map<Long, String> notPushedContractIds = new HashMap<>(result.size());
    for (DynamicObject row : result) {
      // When one contract has several matching bills, a later row overwrites an earlier one, so
      // each contract maps to a single bill number.
      notPushedContractIds.put(row.getLong("leasecontract"), row.getString("billno"));
    }
    return notPushedContractIds;
  }

  /**
   * 添加校验错误信息
   */
  public static void addErrorInfo(List<String> errorInfo, Supplier<String> supplier) {
    // The supplier is called exactly once. A null or empty message adds nothing to the list.
    String msg = supplier.get();
    if (StringUtils.isNotEmpty(msg)) {
      errorInfo.add(msg);
    }
  }
}
