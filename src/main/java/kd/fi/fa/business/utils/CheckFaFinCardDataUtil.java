/*
 * Validates the expected-life and depreciated-life values of a fixed-asset finance card and
 * collects localized error messages instead of throwing. When the depreciation method's type is
 * "5", it checks that a workload unit is present (only if configuration requires one), that both
 * values are non-negative, and that their decimal places fit the unit's precision. Any other
 * method, or no method at all, requires both values to be non-negative integers. A final
 * cross-check rejects a positive depreciated life that exceeds the expected life. Every message
 * comes in two variants, with or without the card number.
 */
package kd.fi.fa.business.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * description: 卡片校验工具类
 */
public class CheckFaFinCardDataUtil {

    /**
     * Amounts must be BigDecimal and the method and unit must be DynamicObject, or the casts throw
     * ClassCastException; nulls are skipped. The returned set may be empty, and identical messages
     * collapse into one entry.
     */
    public static Set<String> checkPreUsingAmountAndDepredAmount(Object depreMethod, Object workLoadUnit,
        Object preUsingAmount, Object depredAmount, Object number) {
        Set<String> errorMsgSet = new HashSet<>(16);
        if (Objects.nonNull(depreMethod)) {
            if ("5".equals(((DynamicObject)depreMethod).getString("type"))) {
                // Stays 0 when no unit is given, so any fractional amount then fails the precision
                // check.
                int unitPrecision = 0;
                // A missing unit is reported only when this flag is true; otherwise validation
                // continues silently with precision 0.
                boolean mustInputWorkLoadUnit = FaFinCardUtil.isMustInputWorkLoadUnit();
                if (Objects.isNull(workLoadUnit) && mustInputWorkLoadUnit) {
                    // 工作量法卡片需填写寿命单位。
                    if (Objects.nonNull(number)) {
                        // “%s”工作量法卡片需填写寿命单位。
                        errorMsgSet
                            .add(String.format(ResManager.loadKDString("“%s”工作量法卡片需填写寿命单位。", "CheckFaFinCardDataUtil_0",
                                "fi-fa-business", new Object[] {}), number));
                    } else {
                        // 工作量法卡片需填写寿命单位。
                        errorMsgSet.add(ResManager.loadKDString("工作量法卡片需填写寿命单位。", "CheckFaFinCardDataUtil_1",
                            "fi-fa-business", new Object[] {}));
                    }
                }
                if (Objects.nonNull(workLoadUnit)) {
                    unitPrecision = ((DynamicObject)workLoadUnit).getInt("precision");
                }
                if (Objects.nonNull(preUsingAmount)) {
                    BigDecimal preUsingAmountBigDecimal = (BigDecimal)preUsingAmount;
                    // A negative value does not stop further checks, so it can also trigger the
                    // precision message below.
                    if (preUsingAmountBigDecimal.compareTo(BigDecimal.ZERO) < 0) {
                        if (Objects.nonNull(number)) {
                            // “%s”录入的预计寿命必需大于等于0。
                            errorMsgSet.add(String.format(ResManager.loadKDString("“%s”录入的预计寿命必需大于等于0。",
                                "CheckFaFinCardDataUtil_2", "fi-fa-business", new Object[] {}), number));
                        } else {
                            // 录入的预计寿命必须大于等于零。
                            errorMsgSet.add(ResManager.loadKDString("录入的预计寿命必须大于等于零。", "CheckFaFinCardDataUtil_3",
                                "fi-fa-business", new Object[] {}));
                        }
                    }
                    // Decimal places are counted on the normalized plain string: 12.500 becomes
                    // "12.5" (1 place), 1E+2 becomes "100" (0 places), and -0.25 becomes "-0.25"
                    // (2 places).
                    String preUsingAmountStr = preUsingAmountBigDecimal.stripTrailingZeros().toPlainString();
                    int preUsingAmountPrecision = 0;
                    if (preUsingAmountStr.split("\\.").length > 1) {
                        preUsingAmountPrecision = preUsingAmountStr.split("\\.")[1].length();
                    }
                    // With unit precision 1, an amount of 3.25 has 2 places, and 2 > 1 adds the
                    // error; 3.2 passes.
                    if (preUsingAmountPrecision > unitPrecision) {
                        if (Objects.nonNull(number)) {
                            // “%1$s”预计寿命精度%2$s不允许超出单位精度%3$s。
                            errorMsgSet.add(String.format(ResManager.loadKDString("“%1$s”预计寿命精度%2$s不允许超出单位精度%3$s。",
                                "CheckFaFinCardDataUtil_4", "fi-fa-business", new Object[] {}), number,
                                preUsingAmountPrecision, unitPrecision));
                        } else {
                            // 预计寿命精度%1$s 应小于等于单位精度%2$s。
                            errorMsgSet.add(String.format(ResManager.loadKDString("预计寿命精度%1$s 应小于等于单位精度%2$s。",
                                "CheckFaFinCardDataUtil_5", "fi-fa-business", new Object[] {}),
                                preUsingAmountPrecision, unitPrecision));
                        }
                    }
                }

                if (Objects.nonNull(depredAmount)) {
                    BigDecimal depredAmountBigDecimal = (BigDecimal)depredAmount;
                    // Only strictly negative values are reported here; zero passes this check.
                    if (depredAmountBigDecimal.compareTo(BigDecimal.ZERO) < 0) {
                        if (Objects.nonNull(number)) {
                            // “%s”已折旧期间数应大于0。
                            errorMsgSet.add(String.format(ResManager.loadKDString("“%s”已折旧期间数应大于0。",
                                "CheckFaFinCardDataUtil_6", "fi-fa-business", new Object[] {}), number));
                        } else {
                            // 已折旧期间数必须大于零。
                            errorMsgSet.add(ResManager.loadKDString("已折旧期间数必须大于零。", "CheckFaFinCardDataUtil_7",
                                "fi-fa-business", new Object[] {}));
                        }
                    }
                    // Same decimal-place counting as for the expected life, compared against the
                    // same unitPrecision.
                    String depredAmountStr = depredAmountBigDecimal.stripTrailingZeros().toPlainString();
                    int depredAmountPrecision = 0;
                    if (depredAmountStr.split("\\.").length > 1) {
                        depredAmountPrecision = depredAmountStr.split("\\.")[1].length();
                    }
                    if (depredAmountPrecision > unitPrecision) {
                        if (Objects.nonNull(number)) {
                            // %1$s
                            // 已折旧寿命精度%2$s大于寿命单位精度%3$s。
                            errorMsgSet.add(String.format(ResManager.loadKDString("%1$s 已折旧寿命精度%2$s大于寿命单位精度%3$s。",
                                "CheckFaFinCardDataUtil_8", "fi-fa-business", new Object[] {}), number,
                                depredAmountPrecision, unitPrecision));
                        } else {
                            // 已折旧寿命精度%1$s大于寿命单位精度%2$s。
                            errorMsgSet.add(String.format(ResManager.loadKDString("已折旧寿命精度%1$s大于寿命单位精度%2$s。",
                                "CheckFaFinCardDataUtil_9", "fi-fa-business", new Object[] {}),
                                depredAmountPrecision, unitPrecision));
                        }
                    }
                }
            } else {
                // A method other than type "5" falls back to the whole-number rules, whose
                // messages are merged into this set.
                errorMsgSet.addAll(checkPreUsingAmountAndDepredAmountPositiveInteger(preUsingAmount, depredAmount, number));
            }
        } else {
            // Without a depreciation method, the same whole-number rules apply.
            errorMsgSet.addAll(checkPreUsingAmountAndDepredAmountPositiveInteger(preUsingAmount, depredAmount, number));
        }
        // This cross-check runs after either branch, so its message can appear alongside the
        // earlier ones.
        boolean sumDepreQuantity = Objects.nonNull(depredAmount) && Objects.nonNull(preUsingAmount);
        if (sumDepreQuantity) {
            BigDecimal depredAmountVal = (BigDecimal)depredAmount;
            BigDecimal preUsingAmountVal = (BigDecimal)preUsingAmount;
            // compareTo ignores scale, so 10.0 versus 10 counts as equal and passes. Expected 10
            // with depreciated 12 fails. A depreciated value of 0 or less skips the comparison
            // entirely.
            if (depredAmountVal.compareTo(BigDecimal.ZERO) > 0 && depredAmountVal.compareTo(preUsingAmountVal) > 0) {
                if (Objects.nonNull(number)) {
                    // %s预计寿命不能小于已折旧寿命。
                    errorMsgSet.add(String.format(ResManager.loadKDString("%s预计寿命不能小于已折旧寿命。",
                        "CheckFaFinCardDataUtil_16", "fi-fa-business", new Object[] {}), number));
                } else {
                    // 预计寿命不能小于已折旧寿命。
                    errorMsgSet.add(ResManager.loadKDString("预计寿命不能小于已折旧寿命。", "CheckFaFinCardDataUtil_17",
                        "fi-fa-business", new Object[] {}));
                }
            }
        }
        return errorMsgSet;
    }

    /**
     * Each value is checked independently, and a null value is skipped. Both messages can
     * therefore be returned together.
     */
    private static Set<String> checkPreUsingAmountAndDepredAmountPositiveInteger(Object preUsingAmount, Object depredAmountObj, Object number) {
        Set<String> errorMsgSet = new HashSet<>(16);
        if (Objects.nonNull(preUsingAmount) && isNotPositiveInteger((BigDecimal)preUsingAmount)) {
            if (Objects.nonNull(number)) {
                // “%s”预计寿命应为正整数或0。
                errorMsgSet.add(String.format(ResManager.loadKDString("“%s”预计寿命应为正整数或0。", "CheckFaFinCardDataUtil_12",
                    "fi-fa-business", new Object[] {}), number));
            } else {
                // 预计寿命应为正整数或0。
                errorMsgSet.add(ResManager.loadKDString("预计寿命应为正整数或0。", "CheckFaFinCardDataUtil_13",
                    "fi-fa-business", new Object[] {}));
            }
        }
        if (Objects.nonNull(depredAmountObj) && isNotPositiveInteger((BigDecimal)depredAmountObj)) {
            if (Objects.nonNull(number)) {
                // “%s”已折旧寿命需要录入正整数或0。
                errorMsgSet.add(String.format(ResManager.loadKDString("“%s”已折旧寿命需要录入正整数或0。", "CheckFaFinCardDataUtil_14",
                    "fi-fa-business", new Object[] {}), number));
            } else {
                // 已折旧寿命需要录入正整数或0。
                errorMsgSet.add(ResManager.loadKDString("已折旧寿命需要录入正整数或0。", "CheckFaFinCardDataUtil_15",
                    "fi-fa-business", new Object[] {}));
            }
        }
        return errorMsgSet;
    }

    /**
     * Returns true for negative or fractional values; zero and whole numbers return false.
     * Rounding up away from zero changes any value with a fractional part: 2.5 becomes 3, which
     * differs from 2.5, so the result is true. 4.00 becomes 4, which compareTo treats as equal, so
     * the result is false. A null argument throws NullPointerException.
     */
    public static boolean isNotPositiveInteger(BigDecimal bigDecimal) {
        return BigDecimal.ZERO.compareTo(bigDecimal) > 0 || bigDecimal.setScale(0, RoundingMode.UP).compareTo(bigDecimal) != 0;
    }
}
