// Stand-in for the host platform type kd.bos.entity.property.AssistantProp (the host cannot be had here).
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {
}
