// Stand-in for the host platform type kd.bos.entity.property.LongProp (the host cannot be had here).
package kd.bos.entity.property;

public class LongProp extends FieldProp {
}
