/*
 * The list type that Record's JSON import and SQLModel's queries return for rows.
 */
package com.dalmeria.studio.data;

import java.util.ArrayList;

/**
 * An ordered list of records, such as the rows of a query.
 */
public class RecordSet extends ArrayList<Record> {
	private static final long serialVersionUID = 1L;
}
