package br.com.bradedex.manualtec.funcoes;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class XMLDOMParser {

	/**
	 * Parses the whole stream into a DOM document; malformed XML throws.
	 */
	public Document getDocument(InputStream inputStream) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream);
	}
}
