/*
 * Holds one diagnostic value entry read from an XML DOM node. parser first resets every field
 * through clear, then copies MSG, Special and Priority from each matching child's first text node,
 * and hands TypeValue and Man children to their own parser.
 */
package com.allavan.rastherandroid.controller.module;

import org.w3c.dom.Node;

public class DiagValueItem 
{

	public Integer msg;
	public Boolean special;
	public DiagTypeValue typeValue;	
	public Integer priority;
	public DiagMan man;
	
	public DiagValueItem()
	{	
		clear();
	}
	public void clear()
	{
		msg 		 = -1; 
		special 	 = false;
		typeValue 	 = new DiagTypeValue();
		priority	 = 0;
		man 		 = new DiagMan();
		
	}

	public void parser (Node item_node)
	{
		int i;
		clear();
		
		if(item_node != null)
		{
			for (i=0; i<item_node.getChildNodes().getLength(); i++)
			{
				Node node = item_node.getChildNodes().item(i);

				// Integer.valueOf throws NumberFormatException on non-numeric text, and a tag that
				// is absent keeps its cleared default.
				if(node.getNodeName().equals("MSG")) msg = Integer.valueOf(node.getChildNodes().item(0).getNodeValue());
				
				if(node.getNodeName().equals("Special")) special = Boolean.valueOf(node.getChildNodes().item(0).getNodeValue());
				
				if(node.getNodeName().equals("TypeValue")) typeValue.parser(node);
				
				if(node.getNodeName().equals("Priority")) priority = Integer.valueOf(node.getChildNodes().item(0).getNodeValue());
				
				if(node.getNodeName().equals("Man")) man.parser (node);

			}
		}
	}
}
