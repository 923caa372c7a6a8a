/* Stand-in for the platform: the org tree, walked down bos_org.parent. */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    /** The stand-in keeps one org tree, so the view type is not used. */
    public static List<Long> getAllSubordinateOrgs(Long viewType, List<Long> orgIds, boolean includeSelf) {
        Set<Long> result = new LinkedHashSet<>();
        if (includeSelf) {
            result.addAll(orgIds);
        }
        Collection<Long> level = orgIds;
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject row : QueryServiceHelper.query("bos_org", "id",
                new QFilter("parent", "in", level).toArray())) {
                if (result.add(row.getLong("id"))) {
                    next.add(row.getLong("id"));
                }
            }
            level = next;
        }
        return new ArrayList<>(result);
    }
}
