/*
 * Value calculations for financial cards, reading and writing fields through IObjWrapper, plus
 * residual-rate lookups from the asset policy. Net worth is original value minus accumulated
 * depreciation. Net amount is net worth minus impairment, so calcNetWorth must run before
 * calcNetAmount. Residual rates come from AssetPolicyHelper, matched to a category either by id or
 * by long number.
 */
package kd.fi.fa.business.calc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.finbd.policy.AssetPolicyEntryModel;
import kd.fi.fa.business.finbd.policy.AssetPolicyHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 财务卡片 价值计算
 */
public class FinCardValCalc {
    /**
     * Fields are left unchanged and null is returned when either input is missing. For example,
     * 10000 minus 2500 writes 7500 to networth.
     */
    public static BigDecimal calcNetWorth(IObjWrapper objWrapper){
        Object obj1 = objWrapper.getValue("originalval");
        Object obj2 = objWrapper.getValue("accumdepre");
        BigDecimal result = null;
        if (null != obj2 && null != obj1) {
            // 净值=原值-累计折旧
            result = ((BigDecimal) obj1).subtract((BigDecimal) obj2);
            objWrapper.setValue("networth", result.toString());
        }
        return result;
    }

    /**
     * Reads networth as calcNetWorth left it, so it uses stale or null data if that method has not
     * run.
     */
    public static BigDecimal calcNetAmount(IObjWrapper objWrapper){
        Object obj1 = objWrapper.getValue("networth");
        Object obj2 = objWrapper.getValue("decval");
        BigDecimal result = null;
        if (null != obj2 && null != obj1) {
            // 净额=净值-减值准备
            result = ((BigDecimal) obj1).subtract((BigDecimal) obj2);
            objWrapper.setValue("netamount", result.toString());
        }
        return result;
    }

    public static BigDecimal calcPreResidualVal(BigDecimal originalVal, BigDecimal netResidualValRate, DynamicObject currency){
        // Returns zero, not null, when either input is missing.
        BigDecimal preResidualVal =  BigDecimal.ZERO;
        // 预计残值=原值*净残值率
        if(originalVal != null && netResidualValRate != null){
            int precision = (currency == null) ? 2 : currency.getInt("amtprecision");
            // In this divide overload, 4 is the half-up rounding-mode constant and the product's
            // scale is kept. For example, 12345.67 times 5 is 61728.35, divided by 100 gives
            // 617.28, then rounded to the currency precision.
            preResidualVal = originalVal.multiply(netResidualValRate).divide(new BigDecimal("100"), 4 );
            preResidualVal = preResidualVal.setScale(precision, RoundingMode.HALF_UP);
        }
        return preResidualVal;
    }

    public static BigDecimal getCardNetResidualValRate(DynamicObject finCard){

        DynamicObject assetBookDO = finCard.getDynamicObject("assetbook");
        DynamicObject assetCatDO = finCard.getDynamicObject("assetcat");
        if (assetCatDO == null)
            return BigDecimal.ZERO;

        AssetPolicyEntryModel policyEntryModel = AssetPolicyHelper.getAssetPolicyEntryModelByBook(assetBookDO.getLong("id"), assetCatDO.getLong("id"));

        // Zero when no policy entry matches the book and category.
        return policyEntryModel == null? BigDecimal.ZERO:policyEntryModel.getResidualValueRate();

    }

    /***
     * 根据多条卡片，获取所有卡片最细一致匹配到的策略明细
     * @param finCards
     * @return
     */
    public static  Map<Long, BigDecimal> getCardNetResidualValRate(DynamicObject[] finCards){


        // Null or empty input returns an empty map.
        if ( finCards == null || finCards.length == 0) return new HashMap<Long, BigDecimal>(0);
        Set<Long> assetCatIdSet = new HashSet<>(finCards.length);
        long assetBookId = 0;
        for (DynamicObject finCard:finCards) {
            DynamicObject assetCat = finCard.getDynamicObject("assetcat");
            assetCatIdSet.add(assetCat.getLong("id"));
            // The book id is taken from the first card with a nonzero assetbook_id. Every card is
            // then matched against that single book's policy entries.
            if (assetBookId == 0)
                assetBookId = finCard.getLong("assetbook_id");

        }
        Map<String, AssetPolicyEntryModel> policyEntryModelMap = AssetPolicyHelper.loadPolicyAllEntryModelByBook(assetBookId);

        Map<Long, BigDecimal> result = new HashMap<>(finCards.length);

        // Category long numbers are queried in one batch by id, so duplicate categories are
        // matched only once.
        QFilter[] filters = new QFilter("id","in", assetCatIdSet).toArray();
        DynamicObjectCollection assetCates = QueryServiceHelper.query("fa_assetcategory", Fa.comma(new String[]{"id", "longnumber"}), filters);

        for (DynamicObject assetCate:assetCates) {
            AssetPolicyEntryModel policyEntryModel = AssetPolicyHelper.matchEntryModelByLongNumber(assetCate.getString("longnumber"), policyEntryModelMap);
            // Categories with no matching entry are absent from the map, not mapped to zero.
            if (policyEntryModel != null)
                result.put(assetCate.getLong("id"), policyEntryModel.getResidualValueRate());
        }
        return result;
    }

}
