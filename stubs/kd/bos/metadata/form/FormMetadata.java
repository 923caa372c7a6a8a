/* Stand-in for the platform: a form's runtime metadata, here only its app id. */
package kd.bos.metadata.form;

public class FormMetadata {

    private final String bizappId;

    public FormMetadata(String bizappId) {
        this.bizappId = bizappId;
    }

    public String getBizappId() {
        return bizappId;
    }
}
