package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Stand-in of the host platform: plain, only the members the plug-ins call. */
public class AfterDeleteEntryEventArgs {

    private final IDataEntityProperty entryProp;

    public AfterDeleteEntryEventArgs(IDataEntityProperty entryProp) {
        this.entryProp = entryProp;
    }

    public IDataEntityProperty getEntryProp() {
        return entryProp;
    }
}
