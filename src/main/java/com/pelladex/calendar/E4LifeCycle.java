package com.pelladex.calendar;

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
 * This is a stub implementation containing e4 LifeCycle annotated methods.
 **/
public class E4LifeCycle extends E4EditorLifeCycle {

  @PostContextCreate
  void postContextCreate() {

  }

  @PreSave
  void preSave(IEclipseContext workbenchContext) {

  }

  @ProcessAdditions
  void processAdditions(IEventBroker eventBroker, IEclipseContext workbenchContext, MApplication application,
      EModelService modelService) {
    eventBroker.subscribe(UIEvents.UILifeCycle.APP_STARTUP_COMPLETE, new CustomEventHandler(this, application, modelService, false));
  }

  @ProcessRemovals
  void processRemovals(IEclipseContext workbenchContext) {

  }

  @Override
  protected String getMainWindowId() {
    return "com.pelladex.calendar.video.window.main";
  }

}
