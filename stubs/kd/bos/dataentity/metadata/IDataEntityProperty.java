// Stands in for the host platform: a property of an entity, known by name and ordinal.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    int getOrdinal();
}
