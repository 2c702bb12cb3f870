/*
 * Holds the values a financial card validator checks: source type, real card master id, period,
 * source flag, org, depreciation use and number. They are read once from a real card and a
 * financial card, or passed in directly, and exposed only through getters.
 */
package kd.fi.fa.business.validator.po;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.common.util.Fa;

/**
 *  财务卡片验证器运行时参数
 */
public class FinCardValidatorParam {

    /**
     * Both cards stay null when built from field values, so callers must check before using
     * getRealCard or getFinCard.
     */
    private final DynamicObject realCard;
    private final DynamicObject finCard;

    private String sourceType;
    private Long realMasterId;
    private Long periodId;
    private String sourceFlag;
    private Long orgId;
    private Long depreUseId;
    private String number;

    /**
     * Copies the fields once, so later edits to either card do not show here; a null card throws
     * NullPointerException.
     */
    public FinCardValidatorParam(DynamicObject realCard, DynamicObject finCard) {
        this.realCard = realCard;
        this.finCard = finCard;
        this.sourceType = finCard.getString("sourcetype");
        this.realMasterId = realCard.getLong("masterid");
        this.periodId = finCard.getLong("period.id");
        this.sourceFlag = realCard.getString("sourceflag");
        // Fa.id builds the key for org and depreuse, while period uses the literal path period.id.
        this.orgId = finCard.getLong(Fa.id("org"));
        this.depreUseId = finCard.getLong(Fa.id("depreuse"));
        this.number = finCard.getString("number");
    }

    /**
     * 直接按字段值构造，不关联实物卡片和财务卡片对象
     */
    public FinCardValidatorParam(String sourceType, Long realMasterId, Long periodId, String sourceFlag,
                                 Long orgId, Long depreUseId, String number){
        this.realCard = null;
        this.finCard = null;
        this.sourceType = sourceType;
        this.realMasterId = realMasterId;
        this.periodId = periodId;
        this.sourceFlag = sourceFlag;
        this.orgId = orgId;
        this.depreUseId = depreUseId;
        this.number = number;
    }

    public DynamicObject getRealCard() {
        return realCard;
    }

    public DynamicObject getFinCard() {
        return finCard;
    }

    public String getSourceType() {
        return sourceType;
    }

    public Long getRealMasterId() {
        return realMasterId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public String getSourceFlag() {
        return sourceFlag;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getDepreUseId() {
        return depreUseId;
    }

    public String getNumber() {
        return number;
    }
}
