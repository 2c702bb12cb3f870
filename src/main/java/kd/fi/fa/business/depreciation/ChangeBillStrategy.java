/*
 * Turns change-bill rows into depreciation business records, one per changed field entry.
 * getFilter adds a restriction to the parent strategy's filter so that only entries whose field is
 * in DEPRE_FIELD_SET are selected. build walks the resulting DataSet and skips cards outside the
 * optional id set. For each remaining row it splits the qualified field name into card entity and
 * property, then types the before and after strings with parseValue, using the metadata of that
 * card entity.
 */
package kd.fi.fa.business.depreciation;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;

/**
 * 变更单策略
 *
 */
public class ChangeBillStrategy extends FaBizStrategy {
    
    /**
     * Qualified names, written as entity.property, of the financial-card fields whose changes feed
     * depreciation; getFilter keeps only entries whose field is in this set.
     */
    private static final Set<String> DEPRE_FIELD_SET = new HashSet<>();
    private static final Set<String> DEPRE_REAL_FIELD_SET;
    static{
        DEPRE_FIELD_SET.add("fa_card_fin.isdepre");
        DEPRE_FIELD_SET.add("fa_card_fin.capitdate");
        DEPRE_FIELD_SET.add("fa_card_fin.originalval");
        DEPRE_FIELD_SET.add("fa_card_fin.preresidualval");
        DEPRE_FIELD_SET.add("fa_card_fin.usemonth");
        DEPRE_FIELD_SET.add("fa_card_fin.preusingamount");
        DEPRE_FIELD_SET.add("fa_card_fin.depremethod");
        DEPRE_FIELD_SET.add("fa_card_fin.adddeprerule");
        
        // Real-card fields are held apart and are not part of the filter built here.
        DEPRE_REAL_FIELD_SET = new HashSet<>();
        DEPRE_REAL_FIELD_SET.add("fa_card_real.usestatus");
        DEPRE_REAL_FIELD_SET.add("fa_card_real.realaccountdate");
    }
    /**
     * Returns the shared static set itself, so a caller adding to it also widens the filter of
     * every later query.
     */
    public static Set<String> getDepreFieldSet() {
        return DEPRE_FIELD_SET;
    }

    public static Set<String> getDepreRealFieldSet() {
        return DEPRE_REAL_FIELD_SET;
    }

    /**
     * Each alias here is a column name that build reads back, e.g. row.getLong("realcard"), so
     * renaming one breaks the matching read.
     */
    @Override
    protected String getSelectFields() {
        String selectFields = "changeDate, auditdate, billno,"
                                          + "fieldentry.realcardmasterid realcard,"
                                          + "fieldentry.field field,"
                                          + "fieldentry.beforevalue beforeValue,"
                                          + "fieldentry.aftervalue afterValue,"
                                          + "fieldentry.isadjustdepre1 dynamic,"
                                          + "fieldentry.bizdate1 bizDate";

        return selectFields;
    }
    
    @Override
    protected QFilter getFilter(DepreBook book) {
        return super.getFilter(book).and(new QFilter("fieldentry.field", "in", DEPRE_FIELD_SET));
    }
    
    @Override
    protected String getBizDateFieldName() {
        return "fieldentry.bizdate1";
    }

    @Override
    protected String getDepreUseFieldName() {
        return "fieldentry.depreuse1";
    }

    @Override
    protected String getRealCardMasterIdFieldName() {
        return Fa.dot(new String[]{"fieldentry", "realcardmasterid"});
    }
    
    /**
     * Returns one FaBizInfo per kept row; a null realcardMasterIdSet means no card is skipped.
     */
    @Override
    public List<FaBizInfo> build(FaBizInfoPool pool, DataSet bizBillDataSet, Set<Object> realcardMasterIdSet) {
        List<FaBizInfo> lst = new ArrayList<>(1600);
        MainEntityType type = EntityMetadataCache.getDataEntityType(getEntityName());
        MainEntityType realType = EntityMetadataCache.getDataEntityType("fa_card_real");
        MainEntityType finType = EntityMetadataCache.getDataEntityType("fa_card_fin");
        // The bill type's localized display name is read once and used in every record name, as
        // name(billno).
        String typeName = type.getDisplayName().getLocaleValue();
        for (Iterator<Row> it = bizBillDataSet.iterator(); it.hasNext();) {
            Row row = it.next();
            Long realCardMasterId = row.getLong("realcard");
            if (realcardMasterIdSet != null && !realcardMasterIdSet.contains(realCardMasterId)) {
                continue;
            }
            String bizName = String.format("%s(%s)", typeName, row.getString("billno"));
            Date changeDate = row.getDate("changeDate");
            Date auditDate = row.getDate("auditdate");
            boolean dynamic = row.getBoolean("dynamic");
            // 1: 动态, 2: 静态
            int bizType = dynamic ? 1 : 2;
            Date bizDate = row.getDate("bizDate");
            // A static entry takes effect on the change date, so any business date stored on the
            // entry is ignored; dynamic entries keep theirs and get type 1, static ones type 2.
            if (!dynamic){
                bizDate = changeDate;
            }
            FaBizInfo bizInfo = new FaBizInfo(bizName, realCardMasterId, changeDate, auditDate, bizDate, bizType);
            // For a field value such as fa_card_real.usestatus, split[0] is fa_card_real and
            // split[1] is usestatus.
            String[] split = row.getString("field").split("\\.");
            boolean realCardField = split[0].equals("fa_card_real");
            bizInfo.setRealCardField(realCardField);
            bizInfo.setField(split[1]);
            MainEntityType cardType = realCardField ? realType : finType;
            bizInfo.setNewValue(parseValue(row.getString("afterValue"), cardType, bizInfo));
            bizInfo.setField(split[1]);
            bizInfo.setOldValue(parseValue(row.getString("beforeValue"), cardType, bizInfo));
            lst.add(bizInfo);
        }
        return lst;
    }
    
    /**
     * Converts a stored string to the card property's type: basedata values become a Long id and
     * the record's field gets an _id suffix, amounts become BigDecimal, dates are parsed, and
     * anything else, including a property the metadata lacks, stays a string.
     */
    @SuppressWarnings("deprecation")
    private Object parseValue(String rawValue, MainEntityType cardType, FaBizInfo biz) {
        String field = biz.getField();
        DynamicProperty prop = cardType.getProperty(field);
        Object value;
        if (prop instanceof BasedataProp) {
            biz.setField(field + "_id");
            value = Long.valueOf(rawValue);
        } else if (prop instanceof AmountProp) {
            value = new BigDecimal(rawValue);
        } else if (prop instanceof DateProp) {
            try {
                // A date that cannot be parsed aborts the whole build with an unchecked exception.
                value = Fa.getDF().parse(rawValue);
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        } else {
            value = rawValue;
        }
        return value;
    }
    
    @Override
    public String getEntityName() {
        return "fa_change_dept";
    }

    @Override
    public Tuple<Boolean, String> getBillDateTuple() {
        return new Tuple<>(false, "changeDate");
    }

}
