// Stand-in for the host platform type kd.bos.entity.property.BooleanProp (the host cannot be had here).
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
}
