/*
 * IObjWrapper over a DynamicObject. Text written to a number field is stored as that number, so
 * the amounts the calculations write as strings read back as BigDecimal.
 */
package kd.fi.fa.business.calc;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectWrapper implements IObjWrapper {

    private final DynamicObject dynamicObject;

    public DynamicObjectWrapper(DynamicObject dynamicObject) {
        this.dynamicObject = dynamicObject;
    }

    @Override
    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    @Override
    public Object getValue(String key) {
        return dynamicObject.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        if (value instanceof String) {
            Class<?> type = dynamicObject.getDynamicObjectType().getProperty(key).getPropertyType();
            String text = (String) value;
            if (type == BigDecimal.class) {
                value = new BigDecimal(text);
            } else if (type == Integer.class || type == int.class) {
                value = Integer.valueOf(text);
            } else if (type == Long.class || type == long.class) {
                value = Long.valueOf(text);
            }
        }
        dynamicObject.set(key, value);
    }
}
