// Stand-in for the host platform type kd.bos.algo.Row (the host cannot be had here).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

/** One row; field names match case-insensitively, getters return null for null values. */
public interface Row {
    Object get(String f);
    BigDecimal getBigDecimal(String f);
    /** Also reads '1'/'0' and "true"/"false" text. */
    Boolean getBoolean(String f);
    Date getDate(String f);
    Long getLong(String f);
    String getString(String f);
}
