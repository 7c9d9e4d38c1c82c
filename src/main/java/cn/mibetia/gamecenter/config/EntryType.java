/*
 * Enumerates entry points, each carrying a fixed numeric id from 1 to 10.
 */
package cn.mibetia.gamecenter.config;

public enum EntryType {
	Banner(1),
	Weibo(2),
	Exit(3),
	Bookrack(4),
	Hot(5),
	Recommend(6),
	Subject(7),
	BookCityBanner(8),
	Ranking(9),
	LeftList(10);
	
	private int id;
	
	private EntryType(final int id) {
		this.id = id;
	}
	
	private int getId() {
		return this.id;
	}
	
	/**
	 * Returns the matching constant's id; a null argument equals no constant, so it falls back to
	 * Bookrack's id 4.
	 */
	public static int toId(EntryType et) {
		for (EntryType t : EntryType.values()) {
			if (t.equals(et)) {
				return t.getId();
			}
		}
		return Bookrack.getId();
	}
}
