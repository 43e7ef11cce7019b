/*
 * Hooks into the e4 workbench life cycle. Right after the workbench context is created, it
 * registers one instance of each data factory and of the import and export objects under their
 * class keys, so handlers and parts can have them injected by type. While the application model is
 * processed, it subscribes a handler to the start-up-complete event. The pre-save and removal
 * hooks have empty bodies. The main window id goes to the superclass through getMainWindowId.
 */
package com.pelladex.calendar;

import com.pelladex.dbmodel.impexp.DBExport;
import com.pelladex.dbmodel.impexp.DBImport;
import com.pelladex.dbmodel.managers.ArticleFactory;
import com.pelladex.dbmodel.managers.CalendarFactory;
import com.pelladex.dbmodel.managers.OrderFactory;
import com.pelladex.dbmodel.managers.ProductionDataFactory;
import com.pelladex.dbmodel.managers.ProposedOrderFactory;
import com.pelladex.dbmodel.managers.StandingCauseFactory;
import com.pelladex.dbmodel.managers.TaskFactory;
import com.pelladex.dbmodel.managers.ToolPoolFactory;
import com.pelladex.videosupport.editingsupport.E4EditorLifeCycle;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.e4.ui.workbench.lifecycle.PostContextCreate;
import org.eclipse.e4.ui.workbench.lifecycle.PreSave;
import org.eclipse.e4.ui.workbench.lifecycle.ProcessAdditions;
import org.eclipse.e4.ui.workbench.lifecycle.ProcessRemovals;
import org.eclipse.e4.ui.workbench.modeling.EModelService;

/**
 * The workbench's life cycle: puts the factories, the import and the export in the workbench context and,
 * at start-up, installs the editors' save handling.
 **/
public class E4LifeCycle extends E4EditorLifeCycle {

  @PostContextCreate
  void postContextCreate(IEclipseContext workbenchContext) {
    // The task factory is built first because the order factory takes it in its constructor. The
    // instance registered under TaskFactory is the same one the order factory holds, so both
    // injected factories share it.
    TaskFactory taskFactory = new TaskFactory();
    workbenchContext.set(TaskFactory.class, taskFactory);
    workbenchContext.set(OrderFactory.class, new OrderFactory(taskFactory));
    workbenchContext.set(ProposedOrderFactory.class, new ProposedOrderFactory());
    workbenchContext.set(ArticleFactory.class, new ArticleFactory());
    workbenchContext.set(ProductionDataFactory.class, new ProductionDataFactory());
    workbenchContext.set(StandingCauseFactory.class, new StandingCauseFactory());
    workbenchContext.set(ToolPoolFactory.class, new ToolPoolFactory());
    workbenchContext.set(CalendarFactory.class, new CalendarFactory());
    workbenchContext.set(DBImport.class, new DBImport());
    workbenchContext.set(DBExport.class, new DBExport());
  }

  /**
   * Runs before the workbench model is saved; the body is empty, so this hook does nothing.
   */
  @PreSave
  void preSave(IEclipseContext workbenchContext) {

  }

  @ProcessAdditions
  void processAdditions(IEventBroker eventBroker, IEclipseContext workbenchContext, MApplication application,
      EModelService modelService) {
    // The subscription is made during model processing, so the handler exists before
    // APP_STARTUP_COMPLETE is posted. It receives this life cycle object, the application model
    // and the model service, with false as the last argument.
    eventBroker.subscribe(UIEvents.UILifeCycle.APP_STARTUP_COMPLETE, new CustomEventHandler(this, application, modelService, false));
  }

  @ProcessRemovals
  void processRemovals(IEclipseContext workbenchContext) {

  }

  /**
   * Supplies the superclass with the element id of the main window.
   */
  @Override
  protected String getMainWindowId() {
    return "com.pelladex.calendar.video.window.main";
  }

}
