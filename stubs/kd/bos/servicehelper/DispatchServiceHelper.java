/*
 * Stand-in for the platform: calls a named service of the stand-in, found by cloud, app and
 * service name, its method by name. The only service is the AI prompt service (GaiPromptService).
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = Map.of("ai/gai/GaiPromptService", new GaiPromptService());

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        Object service = SERVICES.get(cloudId + "/" + appId + "/" + serviceName);
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                try {
                    return method.invoke(service, params);
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("No method " + methodName + " on " + serviceName);
    }

    /** The AI prompt service, not rebuilt: fills the stored prompt template from the input and params. */
    public static class GaiPromptService {

        public Map<String, Object> syncCall(long promptId, String input, Map<String, String> params) {
            DynamicObject prompt = QueryServiceHelper.queryOne("gai_prompt", "template",
                    new QFilter[]{new QFilter("id", "=", promptId)});
            if (prompt == null) {
                return Map.of("status", false, "errCode", "ai.gai.10009");
            }
            String text = prompt.getString("template").replace("${input}", input);
            if (params != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    text = text.replace("${" + param.getKey() + "}", param.getValue());
                }
            }
            return Map.of("status", true, "data", Map.of("llmValue", text));
        }
    }
}
