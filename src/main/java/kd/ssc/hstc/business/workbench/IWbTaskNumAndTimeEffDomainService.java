package kd.ssc.hstc.business.workbench;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.orm.query.QFilter;
import kd.ssc.hstc.common.entity.MonthInfo;
import kd.ssc.hstc.common.entity.WeekInfo;

/**
 * 任务量和时效性领域服务
 */
public interface IWbTaskNumAndTimeEffDomainService extends IWbCardCommonService {

    /**
     * 根据指定周数查询任务量和时效性
     *
     * @param weekInfos
     * @param qFilterDone
     * @param sscId
     * @param userId
     * @param showLeaderHomePage
     * @param usergroupIds
     * @param sysAdminAndAllRight
     * @return Tuple<Integer[], BigDecimal[]>
     */
    Tuple<Integer[], BigDecimal[]> queryDataWithWeek(List<WeekInfo> weekInfos, QFilter qFilterDone, Long sscId,
                                                     Long userId, boolean showLeaderHomePage, Collection<Long> usergroupIds,boolean sysAdminAndAllRight);

    /**
     * 根据指定月份查询任务量和时效性
     *
     * @param monthInfos
     * @param qFilterDone
     * @param sscId
     * @param userId
     * @param showLeaderHomePage
     * @param usergroupIds
     * @param sysAdminAndAllRight
     * @return Tuple<Integer[], BigDecimal[]>
     */
    Tuple<Integer[], BigDecimal[]> queryDataWithMonth(List<MonthInfo> monthInfos, QFilter qFilterDone, Long sscId,
                                                      Long userId, boolean showLeaderHomePage, Collection<Long> usergroupIds,boolean sysAdminAndAllRight);
}
