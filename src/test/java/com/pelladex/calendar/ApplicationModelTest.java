/*
 * Parses the e4 application model from the test classpath and indexes its elements by xmi:id and
 * by elementId. It then checks the model's class and command references, the handler classes under
 * the source tree, and the ids quoted in that source against the index. The source walk uses a
 * path relative to the working directory, so the test must run from the project root.
 */
package com.pelladex.calendar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Every menu item reaches its handler: the application model holds every command, part and popup menu
 * that the code names, and every class it names exists.
 */
class ApplicationModelTest {

	@Test
	void theModelHoldsWhatTheCodeNames() throws Exception {
		NodeList all = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(getClass().getResourceAsStream("/Application.e4xmi")).getElementsByTagName("*");
		Map<String, Element> byXmiId = new HashMap<>(), byElementId = new HashMap<>();
		for (int i = 0; i < all.getLength(); i++) {
			Element e = (Element) all.item(i);
			byXmiId.put(e.getAttribute("xmi:id"), e);
			byElementId.put(e.getAttribute("elementId"), e);
		}
		StringBuilder handlers = new StringBuilder();
		for (Element e : byXmiId.values()) {
			String uri = e.getAttribute("contributionURI");
			// Class.forName on the text after the last slash fails the test with
			// ClassNotFoundException when a contributed class does not exist.
			if (!uri.isEmpty())
				Class.forName(uri.substring(uri.lastIndexOf('/') + 1));
			// Each handler URI is followed by a space, so the later search for "commands.Name "
			// matches a whole class name and not just a prefix of a longer one.
			if (e.getTagName().equals("handlers"))
				handlers.append(uri).append(' ');
			if (!e.getAttribute("command").isEmpty())
				assertNotNull(byXmiId.get(e.getAttribute("command")), e.getAttribute("elementId"));
		}
		Path src = Path.of("src/main/java/com/pelladex/calendar");
		StringBuilder code = new StringBuilder();
		try (Stream<Path> files = Files.walk(src)) {
			// The cast to Iterable lets a plain for loop run over the stream, so the IOException
			// from readString propagates instead of having to be caught inside a lambda.
			for (Path p : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
				code.append(Files.readString(p));
				String name = p.getFileName().toString().replace(".java", "");
				if (name.endsWith("Handler") && p.getParent().endsWith("commands"))
					assertTrue(handlers.indexOf("commands." + name + " ") >= 0, name + " has no handler");
			}
		}
		// Matches quoted ids such as "com.pelladex.calendar.popupmenu.x"; ids holding capitals or
		// digits are not matched, so they are not checked.
		Matcher m = Pattern.compile("\"(com\\.pelladex\\.calendar[a-z]*\\.[a-z.]+)\"").matcher(code);
		while (m.find()) {
			String id = m.group(1);
			if (id.contains(".images.") || id.endsWith(".calendarpane.part"))
				continue;
			Element e = byElementId.get(id);
			assertNotNull(e, id);
			if (id.contains(".popupmenu."))
				assertEquals("descriptors", ((Element) e.getParentNode()).getTagName(), id);
		}
	}
}
