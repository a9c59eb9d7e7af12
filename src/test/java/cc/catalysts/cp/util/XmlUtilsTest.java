/*
 * Checks that XmlUtils writes a nested list to XML and reads back an equal value, and that XML
 * naming an unknown class reads back as null instead of throwing.
 */
package cc.catalysts.cp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class XmlUtilsTest {

	@Test
	public void writesAndReadsBackAnObject() {
		List<Object> value = new ArrayList<Object>(Arrays.asList("Grüße €", 42, new ArrayList<Object>(Arrays.asList(1.5, true))));
		// Covers non-ASCII text, an Integer, and a nested list of a Double and a Boolean, each of
		// which must keep its type for equals to hold.
		assertEquals(value, XmlUtils.readFromXML(XmlUtils.writeXML(value)));

		assertNull(XmlUtils.readFromXML("<java><object class=\"no.such.Type\"/>"));
	}
}
