// Stand-in for the host platform type kd.bos.org.model.OrgRelationParam (the host cannot be had here).
package kd.bos.org.model;

/** Which relation of an org to follow: from one view type to another, in a direction. */
public class OrgRelationParam {
    private Long orgId;
    private String fromViewType;
    private String toViewType;
    private boolean includeSelf;
    private String directViewType;

    public OrgRelationParam() {
    }

    public void setOrgId(Long id) {
        orgId = id;
    }

    public void setFromViewType(String v) {
        fromViewType = v;
    }

    public void setToViewType(String v) {
        toViewType = v;
    }

    public void setIncludeSelf(boolean b) {
        includeSelf = b;
    }

    /** "toorg": from the org to the orgs it relates to; "fromorg": the other way. */
    public void setDirectViewType(String v) {
        directViewType = v;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getFromViewType() {
        return fromViewType;
    }

    public String getToViewType() {
        return toViewType;
    }

    public boolean isIncludeSelf() {
        return includeSelf;
    }

    public String getDirectViewType() {
        return directViewType;
    }
}
