/*
 * Parses configuration XML read through an XmlPullParser into lists of Item records, lists of
 * strings or single values. Every method walks the events from the parser's current position with
 * boolean flags that are set on a start tag and cleared on the matching end tag, and keeps text
 * only when the right flags are all set. Several methods read the saved language position from
 * shared preferences and keep only the pt, es or en child that matches it. Most methods run the
 * parser to END_DOCUMENT, so each call needs its own parser positioned before the section it
 * reads.
 */
package com.allavan.rastherandroid.controller;

import android.content.Context;
import android.content.SharedPreferences;

import com.allavan.rastherandroid.SettingsActivity;
import com.allavan.rastherandroid.functions.RastherListActivity.Item;
import com.allavan.rastherandroid.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds only static methods and no fields, so each call builds its own flags and result containers
 * and calls share no state.
 */
public class XmlReader {
	/**
	 * Builds one Item per Item element inside Value, with the keys Message, Typename, Unit,
	 * Decimal Point, Analisis Graph Flag, Min, Max and Man. Child text is held in local strings
	 * and written to the Item only when the Item element closes, so a missing child gets its
	 * default.
	 */
	public static ArrayList<Item> getXmlDataValue(XmlPullParser xmlParser, Context context) throws XmlPullParserException, IOException{
		// The language position defaults to 0 when nothing is saved, and it is compared against
		// the SettingsActivity language constants when a Man text is chosen.
		SharedPreferences mPrefs = context.getSharedPreferences("Rasther Preferences",0);
		 int language = mPrefs.getInt("Language Position", 0);
		 
		// Parsing starts at the parser's current event, so a parser that is already past the Value
		// section yields an empty list.
		int eventType = xmlParser.getEventType();
	    boolean flagItem = false;
	    boolean flagMsg = false;
	    boolean flagMin = false;
	    boolean flagMax = false;
	    boolean flagTypeName = false;
	    boolean flagAnalisisGraph = false;
	    boolean flagValue = false;
	    boolean flagUnit = false;
	    boolean flagEnabled = false;
	    boolean flagAnalisisEnabled = false;
	    boolean flagDP = false;
	    boolean flagMan = false;
	    boolean flagEs = false;
	    boolean flagEn = false;
	    boolean flagPt = false;
	    // A single Item is refilled for every entry. Every key is written again each time an Item
	    // element closes, so no key carries over from the previous entry.
	    Item value = (new Item());
	    ArrayList<Item> returnData = new ArrayList<Item>();
	    String auxMsg = "";
	    String auxUnit = "";
	    // These are the defaults for an Item that lacks the element: DP, Min and Max are "0", the
	    // graph flag is "False", and the text fields are empty.
	    String auxDP = "0";
	    String auxMin = "0";
	    String auxMax = "0";
	    String auxTypeName = "";
	    String auxAnalisisGraph = "False";
	    String auxMan = "";
	    while(eventType != XmlPullParser.END_DOCUMENT){
	        if(eventType == XmlPullParser.START_DOCUMENT){

	        } else if(eventType == XmlPullParser.START_TAG) {	        	
	        	// Value opens the section. Item counts only while the section is open, and MSG,
	        	// TypeName and Unit count only inside an Item.
	        	if(xmlParser.getName().equals("Value")){ flagValue = true;}
	        	if(xmlParser.getName().equals("Item") && flagValue){ flagItem = true;}
	        	if(xmlParser.getName().equals("MSG") && flagItem){ flagMsg = true;}	        	
	        	if(xmlParser.getName().equals("TypeName") && flagItem){ flagTypeName = true;}
	        	if(xmlParser.getName().equals("Unit") && flagItem){ flagUnit = true;}	  
	        	// DP, AnalisisGraph, Min, Max and Man are flagged wherever they appear, but their
	        	// text is kept only while the Value flag is set.
	        	if(xmlParser.getName().equals("DP")){ flagDP = true;}
	        	if(xmlParser.getName().equals("AnalisisGraph")){ flagAnalisisGraph = true;}
	        	// Enabled is flagged only inside AnalisisGraph, so an Enabled element elsewhere is
	        	// not treated as the graph switch.
	        	if(flagAnalisisGraph && xmlParser.getName().equals("Enabled")){ flagEnabled = true;}
	        	if(xmlParser.getName().equals("Min")){ flagMin = true;}
	        	if(xmlParser.getName().equals("Max")){ flagMax = true;}
	        	if(xmlParser.getName().equals("Man")){ flagMan = true;}
	        	if(xmlParser.getName().equals("pt") && flagMan){flagPt = true;}
	        	if(xmlParser.getName().equals("es") && flagMan){flagEs = true;}
	        	if(xmlParser.getName().equals("en") && flagMan){flagEn = true;}
	        } else if(eventType == XmlPullParser.END_TAG) {
	        	if(xmlParser.getName().equals("Value")){flagValue = false;}
	        	// When an Item inside Value closes, the collected strings are written in a fixed
	        	// order and the record is appended.
	        	if(xmlParser.getName().equals("Item") && flagValue){
	        		flagItem = false;
	        		
	        		value.addString("Message",auxMsg);
	        		value.addString("Typename",auxTypeName);
	        		// A unit whose text is exactly Ò, ignoring case, is stored as "Ohm". Any other
	        		// unit text is stored unchanged.
	        		if(auxUnit.equalsIgnoreCase("Ò")){
	        			value.addString("Unit", "Ohm");
	        		} else { value.addString("Unit",auxUnit);}	        		
	        		value.addString("Decimal Point",auxDP);	        		
	        		value.addString("Analisis Graph Flag",auxAnalisisGraph);	        		
	        		value.addString("Min",auxMin);	        		
	        		value.addString("Max",auxMax);
	    	        value.addString("Man",auxMan);
	        		// The appended record is constructed from value. The collected strings are
	        		// then reset to their defaults for the next Item.
	        		returnData.add(new Item(value));
	        		auxMsg = "";
	        		auxUnit = "";
	        		auxDP = "0";
	        		auxAnalisisGraph = "False";
	        		auxMin = "0";
	        		auxMax = "0";
	        		auxTypeName = "";
	        		auxMan = "";
	        	} 
	        	if(xmlParser.getName().equals("MSG")){ flagMsg = false;}
	        	if(xmlParser.getName().equals("TypeName")){ flagTypeName = false;}
	        	if(xmlParser.getName().equals("Unit")){ flagUnit = false;}
	        	if(xmlParser.getName().equals("DP")){ flagDP = false;}
	        	if(xmlParser.getName().equals("AnalisisGraph")){ flagAnalisisGraph = false;}
	        	// This test runs after AnalisisGraph may already have been cleared above, so
	        	// Enabled is unflagged only while AnalisisGraph is still open.
	        	if(flagAnalisisGraph && xmlParser.getName().equals("Enabled")){ flagEnabled = false;}
	        	if(xmlParser.getName().equals("Min")){ flagMin = false;}
	        	if(xmlParser.getName().equals("Max")){ flagMax = false;}
	        	// Man is unflagged only while an Item is open. The language flags below close only
	        	// while Man is still flagged.
	        	if(xmlParser.getName().equals("Man") && flagItem){ flagMan = false;}
	        	if(xmlParser.getName().equals("pt") && flagMan){flagPt = false;}
	        	if(xmlParser.getName().equals("es") && flagMan){flagEs = false;}
	        	if(xmlParser.getName().equals("en") && flagMan){flagEn = false;}
	        } else if(eventType == XmlPullParser.TEXT) {
	        	// Text outside a Value section is ignored, even when other flags are set.
	        	if(flagValue){  	        	 
	        		// Only the exact case-sensitive texts "True" and "False" change the graph
	        		// switch. flagAnalisisEnabled is not reset when an Item closes, so it keeps
	        		// the last True or False seen until another one arrives.
	        		if(flagAnalisisGraph && flagEnabled && xmlParser.getText().equals("True")){ flagAnalisisEnabled = true; auxAnalisisGraph = xmlParser.getText();}
	        		else if(flagAnalisisGraph && flagEnabled && xmlParser.getText().equals("False")){ flagAnalisisEnabled = false; auxAnalisisGraph = xmlParser.getText(); }
	        		if(flagMsg){ 
	        			auxMsg = xmlParser.getText();
	        		}
	        		if(flagUnit){
	        			auxUnit = xmlParser.getText();	  
	        		}
	        		if(flagDP){
	        			auxDP = xmlParser.getText();
	        		}
	        		if(flagTypeName){
	        			auxTypeName = xmlParser.getText();
	        		}
		        	// Min and Max are kept only inside an enabled AnalisisGraph. A decimal comma
		        	// is replaced by a dot, so "12,5" is stored as "12.5", and a range outside an
		        	// enabled graph stays "0".
		        	if(flagAnalisisGraph && flagAnalisisEnabled){
		        		if(flagMin){ 		        	
		        			auxMin = xmlParser.getText().replaceAll(",", ".");
		           		}
		        		if(flagMax){
		        			auxMax = xmlParser.getText().replaceAll(",", ".");
		        		}
		        	}
	        		// Only the child for the saved language is kept. If several text events match,
	        		// the last one wins.
	        		if(flagMan) {
	        			if (flagPt && language==SettingsActivity.IDIOMA_POS_PORTUGUES)
	        				auxMan = xmlParser.getText();
	        			
	        			if (flagEs && language==SettingsActivity.IDIOMA_POS_ESPANHOL)
	        				auxMan = xmlParser.getText();
	        			
	        			if (flagEn && language==SettingsActivity.IDIOMA_POS_INGLES)
	        				auxMan = xmlParser.getText();    
	        		}
	        	}
	        }
	        // Advancing here feeds the next loop test, and the loop ends when the parser reports
	        // END_DOCUMENT.
	        eventType = xmlParser.next();
	    }
	    return returnData;
	}
	/**
	 * Builds one Item per Item element inside a DTC section, with the keys Msg, DTC, Cond and Man.
	 * The DTC tag name serves both as the outer section and as a child of each Item, and the Item
	 * flag decides which one a tag is.
	 */
	public static ArrayList<Item> getXmlDataDtc(XmlPullParser xmlParser, Context context) throws NullPointerException, XmlPullParserException, IOException{
		    int eventType = xmlParser.getEventType();
		    boolean flagD = false;
		    boolean flagItem = false;
		    boolean flagMsg = false;
		    boolean flagDtc = false;
		    boolean flagCond = false;
		    boolean flagMan = false;
		    boolean flagPt = false;
		    boolean flagEs = false;
		    boolean flagEn = false;
		    Item value = new Item();
		    ArrayList<Item> returnData = new ArrayList<Item>();
		    SharedPreferences mPrefs = context.getSharedPreferences("Rasther Preferences",0);
			int language = mPrefs.getInt("Language Position", 0);
			
		    while(eventType != XmlPullParser.END_DOCUMENT){
		        if(eventType == XmlPullParser.START_DOCUMENT) {

		        } else if(eventType == XmlPullParser.START_TAG) {
		        	// A DTC start tag opens the section only when no Item is open. Inside an Item,
		        	// the test below instead marks it as the code child.
		        	if(xmlParser.getName().equals("DTC") && !flagItem){ flagD = true;}
		        	if(xmlParser.getName().equals("Item") && flagD){ flagItem = true; }
		        	if(xmlParser.getName().equals("MSG") && flagItem){ flagMsg = true;}
		        	if(xmlParser.getName().equals("DTC") && flagItem){ flagDtc = true;}
		        	if(xmlParser.getName().equals("COND") && flagItem){ flagCond = true;}
		        	if(xmlParser.getName().equals("Man") && flagItem){ flagMan = true;}
		        	if(xmlParser.getName().equals("pt") && flagMan){flagPt = true;}
		        	if(xmlParser.getName().equals("es") && flagMan){flagEs = true;}
		        	if(xmlParser.getName().equals("en") && flagMan){flagEn = true;}
		        } else if(eventType == XmlPullParser.END_TAG) {
		        	// A DTC end tag closes the section only when no Item is open, which mirrors
		        	// the start-tag rule above.
		        	if(xmlParser.getName().equals("DTC") && !flagItem){flagD = false;}
		        	// When an Item closes, only Man is set to null afterwards. Msg, DTC and Cond
		        	// therefore carry over into the next Item if that Item lacks them.
		        	if(xmlParser.getName().equals("Item") && flagD){
		        		flagItem = false;
		        		Item clone = new Item(value);
	        			returnData.add(clone);
	        			value.addString("Man",null);
		        	}
		        	if(xmlParser.getName().equals("MSG") && flagItem){ flagMsg = false;}
		        	if(xmlParser.getName().equals("DTC") && flagItem){ flagDtc = false;}
		        	if(xmlParser.getName().equals("COND") && flagItem){ flagCond = false;}
		        	if(xmlParser.getName().equals("Man") && flagItem){ flagMan = false;}
		        	if(xmlParser.getName().equals("pt") && flagMan){flagPt = false;}
		        	if(xmlParser.getName().equals("es") && flagMan){flagEs = false;}
		        	if(xmlParser.getName().equals("en") && flagMan){flagEn = false;}
		        } else if(eventType == XmlPullParser.TEXT) {
		        	// Text counts only when both the DTC section and an Item are open.
		        	if(flagD && flagItem){	    	        	 
		        		if(flagMsg){ value.addString("Msg",xmlParser.getText());}
		        		if(flagDtc){value.addString("DTC",xmlParser.getText());}
		        		if(flagCond){value.addString("Cond",xmlParser.getText());}
		        		if(flagMan) {
		        			if (flagPt && language==SettingsActivity.IDIOMA_POS_PORTUGUES)
		        				value.addString("Man",xmlParser.getText());
		        			
		        			if (flagEs && language==SettingsActivity.IDIOMA_POS_ESPANHOL)
		        				value.addString("Man",xmlParser.getText());
		        			
		        			if (flagEn && language==SettingsActivity.IDIOMA_POS_INGLES)
		        				value.addString("Man",xmlParser.getText());            	   
		        		}
		        	}
		        }
		        eventType = xmlParser.next();
		    }
		    return returnData;
	}
	/**
	 * Builds one Item per Item element inside a DTCSymptom section, holding Symptom Number and the
	 * Symptom Man text for the saved language. DTCSymptom is both the section tag and a child of
	 * each Item, in the same way as DTC in getXmlDataDtc.
	 */
	public static ArrayList<Item> getXmlDataSymptom(XmlPullParser xmlParser, Context context) throws XmlPullParserException, IOException{
		int eventType = xmlParser.getEventType();
		boolean flagD = false;
		boolean flagItem = false;
		boolean flagDTCSymptom = false;
		boolean flagMan = false;
		boolean flagPt = false;
		boolean flagEs = false;
		boolean flagEn = false;
		Item value = (new Item());
		ArrayList<Item> returnData = new ArrayList<Item>();
		SharedPreferences mPrefs = context.getSharedPreferences("Rasther Preferences",0);
		int language = mPrefs.getInt("Language Position", 0);
		while(eventType != XmlPullParser.END_DOCUMENT){
			 if(eventType == XmlPullParser.START_DOCUMENT){

			 } else if(eventType == XmlPullParser.START_TAG) {	        	
				 if(xmlParser.getName().equals("DTCSymptom")){ flagD = true;}
				 if(xmlParser.getName().equals("Item") && flagD){flagItem = true;	}
				 if(xmlParser.getName().equals("DTCSymptom") && flagItem){flagDTCSymptom  = true;}	
				 if(xmlParser.getName().equals("Man") && flagItem){flagMan  = true;}
				 if(xmlParser.getName().equals("pt") && flagMan){flagPt = true;}
				 if(xmlParser.getName().equals("es") && flagMan){flagEs = true;}
				 if(xmlParser.getName().equals("en") && flagMan){flagEn = true;}
			 } else if(eventType == XmlPullParser.END_TAG) {
				// The section is closed only by a DTCSymptom end tag outside an Item, so closing
				// the child tag inside an Item leaves the section open.
				if(xmlParser.getName().equals("DTCSymptom") && !flagItem){flagD = false;	        		
				}
				if(xmlParser.getName().equals("Item") && flagD){
					flagItem  = false;
					// After each record is appended, both keys are set to null, so an Item without
					// a number or manual text gets null for it.
					returnData.add(new Item(value));
					value.addString("Symptom Number", null);
					value.addString("Symptom Man", null);
				}
				if(xmlParser.getName().equals("DTCSymptom") && flagItem){  flagDTCSymptom  = false;	}
				if(xmlParser.getName().equals("Man") && flagItem){  flagMan  = false;			}
				if(xmlParser.getName().equals("pt") && flagMan){flagPt  = false;}
				if(xmlParser.getName().equals("es") && flagMan){flagEs  = false;}
				if(xmlParser.getName().equals("en") && flagMan){flagEn  = false;}
			 } else if(eventType == XmlPullParser.TEXT) {
				if(flagD && flagItem){	    	        	 
					if(flagDTCSymptom){value.addString("Symptom Number",xmlParser.getText());}
					if(flagMan) {
	        			if (flagPt && language==SettingsActivity.IDIOMA_POS_PORTUGUES)
	        				value.addString("Symptom Man",xmlParser.getText());
	        			
	        			if (flagEs && language==SettingsActivity.IDIOMA_POS_ESPANHOL)
	        				value.addString("Symptom Man",xmlParser.getText());
	        			
	        			if (flagEn && language==SettingsActivity.IDIOMA_POS_INGLES)
	        				value.addString("Symptom Man",xmlParser.getText());            	   
	        		}
				}	
			 }
	        eventType = xmlParser.next();
		}
		return returnData;
	}
	
	/**
	 * Returns the MSG texts of the outermost Menu in document order and skips MSG elements inside
	 * one nested Menu. For example, <Menu><MSG>A</MSG><Menu><MSG>B</MSG></Menu><MSG>C</MSG></Menu>
	 * yields A and C.
	 */
	public static ArrayList<String> getXmlDataMenu(XmlPullParser xmlParser) throws XmlPullParserException, IOException{
		int eventType = xmlParser.getEventType();
		boolean flagMenu = false;
		boolean flagMenu2 = false;
		boolean flagMsg = false;  
		ArrayList<String> returnData = new ArrayList<String>();
		while(eventType != XmlPullParser.END_DOCUMENT){
			        if(eventType == XmlPullParser.START_DOCUMENT){

			        } else if(eventType == XmlPullParser.START_TAG) {

			        	// The first Menu sets flagMenu. A Menu that opens while flagMenu is set
			        	// marks one nested level in flagMenu2.
			        	if(xmlParser.getName().equals("Menu") && !flagMenu){flagMenu = true;} 
			        	else if(xmlParser.getName().equals("Menu") && flagMenu){flagMenu2 = true;}       	
			        	if(xmlParser.getName().equals("MSG") && flagMenu){ flagMsg = true;}
			        } else if(eventType == XmlPullParser.END_TAG) {
			        	// A Menu end tag leaves the nested level first if one is open, and
			        	// otherwise closes the outer Menu. With the example above, B is skipped
			        	// and C is still collected.
			        	if(xmlParser.getName().equals("Menu") && !flagMenu2){flagMenu = false;} 
			        	else if(xmlParser.getName().equals("Menu") && flagMenu2){flagMenu2 = false;}
			        	if(xmlParser.getName().equals("MSG") && flagMenu){ flagMsg = false;}
			        } else if(eventType == XmlPullParser.TEXT) {
			        	// Every TEXT event inside an outer-level MSG is appended as a separate
			        	// string.
			        	if(flagMenu && !flagMenu2 && flagMsg){ returnData.add(new String(xmlParser.getText())); }
			        }
		        eventType = xmlParser.next();	       
		}
		return returnData;
	}
	/**
	 * Returns one Item per option element of the outer Menu, holding Name (the option's tag name),
	 * Option (its MSG text) and Man (the text for the saved language). menuLevel follows the
	 * nesting: it is 0 outside a Menu, 1 directly inside one, and 2 inside an option.
	 */
	public static ArrayList<Item> getXmlDataMans(XmlPullParser xmlParser, Context context) throws NullPointerException, XmlPullParserException, IOException{
		int eventType = xmlParser.getEventType();
		int menuLevel = 0; //0=>Nenhum Menu, 1=>só com o menu, 2=>com option
		String nameAux ="";
		boolean flagMenu = false;
		boolean flagMan = false;
		boolean flagMenu2 = false;
		boolean flagMsg = false;
		boolean flagPt = false;
		boolean flagEs = false;
		boolean flagEn = false;
		Item value = new Item();
		ArrayList<Item> returnData = new ArrayList<Item>();
		SharedPreferences mPrefs = context.getSharedPreferences("Rasther Preferences",0);
		int language = mPrefs.getInt("Language Position", 0);
		while(eventType != XmlPullParser.END_DOCUMENT)
		{
			if(eventType == XmlPullParser.START_DOCUMENT) {
			        } else if(eventType == XmlPullParser.START_TAG) {
			        	// This test runs before the Menu test below. On the Menu tag itself the
			        	// level is still 0, so it is the next start tag, whatever its name, that
			        	// is recorded as the option name and raises the level to 2.
			        	if(menuLevel == 1){ nameAux = xmlParser.getName(); menuLevel = 2;}
			        	if(xmlParser.getName().equals("Menu") && flagMenu){flagMenu2 = true;} 
			        	if(xmlParser.getName().equals("Menu") && !flagMenu && menuLevel == 0){flagMenu = true; menuLevel = 1;}       	
			        	// Each Man start tag first sets Man to an empty string, so an option with
			        	// no text for the saved language gets "" instead of the previous option's
			        	// text.
			        	if(xmlParser.getName().equals("Man") && flagMenu && !flagMenu2 && menuLevel == 2){ flagMan = true; value.addString("Man", ""); }
			        	if(xmlParser.getName().equals("MSG") && flagMenu && !flagMenu2 && menuLevel == 2){ flagMsg = true;}			        	
			        	if(xmlParser.getName().equals("pt") && flagMan){flagPt = true;} 
			        	if(xmlParser.getName().equals("es") && flagMan){flagEs = true;} 
			        	if(xmlParser.getName().equals("en") && flagMan){flagEn = true;} 
			        } else if(eventType == XmlPullParser.END_TAG) {
			        	// A Menu end tag closes the outer Menu only when no Man is open and no
			        	// nested Menu is open.
			        	if(xmlParser.getName().equals("Menu") && !flagMan && !flagMenu2){ flagMenu = false; }
			        	if(xmlParser.getName().equals("Menu") && flagMenu2){ flagMenu2 = false; }
			        	// An end tag matching the recorded option name closes the option. For
			        	// <Menu><Opt1><MSG>X</MSG><Man><en>Y</en></Man></Opt1></Menu> in English,
			        	// the result is Name Opt1, Option X and Man Y.
			        	if(menuLevel == 2 && xmlParser.getName().equals(nameAux) ){
			        		menuLevel = 1;
			        		// The record is appended only while the outer Menu is open. Option and
			        		// Man are not reset, so an option lacking them repeats the previous
			        		// values.
			        		if(flagMenu){			        			
			        			value.addString("Name", nameAux);
			        			Item clone = new Item(value);
			        			returnData.add(clone);
			        		}		        		
			        	}
			        	if(xmlParser.getName().equals("Man") && flagMenu && flagMan){ flagMan = false; }
			        	if(xmlParser.getName().equals("MSG") && flagMenu && flagMsg){ flagMsg = false; }
			        	if(xmlParser.getName().equals("pt") && flagMan){flagPt  = false;}
			        	if(xmlParser.getName().equals("es") && flagMan){flagEs  = false;}
			        	if(xmlParser.getName().equals("en") && flagMan){flagEn  = false;}
			        } else if(eventType == XmlPullParser.TEXT) {
			        	// Text from a nested Menu is skipped for both Option and Man.
			        	if(flagMenu && !flagMenu2 && flagMsg){ value.addString("Option", xmlParser.getText()); }
			      
			        	if(flagMenu && !flagMenu2 && flagMan){
			        		if(flagMan){
			        			if (flagPt && language==SettingsActivity.IDIOMA_POS_PORTUGUES)
			        				value.addString("Man", xmlParser.getText());
			        			if (flagEs && language==SettingsActivity.IDIOMA_POS_ESPANHOL)
			        				value.addString("Man", xmlParser.getText());
			        			if (flagEn && language==SettingsActivity.IDIOMA_POS_INGLES)
			        				value.addString("Man", xmlParser.getText());
			        		} 
			        	}		      
			        }
		        eventType = xmlParser.next();	       
		}
		return returnData;
	}
	/**
	 * Returns the MSG texts of each Item inside the Ecu sections, in document order.
	 */
	public static ArrayList<String> getXmlDataEcu(XmlPullParser xmlParser) throws XmlPullParserException, IOException{
		int eventType = xmlParser.getEventType();
		ArrayList<String> returnData = new ArrayList<String>();
		boolean flagEcu = false;
		boolean flagItem = false;
		boolean flagMsg = false;
		while(eventType != XmlPullParser.END_DOCUMENT){
		        if(eventType == XmlPullParser.START_DOCUMENT){

		        } else if(eventType == XmlPullParser.START_TAG) {	        	
		        	if(xmlParser.getName().equals("Ecu")){ flagEcu = true;}
		        	if(xmlParser.getName().equals("Item") && flagEcu){ flagItem = true;}
		        	if(xmlParser.getName().equals("MSG") && flagItem){ flagMsg = true;}	        	
		        } else if(eventType == XmlPullParser.END_TAG) {
		        	if(xmlParser.getName().equals("Ecu")){flagEcu = false;}
		        	if(xmlParser.getName().equals("Item") && flagEcu){ flagItem = false;}
		        	if(xmlParser.getName().equals("MSG") && flagItem){ flagMsg = false;}
		        } else if(eventType == XmlPullParser.TEXT) {
		        	// All three flags must be set, so MSG text outside an Ecu Item is ignored.
		        	if(flagEcu && flagItem && flagMsg){ returnData.add(new String(xmlParser.getText())); }
		        }
		        eventType = xmlParser.next();
		 }
		 return returnData;
	}
	/**
	 * Counts Item start tags inside Ecu sections at any depth and returns 0 when none are found.
	 */
	public static int getXmlNroOfEcu(XmlPullParser xmlParser) throws XmlPullParserException, IOException{
		int eventType = xmlParser.getEventType();
		int nroEcu = 0;
		boolean flagEcu = false;       
		while(eventType != XmlPullParser.END_DOCUMENT){
		        if(eventType == XmlPullParser.START_DOCUMENT){

		        } else if(eventType == XmlPullParser.START_TAG) {	        	
		        	if(xmlParser.getName().equals("Ecu")){ flagEcu = true;}
		        	if(xmlParser.getName().equals("Item") && flagEcu){ nroEcu++;} 	        	
		        } else if(eventType == XmlPullParser.END_TAG) {
		        	if(xmlParser.getName().equals("Ecu")){flagEcu = false;}
		        } else if(eventType == XmlPullParser.TEXT) {		     
		        }
		        eventType = xmlParser.next();
		 }
		return nroEcu;
	}
	/**
	 * Returns every text event found inside an Item of a SoftwareDevice section, in document
	 * order.
	 */
	public static ArrayList<String> getXmlDataSoftwareDevice(XmlPullParser xmlParser) throws XmlPullParserException, IOException{
		        int eventType = xmlParser.getEventType();
		        boolean flagSoftwareDevice = false;
		        boolean flagItem = false;
		        ArrayList<String> returnData = new ArrayList<String>();
		        while(eventType != XmlPullParser.END_DOCUMENT){
		        if(eventType == XmlPullParser.START_DOCUMENT){

		        } else if(eventType == XmlPullParser.START_TAG) {	        	
		        	// The else branch means a SoftwareDevice tag is never also tested as an Item,
		        	// and an Item counts only inside the section.
		        	if(xmlParser.getName().equals("SoftwareDevice")){ flagSoftwareDevice = true;}
		        	else if(xmlParser.getName().equals("Item") && flagSoftwareDevice){ flagItem = true;}
		        } else if(eventType == XmlPullParser.END_TAG) {
		        	if(xmlParser.getName().equals("SoftwareDevice")){flagSoftwareDevice = false;}
		        	else if(xmlParser.getName().equals("Item") && flagSoftwareDevice){ flagItem = false;}
		        } else if(eventType == XmlPullParser.TEXT) {
		        	 if(flagSoftwareDevice && flagItem){ returnData.add(new String(xmlParser.getText())); }
		        }
		        eventType = xmlParser.next();
		 }
		         return returnData;
	}
	/**
	 * Works like getXmlDataSoftwareDevice but for the SoftwareInit section. The variable named
	 * flagSoftwareDevice here marks SoftwareInit.
	 */
	public static ArrayList<String> getXmlDataSoftwareInit(XmlPullParser xmlParser) throws XmlPullParserException, IOException{
		            int eventType = xmlParser.getEventType();
		            boolean flagSoftwareDevice = false;
		            boolean flagItem = false;
		            ArrayList<String> returnData = new ArrayList<String>();
		while(eventType != XmlPullParser.END_DOCUMENT){
		        if(eventType == XmlPullParser.START_DOCUMENT){

		        } else if(eventType == XmlPullParser.START_TAG) {	        	
		        	if(xmlParser.getName().equals("SoftwareInit")){ flagSoftwareDevice = true;}
		        	else if(xmlParser.getName().equals("Item") && flagSoftwareDevice){ flagItem = true; }
		        } else if(eventType == XmlPullParser.END_TAG) {
		        	if(xmlParser.getName().equals("SoftwareInit")){flagSoftwareDevice = false;}
		        	else if(xmlParser.getName().equals("Item") && flagSoftwareDevice){ flagItem = false; }
		        } else if(eventType == XmlPullParser.TEXT) {
		        	 if(flagSoftwareDevice && flagItem){ returnData.add(new String(xmlParser.getText())); }
		        }
		        eventType = xmlParser.next();
		 }
		         return returnData;
	}
	
	/**
	 * Returns the text of the first DtcGlobalModule element whose next event is text. It returns
	 * early, leaving the parser just after that text, or returns "65535" if the document ends
	 * without one.
	 */
	public static String getDtcGlobalModule(XmlPullParser xmlParser) throws XmlPullParserException, IOException {
		int eventType = xmlParser.getEventType();
		        
		while(eventType != XmlPullParser.END_DOCUMENT){
		        if (eventType == XmlPullParser.START_TAG &&
		            xmlParser.getName().equals("DtcGlobalModule")
		           ) {
		        	if (xmlParser.next() == XmlPullParser.TEXT) return xmlParser.getText();
		        }
		        eventType = xmlParser.next();
		 }
		 return "65535";
	}
	
	/**
	 * Returns the InitTimeout value multiplied by 1000, or 10000 when the element is missing or
	 * its text does not parse.
	 */
	public static int getInitTimeout(XmlPullParser xmlParser) throws XmlPullParserException, IOException {
		int eventType = xmlParser.getEventType();
		String returnTemp = null;
		int i = 10000;
		
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG &&
				xmlParser.getName().equals("InitTimeout")
				) {
				// The loop keeps going after a match, so the last InitTimeout element in the
				// document decides the value.
				if (xmlParser.next() == XmlPullParser.TEXT) returnTemp = xmlParser.getText();
			}
			eventType = xmlParser.next();
		}
		
		if (returnTemp != null) {
			try {
					// "5" gives 5000. Text with spaces or non-digits throws NumberFormatException,
					// which leaves 10000, and values above 2147483 wrap around in int arithmetic.
					i = Integer.parseInt(returnTemp)*1000;
			} catch (NumberFormatException e) {
			}
		}

		return i;
	}
	
	/**
	 * Looks up Conector/ID<id> and returns an array of three: index 0 holds the GND text, index 1
	 * the text for pin0 and index 2 the text for pin1. Any entry not found stays null.
	 */
	public static String[] getTerminalPins(XmlPullParser xmlParser, String id, String pin0, String pin1) throws XmlPullParserException, IOException {
		int eventType = xmlParser.getEventType();
		
		boolean flagConector = false;
		boolean flagId = false;
		boolean flagGnd = false;
		boolean flagPin0 = false;
		boolean flagPin1 = false;
		String[] returnData = new String[3];
		
		// The pin arguments are read as hexadecimal and turned into decimal text, so "1A" looks
		// for element PIN26. Text that is not valid hex throws NumberFormatException before any
		// parsing starts.
		String pinX = String.valueOf(Integer.parseInt(pin0,16)); //hexa to decimal
		String pinY = String.valueOf(Integer.parseInt(pin1,16)); //hexa to decimal
		
		Logger.d("D0","pesquisando no config: ID = "+id+" PINX = "+pinX+" PINY = "+pinY);
		
		while(eventType != XmlPullParser.END_DOCUMENT){
			if(eventType == XmlPullParser.START_DOCUMENT){
		        
			        } else if(eventType == XmlPullParser.START_TAG) {	        	
			        	// The else chain lets each start tag set only one flag. If pin0 and pin1
			        	// name the same pin, only index 1 is filled and index 2 stays null.
			        	if(xmlParser.getName().equals("Conector")){ flagConector = true;}
			        	else if(xmlParser.getName().equals("ID"+id) && flagConector){ flagId = true;}
			        	else if(xmlParser.getName().equals("GND") && flagId){ flagGnd = true;}
			        	else if(xmlParser.getName().equals("PIN"+pinX) && flagId){flagPin0 = true;}
			        	else if(xmlParser.getName().equals("PIN"+pinY) && flagId){flagPin1 = true;}			        
			        } else if(eventType == XmlPullParser.END_TAG) {
			        	if(xmlParser.getName().equals("Conector")){flagConector = false;}
			        	else	if(xmlParser.getName().equals("ID"+id) && flagConector){ flagId = false;}
			        	else 	if(xmlParser.getName().equals("GND") && flagId){ flagGnd = false;}
			        	else 	if(xmlParser.getName().equals("PIN"+pinX) && flagId){flagPin0 = false;}
			        	else 	if(xmlParser.getName().equals("PIN"+pinY) && flagId){flagPin1 = false;}
			        } else if(eventType == XmlPullParser.TEXT) {
			        	 // A later matching element overwrites an earlier one, so the last
			        	 // occurrence inside the chosen ID wins.
			        	 if(flagGnd){ returnData[0] = new String(xmlParser.getText()); }
			        	 if(flagPin0){ returnData[1] = new String(xmlParser.getText()); }
			        	 if(flagPin1){ returnData[2] = new String(xmlParser.getText()); }
			        }
			        eventType = xmlParser.next();
			 }
			         return returnData;
	}
	
	/**
	 * Returns the text of the first uDate inside Update, with both names matched ignoring case, or
	 * null if there is none. It stops right after that uDate closes, leaving the parser just after
	 * that end tag instead of at the end of the document.
	 */
	public static String getXmlUDate(XmlPullParser xmlParser, Context context) throws XmlPullParserException, IOException{
		int eventType = xmlParser.getEventType();
		
		boolean flagUpdate = false;
		boolean flagUDate = false;
		boolean flagDone = false;
		String uDate = null;
		while(!flagDone && eventType != XmlPullParser.END_DOCUMENT){
			        if(eventType == XmlPullParser.START_DOCUMENT){

			        } else if(eventType == XmlPullParser.START_TAG) {	        	
			        	if(xmlParser.getName().equalsIgnoreCase("Update")){ flagUpdate = true;}
			        	if(xmlParser.getName().equalsIgnoreCase("uDate") && flagUpdate){ flagUDate = true;}	        	
			        } else if(eventType == XmlPullParser.END_TAG) {
			        	if(xmlParser.getName().equalsIgnoreCase("Update")){flagUpdate = false;}
			        	// flagDone is set only when uDate closes while Update is still open, which
			        	// ends the loop on its next test.
			        	if(xmlParser.getName().equalsIgnoreCase("uDate") && flagUpdate) {
			        		flagUDate = false;			        		
			        		flagDone = true;
			        	} 
			        } else if(eventType == XmlPullParser.TEXT) {
			        	if(flagUpdate && flagUDate){
			        		uDate = xmlParser.getText();			
			        	}
			        }
			        eventType = xmlParser.next();			       
		}
		return uDate;
	}
	
	/**
	 * Returns one Item per File inside Update/Files, holding ITEM_FILENAME, ITEM_DIRECTORY and
	 * ITEM_MD5.
	 */
	public static ArrayList<Item> getXmlFilenameMD5(XmlPullParser xmlParser, Context context) throws XmlPullParserException, IOException{
		int eventType = xmlParser.getEventType();
		
		boolean flagUpdate = false;
		boolean flagFiles = false;
		boolean flagFile = false;
		boolean flagFileName = false;
		boolean flagDirectory = false;
		boolean flagMD5 = false;
		Item value = new Item(); // tenho que criar um novo item para cada opcao de menu
	    ArrayList<Item> returnData = new ArrayList<Item>(); // eu retorno uma lista de menu
	    // The three keys are set to null before the first File and again after each one, so a File
	    // without a child gets null for it instead of the previous File's value.
	    value.addString("ITEM_FILENAME", null);
	    value.addString("ITEM_DIRECTORY", null);
	    value.addString("ITEM_MD5", null);
		
	    while(eventType != XmlPullParser.END_DOCUMENT){
			if(eventType == XmlPullParser.START_DOCUMENT){
			        
			        } else if(eventType == XmlPullParser.START_TAG) {	        	
			        	if(xmlParser.getName().equals("Update")){ flagUpdate = true;}
			        	if(xmlParser.getName().equals("Files") && flagUpdate){ flagFiles = true;}
			        	if(xmlParser.getName().equals("File") && flagFiles){ flagFile = true; }
			        	if(xmlParser.getName().equals("FileName") && flagFile){ flagFileName = true;}	  
			        	if(xmlParser.getName().equals("Directory") && flagFile){ flagDirectory = true; }	  
			        	if(xmlParser.getName().equals("MD5") && flagFile){ flagMD5 = true;}			        	
			        } else if(eventType == XmlPullParser.END_TAG) {
			        	if(xmlParser.getName().equals("Update")){flagUpdate = false;}
			        	if(xmlParser.getName().equals("Files") && flagUpdate){flagFiles = false;}
			        	if(xmlParser.getName().equals("File") && flagFiles){flagFile = false; 
			        		Item clone = new Item(value); // tenho que criar um clone!
        					returnData.add(clone);
        					value.addString("ITEM_FILENAME", null);
        					value.addString("ITEM_DIRECTORY", null);
        					value.addString("ITEM_MD5", null);
			        	}
			        	if(xmlParser.getName().equals("FileName") && flagFile){ flagFileName = false; }
			        	if(xmlParser.getName().equals("Directory") && flagFile){ flagDirectory = false; }
			        	if(xmlParser.getName().equals("MD5") && flagFile){ flagMD5 = false; }
			        } else if(eventType == XmlPullParser.TEXT) {
		        		// Text is tested only against the child flags. Those flags can be set only
		        		// inside a File, so text elsewhere is ignored.
		        		if(flagFileName){ value.addString("ITEM_FILENAME", xmlParser.getText());}
		        		if(flagDirectory){ value.addString("ITEM_DIRECTORY", xmlParser.getText());}
		        		if(flagMD5){ value.addString("ITEM_MD5", xmlParser.getText());}
			        }
			        eventType = xmlParser.next();		       
	    }
		return returnData;
	}
	
	/**
	 * Scans the element whose tag name is given by type and returns one Item per Man element found
	 * outside its Menu. Each Item holds the last Msg seen before that Man and the Man text for the
	 * saved language.
	 */
	public static ArrayList<Item> getXmlAdjustment(XmlPullParser xmlParser, Context context, String type) throws XmlPullParserException, IOException{
		SharedPreferences mPrefs = context.getSharedPreferences("Rasther Preferences",0);
	    int language = mPrefs.getInt("Language Position", 0);
		int eventType = xmlParser.getEventType();
		boolean flagAdjustment = false;
		boolean flagMSG = false;
		boolean flagMan = false;
		boolean flagPt = false;
		boolean flagEs = false;
		boolean flagEn = false;
		boolean flagMenu = false;
		Item value = (new Item());
		ArrayList<Item> returnData = new ArrayList<Item>();
		 while(eventType != XmlPullParser.END_DOCUMENT){
		        if(eventType == XmlPullParser.START_DOCUMENT){

		        } else if(eventType == XmlPullParser.START_TAG) {

		        	if(xmlParser.getName().equals(type)){ flagAdjustment = true;}
		        	// MSG counts only outside a Menu, so Menu entries do not replace the
		        	// adjustment's own message.
		        	if(xmlParser.getName().equals("MSG") && flagAdjustment && !flagMenu){flagMSG = true;}
		        	if(xmlParser.getName().equals("Man") && flagAdjustment){ flagMan = true;}
		        	if(xmlParser.getName().equals("pt") && flagMan){flagPt = true;}
		        	if(xmlParser.getName().equals("es") && flagMan){flagEs = true;}
		        	if(xmlParser.getName().equals("en") && flagMan){flagEn = true;}
		        	if(xmlParser.getName().equals("Menu") && flagAdjustment){flagMenu = true;}
		        } else if(eventType == XmlPullParser.END_TAG) {
		        	if(xmlParser.getName().equals(type)){ flagAdjustment = false;}
		        	if(xmlParser.getName().equals("MSG") && flagAdjustment){flagMSG = false;}

		        	// A record is produced when a Man outside a Menu closes, so an MSG must come
		        	// before its Man to be paired with it. Msg and Man are then set to null for
		        	// the next entry.
		        	if(xmlParser.getName().equals("Man") && flagAdjustment && !flagMenu){flagMan = false;
		        		returnData.add(new Item(value));
		        		value.addString("Msg", null);
		        		value.addString("Man", null);
		        	}
		        	if(xmlParser.getName().equals("pt") && flagMan){flagPt = false;}
		        	if(xmlParser.getName().equals("es") && flagMan){flagEs = false;}
		        	if(xmlParser.getName().equals("en") && flagMan){flagEn = false;}
		        	
		        	if(xmlParser.getName().equals("Menu") && flagAdjustment){flagMenu = false;}
		        } else if(eventType == XmlPullParser.TEXT) {
		        	if(flagAdjustment && flagMSG){ value.addString("Msg",xmlParser.getText()); }
		        	// Man text is kept only outside a Menu. Menu entries are read by
		        	// getXmlAdjustmentItems.
		        	if (flagAdjustment && flagMan && !flagMenu){
		        		if(flagPt  && language==SettingsActivity.IDIOMA_POS_PORTUGUES)
		        			value.addString("Man",xmlParser.getText());
		        		if(flagEs  && language==SettingsActivity.IDIOMA_POS_ESPANHOL)
		        			value.addString("Man",xmlParser.getText());
		        		if(flagEn  && language==SettingsActivity.IDIOMA_POS_INGLES)
		        			value.addString("Man",xmlParser.getText());            		
		        	}
		        }
		        eventType = xmlParser.next();
		 }			
		 return returnData;
	}
	
	/**
	 * Returns one Item per Item element inside the Menu of the element named by type, holding Msg
	 * and the Man text for the saved language. Both keys are set to empty strings after each Item.
	 */
	public static ArrayList<Item> getXmlAdjustmentItems(XmlPullParser xmlParser, Context context, String type) throws XmlPullParserException, IOException{
		SharedPreferences mPrefs = context.getSharedPreferences("Rasther Preferences",0);
	    int language = mPrefs.getInt("Language Position", 0);
		int eventType = xmlParser.getEventType();
		boolean flagAdjustment = false;
		boolean flagMenu = false;   
		boolean flagItem = false;
		boolean flagMsg = false;
		boolean flagMan = false;
		boolean flagPt = false;
		boolean flagEs = false;
		boolean flagEn = false;
		Item value = (new Item());
		ArrayList<Item> returnData = new ArrayList<Item>();
		while(eventType != XmlPullParser.END_DOCUMENT){
		        if(eventType == XmlPullParser.START_DOCUMENT){

		        } else if(eventType == XmlPullParser.START_TAG) {	        	
		        	if(xmlParser.getName().equals(type)){ flagAdjustment = true;}
		        	if(xmlParser.getName().equals("Menu") && flagAdjustment){ flagMenu = true; }
		        	if(xmlParser.getName().equals("Item") && flagMenu){ flagItem = true; }
		        	if(xmlParser.getName().equals("MSG") && flagItem){ flagMsg = true;	}
		        	if(xmlParser.getName().equals("Man") && flagItem){ flagMan = true;}
		        	if(xmlParser.getName().equals("pt") && flagMan){flagPt = true;}
		        	if(xmlParser.getName().equals("es") && flagMan){flagEs = true;}
		        	if(xmlParser.getName().equals("en") && flagMan){flagEn = true;}		        	
		        } else if(eventType == XmlPullParser.END_TAG) {
		        	if(xmlParser.getName().equals(type)){flagAdjustment = false;	}
		        	if(xmlParser.getName().equals("Menu") && flagAdjustment){ flagMenu = false; }
		        	if(xmlParser.getName().equals("Item") && flagMenu){ 
		        		flagItem = false; 
		        		returnData.add(new Item(value));
		        		value.addString("Msg", "");
		        		value.addString("Man", "");
		        	}
		        	if(xmlParser.getName().equals("MSG") && flagItem){flagMsg = false;}
		        	if(xmlParser.getName().equals("Man") && flagItem){flagMan = false;}
		        	if(xmlParser.getName().equals("pt") && flagMan){flagPt = false;}
		        	if(xmlParser.getName().equals("es") && flagMan){flagEs = false;}
		        	if(xmlParser.getName().equals("en") && flagMan){flagEn = false;}
		        } else if(eventType == XmlPullParser.TEXT) {
		        	// Text counts only when the type section, its Menu and an Item are all open.
		        	if(flagAdjustment && flagMenu && flagItem){ 
		        		if(flagMsg){  
		        			Logger.d("xml1","xmlParser.getText(): "+xmlParser.getText());
		        			value.addString("Msg",xmlParser.getText());
		        		}
		        		if(flagMan){
		        			if (flagPt && language==SettingsActivity.IDIOMA_POS_PORTUGUES)
		        				value.addString("Man",xmlParser.getText());
		        			if (flagEs && language==SettingsActivity.IDIOMA_POS_ESPANHOL)
		        				value.addString("Man",xmlParser.getText());
		        			if (flagEn && language==SettingsActivity.IDIOMA_POS_INGLES)
		        				value.addString("Man",xmlParser.getText());		        			
		        		}        		
		        	}
		        }
		        eventType = xmlParser.next();
		}
		return returnData;
	}
	
	/**
	 * Returns the Man text for the saved language from the Item at zero-based index manNumber
	 * inside SCREENMAN, matched ignoring case, or an empty string if there is none.
	 */
	public static String getXmlManString(XmlPullParser xmlParser, Context context, int manNumber) throws XmlPullParserException, IOException{
		int eventType = xmlParser.getEventType();
		boolean flagScreenMan = false;
		boolean flagItem = false;
		boolean flagMan = false;
		boolean flagPt = false;
		boolean flagEs = false;
		boolean flagEn = false;
		String returnValue="";
		SharedPreferences mPrefs = context.getSharedPreferences("Rasther Preferences",0);
		int language = mPrefs.getInt("Language Position", 0);
		// count is lowered at each Item start tag, so text is read only while it is 0. With
		// manNumber 2 it starts at 3 and reaches 0 at the third Item, and later Items take it
		// below zero.
		int count = manNumber+1;
		        while(eventType != XmlPullParser.END_DOCUMENT){
		        if(eventType == XmlPullParser.START_DOCUMENT){
		        } else if(eventType == XmlPullParser.START_TAG) {
		        	if(xmlParser.getName().equalsIgnoreCase("SCREENMAN")){ flagScreenMan = true;}
		        	// Nested Item elements inside SCREENMAN also lower count, so they shift which
		        	// Item is chosen.
		        	if(xmlParser.getName().equals("Item") && flagScreenMan){ count--; flagItem = true; }
		        	if(xmlParser.getName().equals("Man") && flagItem){ flagMan = true; }
		        	if(xmlParser.getName().equals("pt") && flagMan){flagPt = true;} 
		        	if(xmlParser.getName().equals("es") && flagMan){flagEs = true;} 
		        	if(xmlParser.getName().equals("en") && flagMan){flagEn = true;} 
		        } else if(eventType == XmlPullParser.END_TAG) {
		        	if(xmlParser.getName().equalsIgnoreCase("SCREENMAN")){flagScreenMan = false;}
		        	if(xmlParser.getName().equals("Item") && flagScreenMan){ flagItem = false; }
		        	if(xmlParser.getName().equals("Man") && flagItem){ flagMan = false; }
		        	if(xmlParser.getName().equals("pt") && flagMan){flagPt = false;}
		        	if(xmlParser.getName().equals("es") && flagMan){flagEs = false;}
		        	if(xmlParser.getName().equals("en") && flagMan){flagEn = false;}
		        } else if(eventType == XmlPullParser.TEXT) {
		        	// A negative manNumber never lets count reach 0 while an Item is open, so the
		        	// result stays an empty string.
		        	if(flagScreenMan && flagItem && flagMan && count == 0){ 
		        		if(flagPt && language==SettingsActivity.IDIOMA_POS_PORTUGUES)
		        			returnValue = xmlParser.getText();		        			
		        		if(flagEs  && language==SettingsActivity.IDIOMA_POS_ESPANHOL)
		        			returnValue = xmlParser.getText();		        			
		        		if(flagEn  && language==SettingsActivity.IDIOMA_POS_INGLES)
		        			returnValue = xmlParser.getText();     
		        	}
		        }
		        eventType = xmlParser.next();
		}
		return returnValue;
	}
}
