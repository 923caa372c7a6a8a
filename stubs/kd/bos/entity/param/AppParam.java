/* Stand-in for the platform: which app parameters to read; the stand-in keeps app and org only. */
package kd.bos.entity.param;

public class AppParam {

    private final String appId;
    private final long orgId;

    public AppParam(String appId, String viewType, long orgId, long actBookId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public long getOrgId() {
        return orgId;
    }
}
