/* Stand-in for the platform: list metadata, from the schema's optional "list" key. */
package kd.bos.form;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;

public class FormMetadataCache {

    /** {"BillList": "{\"type\":\"BillList\",\"entityId\":\"<query entity>\"}"}, or null without a list. */
    public static Map<String, Object> getListMeta(String entityNumber) {
        String list = EntityMetadataCache.getDataEntityType(entityNumber).getSchema().getString("list");
        if (list == null) {
            return null;
        }
        JSONObject billList = new JSONObject();
        billList.put("type", "BillList");
        billList.put("entityId", list);
        return Map.of("BillList", billList.toJSONString());
    }
}
