package kd.bos.dataentity.metadata;

/** Stand-in of the host platform: plain, only the members the plug-ins call. */
public interface IDataEntityProperty {

    String getName();
}
