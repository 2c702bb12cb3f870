// Stand-in for the host platform type kd.bos.entity.property.DateProp (the host cannot be had here).
package kd.bos.entity.property;

public class DateProp extends FieldProp {
}
