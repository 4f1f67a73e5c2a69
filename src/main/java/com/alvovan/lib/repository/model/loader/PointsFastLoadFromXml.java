/*
 * Reads shape outlines from XML files into lists of Point objects using a SAX parser. FastHandler
 * tracks a few flags: each dict element opens a new Point, and a key whose text is "type" or
 * "points" arms reading of the next integer or data element. Base64 data text is collected and
 * decoded into little-endian floats when the element closes. fastLoadInfoFromQuestion returns the
 * points for one question's shape file, while fastLoadInfoFromActivity parses each shape file of
 * an activity and stores the result on that shape.
 */
package com.alvovan.lib.repository.model.loader;

import android.util.Base64;

import com.alvovan.lib.repository.model.ActivityType;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.Question;
import com.alvovan.lib.repository.model.Shape;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PointsFastLoadFromXml
{
	/**
	 * Fills the caller's list in place. Every dict element, at any depth, appends one Point, and
	 * every later value is written to the last Point added, so a type or points value only works
	 * after a dict has opened.
	 */
	public final class FastHandler extends DefaultHandler
	{
		private List<Point> _points;

		public FastHandler(List<Point> thePoints)
		{
			super();
			this._points = thePoints;
		}

		/**
		 * isKey, isData and isInteger mark which element's text is arriving. isNextType and
		 * isNextData remember that the last key read was "type" or "points", so only values under
		 * those keys are stored.
		 */
		boolean isKey = false;
		boolean isData = false;
		boolean isInteger = false;
		
		boolean isNextType = false;
		boolean isNextData = false;

		/**
		 * Holds the Base64 text of the current data element, built up across characters calls
		 * because a parser may deliver one element's text in several pieces. Null means nothing is
		 * pending.
		 */
		String currentData = null;
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			if(qName.equalsIgnoreCase("dict"))
			{
				_points.add(new Point());
			}
			else if(qName.equalsIgnoreCase("key"))
			{
				isKey = true;
				isData = false;
				isInteger = false;
			}
			else if(qName.equalsIgnoreCase("data"))
			{
				isData = true;
			}
			else if(qName.equalsIgnoreCase("integer"))
			{
				isInteger =  true;
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			// Decoding runs on whichever element ends while text is pending, normally the closing
			// data tag. Every branch clears the pending text, so each blob is decoded only once.
			if ( currentData != null )
			{

				// Strips the line breaks and tabs that indented XML places inside a data element
				// before the text is decoded.
				currentData = currentData.replaceAll("\n", "");
				currentData = currentData.replaceAll("\t", "");
				
			    byte[] decodedData = null;
			    try {
			    	decodedData = Base64.decode(currentData, Base64.DEFAULT);
			    } catch (IllegalArgumentException e) { 
			    	decodedData = null;
			    	e.printStackTrace();
			    } 
			    // Eight bytes hold two 4-byte floats, x then y. For example, bytes 00 00 80 3F 00
			    // 00 00 40 read little-endian give x = 1.0 and y = 2.0.
			    if (decodedData != null && decodedData.length == 8)
		    	{			    	
					ByteBuffer temp = ByteBuffer.wrap(decodedData, 0, 8).order(ByteOrder.LITTLE_ENDIAN);

					float x = temp.getFloat();
					float y = temp.getFloat();
					
					_points.get(_points.size() - 1).setX(x);
					_points.get(_points.size() - 1).setY(y);
					
					currentData = null;
					isData = false;
					// Clearing isNextData means each further data blob needs its own "points" key
					// before it is read.
					isNextData = false;
		    	}
		    	else if (decodedData != null && decodedData.length == 24)
		    	{			    	
					ByteBuffer temps = ByteBuffer.wrap(decodedData, 0, 24).order(ByteOrder.LITTLE_ENDIAN);
	
					float x = temps.getFloat();
					float y = temps.getFloat();
					float cpx1 = temps.getFloat();
					float cpy1 = temps.getFloat();
					float cpx2 = temps.getFloat();
					float cpy2 = temps.getFloat();
					
					Point lastPoint = _points.get(_points.size() - 1);
					lastPoint.setX(x);
					lastPoint.setY(y);
					lastPoint.setCP1X(cpx1);
					lastPoint.setCP1Y(cpy1);
					lastPoint.setCP2X(cpx2);
					lastPoint.setCP2Y(cpy2);
					
					currentData = null;
					isData = false;
					isNextData = false;
		    	}
		    	else
		    	{
					currentData = null;
					isData = false;
					isNextData = false;
		    	}
			} 

		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			if(isKey)
			{
				String myString = new String(ch, start, length);
				if(myString.equalsIgnoreCase("type"))
					isNextType = true;
				else if(myString.equalsIgnoreCase("points"))
					isNextData = true;
				
				// Only the first text chunk of a key is checked. Resetting isKey stops later text
				// from being taken as a key.
				isKey = false;
				return;
			}
			
			if(isData && isNextData)
			{
				String myString = new String(ch, start, length);
				
				if ( this.currentData == null )
				{
					currentData = myString;
				}
				else
				{
					currentData += myString;
				}
			}
			
			// The integer text is parsed at once and the flags are reset. Non-numeric text throws
			// NumberFormatException out of the parse.
			if(isInteger && isNextType)
			{
				String myString = new String(ch, start, length);
				_points.get(_points.size() - 1).setType(Integer.parseInt(myString));
				
				isInteger = false;
				isNextType = false;
			}
		}
		
	}

	// Keeps the parser from resolving external entities; unsupported features are ignored.
	private static void disableExternalEntities(SAXParserFactory factory)
	{
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException | SAXException e) {
			// parser keeps its default behaviour
		}
	}

	public List<Point> fastLoadInfoFromQuestion(Question questionType) throws IOException, SAXException, ParserConfigurationException
	{
		List<Point> points = new ArrayList< Point >();
		
		SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
		// Features are set on the factory before newSAXParser, so the parser built from it takes
		// them on.
		disableExternalEntities(saxParserFactory);
		SAXParser saxParser = saxParserFactory.newSAXParser();
		FastHandler fastHandler = new FastHandler(points);
		// getShapePath is opened as a file-system path. I/O and parse errors propagate to the
		// caller.
		saxParser.parse(new File(questionType.getShapePath()), fastHandler);
        
	    return points;
	}
	
	public void fastLoadInfoFromActivity(ActivityType activityType) throws IOException, SAXException, ParserConfigurationException
	{
		// A null shape list leaves the activity untouched, and an empty list also changes nothing.
		if ( activityType.getShapes() == null )
			return;
		
        // Each shape gets a fresh list and parser. An exception from one file stops the loop,
        // leaving earlier shapes with their new points and later ones unchanged.
        for (Shape shape : activityType.getShapes())
        {
    		List<Point> points = new ArrayList< Point >();
    		
            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            disableExternalEntities(saxParserFactory);
            SAXParser saxParser = saxParserFactory.newSAXParser();
            FastHandler fastHandler = new FastHandler(points);

            
            saxParser.parse(new File(shape.getFilePath()), fastHandler);
            
            // Replaces the shape's points with the parsed list, even when that list is empty.
            shape.setPoints(points);
        }
		
			
	}
	
	
}
