/*
 * Checks the editor save handler against stub editors whose @Persist method returns a fixed
 * SaveAction and counts its calls. YES and NO let a close go on, CANCEL vetoes it, and a part that
 * is not dirty is never asked.
 */
package com.pelladex.calendar;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelladex.videosupport.editingsupport.SaveAction;

import java.util.List;

import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.ui.basic.MBasicFactory;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.ISaveHandler;
import org.junit.jupiter.api.Test;

class CustomEventHandlerTest {

	/** Come gli editor: @Persist chiede da sé e restituisce l'esito */
	public static class Editor {
		final SaveAction answer;
		int asked;

		Editor(SaveAction answer) {
			this.answer = answer;
		}

		@Persist
		public SaveAction promptToSaveOnClose() {
			asked++;
			return answer;
		}
	}

	/**
	 * Each part gets a context of its own, has the editor as its object, and is marked dirty so
	 * that the handler has something to save.
	 */
	private static MPart dirtyPart(Editor editor) {
		MPart part = MBasicFactory.INSTANCE.createPart();
		part.setContext(EclipseContextFactory.create());
		part.setObject(editor);
		part.setDirty(true);
		return part;
	}

	@Test
	void persistDecidesAndCancelVetoesTheClose() {
		ISaveHandler handler = new CustomEventHandler.EditorSaveHandler();
		Editor yes = new Editor(SaveAction.YES), no = new Editor(SaveAction.NO), cancel = new Editor(SaveAction.CANCEL);
		assertTrue(handler.save(dirtyPart(yes), true));
		assertTrue(handler.save(dirtyPart(no), true));
		assertFalse(handler.save(dirtyPart(cancel), true));
		assertArrayEquals(new int[] { 1, 1, 1 }, new int[] { yes.asked, no.asked, cancel.asked });
		// The YES editor is reused, so its count staying at 1 shows that the clean part was
		// skipped.
		MPart clean = dirtyPart(yes);
		clean.setDirty(false);
		assertTrue(handler.save(clean, true));
		assertEquals(1, yes.asked); // a clean part is not asked

		Editor a = new Editor(SaveAction.NO), b = new Editor(SaveAction.CANCEL), c = new Editor(SaveAction.YES);
		// In a list, the CANCEL from the second part makes the whole call return false, and the
		// third part is never asked, as the counts 1, 1, 0 show.
		assertFalse(handler.saveParts(List.of(dirtyPart(a), dirtyPart(b), dirtyPart(c)), true));
		assertArrayEquals(new int[] { 1, 1, 0 }, new int[] { a.asked, b.asked, c.asked });
	}
}
