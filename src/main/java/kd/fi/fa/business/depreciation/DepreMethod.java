/*
 * Base for depreciation methods: a subclass computes one month's local-currency depreciation for a
 * card and a segment. This class keeps the book, the method type code and an optional day segment.
 */
package kd.fi.fa.business.depreciation;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** 折旧方法 */
public abstract class DepreMethod {
    protected final DepreBook book;
    private String type;
    private DepreDaySegment depreDaySegment;
    /**
     * Type codes are compared as strings, e.g. getDepretimeEffective checks type against "5" and
     * "1".
     */
    public static final String AVE_USING_AGE = "7"; // 纯寿命平均法
    public static final String DOUBLE_SUBTRACT = "4"; // 双倍余额法
    public static final String TOTAL_YEAR = "6"; // 年限总和法
    public static final String WORKLOAD = "5"; // 工作量法
    public static final String TABLE = "1"; // 折旧表
    public static final String FORMULA = "2"; // 用户自定义公式
    public static final String SUBTRACT = "3"; // 余额递减
    public static final String DAYDEPRE = "51";// 日折旧
    public static final String DAYDEPRE_2 = "52";// 日折旧
    public static final Set<String> DAYDEPRE_SET = new HashSet<>(2);
    static{
        DAYDEPRE_SET.add(DAYDEPRE);
        DAYDEPRE_SET.add(DAYDEPRE_2);
    }
    
	/**
	 * 具体折旧计算 
	 * @param depreCard 折旧计算Card Model
	 * @param seg 期间
	 * @return 返回的为月折旧本币额
	 * 
	 */
	public abstract BigDecimal compute(DepreAlgoInter depreCard,DepreSegment seg);
	
	/**
	 * 带有扩展参数的模型折旧计算  
	 * @param depreCard 折旧计算Card Model
	 * @param seg 期间
	 * @param params 扩展参数
	 * @return 返回的为月折旧本币额
	 */
	public BigDecimal compute(DepreAlgoInter depreCard,DepreSegment seg,Map<String,Object> params){
        // Returns null unless a subclass overrides it, so callers of the parameterized form must
        // handle null.
        return null;
	}
	
	/**
	 * False only for the workload and table types; any other code, including the null type left by
	 * the one-argument constructor, gives true.
	 */
	public boolean getDepretimeEffective() {
		// 工作量法和折旧表法返回false
		if(WORKLOAD.equals(type) || TABLE.equals(type)) {
			return false;
		} else {
			return true;
		}
	}

	public String getDepreMethodType() {
		return type;
	}
	
    /**
     * Leaves type null, so getType and getDepreMethodType both return null.
     */
    public DepreMethod(DepreBook book) {
        this.book = book;
    }

    public DepreMethod(DepreBook book, String type) {
        this.book = book;
        this.type = type;
    }
    
    public String getType(){
    	return type;
    }

    public DepreDaySegment getDepreDaySegment() {
        return depreDaySegment;
    }

    public void setDepreDaySegment(DepreDaySegment depreDaySegment) {
        this.depreDaySegment = depreDaySegment;
    }
}
