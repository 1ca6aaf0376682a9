/*
 * Collects a table name, AND-joined where clauses with their positional arguments, and column
 * aliases, then runs them against an SQLiteDatabase as a query, update or delete. Calls chain
 * because each setter returns the builder. The table must be set before any of the three run
 * methods, and all three use the same accumulated selection and arguments.
 */
package com.syvetia.gomel.andy.chat.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds a selection (table, where clauses and their arguments, column projection map) that
 * AndyProvider runs as a query, an update or a delete.
 */
public class SelectionBuilder {

	private String mTable;
	private String mLimit;
	private final Map<String, String> mProjectionMap = new HashMap<String, String>();
	private final StringBuilder mSelection = new StringBuilder();
	/**
	 * Arguments are kept in the order their clauses were added, so each ? placeholder lines up
	 * with its value. For example, where("a=?", "1") then where("b=?", "2") gives "(a=?) AND
	 * (b=?)" with ["1", "2"].
	 */
	private final ArrayList<String> mSelectionArgs = new ArrayList<String>();

	public SelectionBuilder table(String table) {
		mTable = table;
		return this;
	}

	/**
	 * Appends a clause, joined to the earlier ones with AND. An empty clause adds nothing.
	 */
	public SelectionBuilder where(String selection, String... selectionArgs) {
		if (TextUtils.isEmpty(selection)) {
			return this;
		}
		if (mSelection.length() > 0) {
			mSelection.append(" AND ");
		}
		// Parentheses keep an OR inside one clause from binding across the AND that joins it to
		// the others.
		mSelection.append("(").append(selection).append(")");
		if (selectionArgs != null) {
			Collections.addAll(mSelectionArgs, selectionArgs);
		}
		return this;
	}

	public SelectionBuilder map(String fromColumn, String toClause) {
		// A requested column named fromColumn is replaced by the clause aliased back to that name,
		// so the cursor still exposes it under the requested name.
		mProjectionMap.put(fromColumn, toClause + " AS " + fromColumn);
		return this;
	}

	public SelectionBuilder mapToTable(String column, String table) {
		mProjectionMap.put(column, table + "." + column);
		return this;
	}

	public SelectionBuilder limit(int limit) {
		mLimit = String.valueOf(limit);
		return this;
	}

	private String getSelection() {
		return mSelection.toString();
	}

	private String[] getSelectionArgs() {
		return mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
	}

	private void assertTable() {
		if (mTable == null) {
			throw new IllegalStateException("Table not specified");
		}
	}

	private void mapColumns(String[] columns) {
		if (columns == null) {
			return;
		}
		for (int i = 0; i < columns.length; i++) {
			final String target = mProjectionMap.get(columns[i]);
			if (target != null) {
				columns[i] = target;
			}
		}
	}

	public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
		return query(db, columns, null, null, orderBy, mLimit);
	}

	public Cursor query(SQLiteDatabase db, String[] columns, String groupBy, String having, String orderBy,
			String limit) {
		assertTable();
		if (columns != null) {
			// The array is copied so that mapColumns rewrites the copy and the caller's array
			// keeps its original names.
			columns = columns.clone();
		}
		mapColumns(columns);
		return db.query(mTable, columns, getSelection(), getSelectionArgs(), groupBy, having, orderBy, limit);
	}

	public int update(SQLiteDatabase db, ContentValues values) {
		assertTable();
		// With no where clause added, the selection is empty and every row of the table is
		// changed; the same holds for delete.
		return db.update(mTable, values, getSelection(), getSelectionArgs());
	}

	public int delete(SQLiteDatabase db) {
		assertTable();
		return db.delete(mTable, getSelection(), getSelectionArgs());
	}
}
