/* Stand-in for the platform: a list control, naming the query entity it reads. */
package kd.bos.list;

public class BillList {

    private String entityId;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}
