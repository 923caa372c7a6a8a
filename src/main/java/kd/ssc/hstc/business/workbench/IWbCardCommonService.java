package kd.ssc.hstc.business.workbench;

import java.util.Date;

import kd.bos.dataentity.Tuple;

/**
 * 工作台卡片通用服务
 */
public interface IWbCardCommonService {

    /**
     * 获取当前页签的日期范围
     *
     * @param currentTab 当前页签
     * @return 开始日期和结束日期
     */
    Tuple<Date, Date> getDatarangeValue(String currentTab);
}
