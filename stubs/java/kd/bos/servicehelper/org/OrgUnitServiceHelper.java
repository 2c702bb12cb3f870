// Stand-in for the host platform type kd.bos.servicehelper.org.OrgUnitServiceHelper (the host cannot be had here).
package kd.bos.servicehelper.org;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The org structure, read from data: the tree is the parent links of entity bos_org (one tree
 * for every view type), relations between view types are rows of entity bos_org_relation
 * (fromorg, toorg, fromview, toview).
 */
public class OrgUnitServiceHelper {

    /** Org id to parent id (0 for a root), in id order. */
    private static Map<Long, Long> parents() {
        Map<Long, Long> parents = new LinkedHashMap<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id, parent", null, "id")) {
            parents.put(org.getLong("id"), org.getLong("parent"));
        }
        return parents;
    }

    /** The superiors of the org, from the root down to its parent (the org itself not included). */
    public static List<Long> getAllSuperiorOrgs(String viewType, long orgId) {
        Map<Long, Long> parents = parents();
        List<Long> superiors = new ArrayList<>();
        Long parent = parents.get(orgId);
        while (parent != null && parent != 0L && !superiors.contains(parent)) {
            superiors.add(parent);
            parent = parents.get(parent);
        }
        Collections.reverse(superiors);
        return superiors;
    }

    /** The first org without a parent (0 when there is no org). */
    public static long getRootOrgId() {
        for (Map.Entry<Long, Long> e : parents().entrySet()) {
            if (e.getValue() == null || e.getValue() == 0L) {
                return e.getKey();
            }
        }
        return 0L;
    }

    /** Every org below the given ones, level by level, and the given ones first when includeSelf. */
    public static List<Long> getAllSubordinateOrgs(Long viewId, List<Long> orgIds, boolean includeSelf) {
        Map<Long, List<Long>> children = new LinkedHashMap<>();
        parents().forEach((id, parent) -> children.computeIfAbsent(parent, k -> new ArrayList<>()).add(id));
        Set<Long> result = new LinkedHashSet<>();
        if (includeSelf) {
            result.addAll(orgIds);
        }
        Deque<Long> todo = new ArrayDeque<>(orgIds);
        while (!todo.isEmpty()) {
            for (Long child : children.getOrDefault(todo.poll(), Collections.emptyList())) {
                if (result.add(child)) {
                    todo.add(child);
                }
            }
        }
        return new ArrayList<>(result);
    }

    /** The orgs of view toView that the org of view fromView relates to. */
    public static List<Long> getAllToOrg(String fromView, String toView, Long orgId) {
        return related(orgId, fromView, toView, true);
    }

    /** The related orgs the parameter asks for ("fromorg" follows relations backwards), the org first when includeSelf. */
    public static List<Long> getBizRelationOrgIds(OrgRelationParam p) {
        List<Long> result = new ArrayList<>();
        if (p.isIncludeSelf()) {
            result.add(p.getOrgId());
        }
        for (Long id : related(p.getOrgId(), p.getFromViewType(), p.getToViewType(), !"fromorg".equals(p.getDirectViewType()))) {
            if (!result.contains(id)) {
                result.add(id);
            }
        }
        return result;
    }

    private static List<Long> related(Long orgId, String fromView, String toView, boolean forward) {
        QFilter[] filters = {new QFilter(forward ? "fromorg" : "toorg", "=", orgId),
                new QFilter("fromview", "=", fromView), new QFilter("toview", "=", toView)};
        List<Long> ids = new ArrayList<>();
        for (DynamicObject rel : QueryServiceHelper.query("bos_org_relation", "fromorg, toorg", filters, "id")) {
            ids.add(rel.getLong(forward ? "toorg" : "fromorg"));
        }
        return ids;
    }
}
