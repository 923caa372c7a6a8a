/* Stand-in for the platform: the form view the host hands in. */
package kd.bos.form;

public interface IFormView {

    void showTipNotification(String msg);

    void showErrorNotification(String msg);
}
