/*
 * Tests the small static helpers one by one, each with fixed inputs and exact expected outputs,
 * including edge cases such as empty or trailing fields, the zero vector and sign handling. None
 * of them needs the emulator. The last test also changes the shared Counter.current and sets it
 * back to null at its end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/** The small helpers' rules: JSON, angles and distances, number and time formats, split, the waits. */
public class HelpersTest {

	@Test
	public void jsonObjectsArraysAndTheError() {
		// Keys come both quoted and bare. The bare "e: f: 3" leaves no "e" key, and array numbers
		// come back as strings ("2").
		Hashtable object = new JsonParser().parseObject(" {\"a\": \"x\", \"b\":[1, 2], \"c\": {\"d\": \"u:v,w\"}, e: f: 3} ");
		assertEquals("x", object.get("a"));
		assertEquals("2", ((Vector) object.get("b")).elementAt(1));
		assertEquals("u:v,w", ((Hashtable) object.get("c")).get("d"));
		assertFalse(object.containsKey("e"));
		// The empty slot after the trailing comma still counts, so two values give a size of 3.
		assertEquals(3, new JsonParser().parseArray("[1, \"two\", ]").size());
		assertEquals(0, new JsonParser().parseArray("[]").size());
		try {
			// A brace where a bracket belongs makes parseArray throw with this exact message.
			new JsonParser().parseArray("{1}");
			fail();
		} catch (Exception ex) {
			assertEquals("Invalid JSONArray format", ex.getMessage());
		}
	}

	@Test
	public void anglesByQuadrant() {
		TrigMath.buildTables();
		// Whole degrees, with the first argument as the horizontal part: (-1, 1) gives 135 and (1,
		// -1) gives 315. The zero vector gives 270, not 0.
		assertEquals(45, TrigMath.atan2(1, 1));
		assertEquals(135, TrigMath.atan2(-1, 1));
		assertEquals(225, TrigMath.atan2(-1, -1));
		assertEquals(315, TrigMath.atan2(1, -1));
		assertEquals(270, TrigMath.atan2(0, 0));
		// The angle's cosine or sine times the length: 100 times cos 60 is 50, and 100 times sin
		// 270 is -100.
		assertEquals(50, TrigMath.scaleCos(60, 100));
		assertEquals(-100, TrigMath.scaleSin(270, 100));
		assertEquals(1, TrigMath.distance(0, 0, 1, 0));
		assertEquals(4, TrigMath.distance(0, 0, 0, 4));
	}

	@Test
	public void numberAndTimeFormatsAndSplit() throws Exception {
		// Groups of three get dots and the sign stays in front. Three digits or fewer come back as
		// they are.
		assertEquals("-1.234.567", NetHelper.formatThousands("-1234567"));
		assertEquals("999", NetHelper.formatThousands("999"));
		// The format depends on size. 75 s gives "01:15". 3725 s (1 h 2 min 5 s) gives "1h2'",
		// without the seconds. 90061 s (1 d 1 h 1 min 1 s) gives "1d1h".
		assertEquals("01:15", NetHelper.formatDuration(75));
		assertEquals("1h2'", NetHelper.formatDuration(3725));
		assertEquals("1d1h", NetHelper.formatDuration(90061));
		// Empty fields are kept, including the one after the final comma.
		assertArrayEquals(new String[] { "a", "", "b", "" }, NetHelper.split("a,,b,", ","));
		assertEquals("1.01-1.01", NetHelper.replaceAll("#-#", "#", "1.01"));
		// formatSeconds is private and static, so it is reached by reflection and invoked with a
		// null target. It gives 3725 as "1:2" and 125 as "2:5", with no padding.
		java.lang.reflect.Method countdown = ServerSession.class.getDeclaredMethod("formatSeconds", int.class);
		countdown.setAccessible(true);
		assertEquals("1:2", countdown.invoke(null, 3725));
		assertEquals("2:5", countdown.invoke(null, 125));
		assertEquals("59", countdown.invoke(null, 59));
	}

	@Test
	public void aWaitEndsEarlyOnlyWhenReleasedWhileWaiting() throws Exception {
		// A release with nobody waiting is not remembered: the next wait still returns false.
		ServerLoader7.releaseB();
		assertFalse(ServerLoader7.waitForB());
		new Thread() {
			public void run() {
				NetHelper.sleepQuietly(100L);
				ServerLoader7.releaseB();
			}
		}.start();
		assertTrue(ServerLoader7.waitForB());
		// With no counter, waitForQ counts as done; with one, only growth does.
		Counter.current = new Counter();
		assertFalse(ServerLoader7.waitForQ());
		Counter.current = null;
	}
}
