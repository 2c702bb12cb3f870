/*
 * Who locks a real card to a book: the asset book and the entity of the business (e.g. fa_depre).
 */
package kd.fi.fa.business.po;

public class FaCardBusCtrDetailPo {
    private long assetBookId;
    private String sourceEntityType;

    public long getAssetBookId() {
        return assetBookId;
    }

    public void setAssetBookId(long assetBookId) {
        this.assetBookId = assetBookId;
    }

    public String getSourceEntityType() {
        return sourceEntityType;
    }

    public void setSourceEntityType(String sourceEntityType) {
        this.sourceEntityType = sourceEntityType;
    }
}
