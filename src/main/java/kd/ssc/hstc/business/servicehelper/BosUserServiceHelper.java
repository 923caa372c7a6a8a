/*
 * Loads the bos_user records whose id is in userIds, reading only the requested properties, and
 * indexes them by id.
 */
package kd.ssc.hstc.business.servicehelper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description 用户相关工具类
 */
public class BosUserServiceHelper {

    /**
     * 根据用户ID集合返回用户
     *
     * @param userIds
     *            用户ID
     * @param properties
     *            查询属性
     * @return 用户
     */
    public static Map<Long, DynamicObject> queryBosUserInfos(List<Long> userIds, String properties) {
        QFilter idFilter = new QFilter("id", "in", userIds);
        DynamicObject[] userDept = BusinessDataServiceHelper.load("bos_user", properties, new QFilter[] {idFilter});
        // If two records share an id, the merge function keeps the later one, so toMap never
        // throws on a duplicate key.
        return Arrays.stream(userDept).collect(
                Collectors.toMap(obj -> obj.getLong("id"), obj -> obj, (oldValue, newValue) -> newValue));
    }
}
