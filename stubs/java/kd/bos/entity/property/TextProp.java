// Stand-in for the host platform type kd.bos.entity.property.TextProp (the host cannot be had here).
package kd.bos.entity.property;

public class TextProp extends FieldProp {
}
