/*
 * Returns an in-memory Cursor with the columns "_id", "BuildingName" and "Cost" and two fixed
 * rows. The getters expose the two named columns so callers can bind to them without repeating the
 * strings.
 */
package com.brimevio.valor;

import android.database.Cursor;
import android.database.MatrixCursor;

public class ServerStub {

	public static Cursor getDataFromServer() {
      //Create MatrixCursor to simulate ServerStub
		String[] colNames = new String[]{ID_COL, FIRST_COL_NAME, SECOND_COL_NAME};
		MatrixCursor cm = new MatrixCursor(colNames);

		String[] columnValues = new String[]{"1", "City Hall", "500"};
		cm.addRow(columnValues);

		String[] dcolumnValues = new String[]{"2", "Barraks", "250"};
		cm.addRow(dcolumnValues);
		return cm;
	}

	/**
	 * "_id" is the column name that Android's CursorAdapter requires.
	 */
	private static final String ID_COL = "_id";
	private static final String FIRST_COL_NAME = "BuildingName";
	private static final String SECOND_COL_NAME = "Cost";

	public static String getFirstColName() {
		return FIRST_COL_NAME;
	}

	public static String getSecondColName() {
		return SECOND_COL_NAME;
	}
}
