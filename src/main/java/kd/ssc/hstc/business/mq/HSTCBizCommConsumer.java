/*
 * Runs follow-up work after tasks are handled. Only a Map message qualifies: its "operation" must
 * be "afterTaskHandled" and its "dataMap" must be present, and the task ids then come from that
 * dataMap and go to TaskHandleService. Every other message is acknowledged without any work. Any
 * Throwable, including a failed cast of the message contents, denies the message and is logged.
 */
package kd.ssc.hstc.business.mq;

import java.util.Collection;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.hr.hbp.business.service.message.HRMessageConsumer;
import kd.sdk.ssc.hstc.common.TaskHandleService;
import kd.ssc.hstc.util.ObjectUtils;

/**
 * 消息消费者，用于任务处理后的后续业务处理
 * 
 */
public class HSTCBizCommConsumer extends HRMessageConsumer {
    private static final Log LOGGER = LogFactory.getLog(HSTCBizCommConsumer.class);

    @Override
    public void consumeMessage(Object message, String messageId, boolean isResend, MessageAcker messageAcker) {
        LOGGER.info("HSTCBizCommConsumer onMessage. message:{}, messageId:{}, isResend:{}", message, messageId, isResend);
        // 处理的消息
        try {
            if (message instanceof Map) {
                Map<String, Object> map = (Map<String, Object>)message;
                String operation = ObjectUtils.getStringValOfObject(map.get("operation"));
                Map<String, Object> dataMap = (Map<String, Object>)map.get("dataMap");
                if ("afterTaskHandled".equals(operation) && dataMap != null) {
                    Collection<Long> taskIds = (Collection<Long>)dataMap.get("taskIds");
                    // The flag is written into the received dataMap itself before the call, so the
                    // service reads it along with the message's own entries.
                    dataMap.put("isFromList", Boolean.TRUE);// 这里默认是列表流程，没有获取单据业务对象了
                    TaskHandleService.getInstance().doSomethingsAfterHandled(null, taskIds, dataMap);
                }
            }
            // Maps with another operation, maps without a dataMap and non-Map messages are
            // acknowledged here too, so they count as consumed.
            messageAcker.ack(messageId);
        } catch (Throwable throwable) {
            messageAcker.deny(messageId);
            LOGGER.error("HSTCBizCommConsumer.onMessage error:", throwable);
        }
    }

}
