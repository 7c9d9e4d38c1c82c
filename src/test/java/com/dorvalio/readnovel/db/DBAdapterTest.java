/*
 * Exercises DBAdapter against the Robolectric application's database. A book is stored once as a
 * row per article id. Each shelf holds it through a separate link made by insertGx for a uid, with
 * "-1" used as the guest. The shelve helper keeps that split, so the tests can check when a shared
 * book row survives and how updateUid moves the guest's links to a user.
 */
package com.dorvalio.readnovel.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.dorvalio.readnovel.beans.BFBook;
import com.dorvalio.readnovel.beans.SearchHistroyBean;

@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {
	private final DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();

	/**
	 * Inserts the book row only when exitBookBF1 finds none, so shelving the same id for a second
	 * uid adds just another link.
	 */
	private void shelve(String aid, String source, String uid) {
		BFBook b = new BFBook();
		b.setArticleid(aid);
		b.setSource(source);
		if (!db.exitBookBF1(aid)) {
			db.insertBook(b);
		}
		db.insertGx(aid, uid, 0);
	}

	@Test
	public void guestBooksJoinTheUserAndOnlyOnlineOnesAreReportedForUpload() {
		shelve("11", "online", "-1");
		shelve("12", "localimport", "-1");
		shelve("13", "online", "-1");
		shelve("13", "online", "u1");

		// Of the guest's three books only 11 is reported: 12 has source localimport, and 13 is
		// already on u1's shelf.
		assertEquals(Collections.singleton("11"), db.updateUid("u1"));
		assertEquals(0, db.queryMyBFCount("-1"));
		assertEquals(3, db.queryMyBFCount("u1"));
		assertTrue(db.updateUid("-1").isEmpty());
	}

	@Test
	public void aBookRowGoesOnlyWhenNoShelfHoldsIt() {
		shelve("21", "online", "-1");
		shelve("21", "online", "u1");

		db.deleteGxOne1("21", "-1", 0);
		assertNotNull(db.queryBook("21"));
		assertEquals(1, db.queryMyBFData(new Vector<BFBook>(), "u1").size());

		db.deleteGxOne1("21", "u1", 0);
		assertNull(db.queryBook("21"));
		assertFalse(db.exitBookBF1("21"));
	}

	@Test
	public void searchHistoryKeepsOneEntryPerWordInSearchOrder() {
		// Adding "a" a second time replaces its earlier entry, so the list reads b then a, ordered
		// by each word's latest search.
		for (String w : new String[] { "a", "b", "a" }) {
			SearchHistroyBean h = new SearchHistroyBean();
			h.setContent(w);
			h.setUid("-1");
			new DBAdapter(RuntimeEnvironment.getApplication()).addSearchResult(h);
		}
		List<SearchHistroyBean> list = db.querySearchHistroy();
		assertEquals(2, list.size());
		assertEquals("b", list.get(0).getContent());
		assertEquals("a", list.get(1).getContent());
	}
}
