/*
 * Builds a readable trace of a depreciation calculation as a tree of labelled entries, and can
 * render that tree as JSON-like text. begin() adds a child list under the current node and pushes
 * it onto a stack. end() pops back to the parent. Every _log call appends a label/value Tuple to
 * whichever list is on top, so begin and end calls must be balanced. Callers reach the private
 * formatting methods through log(name, args...) by reflection; each one unpacks positional
 * arguments, reads a fin card or the book, and writes localized labels with the worked formula.
 * getResult and toJson both read the root list at the bottom of the stack.
 */
package kd.fi.fa.business.depreciation;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;

/**
 * log() looks methods up with getClass().getDeclaredMethod, which sees only methods declared on
 * the runtime class itself. A subclass would therefore not find the private formatters below
 * unless it redeclared them.
 */
public class DepreLogger4Analyze extends DepreLogger{
    /**
     * Supplies calcPrecision and getYearPeriodCount, which compute200 and compute300 use to round
     * and split yearly amounts into periods.
     */
    private final DepreBook book;
    /**
     * Maps begin() keys to localized section titles. A key that is not in this map is used as the
     * title exactly as given.
     */
    private final Map<String,String> beginMsg =new HashMap<>();
    /**
     * The bottom element is the root list that getResult returns, and the top element is where new
     * entries go. Balanced begin/end pairs never pop the root.
     */
    private final Stack<List<Tuple<String, Object>>> stack;

    public DepreLogger4Analyze(DepreBook book){
        // The section titles are loaded once per logger instance, when it is constructed.
        beginMsg.put("reverseFutureBiz",ResManager.loadKDString("倒算未来发生的业务", "DepreLogger4Analyze_0", "fi-fa-business"));
        beginMsg.put("reverseAdjustBiz",ResManager.loadKDString("倒算在调整期间制单的业务", "DepreLogger4Analyze_1", "fi-fa-business"));
        beginMsg.put("reverseCurDepre", ResManager.loadKDString("倒算本期已经提的折旧", "DepreLogger4Analyze_2", "fi-fa-business"));
        beginMsg.put("reverseBakDepre", ResManager.loadKDString("倒算备份卡片已经提的折旧", "DepreLogger4Analyze_3", "fi-fa-business"));
        beginMsg.put("allClearNoReverse", ResManager.loadKDString("完全清理，无需倒算", "DepreLogger4Analyze_4", "fi-fa-business"));
        beginMsg.put("traceAdjust", ResManager.loadKDString("追溯调整", "DepreLogger4Analyze_5", "fi-fa-business"));
        beginMsg.put("beginDepreSegs", ResManager.loadKDString("分段计算", "DepreLogger4Analyze_6", "fi-fa-business"));
        beginMsg.put("updateBiz",ResManager.loadKDString("更新业务", "DepreLogger4Analyze_7", "fi-fa-business"));
        beginMsg.put("addPartClear",ResManager.loadKDString("清理计提，补加部分清理价值","DepreLogger4Analyze_8", "fi-fa-business"));
        beginMsg.put("deductPartClear",ResManager.loadKDString("清理计提,计算完毕后，重新减去部分清理价值","DepreLogger4Analyze_9", "fi-fa-business"));
        // The root list is pushed before any logging so that peek() always has a target. If end()
        // is called more times than begin(), the root is removed and the next log or begin finds
        // an empty stack.
        this.stack= new Stack<>();
        stack.push(new LinkedList<>());

        this.book = book;
    }

    /**
     * Registers the new sub-list in the parent as the Tuple's value before pushing it. Later _log
     * calls then fill a list that is already attached to the tree, and nothing needs to be copied
     * at end(). A null label becomes "NULL".
     */
    private void _begin(String msg){
        if(msg==null) msg="NULL";
        List<Tuple<String, Object>> subLst = new LinkedList<>();
        stack.peek().add(new Tuple<>(msg,subLst));
        stack.push(subLst);
    }

    /**
     * Adds a leaf entry to the innermost open section. The value keeps its own type until _toJson
     * turns it into text.
     */
    private void _log(String msg, Object value){
        if(msg==null) msg="NULL";
        stack.peek().add(new Tuple<>(msg,value));
    }
    /**
     * Formats the values into one string first, so the entry is stored as a String leaf.
     */
    private void _log(String msg,String fmt,Object...value){
        _log(msg,String.format(fmt,value));
    }

    @Override
    public void begin(String msg) {
        // Translates known keys into titles. For example, begin("traceAdjust") opens a section
        // under its localized title, while begin("myStep") opens a section titled "myStep".
        String msg2 = beginMsg.get(msg);
        if(msg2==null)msg2=msg;
        _begin(msg2);
    }

    @Override
    public void end() {
        // Closes only the innermost section. Its entries stay attached to the parent through the
        // Tuple that _begin created.
        stack.pop();
    }

    @Override
    public List<Tuple<String, Object>> getResult() {
        // Returns the live root list, not a snapshot, so anything logged after this call also
        // appears in the returned list.
        return stack.get(0);
    }

    @Override
    public String toJson() {
        return _toJson(stack.get(0));
    }

    /**
     * Recurses over the tree. A list becomes braces around its children joined by commas. A Tuple
     * holding a list becomes "label":{...}. Every other Tuple becomes "label": "text". For
     * example, [("a","x"),("b",[("c",1)])] renders as {"a": "x","b":{"c": "1"}}. Labels and values
     * are escaped as JSON string content.
     */
    public String _toJson(Object obj) {
        String str ;
        if(obj instanceof Tuple){
            Tuple<String,Object> tuple =(Tuple) obj;
            String msg = tuple.item1;
            Object value = tuple.item2;
            if(value instanceof List){
                // A nested section is emitted without quotes around its value, so it appears as an
                // object.
                return String.format("%s:%s",JSON.toJSONString(msg),_toJson(value));
            }else if(value instanceof String || value instanceof Boolean){
                return String.format("%s: %s",JSON.toJSONString(msg),JSON.toJSONString(String.valueOf(value)));
            }else if(value instanceof Date){
                // Dates use the shared formatter from Fa.getTF() rather than Date.toString().
                return String.format("%s: %s",JSON.toJSONString(msg),JSON.toJSONString(Fa.getTF().format((Date) value)));
            }else {
                // Numbers and any other objects are quoted via toString(), so a leaf value must
                // not be null when rendering.
                return String.format("%s: %s",JSON.toJSONString(msg),JSON.toJSONString(value.toString()));
            }
        }else{
            // Anything that is not a Tuple is assumed to be a list, which is true for the root and
            // for section values.
            List lst = (List) obj;
            StringBuilder buf = new StringBuilder("{");
            for (Object value : lst) {
                buf.append(_toJson(value)).append(",");
            }
            // Drops the trailing comma when there was at least one child. An empty list leaves
            // only "{" in the buffer and becomes "{}".
            if(buf.length()>1) str= buf.substring(0,buf.length()-1)+"}";
            else str=buf.append("}").toString();
            return str;
        }
    }

    @Override
    public void log(String method, Object value){
        try {
            // A null value throws inside the try block from value.getClass() and is rethrown
            // wrapped, like any other lookup failure.
            Method m = getClass().getDeclaredMethod(method, value.getClass());
            // The invoking code is in this same class, so calling the private method by reflection
            // passes Java's access check.
            m.invoke(this,value);
        } catch (Exception e) {
            // A missing method, a wrong argument type, and an exception thrown inside the
            // formatter all surface as an unchecked RuntimeException, so a logging mistake stops
            // the calculation.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void log(String method, Object... value) {
        try {
            Method m = getClass().getDeclaredMethod(method, value.getClass());
            // Wraps the array in another array so that invoke passes it as the single varargs
            // parameter instead of spreading its elements into separate parameters.
            m.invoke(this,new Object[]{value});
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reached through the single-argument log, so the id must arrive as a boxed Long.
     */
    private void addDepreRuleId(Long ruleId){
        _log(ResManager.loadKDString("新增计提规则", "DepreLogger4Analyze_75", "fi-fa-business"), toRuleName(ruleId));
    }

    private void clearDepreRuleId(Long ruleId){
        _log(ResManager.loadKDString("清理计提规则", "DepreLogger4Analyze_76", "fi-fa-business"), toRuleName(ruleId));
    }

    /**
     * Six fixed rule ids each map to a localized rule label. Any other id is shown as its decimal
     * text; for example, 42 becomes "42".
     */
    private String toRuleName(long ruleId) {
        if(ruleId == 2395831696676477952L){
            return ResManager.loadKDString("清理当日计提", "DepreLogger4Analyze_80", "fi-fa-business");
        }else if(ruleId == 2395831616070219776L){
            return ResManager.loadKDString("清理当月计提", "DepreLogger4Analyze_81", "fi-fa-business");
        }else if(ruleId == 2395831519928507392L) {
            return ResManager.loadKDString("清理上月计提", "DepreLogger4Analyze_82", "fi-fa-business");
        }else if(ruleId == 2395831382766254080L) {
            return ResManager.loadKDString("新增当日计提", "DepreLogger4Analyze_77", "fi-fa-business");
        }else if(ruleId == 2395830650767931392L) {
            return ResManager.loadKDString("新增当月计提", "DepreLogger4Analyze_78", "fi-fa-business");
        }else if(ruleId == 2395831270073818112L) {
            return ResManager.loadKDString("新增次月计提", "DepreLogger4Analyze_79", "fi-fa-business");
        }
        return String.valueOf(ruleId);
    }

    private void doubleSubYearSegmentList(String yearSegmentListStr){
        _log(ResManager.loadKDString("双倍余额年分段数据", "DepreLogger4Analyze_68", "fi-fa-business"), yearSegmentListStr);
    }

    /**
     * Uses the card's own trace list as the value, so _toJson renders the card's steps as a nested
     * object under a label built from the asset number.
     */
    private void assetNumber(DepreCard depreCard){
        _log(String.format(ResManager.loadKDString("资产编码: %s", "DepreLogger4Analyze_11", "fi-fa-business"),depreCard.getFinCard().getString("number")),depreCard.getLogger().getResult());
    }

    /**
     * A separate method is needed for DayDepreCard because reflective lookup matches the exact
     * runtime class. It produces the same output for day-based cards.
     */
    private void assetNumber4Day(DayDepreCard depreCard){
        _log(String.format(ResManager.loadKDString("资产编码: %s", "DepreLogger4Analyze_11", "fi-fa-business"),depreCard.getFinCard().getString("number")),depreCard.getLogger().getResult());
    }

    private void queryBakCard(DynamicObject periodOfBak){
        _log(ResManager.loadKDString("查询此期间的备份卡片", "DepreLogger4Analyze_12", "fi-fa-business"), periodOfBak.getString("number"));
    }

    private void printSegFinInfo(DynamicObject finCard){
        BigDecimal accumDepre = finCard.getBigDecimal("accumdepre");
        _log(ResManager.loadKDString("累计折旧", "DepreLogger4Analyze_23", "fi-fa-business"),accumDepre);
    }

    /**
     * Expects five BigDecimals in this order: opening accumulated depreciation, clear rate,
     * depreciation quota for the cleared part, cleared accumulated depreciation, and cleared
     * depreciated life. They all share one type, so a wrong order produces mislabelled values
     * rather than an exception.
     */
    private void preDepre4Clean(Object... args){
        int i=0;
        BigDecimal initAccumDepre = (BigDecimal) args[i++];
        BigDecimal clearRate = (BigDecimal) args[i++];
        BigDecimal monthDepre = (BigDecimal) args[i++];
        BigDecimal clrAccumDepre = (BigDecimal) args[i++];
        BigDecimal clrDepredAmount = (BigDecimal) args[i++];
        _log(ResManager.loadKDString("期初累计折旧", "DepreLogger4Analyze_13", "fi-fa-business"),initAccumDepre);
        _log(ResManager.loadKDString("清理比率", "DepreLogger4Analyze_14", "fi-fa-business"),clearRate);
        _log(ResManager.loadKDString("清理部分价值计提额度", "DepreLogger4Analyze_15", "fi-fa-business"),monthDepre);
        _log(ResManager.loadKDString("清理累计折旧", "DepreLogger4Analyze_16", "fi-fa-business"),clrAccumDepre);
        _log(ResManager.loadKDString("清理已折旧寿命", "DepreLogger4Analyze_17", "fi-fa-business"),clrDepredAmount);
    }


    /**
     * Expects the business record and then a boolean. When forward is true the new value is shown,
     * otherwise the old value. Real-card fields are labelled with a "realcard." prefix.
     */
    private void updateCard(Object... args){
        int i=0;
        FaBizInfo biz = (FaBizInfo) args[i++];
        boolean forward = (boolean) args[i++];
        Object value = formatValue(forward?biz.getNewValue():biz.getOldValue());
        if(biz.isRealCardField()){
            _log(ResManager.loadKDString("值更新", "DepreLogger4Analyze_18", "fi-fa-business"),
                    String.format(ResManager.loadKDString("字段 realcard.%1$s 更新为 %2$s", "DepreLogger4Analyze_19", "fi-fa-business"),biz.getField(),value));
        }else{
            _log(ResManager.loadKDString("值更新", "DepreLogger4Analyze_18", "fi-fa-business"),
                    String.format(ResManager.loadKDString("字段 %1$s 更新为 %2$s", "DepreLogger4Analyze_20", "fi-fa-business"),biz.getField(),value));
        }
    }

    /**
     * Dates are shown as yyyy-MM-dd. Other values pass through unchanged. A new SimpleDateFormat
     * is created on each call because that class is not thread-safe.
     */
    private static Object formatValue(Object value){
        if(value instanceof Date){
            return new SimpleDateFormat("yyyy-MM-dd").format((Date)value);
        }
        return value;
    }

    /**
     * Expects the field name, then the BigDecimal amount added to that field.
     */
    private void addValue(Object... args){
        int i=0;
        String field = (String) args[i++];
        BigDecimal diffValue = (BigDecimal) args[i++];
        _log(ResManager.loadKDString("加法更新", "DepreLogger4Analyze_21", "fi-fa-business"),
                String.format(ResManager.loadKDString("字段 %1$s 增加 %2$s", "DepreLogger4Analyze_22", "fi-fa-business"),field,diffValue));
    }


    /**
     * Argument order is the card, accumulated depreciation before the run, restart added
     * depreciation, restart depreciation amount, and historical added depreciation. All other
     * figures are read from the fin card after the calculation.
     */
    private void depreResult(Object... args){
        int i=0;
        DepreAlgoInter depreCard = (DepreAlgoInter) args[i++];
        BigDecimal accumDepreBeforeDepre = (BigDecimal) args[i++];
        BigDecimal accumDepre = depreCard.getFinCard().getBigDecimal("accumdepre");
        BigDecimal monthDepre = depreCard.getFinCard().getBigDecimal("monthdepre");
        BigDecimal restartaddeddepre = (BigDecimal) args[i++];
        BigDecimal restartdepreamount = (BigDecimal) args[i++];
        BigDecimal hisadddepreamt = (BigDecimal) args[i++];

        _log(ResManager.loadKDString("累计折旧", "DepreLogger4Analyze_23", "fi-fa-business"),accumDepre);
        _log(ResManager.loadKDString("已折旧寿命", "DepreLogger4Analyze_24", "fi-fa-business"),depreCard.getFinCard().getBigDecimal("depredamount"));
        _log(ResManager.loadKDString("本年累计折旧", "DepreLogger4Analyze_25", "fi-fa-business"),depreCard.getFinCard().getBigDecimal("addupyeardepre"));
        _log(ResManager.loadKDString("重启补提折旧额","DepreLogger4Analyze_83", "fi-fa-business"),restartaddeddepre);
        // The right-hand side is the monthdepre stored on the card, not a value recomputed here.
        // For example, with 1200 after, 1000 before and 50 restart, the line ends "=250" only if
        // the card actually holds 250.
        _log(ResManager.loadKDString("期折旧额", "DepreLogger4Analyze_26", "fi-fa-business"),
                String.format(ResManager.loadKDString("累计折旧-计提前的累计折旧+重启补提折旧额=%1$s-%2$s+%3$s=%4$s", "DepreLogger4Analyze_27", "fi-fa-business"),accumDepre,accumDepreBeforeDepre,restartaddeddepre, monthDepre));
        _log(ResManager.loadKDString("期折旧率", "DepreLogger4Analyze_28", "fi-fa-business"),depreCard.getFinCard().getBigDecimal("monthdeprerate"));
        _log(ResManager.loadKDString("本期折旧寿命", "DepreLogger4Analyze_31", "fi-fa-business"),depreCard.getFinCard().getBigDecimal("addidepreamount"));
        _log(ResManager.loadKDString("历史补提折旧额", "DepreLogger4Analyze_72", "fi-fa-business"),hisadddepreamt);
        _log(ResManager.loadKDString("净值", "DepreLogger4Analyze_32", "fi-fa-business"),depreCard.getFinCard().getBigDecimal("networth"));
        _log(ResManager.loadKDString("净额", "DepreLogger4Analyze_33", "fi-fa-business"),depreCard.getFinCard().getBigDecimal("netamount"));
        // Adds a fixed note when the card reports that no depreciation is needed. The placeholder
        // value keeps the entry a leaf.
        if(!depreCard.isNeedDepre()){
            _log(ResManager.loadKDString("计算后的期折旧额和已折旧寿命都和计算前一样，判定为无需折旧", "DepreLogger4Analyze_34", "fi-fa-business"),ResManager.loadKDString("略", "DepreLogger4Analyze_35", "fi-fa-business"));
        }
    }

    private void allClearNoReverse(){
        _log(ResManager.loadKDString("完全清理，无需倒算", "DepreLogger4Analyze_4", "fi-fa-business"), ResManager.loadKDString("略", "DepreLogger4Analyze_35", "fi-fa-business"));
    }

    /**
     * Expects accumulated depreciation, year-to-date depreciation, and depreciated life, all as of
     * before the run, in that order.
     */
    private void depreInfoBeforeRunDepre(Object... args){
        int i=0;
        BigDecimal accumDepreBeforeDepre = (BigDecimal) args[i++];
        BigDecimal addupYearDepre = (BigDecimal) args[i++];
        BigDecimal curPeriodBeginDepredAmount = (BigDecimal) args[i++];
        _log(ResManager.loadKDString("计提前累计折旧", "DepreLogger4Analyze_36", "fi-fa-business"),accumDepreBeforeDepre);
        _log(ResManager.loadKDString("计提前本年累计折旧", "DepreLogger4Analyze_37", "fi-fa-business"),addupYearDepre);
        _log(ResManager.loadKDString("计提前已折旧寿命", "DepreLogger4Analyze_38", "fi-fa-business"),curPeriodBeginDepredAmount);
    }
    /**
     * Shares its name with the "beginDepreSegs" section key. begin("beginDepreSegs") opens the
     * section, while log("beginDepreSegs", finCard) records the starting values.
     */
    private void beginDepreSegs(DynamicObject finCard){
        _log(ResManager.loadKDString("开始累计折旧", "DepreLogger4Analyze_39", "fi-fa-business"),finCard.getBigDecimal("accumDepre"));
        _log(ResManager.loadKDString("开始已折旧寿命", "DepreLogger4Analyze_40", "fi-fa-business"), finCard.getBigDecimal("depredAmount"));
    }


    /**
     * Expects a boolean, the fin card, and the result. The dynamic form spreads the remaining net
     * amount over the remaining life; the static form spreads original value less residual value
     * over the whole life.
     */
    private void compute100(Object... args) {
        int i = 0;
        boolean dynamic = (boolean) args[i++];
        DynamicObject finCard = (DynamicObject) args[i++];
        BigDecimal result = (BigDecimal) args[i++];
        String expr;
        if (dynamic) {
            expr = "(originalVal-accumDepre-decVal-preResidualVal)/(preUsingAmount-depredAmount)";
        } else {
            expr = "(originalVal-preResidualVal)/preUsingAmount";
        }
        _log(ResManager.loadKDString("计算过程", "DepreLogger4Analyze_41", "fi-fa-business"),
                convertExpress(expr, finCard, result));
    }

    /**
     * The first arguments are reused for the rate formula through compute100, which reads only
     * positions 0 to 2. The daily amount, day count and result are taken from the last three
     * positions, counted from the end of the array.
     */
    private void compute500(Object... args){
        compute100(args);
        int i = args.length;
        // For example, with six arguments, positions 3, 4 and 5 give 12.5 * 30 = 375 in the logged
        // line.
        BigDecimal dayDepreAmt = (BigDecimal) args[i-3];
        BigDecimal dayCount = (BigDecimal) args[i-2];
        BigDecimal result = (BigDecimal) args[i-1];

        _log(ResManager.loadKDString("计算过程", "DepreLogger4Analyze_41", "fi-fa-business"),
                String.format(ResManager.loadKDString("折旧额 = 每日折旧额 * 天数 = %1$s * %2$s = %3$s。", "DepreLogger4Analyze_69", "fi-fa-business"),dayDepreAmt,dayCount,result));

    }

    /**
     * Produces the same formula three ways: with display names, with current card values, and with
     * the result. For example, "(originalVal-preResidualVal)/preUsingAmount" with values 1000, 50
     * and 60 yields "... = (1000-50)/60 = <result>".
     */
    private String convertExpress(String expr, DynamicObject finCard, BigDecimal result, Object... args) {
        DynamicObjectType type = finCard.getDynamicObjectType();
        String regex = "(\\w+|\\$\\d+)";
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(expr);
        String aliasExpr = expr;
        String valueExpr = expr;
        int i = 0;
        while (matcher.find()) {
            String propName = matcher.group();
            if (propName.startsWith("$")) {
                //需要加工处理，暂不实现
                continue;
            } else {
                // Every identifier in the expression must be a property of the card's type, and
                // its value must be non-null. String.replace substitutes every occurrence of the
                // identifier at once.
                aliasExpr = aliasExpr.replace(propName, type.getProperty(propName).getDisplayName().getLocaleValue());
                valueExpr = valueExpr.replace(propName, finCard.get(propName).toString());
            }
        }
        // The result is passed in and only appended here; this method does no arithmetic.
        return aliasExpr + " = " + valueExpr + " = " + result;
    }

    /**
     * Codes 1 to 5 each log a stop reason. Any other code logs nothing. The Integer is unboxed for
     * the comparisons, so it must not be null.
     */
    private void stopDepre(Integer type) {
        String msg = ResManager.loadKDString("停止计提", "DepreLogger4Analyze_42", "fi-fa-business");
        if(type==1)
            _log(msg, ResManager.loadKDString("没有剩余可提寿命", "DepreLogger4Analyze_43", "fi-fa-business"));

        else if(type==2)
            _log(msg, ResManager.loadKDString("没有剩余可提金额", "DepreLogger4Analyze_44", "fi-fa-business"));
        else if(type==3)
            _log(msg, ResManager.loadKDString("分段比率为0", "DepreLogger4Analyze_45", "fi-fa-business"));
        else if(type==4)
            _log(msg, ResManager.loadKDString("使用状态为不提折旧", "DepreLogger4Analyze_46", "fi-fa-business"));
        else if(type==5)
            _log(msg, ResManager.loadKDString("资产政策设置为不提折旧", "DepreLogger4Analyze_47", "fi-fa-business"));
    }
    private void extractAllLeftValue(BigDecimal leftValueToDepre) {
        _log(ResManager.loadKDString("全部提取剩余价值", "DepreLogger4Analyze_48", "fi-fa-business"), leftValueToDepre);
    }

    /**
     * %d needs an integral argument, which the Integer segment index provides.
     */
    private void stopDepre_noDepreMethod(Integer segIndex){
        String msg = ResManager.loadKDString("停止计提", "DepreLogger4Analyze_42", "fi-fa-business");
        _log(msg, String.format(ResManager.loadKDString("第%d期折旧方法为空，跳过计提", "DepreLogger4Analyze_84", "fi-fa-business"), segIndex));
    }


    /**
     * Recomputes the double-declining figures only to display them; the values are logged, not
     * returned. Options must hold preYearEndAccumDepre and isLastTwoYear, and the static
     * last-two-years branch also needs yearPeriodCount. Rounding to book.calcPrecision with
     * HALF_UP happens only when converting to BigDecimal.
     */
    private void compute200(Object... depreArgs) {
        int i = 0;
        DepreAlgoInter depreCard = (DepreAlgoInter) depreArgs[i++];
        DepreSegment seg = (DepreSegment) depreArgs[i++];
        Map<String, Object> options = (Map<String, Object>) depreArgs[i++];

        BigDecimal preUseYear = depreCard.getPreUseYear();
        DynamicObject finCard = depreCard.getFinCard();
        BigDecimal preYearEndAccumDepre = (BigDecimal) options.get("preYearEndAccumDepre");
        // Unboxed directly, so a missing isLastTwoYear entry throws.
        boolean isLastTwoYear = (boolean) options.get("isLastTwoYear");
        //双倍余额递减算法
        _log(ResManager.loadKDString("双倍余额动态算法", "DepreLogger4Analyze_49", "fi-fa-business"), seg.isDynamic());
        if (seg.isDynamic()) {
            if (isLastTwoYear) {
                // In the final two years the remaining amount is divided evenly over the remaining
                // periods. For example, 1200 / 24 = 50.00.
                BigDecimal leftAmount = FinCardUtil.getLeftAmount(finCard);
                BigDecimal leftPeriod = FinCardUtil.getLeftPeriod(finCard);
                BigDecimal monthDepre = leftAmount.divide(leftPeriod, this.book.calcPrecision, RoundingMode.HALF_UP);
                _log(ResManager.loadKDString("期折旧额（最后两年）", "DepreLogger4Analyze_50", "fi-fa-business"),
                        String.format(ResManager.loadKDString("(资产原值-累计折旧-减值-预计净残值)/(预计使用寿命-已折旧寿命) = (%1$s-%2$s-%3$s-%4$s)/(%5$s) = %6$s", "DepreLogger4Analyze_51", "fi-fa-business"),
                                finCard.getBigDecimal("originalval"),
                                finCard.getBigDecimal("accumdepre"),
                                finCard.getBigDecimal("decval"),
                                finCard.getBigDecimal("preresidualval"),
                                leftPeriod,
                                monthDepre
                        ));
            } else {
                // The rate is 2 divided by the expected life; for example, 5 years gives 2/5.
                Fraction yearDepreRate = new Fraction(Fa.TWO).divide(preUseYear);
                _log(ResManager.loadKDString("年折旧率", "DepreLogger4Analyze_52", "fi-fa-business"),
                        String.format(ResManager.loadKDString("2/预计使用年限 = 2/%s", "DepreLogger4Analyze_53", "fi-fa-business"),
                                preUseYear));
                // The dynamic variant also subtracts the impairment value (decval), which the
                // static variant does not.
                BigDecimal leftAmount = finCard.getBigDecimal("originalval").subtract(preYearEndAccumDepre).subtract(finCard.getBigDecimal("decval"));
                Fraction yearDepre = yearDepreRate.multiply(leftAmount);
                _log(ResManager.loadKDString("年折旧额", "DepreLogger4Analyze_54", "fi-fa-business"),
                        String.format(ResManager.loadKDString("年折旧率×(资产原值-当年年初累计折旧-减值准备) = %1$s*(%2$s-%3$s-%4$s)", "DepreLogger4Analyze_55", "fi-fa-business"),
                                yearDepreRate,
                                finCard.getBigDecimal("originalval"),
                                preYearEndAccumDepre,
                                finCard.getBigDecimal("decval"))
                );
                // For example, 10000 at 2/5 is 4000 a year, and 4000 / 12 = 333.33 at two
                // decimals.
                BigDecimal monthDepre = yearDepre.divide(this.book.getYearPeriodCount()).toBigDecimal(this.book.calcPrecision, RoundingMode.HALF_UP);
                _log(ResManager.loadKDString("期折旧额", "DepreLogger4Analyze_26", "fi-fa-business"),
                        String.format(ResManager.loadKDString("年折旧额/年度会计期间数 = %1$s/%2$s = %3$s", "DepreLogger4Analyze_56", "fi-fa-business"),
                                yearDepre.toBigDecimal(this.book.calcPrecision, RoundingMode.HALF_UP),
                                this.book.getYearPeriodCount(),
                                monthDepre
                        ));
            }
        } else {
            if (isLastTwoYear) {
                BigDecimal leftTwoYearPeriods = (BigDecimal) options.get("yearPeriodCount");
                // The divisor covers two years of periods; for example, 12 * 2 = 24.
                leftTwoYearPeriods = leftTwoYearPeriods.multiply(BigDecimal.valueOf(2));
                // For example, (10000 - 6400 - 400) / 24 = 133.33. Year-start accumulated
                // depreciation is used, not the current accumulated value.
                BigDecimal monthDepre = finCard.getBigDecimal("originalval")
                        .subtract(preYearEndAccumDepre)
                        .subtract(finCard.getBigDecimal("preresidualval"))
                        .divide(leftTwoYearPeriods, this.book.calcPrecision, RoundingMode.HALF_UP);
                _log(ResManager.loadKDString("期折旧额（最后两年）", "DepreLogger4Analyze_50", "fi-fa-business"),
                        String.format(ResManager.loadKDString("(资产原值-累计折旧-预计净残值)/(剩余寿命) = (%1$s-%2$s-%3$s)/%4$s = %5$s", "DepreLogger4Analyze_57", "fi-fa-business"),
                                finCard.getBigDecimal("originalval"),
                                preYearEndAccumDepre,
                                finCard.getBigDecimal("preresidualval"),
                                leftTwoYearPeriods,
                                monthDepre
                        ));
            } else {
                Fraction yearDepreRate = new Fraction(Fa.TWO).divide(preUseYear);
                _log(ResManager.loadKDString("年折旧率", "DepreLogger4Analyze_52", "fi-fa-business"),
                        String.format(ResManager.loadKDString("2/预计使用年限 = 2/%s", "DepreLogger4Analyze_58", "fi-fa-business"), preUseYear));
                // The static yearly base is original value minus year-start accumulated
                // depreciation, ignoring impairment.
                BigDecimal leftAmount = finCard.getBigDecimal("originalval").subtract(preYearEndAccumDepre);
                Fraction yearDepre = new Fraction(leftAmount).multiply(yearDepreRate);
                _log(ResManager.loadKDString("年折旧额", "DepreLogger4Analyze_54", "fi-fa-business"),
                        String.format(ResManager.loadKDString("(资产原值-当年年初累计折旧)×年折旧率 = (%1$s-%2$s)*%3$s", "DepreLogger4Analyze_59", "fi-fa-business"),
                                finCard.getBigDecimal("originalval"),
                                preYearEndAccumDepre,
                                yearDepreRate
                        ));
                BigDecimal monthDepre = yearDepre.divide(this.book.getYearPeriodCount()).toBigDecimal(this.book.calcPrecision, RoundingMode.HALF_UP);
                _log(ResManager.loadKDString("期折旧额", "DepreLogger4Analyze_26", "fi-fa-business"),
                        String.format(ResManager.loadKDString("年折旧额/年度会计期间数 = %1$s/%2$s = %3$s", "DepreLogger4Analyze_56", "fi-fa-business"),
                                yearDepre.toBigDecimal(this.book.calcPrecision, RoundingMode.HALF_UP),
                                this.book.getYearPeriodCount(),
                                monthDepre
                        ));
            }
        }
    }

    /**
     * Expects a boolean, the card, the yearly rate, the day segment and the result. The day count
     * and year day count come from the segment, and the result is shown as passed in.
     */
    private void compute520(Object... args) {
        int i = 0;
        boolean dynamic = (boolean) args[i++];
        DynamicObject finCard = (DynamicObject) args[i++];
        BigDecimal yearDepreRate = (BigDecimal) args[i++];
        DepreDaySegment depreDaySegment = (DepreDaySegment) args[i++];
        BigDecimal result = (BigDecimal) args[i++];
        BigDecimal leftAmount = BigDecimal.ONE;
        if (dynamic) {
            _log(ResManager.loadKDString("计算过程", "DepreLogger4Analyze_41", "fi-fa-business"),
                    String.format(ResManager.loadKDString("折旧额 = ((资产原值-减值准备-残值)*年折旧率)*当期天数/年度天数  = ((%1$s-%2$s-%3$s)*%4$s)*%5$s/%6$s = %7$s。", "DepreLogger4Analyze_73", "fi-fa-business"),
                            finCard.getBigDecimal("originalval"),
                            finCard.getBigDecimal("decval"),
                            finCard.getBigDecimal("preresidualval"),
                            yearDepreRate,
                            depreDaySegment.getDayCount(),
                            depreDaySegment.getYearDayCount(),
                            result));
        } else {
            _log(ResManager.loadKDString("计算过程", "DepreLogger4Analyze_41", "fi-fa-business"),
                    String.format(ResManager.loadKDString("折旧额 = ((资产原值-残值)*年折旧率)*当期天数/年度天数  = ((%1$s-%2$s)*%3$s)*%4$s/%5$s = %6$s。", "DepreLogger4Analyze_74", "fi-fa-business"),
                            finCard.getBigDecimal("originalval"),
                            finCard.getBigDecimal("preresidualval"),
                            yearDepreRate,
                            depreDaySegment.getDayCount(),
                            depreDaySegment.getYearDayCount(),
                            result));
        }
    }

    /**
     * Recomputes the sum-of-years-digits figures for display. The yearly amount is divided by the
     * book's period count and rounded to calcPrecision with HALF_UP.
     */
    private void compute300(Object... args) {
        int i = 0;
        DepreAlgoInter depreCard = (DepreAlgoInter) args[i++];
        DepreSegment seg = (DepreSegment) args[i++];
        BigDecimal preUseYear = depreCard.getPreUseYear();
        BigDecimal usedYear = depreCard.getUsedYear();
        DynamicObject finCard = depreCard.getFinCard();
        BigDecimal yearPeriodCount = this.book.getYearPeriodCount();
        _log(ResManager.loadKDString("年数总和动态算法", "DepreLogger4Analyze_60", "fi-fa-business"), seg.isDynamic());
        if (seg.isDynamic()) {
            // For example, an expected life of 5 with 2 years used leaves 3 years, so the rate is
            // 3 / (3*4/2) = 1/2.
            BigDecimal leftYear = preUseYear.subtract(usedYear);

            Fraction yearDepreRate = new Fraction(leftYear, new Fraction(leftYear.multiply(leftYear.add(BigDecimal.ONE)), Fa.TWO));
            _log(ResManager.loadKDString("年折旧率", "DepreLogger4Analyze_52", "fi-fa-business"),
                    String.format(ResManager.loadKDString("(预计使用年限-已使用年限（当年年初）)/{剩余使用年限*[剩余使用年限+1]/2} = (%1$s-%2$s)/{%3$s*[%4$s+1]/2}", "DepreLogger4Analyze_61", "fi-fa-business"),
                            preUseYear,
                            usedYear,
                            leftYear,
                            leftYear
                    ));

            // The dynamic rate applies to the remaining net amount from FinCardUtil.getLeftAmount.
            BigDecimal leftAmount = FinCardUtil.getLeftAmount(finCard);
            Fraction yearDepre = yearDepreRate.multiply(leftAmount);
            _log(ResManager.loadKDString("年折旧额", "DepreLogger4Analyze_54", "fi-fa-business"),
                    String.format(ResManager.loadKDString("年折旧率*(资产原值-累计折旧-减值准备-预计净残值)   = %1$s*(%2$s-%3$s-%4$s-%5$s)", "DepreLogger4Analyze_62", "fi-fa-business"),
                            yearDepreRate,
                            finCard.getBigDecimal("originalval"),
                            finCard.getBigDecimal("accumdepre"),
                            finCard.getBigDecimal("decval"),
                            finCard.getBigDecimal("preresidualval")));
            BigDecimal monthDepre = yearDepre.divide(yearPeriodCount).toBigDecimal(this.book.calcPrecision, RoundingMode.HALF_UP);
            _log(ResManager.loadKDString("期折旧额", "DepreLogger4Analyze_26", "fi-fa-business"),
                    String.format(ResManager.loadKDString("年折旧额/年度会计期间数 = %1$s/%2$s = %3$s", "DepreLogger4Analyze_56", "fi-fa-business"),
                            yearDepre.toBigDecimal(this.book.calcPrecision, RoundingMode.HALF_UP),
                            this.book.getYearPeriodCount(),
                            monthDepre
                    ));
        } else {
            BigDecimal leftAmount = FinCardUtil.getLeftAmount2(finCard);
            // The static form keeps the full-life digit sum. For example, 5 years with 2 used
            // gives 3 / (5*6/2) = 1/5.
            Fraction yearDepreRate = new Fraction(preUseYear.subtract(usedYear), new Fraction(preUseYear.multiply(preUseYear.add(BigDecimal.ONE)), new BigDecimal(2)));
            _log(ResManager.loadKDString("年折旧率", "DepreLogger4Analyze_52", "fi-fa-business"),
                    String.format(ResManager.loadKDString("(预计使用年限-已使用年限)/{预计使用年限*[预计使用年限+1]/2} = (%1$s-%2$s)/{%3$s*[%4$s+1]/2}", "DepreLogger4Analyze_63", "fi-fa-business"),
                            preUseYear,
                            usedYear,
                            preUseYear,
                            preUseYear
                    ));

            Fraction yearDepre = yearDepreRate.multiply(leftAmount);
            _log(ResManager.loadKDString("年折旧额", "DepreLogger4Analyze_54", "fi-fa-business"),
                    String.format(ResManager.loadKDString("年折旧率*(资产原值-预计净残值) = %1$s*(%2$s-%3$s)", "DepreLogger4Analyze_64", "fi-fa-business"),
                            yearDepreRate,
                            finCard.getBigDecimal("originalval"),
                            finCard.getBigDecimal("preresidualval")));

            BigDecimal monthDepre = yearDepre.divide(yearPeriodCount).toBigDecimal(this.book.calcPrecision, RoundingMode.HALF_UP);
            _log(ResManager.loadKDString("期折旧额", "DepreLogger4Analyze_26", "fi-fa-business"),
                    String.format(ResManager.loadKDString("年折旧额/年度会计期间数 = %1$s/%2$s = %3$s", "DepreLogger4Analyze_56", "fi-fa-business"),
                            yearDepre.toBigDecimal(this.book.calcPrecision, RoundingMode.HALF_UP),
                            this.book.getYearPeriodCount(),
                            monthDepre
                    ));
        }
    }

    /**
     * Expects the rate list, the deduct-residual flag, the card and the period depreciation, in
     * that order. The rate is chosen by the whole number of periods already depreciated.
     */
    private void rateDepreMethod(Object... args) {
        int i = 0;
        List<BigDecimal> depreRateData = (List<BigDecimal>) args[i++];
        boolean deductresidualval = (boolean) args[i++];
        DepreAlgoInter depreCard = (DepreAlgoInter) args[i++];
        BigDecimal monthDepre = (BigDecimal) args[i++];
        String log_formula = "";//log_formulation 公式形式
        String log_calculate = "";//log_calculation 计算过程
        DynamicObject finCard = depreCard.getFinCard();
        BigDecimal originalVal = finCard.getBigDecimal("originalval");
        BigDecimal preResidualVal = finCard.getBigDecimal("preresidualval");
        // intValue truncates, so a depredamount of 3.7 selects index 3, the fourth rate. The list
        // must be longer than that index.
        Integer depredAmount = finCard.getBigDecimal("depredamount").intValue();
        BigDecimal depreRate = depreRateData.get(depredAmount);
        log_formula = ResManager.loadKDString("原值", "DepreLogger4Analyze_65", "fi-fa-business");
        log_calculate = originalVal.toString();
        if (deductresidualval) {
            originalVal = originalVal.subtract(preResidualVal);
            log_formula = ResManager.loadKDString("(原值-残值)", "DepreLogger4Analyze_66", "fi-fa-business");
            // The calculation shows the card's original value, not a value already reduced by the
            // residual value.
            log_calculate = String.format("(%s-%s)", finCard.getBigDecimal("originalval"), preResidualVal);
        }
        log_formula = String.format(ResManager.loadKDString("%s*折旧率", "DepreLogger4Analyze_67", "fi-fa-business"), log_formula);
        log_calculate += ("*" + depreRate.toString());
        // For example, the line reads "(原值-残值)*折旧率 = (1000-50)*0.02 = 19.00", where the last
        // figure is the monthDepre passed in.
        _log(ResManager.loadKDString("期折旧额", "DepreLogger4Analyze_26", "fi-fa-business"),
                String.format("%s = %s = %s", log_formula, log_calculate, monthDepre));
    }
}
