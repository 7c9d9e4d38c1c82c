/*
 * ORMLite row in version_show pairing a guide's name with the version code it was shown in;
 * VersionShowDao reads and writes it.
 */
package com.dorvalio.readnovel.db.orm.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 某个引导（VersionShowEnum 的名字）已在哪个版本显示过
 */
@DatabaseTable(tableName = "version_show")
public class VersionShow {
	/**
	 * Primary key, holding the VersionShowEnum constant name.
	 */
	@DatabaseField(id = true)
	private String name;
	@DatabaseField
	private int version;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}
}
