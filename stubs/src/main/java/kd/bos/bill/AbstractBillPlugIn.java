package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Stand-in of the host platform: the plug-in base of a bill form. */
public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
