/*
 * Works out one depreciation amount for a card and segment using a preset method picked by a code
 * string fixed at construction. compute sends the code to one of six private routines: an even
 * split over periods, sum of the years' digits, double declining with caller-supplied arguments,
 * workload, and two day-based variants that read the day segment held by the parent class. Each
 * routine branches on a dynamic flag. Dynamic uses the remaining net amount and remaining
 * quantities. Static uses getLeftAmount2 and full-life quantities. Results are rounded HALF_UP to
 * the book's calcPrecision, and each routine logs its inputs through the card's logger.
 */
package kd.fi.fa.business.depreciation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.common.util.Fa;

/**
 * @description 预置的折旧方法
 */
public class SystemDepreMethod extends DepreMethod {

    /**
     * Method code; it goes to the parent and also drives the switch in compute, so one instance
     * always applies one method.
     */
    private final String type;

    public SystemDepreMethod(String type, DepreBook book) {
        super(book, type);
        this.type = type;

    }

    @Override
    public BigDecimal compute(DepreAlgoInter depreCard, DepreSegment seg) {
        // Only code "4" reads args, so this overload suits every other code. Code "4" needs the
        // three-argument form with its map filled.
        return compute(depreCard, seg, null);
    }

    @Override
    public BigDecimal compute(DepreAlgoInter depreCard, DepreSegment seg, Map<String, Object> args) {
        // Unknown codes fall to default and raise a KDBizException naming the code rather than
        // returning zero.
        switch (type) {
            case "7":
                return compute100(depreCard, seg);
            case "6":
                return compute300(depreCard, seg);
            case "4":
                return compute200(depreCard, seg, args);
            case "5":
                return compute400(depreCard, seg);
            case "51":
                // Codes "51" and "52" take the dynamic flag and day counts from the parent's day
                // segment, not from seg.
                return compute500(depreCard, seg, super.getDepreDaySegment());
            case "52":
                return compute520(depreCard, seg, super.getDepreDaySegment());
            default:
                throw new KDBizException(String.format(ResManager.loadKDString("不存在编码为%s的系统预置折旧方法。", "SystemDepreMethod_0",
                        "fi-fa-business", new Object[0]), type));
        }
    }

    /**
     * 工作量法
     * 
     * @param depreCard 折旧卡片
     * @param seg 折旧区间
     * @return 月度折旧额
     */
    private BigDecimal compute400(DepreAlgoInter depreCard, DepreSegment seg) {
        DynamicObject finCard = depreCard.getFinCard();
        BigDecimal monthworkload = (BigDecimal) depreCard.getBook().getCardtoworkloadMap()
                .get(FaDepreUtil.getFinCardWorkLoadKey(depreCard, seg));
        // A card with no workload entry for this period gets zero workload, so its month amount is
        // zero rather than failing.
        if (monthworkload == null) {
            monthworkload = BigDecimal.ZERO;
        }
        BigDecimal result;
        // 动态折旧方式，需要根据月累计工作量和工作总量来计算月度折旧额。
        // 即工作量法的值 = (原值 - 残值原值 - 累计折旧 - 减值准备) / (预计使用工作总量 - 已提折旧期间折旧量) * 当月工作量
        if (seg.isDynamic()) {
            // 剩余工作量
            BigDecimal remainderWorkLoad = finCard.getBigDecimal("preusingamount")
                    .subtract(finCard.getBigDecimal("depredamount"));
            // 预计使用工作总量-已提折旧期间折旧量，等于0时月度折旧额将等于固定资产的资产净值
            if (remainderWorkLoad.compareTo(BigDecimal.ZERO) == 0) {
                // With no workload left, the whole net amount is taken this month, so the card is
                // fully depreciated.
                return FinCardUtil.getLeftAmount(finCard);
            }
            // Multiplying before dividing keeps precision. Example: net 9000, total workload 1000,
            // already used 100, month workload 50 gives 9000*50/900 = 500.
            result = FinCardUtil.getLeftAmount(finCard).multiply(monthworkload).divide(remainderWorkLoad,
                    book.calcPrecision, RoundingMode.HALF_UP);
        }
        // 静态折旧，月度折旧额 =(原值 - 残值原值 - 减值准备 ) / 预计使用工作总量 * 当月工作量
        else {
            // 预计使用工作总量等于0，无法参与除法
            if (finCard.getBigDecimal("preusingamount").compareTo(BigDecimal.ZERO) == 0) {
                // This zero guard returns getLeftAmount, the dynamic net amount, even though the
                // static branch otherwise uses getLeftAmount2.
                return FinCardUtil.getLeftAmount(finCard);
            }
            // Example: static base 10000, total workload 1000, month workload 50 gives
            // 10000*50/1000 = 500, the same every month for the same workload.
            result = FinCardUtil.getLeftAmount2(finCard).multiply(monthworkload).divide(
                    finCard.getBigDecimal("preusingamount"), book.calcPrecision, RoundingMode.HALF_UP);
        }
        return result;
    }

    /**
     * 年数总和法 Sum-of-the-years'-digits method <br/>
     * <p>
     * 动态折旧方式: <br/>
     * 剩余年数/(剩余年数*(剩余年数+1)/2) *(原值-残值原值-累计折旧-减值准备) /年期间数 <br/>
     * 静态折旧方式：<br/>
     * (预计使用年数-已使用年数)/(预计使用年数*(预计使用年数+1)/2) *(原值-残值原值-减值准备) /年期间数 <br/>
     * 
     * @param depreCard 折旧卡片
     * @param seg 折旧区间
     * @return 月度折旧额
     */
    private BigDecimal compute300(DepreAlgoInter depreCard, DepreSegment seg) {
        DynamicObject finCard = depreCard.getFinCard();
        BigDecimal yearPeriodCount = book.getYearPeriodCount();// 1年的期间数(12)
        BigDecimal preUseYear = depreCard.getPreUseYear();// 预计使用月份转化年
        BigDecimal usedYear = depreCard.getUsedYear();// 已使用期间转化为年

        BigDecimal monthDepre;

        if (seg.isDynamic()) {
            // Remaining years are preUseYear minus usedYear, both already converted from periods
            // to years by the card.
            BigDecimal leftYear = preUseYear.subtract(usedYear);// 剩余年数
            // 防止除零错误，剩余年数为0时按1年计算
            if (leftYear.compareTo(BigDecimal.ZERO) == 0) {
                leftYear = BigDecimal.ONE;
            }
            // Fraction keeps the rate exact until the final rounding. Example: 4 years left gives
            // 4/(4*5/2) = 0.4; net 12000 gives 4800 a year, 400 a period with 12 periods.
            Fraction yearDepreRate = new Fraction(leftYear,
                    new Fraction(leftYear.multiply(leftYear.add(BigDecimal.ONE)), Fa.TWO));
            // 动态折旧方式: (原值-残值原值-累计折旧-减值准备)
            BigDecimal leftAmount = FinCardUtil.getLeftAmount(finCard);
            Fraction yearDepre = yearDepreRate.multiply(leftAmount);
            monthDepre = yearDepre.divide(yearPeriodCount).toBigDecimal(book.calcPrecision, RoundingMode.HALF_UP);
        } else {
            // 静态折旧方式
            BigDecimal leftAmount = FinCardUtil.getLeftAmount2(finCard);

            // The numerator uses remaining years but the denominator uses the full-life digit sum.
            // Example: 5-year life, 1 year used gives 4/15; base 15000 gives 4000 a year, 333.33 a
            // period at precision 2 with 12 periods.
            Fraction yearDepreRate = new Fraction(preUseYear.subtract(usedYear),
                    new Fraction(preUseYear.multiply(preUseYear.add(BigDecimal.ONE)), new BigDecimal(2)));
            Fraction yearDepre = yearDepreRate.multiply(leftAmount);// 年折旧额
            monthDepre = yearDepre.divide(yearPeriodCount).toBigDecimal(book.calcPrecision, RoundingMode.HALF_UP);
        }
        // Logged after rounding, so the log shows the inputs behind the returned amount.
        depreCard.getLogger().log("compute300", depreCard, seg);
        return monthDepre;
    }

    /**
     * args must hold preYearEndAccumDepre and isLastTwoYear, and the static last-two-years path
     * also needs yearPeriodCount. isLastTwoYear is unboxed, so a missing key throws.
     */
    private BigDecimal compute200(DepreAlgoInter depreCard, DepreSegment seg, Map<String, Object> args) {
        DynamicObject finCard = depreCard.getFinCard();
        // 预计使用年限
        BigDecimal preUseYear = depreCard.getPreUseYear();
        // 截止到上一年度期间末的累计计提折旧量
        BigDecimal preYearEndAccumDepre = (BigDecimal) args.get("preYearEndAccumDepre");
        // 是否是最后两年
        boolean isLastTwoYear = (Boolean) args.get("isLastTwoYear");
        BigDecimal monthDepre;
        if (seg.isDynamic()) {
            // 如果是最后两个年度，则按原值的净额/剩余期间数
            if (isLastTwoYear) {
                BigDecimal leftAmount = FinCardUtil.getLeftAmount(finCard);
                BigDecimal leftPeriod = FinCardUtil.getLeftPeriod(finCard);
                // In the last two years the net amount is spread evenly over the remaining
                // periods, dropping the declining rate.
                monthDepre = leftAmount.divide(leftPeriod, this.book.calcPrecision, RoundingMode.HALF_UP);
            }
            // 不是最后两年，按2/预计使用期限，计算折旧
            else {
                // 折旧率计算固定为2 / 预计使用期间（月度）转化为年
                Fraction yearDepreRate = new Fraction(Fa.TWO).divide(preUseYear);// 年折旧率
                // The base uses accumulated depreciation up to the end of the previous year, so
                // the amount stays the same within a year. Example: original 10000, nothing
                // accumulated, no decval, 5-year life gives 2/5*10000 = 4000, 333.33 a period.
                BigDecimal leftAmount = finCard.getBigDecimal("originalval").subtract(preYearEndAccumDepre)
                        .subtract(finCard.getBigDecimal("decval"));
                Fraction yearDepre = yearDepreRate.multiply(leftAmount);
                monthDepre = yearDepre.divide(this.book.getYearPeriodCount()).toBigDecimal(this.book.calcPrecision,
                        RoundingMode.HALF_UP);
            }
        } else {
            // 如果是最后两个年度，则按(原值-上年末累计折旧-预计残值)/最后两个年度的期间数
            if (isLastTwoYear) {
                BigDecimal leftTwoYearPeriods = (BigDecimal) args.get("yearPeriodCount");// 1年的期间数(12)
                // Example: 12 periods a year gives 24 periods for the last two years.
                leftTwoYearPeriods = leftTwoYearPeriods.multiply(BigDecimal.valueOf(2));
                // Example: original 10000, year-end accumulated 7000, residual 400 gives 2600/24 =
                // 108.33 a period.
                monthDepre = finCard.getBigDecimal("originalval").subtract(preYearEndAccumDepre)
                        .subtract(finCard.getBigDecimal("preresidualval"))
                        .divide(leftTwoYearPeriods, this.book.calcPrecision, RoundingMode.HALF_UP);
            }
            // 不是最后两个年度，按2/预计使用期限，计算折旧
            else {
                // 折旧率计算固定为2 / 预计使用期间（月度）转化为年
                Fraction yearDepreRate = new Fraction(Fa.TWO).divide(preUseYear);// 年折旧率
                // Before the last two years the static base ignores residual and decval, which
                // come in only in the last-two-years formula.
                BigDecimal leftAmount = finCard.getBigDecimal("originalval").subtract(preYearEndAccumDepre);
                Fraction yearDepre = new Fraction(leftAmount).multiply(yearDepreRate);
                monthDepre = yearDepre.divide(this.book.getYearPeriodCount()).toBigDecimal(this.book.calcPrecision,
                        RoundingMode.HALF_UP);
            }
        }
        depreCard.getLogger().log("compute200", depreCard, seg, args);
        return monthDepre;// 月折旧额
    }

    /**
     * Dynamic divides the net amount by the remaining periods. Static divides getLeftAmount2 by
     * preusingamount, so static has no zero guard on preusingamount. Example: 12000 over 48
     * periods gives 250.
     */
    private BigDecimal compute100(DepreAlgoInter depreCard, DepreSegment seg) {
        DynamicObject finCard = depreCard.getFinCard();
        BigDecimal result;
        if (seg.isDynamic()) {
            result = FinCardUtil.getLeftAmount(finCard).divide(FinCardUtil.getLeftPeriod(finCard),
                    book.calcPrecision, RoundingMode.HALF_UP);
        } else {
            result = FinCardUtil.getLeftAmount2(finCard).divide(finCard.getBigDecimal("preusingamount"),
                    book.calcPrecision, RoundingMode.HALF_UP);
        }
        depreCard.getLogger().log("compute100", seg.isDynamic(), finCard, result);
        return result;
    }

    /**
     * The amount is rounded first and then multiplied by the day count. Example: 100 over 30 days
     * at precision 2 gives 3.33 a day and 99.90 for 30 days, not 100.
     */
    private BigDecimal compute500(DepreAlgoInter depreCard, DepreSegment seg, DepreDaySegment depreDaySegment) {
        DynamicObject finCard = depreCard.getFinCard();
        BigDecimal dayDepreAmt;
        if (depreDaySegment.isDynamic()) {
            dayDepreAmt = FinCardUtil.getLeftAmount(finCard).divide(FinCardUtil.getLeftPeriod(finCard),
                    book.calcPrecision, RoundingMode.HALF_UP);
        } else {
            dayDepreAmt = FinCardUtil.getLeftAmount2(finCard).divide(finCard.getBigDecimal("preusingamount"),
                    book.calcPrecision, RoundingMode.HALF_UP);
        }

        BigDecimal result = dayDepreAmt.multiply(depreDaySegment.getDayCount()).setScale(book.calcPrecision,
                RoundingMode.HALF_UP);
        depreCard.getLogger().log("compute500", depreDaySegment.isDynamic(), finCard, dayDepreAmt, dayDepreAmt,
                depreDaySegment.getDayCount(), result);
        return result;
    }

    private BigDecimal compute520(DepreAlgoInter depreCard, DepreSegment seg, DepreDaySegment depreDaySegment) {
        // A missing or zero year day count returns zero before the division below can fail.
        if (depreDaySegment.getYearDayCount() == null
                || depreDaySegment.getYearDayCount().compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        DynamicObject finCard = depreCard.getFinCard();
        BigDecimal useMonth = finCard.getBigDecimal("usemonth");
        BigDecimal yearDepreRate = BigDecimal.ONE;
        // 预计使用期间转换为“年”的折旧率，单位年可以明确，不用考虑“天”
        if (useMonth.intValue() > 12) {
            yearDepreRate =
                    BigDecimal.valueOf(12).divide(useMonth, book.calcPrecision + 3, RoundingMode.HALF_UP);
        }
        BigDecimal leftAmount = BigDecimal.ONE;
        if (depreDaySegment.isDynamic()) {
            // The dynamic base here comes from getLeftAmount5, not getLeftAmount as in the other
            // dynamic branches.
            leftAmount = FinCardUtil.getLeftAmount5(finCard);
        } else {
            leftAmount = FinCardUtil.getLeftAmount2(finCard);
        }
        // Example: base 10000, rate 0.2, 31 days in a 365-day year gives 10000*0.2*31/365 = 169.86
        // at precision 2.
        BigDecimal result = leftAmount.multiply(yearDepreRate).multiply(depreDaySegment.getDayCount())
                .divide(depreDaySegment.getYearDayCount(), book.calcPrecision, RoundingMode.HALF_UP);
        depreCard.getLogger().log("compute520", depreDaySegment.isDynamic(), finCard, yearDepreRate, depreDaySegment,
                result);
        return result;
    }
}
