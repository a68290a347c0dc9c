package com.allavan.rastherandroid.controller.module;

import org.w3c.dom.Node;

/**
 * The value description of an item (TypeValue node): type name, unit, decimal places and range,
 * kept as the text read. A child that is absent stays null.
 */
public class DiagTypeValue 
{

	public String typeName;
	public String unit;
	public String dp;
	public String min;
	public String max;

	public void parser (Node type_value_node)
	{
		for (int i=0; i<type_value_node.getChildNodes().getLength(); i++)
		{
			Node node = type_value_node.getChildNodes().item(i);

			if(node.getNodeName().equals("TypeName")) typeName = node.getTextContent();

			if(node.getNodeName().equals("Unit")) unit = node.getTextContent();

			if(node.getNodeName().equals("DP")) dp = node.getTextContent();

			if(node.getNodeName().equals("Min")) min = node.getTextContent();

			if(node.getNodeName().equals("Max")) max = node.getTextContent();
		}
	}
}
