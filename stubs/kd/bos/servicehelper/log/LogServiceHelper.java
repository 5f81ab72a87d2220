// Stands in for the host platform: the operation log, kept in memory.
package kd.bos.servicehelper.log;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;

public class LogServiceHelper {

    /**
     * One logged operation: the form it was done on, its name and its message.
     */
    public record AppLog(String formId, String opName, String message) {
    }

    private static final List<AppLog> LOGS = new ArrayList<>();

    public static synchronized void addLog(IFormView view, String opName, String message) {
        LOGS.add(new AppLog(view == null ? null : view.getFormShowParameter().getFormId(), opName, message));
    }

    public static synchronized List<AppLog> getLogs() {
        return new ArrayList<>(LOGS);
    }

    public static synchronized void clear() {
        LOGS.clear();
    }
}
