package com.allavan.rastherandroid.controller.module;

import org.w3c.dom.Node;

/**
 * The help text of an item (Man node) in Portuguese, Spanish and English. A language that is
 * absent stays null.
 */
public class DiagMan 
{

	public String pt;
	public String es;
	public String en;

	public void parser (Node man_node)
	{
		for (int i=0; i<man_node.getChildNodes().getLength(); i++)
		{
			Node node = man_node.getChildNodes().item(i);

			if(node.getNodeName().equals("pt")) pt = node.getTextContent();

			if(node.getNodeName().equals("es")) es = node.getTextContent();

			if(node.getNodeName().equals("en")) en = node.getTextContent();
		}
	}
}
