package com.pelladex.calendar.commands;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.Version;

public class AboutHandler {

  @Execute
  public void execute(Shell shell) {
    // Use FrameworkUtil class in OSGi to get the current version of your bundle
    Version version = FrameworkUtil.getBundle(getClass()).getVersion();
    // The version comes from the bundle holding this class, so it changes only when that bundle's
    // version does.
    MessageDialog.openInformation(shell, "About", "Vela calendar " + version.toString());
  }
}
