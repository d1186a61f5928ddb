/*
 * Pins down the data-layer behaviour the other tests lean on. It checks how Record treats null,
 * zero, false, empty and absent values and nested JSON, and how the models find through the
 * catalogue filter, keep a favourite across a sync, delete one row and trim a cache. The second
 * test mixes model calls on the Application context with calls on the dashboard activity, because
 * the filtered find applies only to the latter.
 */
package com.dalmeria.reklamist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dalmeria.reklamist.catalogue.CatalogueModel;
import com.dalmeria.reklamist.models.PostCodes;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The data rules the jobs rest on: Record's missing values, and SQLModel's find, save, delete and truncate. */
public class DataRulesTest extends JobRunner {

	@Test
	public void recordMissingAndEmptyValuesAndJson() throws Exception {
		// The constructor takes alternating keys and values, and the null under k is still stored
		// as a key.
		Record record = new Record("k", null, "zero", "0", "none", 0, "no", false, "blank", "", "one", 1);
		assertTrue(record.containsKey("k"));
		// A null value and an absent key both read as an empty string, while getRecord and
		// getRecordSet give null for a missing key.
		assertEquals("", record.get("k"));
		assertEquals("", record.get("missing"));
		assertNull(record.getRecord("missing"));
		assertNull(record.getRecordSet("missing"));
		// isEmpty treats null, "0", 0, false, "" and an absent key alike; only the value 1 counts
		// as set.
		for (String key : new String[] {"k", "zero", "none", "no", "blank", "missing"})
			assertTrue(key, record.isEmpty(key));
		assertFalse(record.isEmpty("one"));
		// Nested objects become Records and arrays become RecordSets, and numbers read back as
		// strings, so the second c is "2".
		Record json = new Record(new JSONObject("{\"a\": {\"b\": [{\"c\": 1}, {\"c\": 2}]}, \"n\": null}"));
		RecordSet nested = json.getRecord("a").getRecordSet("b");
		assertEquals("2", nested.get(1).get("c"));
		// A JSON null keeps its key, just as the null passed to the constructor above did.
		assertTrue(json.containsKey("n"));
	}

	@Test
	public void findThroughTheFilterSaveAcrossASyncDeleteAndTruncate() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// startToDashboard returns the dashboard activity, which becomes the context of the
		// filtered model.
		CatalogueModel catalogues = new CatalogueModel(startToDashboard());
		// on an AppActivity the two-argument find goes through the catalogue filter: 13 expired, 14 wholesale
		assertEquals(1, catalogues.find(new String[] {"id"}, "`id` IN (1, 13, 14)").size());
		// With the Application context the same query is unfiltered and finds all three rows.
		assertEquals(3, new CatalogueModel(app).find(new String[] {"id"}, "`id` IN (1, 13, 14)").size());

		// a favourite survives the sync that sends its row again; keys that are no column are left out
		new CatalogueModel(app).save(new Record("id", 1, "name", "local", "is_favorite", 1, "image", "x"));
		server.touch("catalogues", 1);
		startToDashboard();
		Record catalogue = row(new CatalogueModel(app), "`id` = 1");
		// The synced name replaces the local one, while the local favourite flag stays.
		assertEquals("Maxi weekly offer", catalogue.get("name"));
		assertEquals("1", catalogue.get("is_favorite"));

		// Deleting by id removes only that row; its neighbour 3 remains.
		new CatalogueModel(app).delete(2);
		assertNull(row(new CatalogueModel(app), "`id` = 2"));
		assertNotNull(row(new CatalogueModel(app), "`id` = 3"));

		// the cache keeps the most recently modified rows
		PostCodes codes = new PostCodes(app);
		codes.save(new Record("id", 3, "modified", "2099-01-01 00:00:00"));
		codes.save(new Record("id", 5, "modified", "2099-01-02 00:00:00"));
		// truncateCache(2) keeps the two most recently modified rows, and the far-future dates
		// make ids 3 and 5 the newest.
		codes.truncateCache(2);
		// The five-argument find orders by `id`, hence 3 before 5.
		assertEquals("[{id=3}, {id=5}]", codes.find(new String[] {"id"}, null, "`id`", null, null).toString());
	}
}
