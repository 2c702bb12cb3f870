/*
 * Trace sink of a depreciation run. Outside analyze mode the cards log every step through this
 * class, so all members do nothing; DepreLogger4Analyze overrides them to build the trace tree.
 */
package kd.fi.fa.business.depreciation;

import java.util.ArrayList;
import java.util.List;

import kd.fi.fa.common.util.Tuple;

public class DepreLogger {

    public void begin(String msg) {
    }

    public void end() {
    }

    public void log(String method, Object value) {
    }

    public void log(String method, Object... value) {
    }

    public List<Tuple<String, Object>> getResult() {
        return new ArrayList<>();
    }

    public String toJson() {
        return "{}";
    }
}
