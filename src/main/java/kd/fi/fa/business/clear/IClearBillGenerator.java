/*
 * Generates a clear bill from clear data, from a source bill's id and entity, or from a loaded
 * source bill.
 */
package kd.fi.fa.business.clear;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.business.clear.data.ClearBillData;

public interface IClearBillGenerator {

    void generate(ClearBillData data);

    void generate(Object billID, String entityName);

    void generate(DynamicObject bill);
}
