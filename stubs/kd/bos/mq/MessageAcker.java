/* Stand-in for the platform: acknowledges or denies a delivered message. */
package kd.bos.mq;

public interface MessageAcker {

    void ack(String messageId);

    void deny(String messageId);
}
