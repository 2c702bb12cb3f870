/*
 * Keys for the depreciation method entity: header fields, plus two entries that hold rates by year
 * number and by period number. The custom formula key sits beside TYPE on the header.
 */
package kd.fi.fa.business.constants;

/**
 * 折旧方法——基础信息
 *
 */
public class FaDepreMethod {
    public static final String ENTITYNAME = "fa_depremethod";
    public static final String TYPE = "type"; //类型
    public static final String NUMBER = "number"; //编码
    public static final String CUSTOM_FORMULA = "customformula"; //自定义公式
    /**
     * ENTRY_YEAR is declared with YEARNUMBER and YEARDEPRERATE, and ENTRY_PERIOD with PERIODNUMBER
     * and PERIODDEPRERATE. Keep each row key with its own entry.
     */
    public static final String ENTRY_YEAR = "entry_year";
    public static final String YEARNUMBER = "yearnumber";
    public static final String YEARDEPRERATE = "yeardeprerate"; // 年折旧率
    public static final String ENTRY_PERIOD = "entry_period";
    public static final String PERIODNUMBER = "periodnumber";
    public static final String PERIODDEPRERATE = "perioddeprerate"; //期间折旧率
    public static final String ISSYSTEM = "issystem";
}
