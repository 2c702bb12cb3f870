/*
 * Publishes messages to the depre_book_queue so that depreciation-split data is refreshed later
 * for each affected org, depreciation use and period. sendBillMq finds those keys through the new
 * change records of the given bills, while sendCardMq reads them from the card or split-setup
 * objects themselves. Both count items per key and publish one message per started batch of 200 or
 * 1000 items. The message carries only the key and a type name.
 */
package kd.fi.fa.business.mq.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.mq.FaMqBusyEnum;
import kd.fi.fa.business.utils.FaBillParamUtils;
import kd.fi.fa.common.util.Fa;

public class FaSendMqUtils {
    private static String chgRecordsProperties;
    static {
        // Only the three key fields are read from the change records.
        chgRecordsProperties = Fa.comma("org", "depreuse", "period");
    }

    /**
     * 业务单据MQ发送：获取业务单据的异步记录，进而判断org，depreuse，period
     * 
     * @param bills
     */
    public static void sendBillMq(DynamicObject[] bills) {
        if (bills.length == 0) {
            return;
        }
        Set<Long> billIds = new HashSet<>(bills.length, 1);
        // Only the first bill's entity name goes into the filter, so every bill passed in is
        // expected to share one entity type.
        String entityName = "";
        for (DynamicObject bill : bills) {
            billIds.add(bill.getLong("id"));
            if (entityName.equals("")) {
                entityName = bill.getDataEntityType().getName();
            }
        }
        QFilter[] chgRecordsFilters =
            {new QFilter("billid", "in", billIds), new QFilter("billentityname", "=", entityName), new QFilter("isnew", "=", Boolean.TRUE)};
        DynamicObjectCollection chgRecords = QueryServiceHelper.query("fa_busy_chg_record", chgRecordsProperties, chgRecordsFilters);

        Map<Map<String, Long>, Integer> org2CountMap = new HashMap<>(100);
        for (DynamicObject chgRecord : chgRecords) {
            Long orgId = chgRecord.getLong("org");
            // Orgs with the closeMQdepre2syn parameter set are skipped and produce no messages.
            if (FaBillParamUtils.getBooleanValueV2(orgId, null, null, "closeMQdepre2syn")) {
                continue;
            }
            Long periodId = chgRecord.getLong("period");
            Long depreuseId = chgRecord.getLong("depreuse");
            // A HashMap key works here because maps compare by content, so rows with the same org,
            // depreuse and period add to one count.
            Map<String, Long> keyMap = new HashMap<>(3, 1);
            keyMap.put("org", orgId);
            keyMap.put("depreuse", depreuseId);
            keyMap.put("period", periodId);
            Integer count = org2CountMap.get(keyMap);
            if (count == null) {
                count = 0;
            }
            count += 1;
            org2CountMap.put(keyMap, count);
        }
        if (org2CountMap.size() == 0) {
            return;
        }

        MessagePublisher msPublisher = MQFactory.get().createSimplePublisher("fi", "kd.fi.fa.depre_book_queue");
        try {
            for (Map.Entry<Map<String, Long>, Integer> entry : org2CountMap.entrySet()) {
                Map<String, Object> msParamter = new HashMap<>(2, 1);
                Map<String, Long> keyMap = entry.getKey();
                Integer count = entry.getValue();
                msParamter.put("org", keyMap.get("org"));
                msParamter.put("depreuse", keyMap.get("depreuse"));
                msParamter.put("period", keyMap.get("period"));
                msParamter.put("type", FaMqBusyEnum.BILL.name());

                // 每200条记录发送一条消息
                for (int i = 0; i < count; i += 200) {
                    msPublisher.publishInDbTranscation(null, msParamter);
                }
            }
        } finally {
            msPublisher.close();
        }
    }

    /**
     * 发送卡片的MQ消息
     * 
     * @param bills
     * @param myBusy
     * @param operationKey
     */
    public static void sendCardMq(DynamicObject[] bills, FaMqBusyEnum myBusy, String operationKey) {
        if (bills.length == 0) {
            return;
        }
        Map<Map<String, Long>, Integer> org2CountMap = new HashMap<>(100);
        for (DynamicObject bill : bills) {
            Long orgId = 0L;
            Long periodId = 0L;
            // CARD takes the card's own period. For split setups, an "invalid" operation takes the
            // end period and any other operation takes the begin period.
            if (myBusy.name().equals(FaMqBusyEnum.CARD.name())) {
                orgId = bill.getLong("org.id");
                periodId = bill.getLong("period.id");
            } else {
                // 卡片拆分设置
                orgId = bill.getLong("org.id");
                if ("invalid".equals(operationKey)) {
                    periodId = bill.getLong("endperiod.id");
                } else {
                    periodId = bill.getLong("beginperiod.id");
                }
            }
            // Only SETUP honours the closeMQdepre2syn parameter; CARD messages are always counted.
            if (myBusy.name().equals(FaMqBusyEnum.SETUP.name())
                && FaBillParamUtils.getBooleanValueV2(orgId, null, null, "closeMQdepre2syn")) {
                continue;
            }
            Long depreuseId = bill.getLong("depreuse.id");
            Map<String, Long> keyMap = new HashMap<>(3, 1);
            keyMap.put("org", orgId);
            keyMap.put("depreuse", depreuseId);
            keyMap.put("period", periodId);
            Integer count = org2CountMap.get(keyMap);
            if (count == null) {
                count = 0;
            }
            count += 1;
            org2CountMap.put(keyMap, count);
        }
        if (org2CountMap.size() == 0) {
            return;
        }

        MessagePublisher msPublisher = MQFactory.get().createSimplePublisher("fi", "kd.fi.fa.depre_book_queue");
        try {
            for (Map.Entry<Map<String, Long>, Integer> entry : org2CountMap.entrySet()) {
                Map<String, Object> msParamter = new HashMap<>(2, 1);
                Map<String, Long> keyMap = entry.getKey();
                Integer count = entry.getValue();
                // 每1000条记录发送一条消息
                for (int i = 0; i < count; i += 1000) {
                    msParamter.put("org", keyMap.get("org"));
                    msParamter.put("depreuse", keyMap.get("depreuse"));
                    msParamter.put("period", keyMap.get("period"));
                    msParamter.put("type", myBusy.name());

                    msPublisher.publishInDbTranscation(null, msParamter);
                }
            }
        } finally {
            msPublisher.close();
        }
    }
}
