/*
 * Contract for an editor sub-panel: initPanel receives context and factories, createPartControl
 * builds widgets, closePanel releases registered listeners. The shown panels need initPanel before
 * createPartControl.
 */
package com.pelladex.calendar.editors.support;

import com.pelladex.dbmodel.managers.ArticleFactory;
import com.pelladex.dbmodel.managers.Context;
import com.pelladex.dbmodel.managers.OrderFactory;
import com.pelladex.dbmodel.managers.TaskFactory;

import org.eclipse.swt.widgets.Composite;

public interface IPanelPart {
	void initPanel(Context context, OrderFactory orderFactory, TaskFactory taskFactory, ArticleFactory articleFactory);
	void createPartControl(Composite parent);
	void closePanel();
}
