// Stands in for the host platform: the actions sent to the client.
package kd.bos.form;

public interface IClientViewProxy {

    void addAction(String actionName, Object param);
}
