/*
 * A LinkedHashMap with typed getters that fall back to defaults instead of failing. Values are
 * read through String.valueOf and BigDecimal, so a stored Long 5, a Double 5.0 or a String " 5 "
 * all read as 5 from getInt. The JSON constructor turns a parsed tree into the nested Records and
 * RecordSets that getRecord and getRecordSet return.
 */
package com.dalmeria.studio.data;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A set of named values (a table row, a JSON object, the data of a view), kept in insertion order.
 */
public class Record extends LinkedHashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	public Record() {
		super();
	}

	/**
	 * Builds a record from key/value pairs: {@code new Record("id", 5, "name", "x")}. A null value
	 * still creates its key.
	 */
	public Record(Object... pairs) {
		// A trailing key without a value is dropped: ("a", 1, "b") gives only a=1.
		for (int i = 0; i + 1 < pairs.length; i += 2)
			put(String.valueOf(pairs[i]), pairs[i + 1]);
	}

	public Record(Record copy) {
		super(copy);
	}

	/**
	 * Objects become Records, arrays of objects RecordSets, JSON null becomes null.
	 */
	public Record(JSONObject json) {
		final Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			final String key = keys.next();
			put(key, fromJSON(json.opt(key)));
		}
	}

	private static Object fromJSON(Object value) {
		if (value instanceof JSONObject)
			return new Record((JSONObject) value);
		if (!(value instanceof JSONArray))
			return value == JSONObject.NULL ? null : value;
		// An array holding anything but objects stays a plain list of its values
		final JSONArray array = (JSONArray) value;
		final RecordSet records = new RecordSet();
		final ArrayList<Object> values = new ArrayList<Object>();
		for (int i = 0; i < array.length(); i++) {
			final Object item = fromJSON(array.opt(i));
			values.add(item);
			if (item instanceof Record)
				records.add((Record) item);
		}
		// Only an array in which every element became a Record is a RecordSet, and an empty array
		// counts as one; [{...}, 3] stays a plain list, for which getRecordSet returns null.
		return records.size() == values.size() ? records : values;
	}

	/**
	 * Returns the value as a string, "" when the key is missing or its value is null.
	 */
	public String get(String key) {
		// This overloads Map.get(Object) rather than overriding it: a call with a String argument
		// lands here, while a call through a Map reference returns the raw value.
		final Object value = super.get(key);
		return value == null ? "" : String.valueOf(value);
	}

	/**
	 * Returns the value as a number, 0 when it is missing or not a number.
	 */
	public int getInt(String key) {
		final BigDecimal number = number(key);
		// Fractions are truncated, so "3.9" gives 3.
		return number == null ? 0 : number.intValue();
	}

	public float getFloat(String key) {
		final BigDecimal number = number(key);
		return number == null ? 0f : number.floatValue();
	}

	/**
	 * True for Boolean true, "true" and any non-zero number.
	 */
	public boolean getBool(String key) {
		final Object value = super.get(key);
		if (value instanceof Boolean)
			return (Boolean) value;
		final BigDecimal number = number(key);
		// Strings are compared without case, so "TRUE" is true; "1" and "-2" count as non-zero
		// numbers, and "yes" is false.
		return "true".equalsIgnoreCase(String.valueOf(value)) || number != null && number.signum() != 0;
	}

	public Object getObject(String key) {
		return super.get(key);
	}

	public Record getRecord(String key) {
		final Object value = super.get(key);
		return value instanceof Record ? (Record) value : null;
	}

	public RecordSet getRecordSet(String key) {
		final Object value = super.get(key);
		return value instanceof RecordSet ? (RecordSet) value : null;
	}

	/**
	 * True when the key is missing or holds null, "", "0", a zero number or false.
	 */
	public boolean isEmpty(String key) {
		final Object value = super.get(key);
		// Numbers are matched by value but strings only as exactly "0", so the string "0.0" is not
		// empty while the Double 0.0 is.
		return value == null || "".equals(value) || "0".equals(value) || Boolean.FALSE.equals(value)
				|| value instanceof Number && ((Number) value).doubleValue() == 0;
	}

	/**
	 * Copies all values of the other record into this one and returns this record.
	 */
	public Record merge(Record other) {
		if (other != null)
			putAll(other);
		return this;
	}

	private BigDecimal number(String key) {
		try {
			// A missing key reads as "null", which fails to parse like any non-number and gives
			// null.
			return new BigDecimal(String.valueOf(super.get(key)).trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
