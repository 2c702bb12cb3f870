/*
 * Copies header fields from a source bill to a target bill by a field mapping rule
 * (fa_billfieldmapping): each colsmap row names a source column (sourceobjcol) and a target column
 * (targetobjcol). Target columns in the exclude set, and columns either bill does not have, are
 * skipped.
 */
package kd.fi.fa.business.billmapping;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class BillFieldMappingConvertHelper {

    private final DynamicObject configMapping;

    public BillFieldMappingConvertHelper(DynamicObject configMapping) {
        this.configMapping = configMapping;
    }

    /**
     * ignoreEmpty and overwrite are not read: every mapped value is copied, empty or not.
     */
    public void convert(DynamicObject source, DynamicObject target, boolean ignoreEmpty, boolean overwrite,
                        Set<String> excludeFields) {
        for (DynamicObject row : configMapping.getDynamicObjectCollection("colsmap")) {
            String sourceCol = row.getString("sourceobjcol");
            String targetCol = row.getString("targetobjcol");
            if (excludeFields.contains(targetCol) || !source.containsProperty(sourceCol)
                    || !target.containsProperty(targetCol)) {
                continue;
            }
            target.set(targetCol, source.get(sourceCol));
        }
    }
}
