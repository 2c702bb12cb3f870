/*
 * Tests the to-do message built for an inventory task. The detail link is assembled from the
 * domain.contextUrl system property, the task id and the request's account id. The title is fixed,
 * and a blank item title or an unset head image falls back to a default.
 */
package kd.fi.fa.business.message;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;

/**
 * The mobile to-do message of an inventory task.
 */
class FapTodoInfoTest {

    @AfterEach
    void resetDomain() {
        // Cleared after each test so one test's context URL cannot leak into the next.
        System.clearProperty("domain.contextUrl");
    }

    @Test
    void todoOpensTheTaskOnTheMobileInventoryList() {
        System.setProperty("domain.contextUrl", "http://fa.test/ierp");
        FapTodoInfo todo = new FapTodoInfo("", "请盘点", "T-9", Collections.singletonList(5L));
        todo.setAppInfo("yzj", "fa");

        // The context URL is joined to /integration/ without a doubled slash, as the second test
        // with a trailing slash shows, and T-9 goes into taskid.
        assertEquals("http://fa.test/ierp/integration/yzjShareOpen.do?mb_formId=fa_inventrecord_moblist&taskid=T-9&device=mob&accountId="
                + RequestContext.get().getAccountId(), todo.getDetailUrl());
        assertEquals("人人资产", todo.getTitle());
        // a blank item title takes the default
        assertEquals("盘点通知", todo.getItemTitle());
        assertEquals("https://static.yunzhijia.com/docrest/file/downloadfile/5b165c4e364a0f54eac03e18", todo.getHeadImg());
    }

    @Test
    void givenItemTitleAndHeadImageAreKept() {
        System.setProperty("domain.contextUrl", "http://fa.test/");
        FapTodoInfo todo = new FapTodoInfo("盘点任务A", "请盘点", "T-1", Collections.singletonList(5L));
        // Set before setAppInfo, and the test expects the value to be kept rather than replaced by
        // the default.
        todo.setHeadImg("own.png");
        todo.setAppInfo("yzj", "fa");

        assertEquals("盘点任务A", todo.getItemTitle());
        assertEquals("own.png", todo.getHeadImg());
        assertEquals("http://fa.test/integration/yzjShareOpen.do?mb_formId=fa_inventrecord_moblist&taskid=T-1&device=mob&accountId="
                + RequestContext.get().getAccountId(), todo.getDetailUrl());
    }
}
