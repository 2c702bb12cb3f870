/*
 * Depreciation basis of a lease contract, each with the code stored in depretype.
 */
package kd.fi.fa.business.enums.lease;

/**
 * 租赁合同折旧方式
 */
public enum LeaseContractDepreTypeEnum {
    /**
     * 按月
     */
    MONTH("A"),
    /**
     * 按日
     */
    DAY("B");

    private final String value;

    LeaseContractDepreTypeEnum(String value) {
        this.value = value;
    }

    /**
     * The constant whose code is value, or null for an unknown or empty code.
     */
    public static LeaseContractDepreTypeEnum getByValue(String value) {
        for (LeaseContractDepreTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
