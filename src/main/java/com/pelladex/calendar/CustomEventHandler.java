package com.pelladex.calendar;

import com.pelladex.videosupport.editingsupport.SaveAction;

import java.util.Arrays;
import java.util.Collection;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.ISaveHandler;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * A fine avvio (APP_STARTUP_COMPLETE) installa nella finestra principale un {@link ISaveHandler} che lascia la
 * domanda "salvare?" ai metodi @Persist degli editor e ne rispetta la {@link SaveAction}; poi si cancella.
 */
public class CustomEventHandler implements EventHandler {

	private final E4LifeCycle lifeCycle;
	private final MApplication application;
	private final EModelService modelService;

	/** flag: passato false da E4LifeCycle; il codice non gli dà alcun significato */
	public CustomEventHandler(E4LifeCycle lifeCycle, MApplication application, EModelService modelService, boolean flag) {
		this.lifeCycle = lifeCycle;
		this.application = application;
		this.modelService = modelService;
	}

	@Override
	public void handleEvent(Event event) {
		if (modelService.find(lifeCycle.getMainWindowId(), application) instanceof MWindow window
				&& window.getContext() != null)
			window.getContext().set(ISaveHandler.class, new EditorSaveHandler());
		else
			System.err.println("CustomEventHandler: finestra " + lifeCycle.getMainWindowId() + " non trovata");
		IEventBroker broker = application.getContext().get(IEventBroker.class);
		if (broker != null)
			broker.unsubscribe(this);
	}

	/**
	 * Non mostra domande proprie: invoca il metodo @Persist della parte (che chiede, salva o scarta) e consente la
	 * chiusura se restituisce YES o NO, la annulla con CANCEL o se il salvataggio fallisce.
	 */
	static class EditorSaveHandler implements ISaveHandler {

		@Override
		public boolean save(MPart part, boolean confirm) {
			if (!part.isDirty() || part.getObject() == null || part.getContext() == null)
				return true;
			try {
				return ContextInjectionFactory.invoke(part.getObject(), Persist.class, part.getContext()) != SaveAction.CANCEL;
			} catch (RuntimeException e) {
				e.printStackTrace();
				return false;
			}
		}

		/** Ogni editor chiede per sé; al primo CANCEL la chiusura è annullata e gli altri non sono interpellati */
		@Override
		public boolean saveParts(Collection<MPart> parts, boolean confirm) {
			for (MPart part : parts)
				if (!save(part, confirm))
					return false;
			return true;
		}

		/** YES: la domanda la pone il metodo @Persist */
		@Override
		public Save promptToSave(MPart part) {
			return Save.YES;
		}

		@Override
		public Save[] promptToSave(Collection<MPart> parts) {
			Save[] answers = new Save[parts.size()];
			Arrays.fill(answers, Save.YES);
			return answers;
		}
	}
}
