// Stand-in for the host platform type kd.bos.entity.property.AmountProp (the host cannot be had here).
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
}
