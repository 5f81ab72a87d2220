package kd.tdc.tlmg.bussiness.domain.roster.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The progress of a batch that creates or expires talent files.
 */
public class RosterProgressInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int total;
    private int success;
    private int fail;
    private int status = 1;
    private final Map<String, List<Map<String, Object>>> failDetailMap = new LinkedHashMap<>();

    /**
     * A running batch of the given number of employees.
     */
    public RosterProgressInfo(int total) {
        this.total = total;
    }

    public int getTotal() {
        return total;
    }

    public int getSuccess() {
        return success;
    }

    public int getFail() {
        return fail;
    }

    /**
     * 1 while the batch runs, 2 when it has finished.
     */
    public int getStatus() {
        return status;
    }

    /**
     * Error number to the rows ({name, number}, ...) of the employees that failed for it.
     */
    public Map<String, List<Map<String, Object>>> getFailDetailMap() {
        return failDetailMap;
    }

    /**
     * Counts one employee done.
     */
    public void addSuccess() {
        success++;
    }

    /**
     * Counts one employee failed with the given error number.
     */
    public void addFail(String errorNumber, Map<String, Object> failRow) {
        fail++;
        failDetailMap.computeIfAbsent(errorNumber, number -> new ArrayList<>()).add(failRow);
    }

    /**
     * Marks the batch finished.
     */
    public void finish() {
        status = 2;
    }
}
