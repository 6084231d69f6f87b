package kd.bos.entity.plugin;

/** Stand-in of the host platform: plain, only the members the plug-ins call. */
public abstract class AbstractOperationServicePlugIn {

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }
}
