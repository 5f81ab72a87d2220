// Stands in for the host platform: the HR layer's base of bill list plug-ins.
package kd.hr.hbp.formplugin.web;

public abstract class HRCoreBaseBillList extends HRDataBaseList {
}
