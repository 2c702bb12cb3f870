/*
 * Turns a source bill into the data a clear bill is generated from.
 */
package kd.fi.fa.business.clear.convertor;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.business.clear.data.ClearBillData;

public interface IClearBillConvertor {

    ClearBillData convert(DynamicObject bill);
}
