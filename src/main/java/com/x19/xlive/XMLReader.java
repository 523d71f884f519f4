/*
 * Parses an XML file from the app's assets into a DOM document and offers lookups of elements by
 * tag name. While parsing, the constructor walks each theme element and logs the text of its known
 * colour and background children.
 */
package com.x19.xlive;

import android.content.Context;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLReader {

	/**
	 * Stays null if parsing fails, and then getNodeList and getValue throw NullPointerException.
	 */
	Document doc;
	public XMLReader(Context context, String fileName) 
	{

		try 
		{
			DocumentBuilderFactory factory = 
				DocumentBuilderFactory.newInstance();			
			InputStream is = context.getAssets().open(fileName);		
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(is);
			// normalize merges adjacent text nodes, so getFirstChild below returns an element's
			// whole text value.
			doc.getDocumentElement().normalize();
			
			NodeList nodeList = doc.getDocumentElement().getElementsByTagName("theme");
			
			for(int theme = 0; theme < nodeList.getLength(); ++theme)
			{
				Node itemNode = nodeList.item(theme);
				
				NodeList itenNodeChild = itemNode.getChildNodes();
				
				for (int j = 0; j < itenNodeChild.getLength(); ++j) {
					Node newNodeChild = itenNodeChild.item(j);

					String nodeName = newNodeChild.getNodeName();
					if (nodeName.equalsIgnoreCase("background_group")) {
						// An empty matching element has no first child, and the resulting
						// exception is caught below, which ends the walk.
						android.util.Log.d("background_group:", newNodeChild.getFirstChild().getNodeValue());
					}
					else if (nodeName.equalsIgnoreCase("color_group_name")) {
						android.util.Log.d("color_group_name:", newNodeChild.getFirstChild().getNodeValue());
					}
					else if (nodeName.equalsIgnoreCase("background_contact")) {
						android.util.Log.d("background_contact:", newNodeChild.getFirstChild().getNodeValue());
					}
					else if (nodeName.equalsIgnoreCase("color_name_contact")) {
						android.util.Log.d("color_name_contact:", newNodeChild.getFirstChild().getNodeValue());
					}
					else if (nodeName.equalsIgnoreCase("color_status_contact")) {
						android.util.Log.d("color_status_contact:", newNodeChild.getFirstChild().getNodeValue());
					}
					else if (nodeName.equalsIgnoreCase("background_inc_message")) {
						android.util.Log.d("background_inc_message:", newNodeChild.getFirstChild().getNodeValue());
					}
					else if (nodeName.equalsIgnoreCase("background_out_message")) {
						android.util.Log.d("background_out_message:", newNodeChild.getFirstChild().getNodeValue());
					}
					else if (nodeName.equalsIgnoreCase("color_message")) {
						android.util.Log.d("color_message:", newNodeChild.getFirstChild().getNodeValue());
					}
				}
			}			
		}
		catch(Exception e)
		{
			// A missing asset, malformed XML or an empty theme child all land here and set value
			// to 32, so value reads 32 after a failed load and 25 otherwise.
			value = 32.0f;
			e.printStackTrace();
		}
	}

	public NodeList getNodeList(String tagName){
		return doc.getElementsByTagName(tagName);
	}

	public String getValue(String elem){
		Node nodeValue=doc.getElementsByTagName(elem).item(0);
		// Returns the DOM local name of the first element with that tag rather than its text; if
		// no such element exists, item(0) is null and this line throws.
		return nodeValue.getLocalName();
	}
	
	/**
	 * Field initializers run before the constructor body whatever their position, so the catch
	 * block's 32 overrides this 25.
	 */
	public Float value = 25.0f;
}
