// Stand-in for the host platform type kd.bos.entity.property.OrgProp (the host cannot be had here).
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
}
