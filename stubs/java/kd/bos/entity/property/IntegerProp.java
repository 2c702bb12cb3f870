// Stand-in for the host platform type kd.bos.entity.property.IntegerProp (the host cannot be had here).
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
}
