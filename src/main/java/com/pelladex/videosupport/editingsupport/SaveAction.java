package com.pelladex.videosupport.editingsupport;

/**
 * Esito del metodo @Persist di un editor: YES salvato, NO scartato (l'editor si può chiudere), CANCEL la chiusura
 * va annullata e l'editor resta aperto.
 */
public enum SaveAction {
	/**
	 * Only CANCEL keeps the editor open; NO closes without saving.
	 */
	YES, NO, CANCEL
}
