// Stand-in for the host platform type kd.bos.entity.property.QtyProp (the host cannot be had here).
package kd.bos.entity.property;

public class QtyProp extends DecimalProp {
}
