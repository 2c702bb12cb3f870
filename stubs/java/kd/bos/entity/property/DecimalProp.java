// Stand-in for the host platform type kd.bos.entity.property.DecimalProp (the host cannot be had here).
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
}
