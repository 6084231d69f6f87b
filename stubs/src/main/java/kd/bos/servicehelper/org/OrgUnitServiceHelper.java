package kd.bos.servicehelper.org;

/** Stand-in of the host platform: one organisation tree whose root has id 100000. */
public class OrgUnitServiceHelper {

    public static Long getRootOrgId() {
        return 100000L;
    }
}
