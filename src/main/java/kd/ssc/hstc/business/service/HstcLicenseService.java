/*
 * Answers licensing questions for the current user or a given one. checkLicenseByBizObj looks up
 * form metadata by number to find its app, then delegates to the app-and-object check. That check
 * fills in the request's current user when none is given. It passes when the platform returns no
 * result and fails when the platform throws. checkLicenseByGroup tests membership in one fixed
 * license group and wraps the outcome in HstcLicenseCheckResult, adding localized frontend
 * messages when the license is missing.
 */
package kd.ssc.hstc.business.service;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.servicehelper.license.LicenseServiceHelper;

public class HstcLicenseService {

    private static final Log LOG = LogFactory.getLog(HstcLicenseService.class);


    private static class InstanceHolder {
        private static final HstcLicenseService INSTANCE = new HstcLicenseService();
    }

    public static HstcLicenseService getInstance() {
        return HstcLicenseService.InstanceHolder.INSTANCE;
    }

    /**
     * 根据业务对象的id来验证当前用户是否拥有该业务对象所属应用的授权
     *
     * @param bizObjID 相关业务对象的id
     */
    public boolean checkLicenseByBizObj(String bizObjID) {
        // bizObjID is used as a form number in this lookup; the runtime form metadata then
        // supplies the id of the owning app.
        String formId = MetadataDao.getIdByNumber(bizObjID, MetaCategory.Form);
        FormMetadata formMeta = (FormMetadata)MetadataDao.readRuntimeMeta(formId, MetaCategory.Form);
        String bizAppID = formMeta.getBizappId();

        return checkLicenseByAppAndBizObj(bizAppID,bizObjID);
    }


    /**
     * 通过请求上下文自动获取currentUserId <br>
     * 用于验证currentUser是否拥有指定业务产品业务对象的权限
     *
     * @param bizAppID 产品id
     * @param bizObjID 业务对象id
     * @return 当前用户是否拥有该业务对象权限
     */
    public boolean checkLicenseByAppAndBizObj(String bizAppID, String bizObjID) {
        return checkLicenseByAppAndBizObj(bizAppID,
                bizObjID, RequestContext.getOrCreate().getCurrUserId());
    }

    /**
     * 用于验证userId是否拥有指定业务产品业务对象的权限
     *
     * @param bizAppID 产品id
     * @param bizObjID 业务对象id
     * @return User是否拥有该产品的授权
     */
    public boolean checkLicenseByAppAndBizObj(String bizAppID, String bizObjID,
        Long userID) {

        try {
            LicenseCheckResult licenseCheckResult =
                    LicenseServiceHelper.checkByAppAndBizObj(bizAppID, bizObjID, userID);

            if (licenseCheckResult == null) {
                // 无校验结果时视为通过
                return true;
            } else {
                return licenseCheckResult.getHasLicense();
            }
        } catch (Exception e) {
            // Errors are logged and treated as unlicensed, which differs from a null result,
            // counted above as licensed.
            LOG.error(e);
            return false;
        }
    }

    /**
     * 通用授权校验
     * @param userId 用户id
     * @param metaNumber 调用方元数据标识
     * @return 用户是否具备授权
     */
    public HstcLicenseCheckResult checkLicenseByGroup(Long userId, String metaNumber) {
        LOG.info("userId:{}, metaNumber:{}", userId, metaNumber);
        long groupId = 2352306764001636352L;
        LicenseCheckResult checkResult = LicenseServiceHelper.checkUserInGroup(userId, groupId);
        // A null platform result fails the check with a plain diagnostic message, but no title,
        // detail or platform result.
        if (checkResult == null) {
            String cancelMessage = String.format("License Exception: userId = %s, checkResult = %s, groupId = %s", userId, checkResult, groupId);
            LOG.info(cancelMessage);
            return new HstcLicenseCheckResult(false, cancelMessage);
        } else {
            // A missing license returns localized text for the cancel message, title and detail,
            // together with the platform result, for the frontend to display.
            if(!checkResult.getHasLicense()) {
                String cancelMessage = ResManager.loadKDString("没有“HR共享服务中心套件”许可，请联系管理员。", "HstcLicenseService_0", "ssc-hstc-business", new Object[0]);
                String title = ResManager.loadKDString("没有“HR共享服务中心套件”许可，请联系管理员。", "HstcLicenseService_1", "ssc-hstc-business", new Object[0]);
                String detail = ResManager.loadKDString("租户未购买“HR共享服务中心套件”许可。", "HstcLicenseService_2", "ssc-hstc-business", new Object[0]);
                return new HstcLicenseCheckResult(false, cancelMessage, title, detail, checkResult);
            }
            return new HstcLicenseCheckResult(true);
        }
    }

    /**
     * Fields not passed to the chosen constructor stay null, so a passing result carries only
     * hasLicense set to true.
     */
    public static class HstcLicenseCheckResult{
        // 是否具备证书
        private boolean hasLicense;
        // 取消原因
        private String cancelMessage;

        // 传给前台的title
        private String title;
        // 传给前台的 detail
        private String detail;
        private LicenseCheckResult bosCheckResult;

        public HstcLicenseCheckResult(boolean hasLicense) {
            this.hasLicense = hasLicense;
        }
        public HstcLicenseCheckResult(boolean hasLicense, String cancelMessage) {
            this.hasLicense = hasLicense;
            this.cancelMessage = cancelMessage;
        }
        public HstcLicenseCheckResult(boolean hasLicense, String cancelMessage, String title,
                                      String detail,LicenseCheckResult checkResult) {
            this.hasLicense = hasLicense;
            this.cancelMessage = cancelMessage;
            this.title = title;
            this.detail = detail;
            this.bosCheckResult = checkResult;
        }

        public boolean isHasLicense() {
            return hasLicense;
        }

        public String getCancelMessage() {
            return cancelMessage;
        }

        public String getTitle() {
            return title;
        }

        public String getDetail() {
            return detail;
        }

        public LicenseCheckResult getBosCheckResult() {
            return bosCheckResult;
        }
    }

}
