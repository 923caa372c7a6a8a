/* Stand-in for the platform: a licence server that always refuses. */
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public final class LicenseServiceHelper {

    private LicenseServiceHelper() {
    }

    public static LicenseCheckResult checkByAppAndBizObj(String appId, String bizObjId, Long userId) {
        return new LicenseCheckResult(false);
    }

    public static LicenseCheckResult checkUserInGroup(Long userId, long groupId) {
        return new LicenseCheckResult(false);
    }
}
