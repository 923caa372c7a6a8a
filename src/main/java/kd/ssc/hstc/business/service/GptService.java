/*
 * Calls a large language model through the platform's dispatch service and reduces its reply map
 * to text. syncCall substitutes a localized default prompt for empty input, invokes the remote
 * syncCall with the model id, input and parameters, and logs the elapsed milliseconds.
 * getSyncGPTResult interprets the reply. The error code TIPS_DELETE_CODE is returned as it is, and
 * a true status yields the llmValue of the data part. Every other case is logged and returns an
 * empty string.
 */
package kd.ssc.hstc.business.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.ssc.hstc.util.ObjectUtils;

/**
 * Gpt 服务
 *
 */
public class GptService {
    private static final Log LOG = LogFactory.getLog(GptService.class);

    private static final String STATUS = "status";
    private static final String GPT_DATA_KEY = "data";
    private static final String GPT_RESULT_KEY = "llmValue";
    private static final String ERROR_CODE = "errCode";

    /**
     * Returned unchanged by getSyncGPTResult, so callers can tell this error apart from the empty
     * string that other failures produce.
     */
    public static final String TIPS_DELETE_CODE = "ai.gai.10009";

    private static class InstanceHolder {
        private static final GptService INSTANCE = new GptService();
    }

    public static GptService getInstance() {
        return InstanceHolder.INSTANCE;
    }


    /**
     * 同步调用Gpt
     *
     * @param gptId 大模型ID
     * @param input 输入
     * @param param 参数列表
     * @return Map 大模型结果
     */
    public Map<String, Object> syncCall(long gptId, String input, Map<String, String> param) {
        if (ObjectUtils.isEmpty(input)) {
            input = ResManager.loadKDString("请给出答案。", "GptService_0", "ssc-hstc-business", new Object[0]);
        }
        long start = System.currentTimeMillis();
        Map<String, Object> map = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPromptService", "syncCall", new Object[]{gptId, input, param});
        LOG.info("GptService invoke GPT cost  " + (System.currentTimeMillis() - start));
        return map;
    }

    /**
     * 调用 Gpt 大模型
     * @return Gpt结果
     */
    public String getSyncGPTResult(long gptId, String input, Map<String, String> param) {
        LOG.info(String.format("GptService getSyncGPTResult gpt  %d  input %s ,param %s,", gptId, input, param));
        Map<String, Object> map =  syncCall(gptId, input, param);

        if(null != map && !map.isEmpty()){
            LOG.info(String.format("GptService getSyncGPTResult gpt result %s", map));
            Object errorCodeObj = map.get(ERROR_CODE);
            if(TIPS_DELETE_CODE.equals(errorCodeObj)){
                return TIPS_DELETE_CODE;
            }

            Object statusObject = map.get(STATUS);
            if(null != statusObject  && (boolean) statusObject){
                Object dataObject =  map.get(GPT_DATA_KEY) ;
                if(null == dataObject){
                    LOG.error(String.format("GPT result data is error by gpt ID %s and input %s and result is %s", gptId, input, map));
                    return "";
                }
                // The data object is serialized and parsed again so it can be read as JSON
                // whatever map type the service returned; a missing llmValue gives null.
                JSONObject dataJson = JSONObject.parseObject(JSONObject.toJSONString(dataObject));
                return dataJson.getString(GPT_RESULT_KEY);
            }
            LOG.error(String.format("GPT result status is  empty by gpt ID %s and input %s and result is %s", gptId, input,map));
            return "";

        }else {
            LOG.error(String.format("GPT result is empty by gpt ID %s and input %s", gptId, input));
            return "";
        }
    }
}
