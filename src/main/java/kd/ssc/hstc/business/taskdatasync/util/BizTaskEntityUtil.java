/*
 * Decides whether a target entity's main-entity name and taskid fields may serve as query
 * conditions on business bills, and resolves an entity's list view to the query entity behind it.
 * An entity counts as restricted when its number is empty, when it is listed in BLANK_MAINQUERY,
 * when it shares a table alias with a listed entity, or when its metadata cannot be read. The
 * list-view lookup follows a chain from list metadata to form id to entity metadata, and returns
 * null as soon as any link is absent.
 */
package kd.ssc.hstc.business.taskdatasync.util;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.ControlTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.QueryEntity;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;

/**
 * @Description 任务中心业务单据工具类
 *
 **/
public class BizTaskEntityUtil {

    private static final Log LOG = LogFactory.getLog(BizTaskEntityUtil.class);

    /**
     * 黑名单
     */
    private static final Set<String> BLANK_MAINQUERY = ImmutableSetUtil.of("task_task","task_taskhistory");

    /**
     * true:白名单，单据主实体字段name、taskid可以做为业务单据查询条件;false:黑名单，单据主实体字段name、taskid不可以做为业务查询条件
     *
     * @param targetEntityNumber
     * @return
     */
    public static boolean isWhiteMainQuery(String targetEntityNumber){
        // Exact negation of isBlankMainQuery, so an empty name or a metadata failure also yields
        // false here.
        return !isBlankMainQuery(targetEntityNumber);
    }

    /**
     * true:黑名单，单据主实体字段name、taskid不可以做为业务查询条件;false:白名单，单据主实体字段name、taskid可以做为业务单据查询条件
     *
     * @param targetEntityNumber
     * @return
     */
    public static boolean isBlankMainQuery(String targetEntityNumber){

        // An empty entity number counts as restricted instead of raising an error.
        if (StringUtils.isEmpty(targetEntityNumber)){
            return true;
        }

        if (BLANK_MAINQUERY.contains(targetEntityNumber)){
            return true;
        }
        // Metadata lookups can throw, for example for an unknown entity. The catch logs the error
        // and returns true, so a failure always lands on the restrictive side.
        try {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(targetEntityNumber);
            String tableName = dataEntityType.getAlias();
            String dbRouteKey = dataEntityType.getDBRouteKey();
            if (LOG.isDebugEnabled()) {
                LOG.debug("ssctasksyncdata isBlankMainQuery. targetEntityNumber:{}, tableName:{}, dbRouteKey:{}", targetEntityNumber, tableName, dbRouteKey);
            }
            // 与黑名单实体共用同一张表的实体同样视为黑名单
            for (String blankMainQueryEntityNumber : BLANK_MAINQUERY) {
                // The metadata of each listed entity is read on every call, and an exception here
                // also falls into the catch.
                MainEntityType blankMainQueryEntity = EntityMetadataCache.getDataEntityType(blankMainQueryEntityNumber);
                if (StringUtils.equals(tableName, blankMainQueryEntity.getAlias())) {
                    return true;
                }
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            return true;
        }
        return false;
    }

    /**
     * 获取单据主体实体的数据对应的列表视图的form标识
     *
     * @param entityName
     * @return
     */
    public static String getMainEntityFormId(String entityName) {

        // Returns the name of the query entity behind the list view, or null when getQueryEntity
        // finds none.
        QueryEntity queryEntity = getQueryEntity(entityName);
        if (queryEntity == null){
            return null;
        }
        return queryEntity.getEntityName();
    }

    /**
     * 获取实体的列表视图的主实体
     *
     * @param entityName
     * @return
     */
    public static QueryEntity getQueryEntity(String entityName) {

        String queryEntityName = null;

        // 获取单据列表视图元数据
        Map<String, Object> meta = FormMetadataCache.getListMeta(entityName);
        // The list view's BillList control is stored as a JSON string under its simple class name.
        // Its entityId names the query entity that the list reads.
        if (meta != null &&  meta.containsKey(BillList.class.getSimpleName())){
            String strBillList = (String)meta.get(BillList.class.getSimpleName());
            BillList list = (BillList) ControlTypes.fromJsonString(strBillList);
            queryEntityName = list.getEntityId();
        }
        // Missing list metadata, a missing BillList entry or an empty entityId all end here with
        // null.
        if (StringUtils.isEmpty(queryEntityName)){
            return null;
        }

        // 获取元数据对应的页面id
        String queryFormId = MetadataDao.getIdByNumber(queryEntityName, MetaCategory.Form);
        if (StringUtils.isEmpty(queryFormId)){
            return null;
        }

        // 根据页面id取该页面的主实体元数据信息
        EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readMeta(queryFormId, MetaCategory.Entity);
        if (entityMeta == null){
            return null;
        }

        // The root entity of the form's entity metadata is cast to QueryEntity, so a root of
        // another type throws ClassCastException.
        return (QueryEntity) entityMeta.getRootEntity();
    }

}
