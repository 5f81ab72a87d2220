/*
 * Sets up a small roster in the store, then drives the talent roster list as a user would and
 * prints what each step shows. `save` writes each record before `employee` links it to others. The
 * permission grant and every record are in place before the list is opened. The same `ListView`
 * then carries the run. It opens the wizard and the result page as its children and collects the
 * notifications read at the end. The result page's progress bar is ticked by hand until it stops,
 * so the result labels are read only after the run finishes.
 */
package kd.tdc.tlmg.example;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Plays the host and a user on the talent roster: a few employees in the store, a batch expiry
 * from the wizard's filter to the result page, and a batch creation that the licence refuses.
 */
public class RosterExample {

    public static void main(String[] args) throws InterruptedException {
        // The nested `save` runs first, so the admin org's `hrbu` points at a stored `bos_org`;
        // `employee` later copies that `hrbu` into each talent file's org field.
        DynamicObject org = save("haos_adminorghr", "number", "D1", "name", "Sales", "hrbu", save("bos_org", "name", "HQ"));
        // All three employees share this one labour status record.
        DynamicObject labourStatus = save("hbss_labrelstatusprd", "id", 1010L, "name", "在职");
        employee("E1", "Li Lei", org, labourStatus, true);
        employee("E2", "Han Mei", org, labourStatus, true);
        // E3 gets no talent file, so its roster row is saved with manage status "3" rather than
        // "1".
        employee("E3", "Wang Fang", org, labourStatus, false);
        // The grant goes to user id 1 on the talent file entity, ahead of every list operation
        // below.
        PermissionServiceHelper.grant(1L, "tlmg_talentfile", "47150e89000000ac", null);

        ListView list = ListView.openList("tlmg_talentmanagelist");
        printRows("Roster", list);

        // The operation opens the wizard as a child view of the list, which is why the next line
        // fetches it from the list by key.
        list.invokeOperation("batchexpire");
        FormView wizard = list.getChild("tlmg_batchopguide");
        // The filter button is clicked before the tab page captions are read, so the printed
        // captions are the ones shown after filtering.
        wizard.click("btnfilter");
        System.out.println("Wizard: " + wizard.getControlMetadata("tabpageap2").get("text") + ", "
                + wizard.getControlMetadata("tabpageap3").get("text"));
        wizard.click("btnexpire");
        FormView result = list.getChild("tlmg_actionresult");
        ProgressBar bar = result.getControl("progressbarap");
        // The loop is capped at 500 ticks with a 10 ms sleep each, so it waits about 5 seconds at
        // most, and it ends early once the bar is no longer started.
        for (int i = 0; i < 500 && bar.isStarted(); i++) {
            result.tickProgress("progressbarap");
            Thread.sleep(10);
        }
        System.out.println("Result page: " + text(result, "labeltip") + ", " + text(result, "successcount")
                + text(result, "successtip") + " (" + bar.getProgress() + "%)");
        printRows("Roster after the expiry", list);

        list.invokeOperation("batchnew");
        // The newest notification is the last element, so index size - 1 picks the message that
        // the batch creation left.
        System.out.println("Batch creation: " + list.getNotifications().get(list.getNotifications().size() - 1).message());
    }

    /**
     * `nameValues` alternates field name and value, so `save("bos_org", "name", "HQ")` sets one
     * field; an odd count fails at i + 1, and a non-String name fails the cast.
     */
    private static DynamicObject save(String entity, Object... nameValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < nameValues.length; i += 2) {
            object.set((String) nameValues[i], nameValues[i + 1]);
        }
        BusinessDataServiceHelper.save(object);
        return object;
    }

    /**
     * An employee in work with a primary post in the org, with an active talent file or none.
     */
    private static void employee(String number, String name, DynamicObject org, DynamicObject labourStatus, boolean withFile) {
        DynamicObject person = save("hrpi_person", "number", number, "name", name);
        // The employee reuses the person's number as both number and employee number, and it is
        // marked as the current version.
        DynamicObject employee = save("hrpi_employee", "number", number, "empnumber", number, "person", person,
                "iscurrentversion", Boolean.TRUE, "datastatus", "1");
        save("hrpi_empentrel", "employee", employee, "labrelstatusprd", labourStatus, "iscurrentversion", Boolean.TRUE);
        // The org fills both the admin org and the company of a primary post relation that starts
        // now.
        save("hrpi_empposorgrel", "employee", employee, "person", person, "adminorg", org, "company", org,
                "isprimary", Boolean.TRUE, "iscurrentversion", Boolean.TRUE, "datastatus", "1", "businessstatus", "1",
                "apositiontype", "1", "startdate", new Date());
        if (withFile) {
            save("tlmg_talentfile", "number", number, "name", name, "employee", employee, "person", person,
                    "org", org.get("hrbu"), "affiliateadminorg", org, "adminorg", org, "datastatus", "1",
                    "iscurrentversion", Boolean.TRUE, "createtime", new Date());
        }
        // Manage status follows `withFile`: "1" when a talent file was saved, "3" when none was.
        save("tlmg_talentmanagelist", "employee", employee, "person", person, "managestatus", withFile ? "1" : "3");
    }

    private static String text(FormView view, String label) {
        // The cast fails with ClassCastException when the control under this key is not a `Label`.
        return ((Label) view.getControl(label)).getText();
    }

    private static void printRows(String title, ListView list) {
        System.out.println(title + ":");
        for (DynamicObject row : list.getRows()) {
            StringBuilder line = new StringBuilder(" ");
            // Values are appended in the list's column order, each after one space, so every
            // printed line starts with two spaces.
            list.getListColumns().forEach(column -> line.append(' ').append(row.getString(column.getListFieldKey())));
            System.out.println(line);
        }
    }
}
