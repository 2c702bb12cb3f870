/*
 * Describes a single-card depreciation calculator. Setters supply options such as dispatch date,
 * dynamic start date, initialization from the financial card and the business change list. depre()
 * performs the calculation, and getters expose whether depreciation applies, the cards, prediction
 * figures, the change text and the parameters for the database update. The RESULT_ constants are
 * string keys for result values, e.g. RESULT_TOTAL_PERIOD_COUNT is depredamount.
 * setClearPreBizDate is the only member with a default body, and that body does nothing, so an
 * implementation that does not override it ignores the date.
 */
package kd.fi.fa.business.depreciation;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Every method except setClearPreBizDate is abstract, so adding one here forces a change in every
 * implementation.
 */
public interface DepreAlgoInter {

    /**
     * 每月折旧额(本币)
     */
    String RESULT_MONTH_DEPRE = "monthdepre";
    /**
     * 每月折旧额比例
     */
    String RESULT_MONTH_RATE = "monthdeprerate";
    /**
     * 本期折旧额调整金额合计
     */
    String RESULT_MONTH_DEPRE_ADJUST = "monthDepre_adjust";
    /**
     * 总期间数量
     */
    String RESULT_TOTAL_PERIOD_COUNT = "depredamount";
    /**
     * 本年度累计已折旧期数
     */
    String RESULT_MONTH_PERIOD_COUNT = "addidepreamount";
    /**
     * 本期最终累计折旧额(本币)
     */
    String RESULT_ACCUMDEPRE = "accumdepre";
    /**
     * 本年累计已折旧额（本币）
     */
    String RESULT_ACCUMDEPRE_THISYEAR = "addupyeardepre";

    /**
     * 折旧计算
     */
    void depre();

    /**
     * 是否忽略剩余金额为0情况
     * @param ignoreDecVal
     */
    void setIgnoreDecVal(boolean ignoreDecVal);
    
    /**
     * 开始调度时间
     * @param dispatchDate
     */
    void setDispatchDate(Date dispatchDate);

    /**
     * 动态因素的起始日期
     * @param dynamicBeginDate
     */
    void setDynamicBeginDate(Date dynamicBeginDate);

    /**
     * 是否从财务卡片初始化
     * @param initDepreInfo
     */
    void setInitFromFinCard(boolean initDepreInfo);
    
    /**
     * 是否清空之前的折旧数据
     * @param clearPreDepre
     */
    void setClearPreDepre(boolean clearPreDepre);

    /**
     * 设置静态卡、动态卡变更集合
     * @param bizInfoLst
     */
    void setBizInfoLst(List<FaBizInfo> bizInfoLst);

    /**
     * 是否计提折旧
     * @return
     */
    boolean isNeedDepre();
    
    /**
     * 折旧账簿
     * @return
     */
    DepreBook getBook();
    
    /**
     * 实物资产卡片
     * @return
     */
    DynamicObject getRealCard();
    
    /**
     * 财务卡片
     * @return
     */
    DynamicObject getFinCard();
    
    /**
     * 最终预测的折旧额
     * @return
     */
    BigDecimal getPredictDepre();
    
    /**
     * 变更内容
     * @return
     */
    String getAlterStr();
    
    /**
     * 卡片编码
     * @return
     */
    String getCardNumber();
    
    /**
     * 更新DB的param
     * @return
     */
    Object[] getUpdateDBParam();
    
    /**
     * 是否清空初始化前的折旧数据
     * @return
     */
    boolean isClearPreDepre();

    /**
     * 是否需要预测信息
     * @return
     */
    boolean isNeedPredictData();
    
    /**
     * 初始化已提折旧所在年数
     * @return
     */
    BigDecimal getPreUseYear();
    
    /**
     * 已使用年数
     * @return
     */
    BigDecimal getUsedYear();
    
    /**
     * Returned as BigDecimal, like getUsedYear and getPreUseYear, so implementations are not
     * limited to whole numbers.
     */
    BigDecimal getPeriodNumber();
    
    /**
     * 获取当前折旧卡片的日志记录器
     * @return DepreLogger
     */
    DepreLogger getLogger();
    
    /**
     * 计提折旧时忽略资产使用状态
     * @param ignoreDataStatus
     */
    void setIgnoreUseStatus(boolean ignoreDataStatus);
    
    /**
     * 清空初始化前的变更业务日期
     * @param clearPreBizDate
     */
    default void setClearPreBizDate(final Date clearPreBizDate){
        
    }

    /**
     * 是否从财务卡片初始化
     */
    boolean isInitFromFinCard();
    
    /**
     * 设置财务卡片上的累计折旧金额
     * @param initAccumDepre
     */
    void setInitAccumDepre(BigDecimal initAccumDepre);

    /**
     * 设置开启动态因素时初始费用到折旧区间的补提累计折旧
     * @param bizperiodIdAccumDepre
     */
    void setBizperiodIdAccumDepre(final Map<Long,BigDecimal> bizperiodIdAccumDepre);
    
}
