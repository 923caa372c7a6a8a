/* Stand-in for the platform: base class of the message queue consumers. */
package kd.hr.hbp.business.service.message;

import kd.bos.mq.MessageAcker;

public abstract class HRMessageConsumer {

    public abstract void consumeMessage(Object message, String messageId, boolean isResend, MessageAcker messageAcker);
}
