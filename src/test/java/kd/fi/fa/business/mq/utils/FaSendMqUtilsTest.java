/*
 * Tests publishing to the depreciation book queue. sendCardMq sends cards keyed by organization,
 * depreciation use and period, and sendBillMq takes the key from a bill's new change records.
 * Published messages are read back from MQFactory and filtered by queue and organization. Each
 * test uses a fresh organization id, so its messages stand apart from those of other tests.
 */
package kd.fi.fa.business.mq.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MQFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Database;
import kd.fi.fa.business.mq.FaMqBusyEnum;

/**
 * Messages to the depreciation book queue, one per started batch of records of a key.
 */
class FaSendMqUtilsTest {

    private static List<Map<?, ?>> sent(long org) {
        // Keeps messages on the depreciation book queue whose body, read as a map, has org equal
        // to the given id.
        return MQFactory.published().stream().filter(m -> "kd.fi.fa.depre_book_queue".equals(m.queue))
                .map(m -> (Map<?, ?>) m.body).filter(body -> Long.valueOf(org).equals(body.get("org"))).collect(Collectors.toList());
    }

    @Test
    void thousandAndOneCardsOfOneBookPeriodSendTwoMessages() {
        long org = Database.newId();
        // All 1001 cards share the organization, depreciation use 7 and period 9, so they form a
        // single key.
        DynamicObject[] cards = new DynamicObject[1001];
        for (int i = 0; i < cards.length; i++) {
            cards[i] = BusinessDataServiceHelper.newDynamicObject("fa_card_fin");
            cards[i].set("org_id", org);
            cards[i].set("depreuse_id", 7L);
            cards[i].set("period_id", 9L);
        }

        FaSendMqUtils.sendCardMq(cards, FaMqBusyEnum.CARD, "audit");

        List<Map<?, ?>> sent = sent(org);
        // 1001 records of one key give two messages, so one key's records are split across
        // batches.
        assertEquals(2, sent.size());
        assertEquals("CARD", sent.get(0).get("type"));
        // The body carries the type name and the period id taken from the cards.
        assertEquals(9L, sent.get(0).get("period"));
    }

    @Test
    void billMessageCarriesTheKeyOfItsNewChangeRecords() {
        long org = Database.newId();
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("fa_clearbill");
        bill.set("id", Database.newId());
        // The change record links to the bill by id and entity name and carries the key:
        // organization, depreciation use 7 and period 9, with fisnew '1'.
        Database.update("insert into t_fa_busy_chg_record (fid, fbillid, fbillentityname, forgid, fdepreuseid, fperiodid, fisnew)"
                + " values (?, ?, 'fa_clearbill', ?, 7, 9, '1')", Database.newId(), bill.getPkValue(), org);

        FaSendMqUtils.sendBillMq(new DynamicObject[]{bill});

        List<Map<?, ?>> sent = sent(org);
        assertEquals(1, sent.size());
        assertEquals("BILL", sent.get(0).get("type"));
        // One message of type BILL is sent, carrying the depreciation use taken from the change
        // record.
        assertEquals(7L, sent.get(0).get("depreuse"));
    }
}
