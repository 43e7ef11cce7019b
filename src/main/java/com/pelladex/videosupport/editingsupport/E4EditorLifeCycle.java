package com.pelladex.videosupport.editingsupport;

/**
 * Base del lifecycle dell'applicazione: indica la finestra principale, su cui a fine avvio si installa la gestione
 * del salvataggio degli editor (i loro metodi @Persist chiedono e restituiscono una {@link SaveAction}).
 */
public abstract class E4EditorLifeCycle {

	/** elementId della finestra principale nel modello e4 */
	protected abstract String getMainWindowId();
}
