/*
 * Access to the fields of an object being calculated, so the calculations can run on a data
 * object or on a form model alike.
 */
package kd.fi.fa.business.calc;

import kd.bos.dataentity.entity.DynamicObject;

public interface IObjWrapper {

    DynamicObject getDynamicObject();

    Object getValue(String key);

    /**
     * Values may come as text (the calculations write amounts as BigDecimal.toString()); the
     * field then holds them in its own type.
     */
    void setValue(String key, Object value);
}
