// Stands in for the host platform: a field holding several objects of a basedata entity, as rows with fbasedataid.
package kd.bos.entity.property;

public class MulBasedataProp extends BasedataProp {

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, "mulbasedata", baseEntityId);
    }
}
