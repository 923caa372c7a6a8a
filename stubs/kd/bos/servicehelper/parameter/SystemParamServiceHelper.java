/* Stand-in for the platform: app parameters, answered from bos_appparam. */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {

    /**
     * This stub reads bos_appparam on every call and keeps no cache, unlike the platform, which
     * answers from its parameter cache.
     */
    public static Object loadAppParameterFromCache(AppParam param, String key) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_appparam", "paramvalue",
            new QFilter[] {new QFilter("app", "=", param.getAppId()), new QFilter("org", "=", param.getOrgId()),
                new QFilter("paramkey", "=", key)});
        return row == null ? null : convert(row.getString("paramvalue"));
    }

    /** Keyed by the org id as a string; orgs with nothing stored are absent. */
    public static Map<String, Map<String, Object>> loadBatchAppParameterByOrgFromCache(AppParam param,
        List<Long> orgIds) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_appparam", "org,paramkey,paramvalue",
            new QFilter[] {new QFilter("app", "=", param.getAppId()), new QFilter("org", "in", orgIds)})) {
            result.computeIfAbsent(String.valueOf(row.getLong("org")), org -> new HashMap<>())
                .put(row.getString("paramkey"), convert(row.getString("paramvalue")));
        }
        return result;
    }

    private static Object convert(String value) {
        return "true".equals(value) || "false".equals(value) ? Boolean.valueOf(value) : value;
    }
}
