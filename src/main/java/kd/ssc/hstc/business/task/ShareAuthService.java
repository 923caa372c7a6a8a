/*
 * Finds the organisations in which the current request's user may view a given entity within an
 * app, by asking PermissionServiceHelper.
 */
package kd.ssc.hstc.business.task;

import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 共享权限服务
 */
public class ShareAuthService {

    private static class InstanceHolder {
        private static final ShareAuthService INSTANCE = new ShareAuthService();
    }

    public static ShareAuthService getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 获取当前用户在应用下对实体有查看权的组织
     *
     * @param entityNumber 实体编码
     * @param appId 应用
     * @return 有权组织id
     */
    public Set<Long> getHRShare(String entityNumber, String appId) {
        // The user comes from RequestContext, so the current user id must be set before this call,
        // as HostExample does right after saving its user.
        long userId = RequestContext.get().getCurrUserId();
        return PermissionServiceHelper.getAllPermOrgs(userId, "12", appId, entityNumber,
            "47150e89000000ac", true).getHasPermOrgs();
    }
}
