/*
 * Checks the Json helper under Robolectric. It covers parsing of a syntax with unquoted keys and
 * single quotes, flat key lookups, path walks that mix keys and array indices, and array
 * extraction that yields an empty array for a missing key or a null object.
 */
package com.welvavia.feedly.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** org.json is real only under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class JsonTest {

	@Test
	public void parsesTheLenientEventSyntax() {
		JSONObject j = Json.parse("{ type:\"visibility\", visible: 'hidden' }");
		assertEquals("visibility", Json.get(j, "type"));
		assertEquals("hidden", Json.get(j, "visible"));
		assertNull(Json.get(j, "missing"));
	}

	@Test
	public void jsonGetWalksObjectsAndArrays() {
		JSONObject j = Json.parse("{canonical:[{href:'http://a'}], origin:{streamId:'s'}, published:1}");
		assertEquals("http://a", Json.jsonGet(j, "canonical", 0, "href"));
		assertEquals("s", Json.jsonGet(j, "origin", "streamId"));
		// A number comes back boxed, so the test compares its intValue rather than the exact
		// Number type.
		assertEquals(1, ((Number) Json.jsonGet(j, "published")).intValue());
		// An index past the array end, or an index applied to an object, gives null rather than
		// throwing.
		assertNull(Json.jsonGet(j, "canonical", 1, "href"));
		assertNull(Json.jsonGet(j, "origin", 0));
	}

	@Test
	public void toJavaArrayIsNeverNull() {
		assertEquals(2, Json.toJavaArray(Json.parse("{css:['a.css','b.css']}"), "css").length);
		assertEquals(0, Json.toJavaArray(Json.parse("{css:[]}"), "js").length);
		assertEquals(0, Json.toJavaArray(null, "js").length);
	}
}
