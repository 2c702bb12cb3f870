// Stand-in for the host platform type kd.bos.entity.property.UserProp (the host cannot be had here).
package kd.bos.entity.property;

public class UserProp extends BasedataProp {
}
