/* Stand-in for the platform: permissions, answered from bos_user and perm_entityperm. */
package kd.bos.servicehelper.permission;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class PermissionServiceHelper {

    public static boolean isSuperUser(long userId) {
        return QueryServiceHelper.exists("bos_user",
            new QFilter[] {new QFilter("id", "=", userId), new QFilter("superuser", "=", true)});
    }

    public static boolean checkPermission(Long userId, String appId, String entityNumber, String permItemId) {
        return QueryServiceHelper.exists("perm_entityperm", permFilters(userId, appId, entityNumber, permItemId));
    }

    public static HasPermOrgResult getAllPermOrgs(Long userId, String viewType, String appId, String entityNumber,
        String permItemId, boolean includeSub) {
        DynamicObjectCollection rows = QueryServiceHelper.query("perm_entityperm", "org,allorg",
            permFilters(userId, appId, entityNumber, permItemId));
        if (rows.stream().anyMatch(row -> row.getBoolean("allorg"))) {
            Set<Long> all = QueryServiceHelper.query("bos_org", "id", new QFilter[0]).stream()
                .map(row -> row.getLong("id")).collect(Collectors.toSet());
            return new HasPermOrgResult(true, all);
        }
        List<Long> orgs = rows.stream().map(row -> row.getLong("org")).distinct().collect(Collectors.toList());
        Set<Long> result = new HashSet<>(orgs);
        if (includeSub) {
            result.addAll(OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf(viewType), orgs, false));
        }
        return new HasPermOrgResult(false, result);
    }

    private static QFilter[] permFilters(Long userId, String appId, String entityNumber, String permItemId) {
        return new QFilter[] {new QFilter("user", "=", userId), new QFilter("app", "=", appId),
            new QFilter("entity", "=", entityNumber), new QFilter("permitem", "=", permItemId)};
    }
}
