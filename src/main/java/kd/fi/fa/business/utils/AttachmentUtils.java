/*
 * Copies the attachments of bills to other bills: each attachment (bd_attachment row) of a source
 * bill in the given panel is added once more for every target bill id.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AttachmentUtils {

    /**
     * Only these two values are carried over from the source row. The new row's billtype, interid
     * and panel are set separately, and its other fields keep the type's defaults.
     */
    private static final String[] COPY_FIELDS = {"name", "url"};

    public static void copyAttachments(String srcEntity, String targetEntity, String panelKey,
                                       Map<Object, List<Object>> srcId2TargetIds) {
        // An empty map returns at once, with no query and no save.
        if (srcId2TargetIds.isEmpty()) {
            return;
        }
        // Keys are turned into text because the stored interid is compared as a string, both in
        // the query and at the match below.
        List<String> srcIds = new ArrayList<>(srcId2TargetIds.size());
        srcId2TargetIds.keySet().forEach(id -> srcIds.add(String.valueOf(id)));
        // One query loads the attachments of every source bill, limited to the source entity and
        // the given panel.
        DynamicObject[] attachments = BusinessDataServiceHelper.load("bd_attachment", "billtype,interid,attachmentpanel,name,url",
                new QFilter[]{new QFilter("billtype", "=", srcEntity), new QFilter("attachmentpanel", "=", panelKey),
                        new QFilter("interid", "in", srcIds)});
        List<DynamicObject> copies = new ArrayList<>();
        // For each source bill, all loaded attachments are scanned and only those whose interid
        // equals the key's text are kept.
        for (Map.Entry<Object, List<Object>> entry : srcId2TargetIds.entrySet()) {
            for (DynamicObject attachment : attachments) {
                if (!String.valueOf(entry.getKey()).equals(attachment.getString("interid"))) {
                    continue;
                }
                // Each matching attachment gets one copy per target. For example, source 1 with
                // two attachments and targets [10, 11] gives four copies. An empty target list
                // gives none.
                for (Object targetId : entry.getValue()) {
                    // A new object of the same type, filled field by field rather than copied
                    // whole.
                    DynamicObject copy = new DynamicObject(attachment.getDynamicObjectType());
                    copy.set("billtype", targetEntity);
                    copy.set("interid", String.valueOf(targetId));
                    copy.set("attachmentpanel", panelKey);
                    for (String field : COPY_FIELDS) {
                        copy.set(field, attachment.get(field));
                    }
                    copies.add(copy);
                }
            }
        }
        // Nothing is saved when no attachment matched. All copies are saved in one call.
        if (!copies.isEmpty()) {
            SaveServiceHelper.save(copies.toArray(new DynamicObject[0]));
        }
    }
}
