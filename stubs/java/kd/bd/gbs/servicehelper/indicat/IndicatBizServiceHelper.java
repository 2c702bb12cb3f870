// Stand-in for the host platform type kd.bd.gbs.servicehelper.indicat.IndicatBizServiceHelper (the host cannot be had here).
package kd.bd.gbs.servicehelper.indicat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bd.gbs.core.common.args.IndicatBizArgs;

/**
 * The indicator service kept in memory: the periods still to push per indicator code (a test
 * fills {@link #periodRanges()}), the values pushed and the indicator codes whose schedule was
 * disabled.
 */
public class IndicatBizServiceHelper {
    private static final Map<String, String[]> PERIOD_RANGES = new ConcurrentHashMap<>();
    private static final List<IndicatBizArgs> PUSHED = new ArrayList<>();
    private static final Set<String> DISABLED = new HashSet<>();

    /** Indicator code to the periods still to push ("year-month" or "year" text). */
    public static Map<String, String[]> periodRanges() {
        return PERIOD_RANGES;
    }

    /** Every value pushed so far, in push order. */
    public static List<IndicatBizArgs> pushed() {
        return PUSHED;
    }

    public static Set<String> disabledSchedules() {
        return DISABLED;
    }

    public static Map<String, String[]> getIndicatPeriodRange(String[] indicatCodes) {
        Map<String, String[]> range = new HashMap<>();
        for (String code : indicatCodes) {
            String[] periods = PERIOD_RANGES.get(code);
            if (periods != null && periods.length > 0) {
                range.put(code, periods.clone());
            }
        }
        return range;
    }

    public static boolean pushIndicatData(List<IndicatBizArgs> args) {
        synchronized (PUSHED) {
            PUSHED.addAll(args);
        }
        return true;
    }

    /** Removes the pushed periods from the ranges still to push. */
    public static void cleanIndicatPeriodRange(Map<String, String[]> range) {
        for (Map.Entry<String, String[]> e : range.entrySet()) {
            String[] left = PERIOD_RANGES.get(e.getKey());
            if (left == null) {
                continue;
            }
            List<String> keep = new ArrayList<>(List.of(left));
            keep.removeAll(List.of(e.getValue()));
            if (keep.isEmpty()) {
                PERIOD_RANGES.remove(e.getKey());
            } else {
                PERIOD_RANGES.put(e.getKey(), keep.toArray(new String[0]));
            }
        }
    }

    public static void disableSchedule(String[] indicatCodes) {
        synchronized (DISABLED) {
            DISABLED.addAll(List.of(indicatCodes));
        }
    }
}
