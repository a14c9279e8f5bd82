package com.meltatra.server.http.util;

import java.util.Iterator;
import java.util.Vector;

/**
 * One node of a parsed configuration file. An element is a node named after its tag; each of its
 * attributes is a leaf child (name, value) ahead of its child elements, which follow in document
 * order. Leaves and elements are read alike through getName, getValue and iterate.
 */
public class XmlNode implements Cloneable {

	private String name;

	private String value;

	private Vector children = new Vector();

	/**
	 * Makes a node that is not yet attached; callers attach it with addChild. The parent and the
	 * last two arguments keep the form the callers use and are not read.
	 */
	public XmlNode(XmlNode parent, String name, String value, String text, int type) {
		this.name = name;
		this.value = value;
	}

	public void addChild(XmlNode child) {
		children.add(child);
	}

	/* Appends a leaf child */
	public void addChild(String name, String value, String text, int type) {
		children.add(new XmlNode(this, name, value, text, type));
	}

	/* A deep copy: the children are copied too */
	public Object clone() {
		XmlNode copy = new XmlNode(null, name, value, "", 0);
		for (int i = 0; i < children.size(); i++) {
			copy.children.add(((XmlNode)children.elementAt(i)).clone());
		}
		return copy;
	}

	/**
	 * The node itself when its name matches, else its first direct child of that name, else null.
	 * The search does not go below the children.
	 */
	public XmlNode findConfig(String name) {
		if (this.name.equals(name)) {
			return this;
		}
		Iterator it = iterate(name);
		if (it.hasNext()) {
			return (XmlNode)it.next();
		}
		return null;
	}

	public String getName() {
		return name;
	}

	/* The value of the first child with that name, else def */
	public String getString(String name, String def) {
		XmlNode child = null;
		for (int i = 0; i < children.size(); i++) {
			child = (XmlNode)children.elementAt(i);
			if (child.name.equals(name)) {
				return child.value;
			}
		}
		return def;
	}

	public String getValue() {
		return value;
	}

	/* All direct children, over a copy so that callers may add and remove while they iterate */
	public Iterator iterate() {
		return new Vector(children).iterator();
	}

	/* The direct children of that name, over a copy */
	public Iterator iterate(String name) {
		Vector named = new Vector();
		XmlNode child = null;
		for (int i = 0; i < children.size(); i++) {
			child = (XmlNode)children.elementAt(i);
			if (child.name.equals(name)) {
				named.add(child);
			}
		}
		return named.iterator();
	}

	/* Removes that very node, not an equal one */
	public void removeChild(XmlNode child) {
		for (int i = 0; i < children.size(); i++) {
			if (children.elementAt(i) == child) {
				children.removeElementAt(i);
				return;
			}
		}
	}

	public void setValue(String value) {
		this.value = value;
	}
}
