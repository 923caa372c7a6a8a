/* Stand-in for the platform: reads a control from its JSON; the stand-in knows only BillList. */
package kd.bos.form;

import com.alibaba.fastjson.JSON;

import kd.bos.list.BillList;

public class ControlTypes {

    public static BillList fromJsonString(String json) {
        return JSON.parseObject(json, BillList.class);
    }
}
