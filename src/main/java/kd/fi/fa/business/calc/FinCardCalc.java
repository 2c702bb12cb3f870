/*
 * Financial card value helpers. Several of them pass straight through to FinCardValCalc, and
 * others read and write values through IObjWrapper, always as strings. They cover the expected
 * residual value, the currency rate against the asset book's base currency, and the purchase and
 * base original values. They also pick the depreciation-policy entry whose asset category long
 * number is the longest prefix of the card category's long number. The setters depend on order:
 * currencyrate and originalamount must be present before setPurOriginalValue runs.
 */
package kd.fi.fa.business.calc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Map;
import java.util.Optional;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.fa.business.dao.factory.FaAssetBookDaoFactory;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.sdk.annotation.SdkDeprecated;

@Deprecated
public class FinCardCalc {

	public static BigDecimal setNetWorth(IObjWrapper objWrapper) {
		return FinCardValCalc.calcNetWorth(objWrapper);
	}

	/**
	 * When the card has no rate or a zero rate, the rate is looked up from the policy instead. The
	 * result is written to preresidualval and is null when either input is missing.
	 */
	public static BigDecimal setPreResidualVal(IObjWrapper objWrapper, boolean isNeeQuery, DynamicObject currency) {

		BigDecimal result = null;
		DynamicObject dynObj = objWrapper.getDynamicObject();
		BigDecimal originalVal = dynObj.getBigDecimal("originalval");
		BigDecimal netResidualValRate = dynObj.getBigDecimal("netresidualvalrate");

		if (netResidualValRate == null || BigDecimal.ZERO.compareTo(netResidualValRate) == 0)
			netResidualValRate = getNetResidualValRate(dynObj, isNeeQuery);

		// Without a currency, two decimal places are used.
		int currencyAmtprecision = currency == null ? 2 : currency.getInt("amtprecision");

		if (netResidualValRate != null && null != originalVal) {

			// 净残值=原值* 净残值率/100
			result = originalVal.multiply(netResidualValRate).divide(new BigDecimal(100));
			// For example, original value 2000.00 times rate 5 divided by 100 gives 100.00, which is
			// then rounded half-up to the currency precision.
			result = result.setScale(currencyAmtprecision, RoundingMode.HALF_UP);// 四舍五入
			objWrapper.setValue("preresidualval", result.toString());
		}
		return result;
	}

	public static BigDecimal calcPreResidualVal(BigDecimal originalVal, BigDecimal netResidualValRate, DynamicObject currency){

		return FinCardValCalc.calcPreResidualVal(originalVal, netResidualValRate,  currency);
	}

    public static Map<Long, BigDecimal> getNetResidualValRate(DynamicObject[] finCards) {

		return FinCardValCalc.getCardNetResidualValRate(finCards);
}
	public static BigDecimal getPreResidualVal(DynamicObject assetBook, DynamicObject assetCat,
			DynamicObject currency, BigDecimal originalVal) {

		BigDecimal result = null;
		// Returns null, not zero, when there is no currency.
		if (currency == null)
			return null;
		BigDecimal netResidualValRate = getNetResidualValRate(assetBook, assetCat);
		int currencyAmtprecision = currency.getInt("amtprecision");

		if (netResidualValRate != null && null != originalVal) {
			// 预计残值=原值*净残值率/100
			result = originalVal.multiply(netResidualValRate).divide(new BigDecimal(100), 4);
			result = result.setScale(currencyAmtprecision, RoundingMode.HALF_UP);// 四舍五入
		}
		return result;
	}

	@SdkDeprecated
	public static BigDecimal getNetResidualValRate(DynamicObject dynObj, boolean isNeedQuery) {

		return FinCardValCalc.getCardNetResidualValRate(dynObj);
	}

	public static BigDecimal getNetResidualValRate(DynamicObject assetBook, DynamicObject assetCat) {
		// A missing book or category gives zero. A book and category with no policy give null.
		if (assetBook == null || assetCat == null)
			return BigDecimal.ZERO;

		DynamicObject assetPolicy = AssetPolicyUtil.getByBookAndCat(assetBook.getPkValue(), assetCat.getPkValue());
		return assetPolicy == null ? null : assetPolicy.getBigDecimal("netresidualvalrate");
	}

	/**
	 * 计算净残值率
	 * 
	 * @param finObj
	 * @param longnumberMap               assetcatid,assetcatlongnumber
	 * @param bookIdAndassetPolicyIdCache bookid,policyid
	 * @param depresystemCache            policyId｜deprepolicyentry
	 * @return
	 */
	public static BigDecimal getNetResidualValRate(DynamicObject finObj, Map<String, String> longnumberMap,
												   Map<String, String> bookIdAndassetPolicyIdCache, Map<String, DynamicObjectCollection> depresystemCache) {
		// 净残值率：净残值率= 最细一致性匹配，取折旧策略中的净残值率
		DynamicObject assetBookDO = finObj.getDynamicObject("assetbook");
		DynamicObject assetCatDO = finObj.getDynamicObject("assetcat");
		// Zero is returned when the card has no category or its long number is not in the map.
		if (assetCatDO == null)
			return BigDecimal.ZERO;
		String cateLongNumber = longnumberMap.get(assetCatDO.getString("id"));
		if (cateLongNumber == null)
			return BigDecimal.ZERO;
		// The policy id is found through the book's primary key as a string, and the policy's
		// entries through that id.
		String policyId = bookIdAndassetPolicyIdCache.get(String.valueOf(assetBookDO.getPkValue()));
		DynamicObjectCollection entrysDOC = depresystemCache.get(policyId);
		// Keeps the entries whose category long number is a prefix of the card's and reduces them
		// to the longest one. On equal length the later entry wins. For example, prefixes of
		// length 2 and 5 resolve to the length-5 entry.
		Optional<DynamicObject> entryOp = entrysDOC.stream()
				.filter(v -> cateLongNumber.indexOf(v.getString("assetcat.longnumber")) == 0).reduce((u, v) -> {
					int len_u = u.getString("assetcat.longnumber").length();
					int len_v = v.getString("assetcat.longnumber").length();
					return len_u > len_v ? u : v;
				});
		// null when no entry's category is a prefix of the card's.
		return entryOp.map(dynamicObject -> dynamicObject.getBigDecimal("netresidualvalrate")).orElse(null);
	}

	public static BigDecimal setNetAmount(IObjWrapper objWrapper) {

		return FinCardValCalc.calcNetAmount(objWrapper);
	}

	/**
	 * Returns true only when the card currency equals the base currency, compared by number, and
	 * the rate is then set to 1. With different currencies the looked-up rate is written and false
	 * is returned. If either currency is missing, nothing is written. assetbook must not be null.
	 */
	public static boolean setCurrencyRate(IObjWrapper objWrapper) {
		DynamicObject dynObj = objWrapper.getDynamicObject();

		DynamicObject currency = dynObj.getDynamicObject("currency");
		DynamicObject assetBook = dynObj.getDynamicObject("assetbook");
		DynamicObject exchangetable = assetBook.getDynamicObject("exchangetable");
		DynamicObject baseCurrency = FaAssetBookDaoFactory.getInstance()
				.queryCurrencyByBook(assetBook.getPkValue());
		boolean result = false;
		if (null != currency && null != baseCurrency) {
			if (currency.getString("number").equals(baseCurrency.getString("number"))) {

				objWrapper.setValue("currencyrate", (new BigDecimal(1)).toString());
				result = true;

			} else {

				// Converts from the card currency to the book's base currency, using the book's
				// exchange table and the finaccountdate value.
				Object exchangeRateValue = getExchangeRate(exchangetable, baseCurrency, currency,
						(Date) objWrapper.getValue("finaccountdate"));

				objWrapper.setValue("currencyrate", exchangeRateValue);
			}
		}
		return result;
	}

	/**
	 * 源币种转换到目标币种的汇率
	 *
	 * @param exchangetable
	 * @param destCurrency
	 * @param srcCurrency
	 * @param date
	 * @return
	 */
	private static Object getExchangeRate(DynamicObject exchangetable, DynamicObject destCurrency,
			DynamicObject srcCurrency, Date date) {
		// Primary keys are cast to Long, so each currency and the table must have Long keys.
		Long sourceCurrencyID = (Long) srcCurrency.getPkValue();
		Long targetCurrencyID = (Long) destCurrency.getPkValue();
		Long exchangeTableID = (Long) exchangetable.getPkValue();

		return BaseDataServiceHelper.getExchangeRate(exchangeTableID, sourceCurrencyID, targetCurrencyID, date);
	}

	/**
	 * 采购原值 原币种
	 *
	 * @param objWrapper
	 * @return
	 */
	public static BigDecimal setPurOriginalValue(IObjWrapper objWrapper) {

		Object obj1 = objWrapper.getValue("currencyrate");
		Object obj2 = objWrapper.getValue("originalamount");
		BigDecimal result = null;
		if (null != obj2 && null != obj1) {

			// Both values must be BigDecimal. For example, rate 7.1 times amount 100 gives 710.0,
			// which is written as originalval.
			result = ((BigDecimal) obj1).multiply((BigDecimal) obj2);
			objWrapper.setValue("originalval", result.toString());
		}
		return result;
	}

	/**
	 * 原值 本位币（采购原值，调整而来）
	 *
	 * @param objWrapper
	 * @return
	 */
	public static BigDecimal setOriginalVal(IObjWrapper objWrapper) {
		Object obj2 = objWrapper.getValue("puroriginalval");
		Object obj1 = objWrapper.getValue("originalval");
		BigDecimal result = null;
		// compareTo treats 0 and 0.00 alike, so any zero originalval is replaced by
		// puroriginalval. A nonzero originalval is left as it is and null is returned.
		if (null != obj2 && (obj1 == null || BigDecimal.ZERO.compareTo((BigDecimal) obj1) == 0)) {

			result = (BigDecimal) obj2;
			objWrapper.setValue("originalval", result.toString());
		}
		return result;
	}

	public static DynamicObject getAssetPolicyEntryByBook(long depresystemId, DynamicObject assetCat) {


		// The depreciation system is loaded once per thread and cached under its id alone.
		DynamicObject deprePolicy = (DynamicObject)ThreadCache.get(depresystemId, () -> {
			DynamicObject _tmp = BusinessDataServiceHelper.loadSingle(depresystemId, EntityMetadataCache.getDataEntityType("fa_depresystem"));
			return _tmp;
		});

		String cardAssetCatLongNumber=assetCat.getString("longnumber");
		DynamicObjectCollection entrysDOC = deprePolicy.getDynamicObjectCollection("assetpolicy_entry");
		DynamicObject selectedRow = null;
		// Starting bound for the smallest length difference. A prefix row is taken only if its
		// extra length is below the current bound.
		int index = 999;

		for (int i = 0; i < entrysDOC.size(); i++) {
			DynamicObject wholeRow = entrysDOC.get(i);
			DynamicObject rowAssetCat = (DynamicObject) wholeRow.get("assetcat");
			String rowAssetCatNumber = rowAssetCat.getString("longnumber");
			if (cardAssetCatLongNumber.indexOf(rowAssetCatNumber) == 0) {

				int differenceLength = cardAssetCatLongNumber.length() - rowAssetCatNumber.length();

				// An exact category match ends the search at once.
				if (differenceLength == 0) {

					selectedRow = wholeRow;
					break;
				} else {
					// Strict less-than, so among prefix rows with the same difference the first
					// row stays selected.
					if (differenceLength < index) {

						index = differenceLength;
						selectedRow = wholeRow;
					}
				}
			}
		}
		return selectedRow;
	}

}
