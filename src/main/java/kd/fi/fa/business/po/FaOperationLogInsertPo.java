/*
 * What an operation-log row records about one depreciation run: the names of the book's org,
 * depreciation use, book and period, the card count, the entity it was started from, its
 * parameters and its kind.
 */
package kd.fi.fa.business.po;

import kd.fi.fa.business.enums.depre.FaOperationOpTypeEnum;

public class FaOperationLogInsertPo {

    private final String orgName;
    private final String depreUseName;
    private final String bookName;
    private final String periodName;
    private final Integer cardCount;
    private final String fromEntity;
    private final String params;
    private final FaOperationOpTypeEnum opType;

    public FaOperationLogInsertPo(String orgName, String depreUseName, String bookName, String periodName,
            Integer cardCount, String fromEntity, String params, FaOperationOpTypeEnum opType) {
        this.orgName = orgName;
        this.depreUseName = depreUseName;
        this.bookName = bookName;
        this.periodName = periodName;
        this.cardCount = cardCount;
        this.fromEntity = fromEntity;
        this.params = params;
        this.opType = opType;
    }

    public String getOrgName() {
        return orgName;
    }

    public String getDepreUseName() {
        return depreUseName;
    }

    public String getBookName() {
        return bookName;
    }

    public String getPeriodName() {
        return periodName;
    }

    public Integer getCardCount() {
        return cardCount;
    }

    public String getFromEntity() {
        return fromEntity;
    }

    public String getParams() {
        return params;
    }

    public FaOperationOpTypeEnum getOpType() {
        return opType;
    }
}
