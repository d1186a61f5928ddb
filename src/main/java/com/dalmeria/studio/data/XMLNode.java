/*
 * Holds a parsed XML element tree and turns it into nested Record values. PullHandler.parse walks
 * pull-parser events with a stack of open elements: the first start tag fills the enclosing node
 * itself, later ones become children of the element on top of the stack, and text goes to that top
 * element. toRecord then converts the tree recursively, grouping children that share a name into
 * RecordSets.
 */
package com.dalmeria.studio.data;

import android.util.Xml;

import com.dalmeria.studio.LogCat;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * An XML element with its attributes, text and child elements. Parsing fills the node on which
 * the PullHandler was made with the document's root element.
 */
public class XMLNode {
	private String mName;
	private final Record mAttributes = new Record();
	private final StringBuilder mText = new StringBuilder();
	private final ArrayList<XMLNode> mChildren = new ArrayList<XMLNode>();

	/**
	 * Returns the element's attributes and children as values: a child holding only text gives its
	 * text, any other child a Record, and children sharing a name a RecordSet of their Records.
	 * In a Record the element's own text is kept under "text".
	 */
	public Record toRecord() {
		final Record record = new Record(mAttributes);
		if (text().length() > 0)
			record.put("text", text());
		// Names are counted first so each child knows whether it is alone or repeated; e.g. two
		// item children and one title give item as a RecordSet of two Records and title as its
		// text or Record.
		final HashMap<String, Integer> counts = new HashMap<String, Integer>();
		for (XMLNode child : mChildren)
			counts.put(child.mName, counts.containsKey(child.mName) ? counts.get(child.mName) + 1 : 1);
		for (XMLNode child : mChildren) {
			if (counts.get(child.mName) > 1) {
				// The set is made at the first child of a repeated name, and the later ones are
				// appended to it.
				RecordSet set = record.getRecordSet(child.mName);
				if (set == null)
					record.put(child.mName, set = new RecordSet());
				set.add(child.toRecord());
			} else
				record.put(child.mName, child.isTextOnly() ? child.text() : child.toRecord());
		}
		return record;
	}

	private String text() {
		// Trimmed, so whitespace-only text counts as none and gets no "text" entry.
		return mText.toString().trim();
	}

	private boolean isTextOnly() {
		return mAttributes.isEmpty() && mChildren.isEmpty();
	}

	/**
	 * Reads a document into the enclosing node.
	 */
	public class PullHandler {

		/**
		 * Returns the enclosing node holding the root element, or null when the input is not XML.
		 */
		public XMLNode parse(InputStream in) {
			try {
				final XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, null);
				final ArrayDeque<XMLNode> open = new ArrayDeque<XMLNode>();
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					if (event == XmlPullParser.START_TAG) {
						// The stack is empty only at the root start tag, so the root's name,
						// attributes and children go into the node that made this handler.
						final XMLNode node = open.isEmpty() ? XMLNode.this : new XMLNode();
						node.mName = parser.getName();
						for (int i = 0; i < parser.getAttributeCount(); i++)
							node.mAttributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
						if (!open.isEmpty())
							open.peek().mChildren.add(node);
						open.push(node);
					} else if (event == XmlPullParser.END_TAG)
						open.pop();
					else if (event == XmlPullParser.TEXT && !open.isEmpty())
						open.peek().mText.append(parser.getText());
				}
				return XMLNode.this;
			} catch (Exception e) {
				LogCat.error("Could not parse XML: " + e);
				return null;
			}
		}
	}
}
