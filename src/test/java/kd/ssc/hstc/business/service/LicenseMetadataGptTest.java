/*
 * Checks three lookups against data seeded with TestData.id. The first is the one-way mapping from
 * a list entity to its query entity. The second is the refusal each HstcLicenseService check
 * returns for a seeded user. The third is GptService filling a stored prompt template from an
 * input and a parameter map.
 */
package kd.ssc.hstc.business.service;

import static kd.ssc.hstc.TestData.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.ssc.hstc.business.service.HstcLicenseService.HstcLicenseCheckResult;
import kd.ssc.hstc.business.taskdatasync.util.BizTaskEntityUtil;

class LicenseMetadataGptTest {

    @Test
    void listViewResolvesToItsQueryEntityOrNull() {
        // md_expense links to md_expense_query, while an unlinked entity and a query entity itself
        // both give null, so the mapping runs only from list to query.
        assertEquals("md_expense_query", BizTaskEntityUtil.getQueryEntity("md_expense").getEntityName());
        assertEquals("md_expense_query", BizTaskEntityUtil.getMainEntityFormId("md_expense"));
        assertNull(BizTaskEntityUtil.getMainEntityFormId("md_nolink"));
        assertNull(BizTaskEntityUtil.getQueryEntity("md_expense_query"));
    }

    @Test
    void everyLicenceCheckRefuses() {
        long user = id("bos_user", "name", "licensee");
        // Checks that take no user argument read the current user from the request context, so it
        // is set first.
        RequestContext.get().setCurrUserId(user);
        HstcLicenseService licence = HstcLicenseService.getInstance();
        assertFalse(licence.checkLicenseByBizObj("md_expense"));
        assertFalse(licence.checkLicenseByAppAndBizObj("hstc", "md_expense"));
        assertFalse(licence.checkLicenseByAppAndBizObj("hstc", "md_expense", user));
        HstcLicenseCheckResult group = licence.checkLicenseByGroup(user, "md_expense");
        assertFalse(group.isHasLicense());
        assertFalse(group.getBosCheckResult().getHasLicense());
        assertEquals("没有“HR共享服务中心套件”许可，请联系管理员。", group.getCancelMessage());
        // The title repeats the cancel message, while the detail is a separate fixed text.
        assertEquals(group.getCancelMessage(), group.getTitle());
        assertEquals("租户未购买“HR共享服务中心套件”许可。", group.getDetail());
    }

    @Test
    void gptFillsTheStoredPromptOrReportsItDeleted() {
        long prompt = id("gai_prompt", "template", "Sum up ${input} for ${who}");
        GptService gpt = GptService.getInstance();
        assertEquals("Sum up leave for anna", gpt.getSyncGPTResult(prompt, "leave", Map.of("who", "anna")));
        // A blank input is replaced by a fixed default text, and ${who} stays as written because
        // no parameter map is passed.
        assertEquals("Sum up 请给出答案。 for ${who}", gpt.getSyncGPTResult(prompt, " ", null));
        // An id with no stored prompt yields the TIPS_DELETE_CODE constant rather than a failure.
        assertEquals(GptService.TIPS_DELETE_CODE, gpt.getSyncGPTResult(-1L, "leave", null));
    }
}
