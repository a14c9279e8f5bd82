package com.meltatra.server.http.util;

import java.io.File;
import java.util.Stack;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses one configuration file into a tree of XmlNode with the JDK's XML parser. An external DTD
 * that the file names is resolved against the file's folder.
 */
public class XmlConfig {

	private File file;

	private XmlNode root = null;

	public XmlConfig(String path) {
		file = new File(path);
	}

	/* Asks the root node that parseConfig read */
	public XmlNode findConfig(String name) {
		return root.findConfig(name);
	}

	/* The file's modification time, 0 when it does not exist */
	public long getLastModified() {
		return file.lastModified();
	}

	/**
	 * Parses the file and returns the node of its root element. Each attribute becomes a leaf
	 * child ahead of the child elements; an element's value is its text, trimmed, and the white
	 * space between elements is dropped. A failure is thrown to the caller.
	 */
	public XmlNode parseConfig() throws Exception {
		final Stack open = new Stack();
		final Stack texts = new Stack();
		root = null;

		DefaultHandler handler = new DefaultHandler() {
			public void startElement(String uri, String localName, String qName, Attributes attrs) {
				XmlNode parent = open.empty() ? null : (XmlNode)open.peek();
				XmlNode node = new XmlNode(parent, qName, "", "", 0);
				for (int i = 0; i < attrs.getLength(); i++) {
					node.addChild(attrs.getQName(i), attrs.getValue(i), "", 0);
				}
				if (parent == null) {
					root = node;
				} else {
					parent.addChild(node);
				}
				open.push(node);
				texts.push(new StringBuffer());
			}

			public void characters(char[] ch, int start, int length) {
				((StringBuffer)texts.peek()).append(ch, start, length);
			}

			public void endElement(String uri, String localName, String qName) {
				XmlNode node = (XmlNode)open.pop();
				node.setValue(texts.pop().toString().trim());
			}
		};
		SAXParserFactory.newInstance().newSAXParser().parse(file, handler);
		return root;
	}
}
