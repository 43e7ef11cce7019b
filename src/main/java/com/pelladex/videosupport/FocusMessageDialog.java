/*
 * Static helpers that open JFace message dialogs of each kind. They replace a null or disposed
 * parent shell with the current display's active shell, and a null message with empty text. The
 * question and confirm variants return the user's answer from MessageDialog.open.
 */
package com.pelladex.videosupport;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Messaggi come {@link MessageDialog}; con shell nulla usa la shell attiva.
 */
public final class FocusMessageDialog {

	private FocusMessageDialog() {
	}

	public static void openError(Shell shell, String title, String message) {
		open(MessageDialog.ERROR, shell, title, message);
	}

	public static void openWarning(Shell shell, String title, String message) {
		open(MessageDialog.WARNING, shell, title, message);
	}

	public static void openInformation(Shell shell, String title, String message) {
		open(MessageDialog.INFORMATION, shell, title, message);
	}

	public static boolean openQuestion(Shell shell, String title, String message) {
		return open(MessageDialog.QUESTION, shell, title, message);
	}

	public static boolean openConfirm(Shell shell, String title, String message) {
		return open(MessageDialog.CONFIRM, shell, title, message);
	}

	private static boolean open(int kind, Shell shell, String title, String message) {
		return MessageDialog.open(kind, parent(shell), title, message != null ? message : "", SWT.NONE);
	}

	static Shell parent(Shell shell) {
		if (shell != null && !shell.isDisposed())
			return shell;
		// Outside the UI thread Display.getCurrent gives null, so null is returned and the dialog
		// opens without a parent.
		Display d = Display.getCurrent();
		return d != null ? d.getActiveShell() : null;
	}
}
