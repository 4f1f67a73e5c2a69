/*
 * Reads a game's plist XML with a SAX parser and fills a new Game with only its name, order and
 * cover type. FastHandler counts element depth and keeps flags for the last key seen, so the text
 * of the following string or integer element can be stored on the Game. Once all three values are
 * stored, the handler throws BreakParsingException to stop the parser. fastLoadInfoToGame treats
 * that exception as success and returns the Game; other parser, IO or configuration errors are
 * printed and give null.
 */
package com.alvovan.lib.repository.model.loader;

import com.alvovan.lib.repository.model.Game;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Extract only the name, order and cover type of the game
 */
public class GameFastLoadFromXml {
	
	/**
	 * The plist path comes from the Game built on gamePath, so the Game decides which file is
	 * read.
	 */
	public Game fastLoadInfoToGame(String gamePath){
		Game result = new Game(gamePath);

		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {
			SAXParser parser = spf.newSAXParser();
			FastHandler fastHandler = new FastHandler(result);
			// The handler writes into result directly, so a normal end of the document also
			// returns the Game, even if some of the three values were never found.
			parser.parse(new File(result.getPlistPath()), fastHandler);
			return result;
		} catch (SAXException e){
			// thrown on purpose once all wanted values are read
			if (e instanceof BreakParsingException){
				return result;
			}
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

		// Reached only after a logged failure; callers must handle a null Game.
		return null;
	}
	
	/**
	 * Holds the parse state for one document, so each parse needs a new instance.
	 */
	public final class FastHandler extends DefaultHandler
	{
		boolean isKey = false;
		boolean isString = false;
		boolean isInteger = false;
		boolean isNextName = false;
		boolean isNextOrder= false;
		boolean isNextCoverType = false;
		

		boolean hasName = false;
		boolean hasOrder = false;
		boolean hasCoverType = false;


		/**
		 * Current element nesting depth: it is raised on each start tag and lowered on each end
		 * tag.
		 */
		int rootElementCounter = 0;


		private Game game;

		public FastHandler(Game game){

			this.game=game;

		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			rootElementCounter++;
			// Only elements exactly three levels deep count, e.g. plist=1, dict=2, key=3; deeper
			// elements such as values inside nested dicts set no flags.
			if (rootElementCounter!=3) return;

			// A new key clears the value-type flags so that an earlier string or integer cannot
			// pair with this key.
			if (qName.equalsIgnoreCase("key")){
				isKey=true;
				isString=false;
				isInteger =false;
			}
			else if (qName.equalsIgnoreCase("string")){
				isString=true;
			}
			else if (qName.equalsIgnoreCase("integer")){
				isInteger =true;
			}
		}


		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// The check runs before the decrement on every end tag, so parsing stops at the first
			// end tag after the third value is stored, usually that value's own closing tag.
			if (hasName && hasOrder && hasCoverType){
				throw new BreakParsingException();
			}
			rootElementCounter--;
			if (rootElementCounter!=2) return;


		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// Text outside depth three, including whitespace between deeper elements, is ignored.
			if (rootElementCounter!=3) return;
			// Key text only arms the matching isNext flag; the value is read from a later
			// characters call.
			if (isKey){
				String tmp = new String(ch, start, length);
				if (tmp.equalsIgnoreCase("name"))
					isNextName=true;
				else if (tmp.equalsIgnoreCase("order"))
					isNextOrder = true;
				else if (tmp.equalsIgnoreCase("coverType"))
					isNextCoverType = true;

				isKey = false;
				return;
			}
			// A value is stored only when the element type matches the armed key: name must be a
			// string, while order and cover type must be integers.
			if (isString && isNextName){
				String tmp = new String(ch, start, length);
				game.setName(tmp);
				isString=false;
				isNextName=false;
				hasName = true;
			}
			// Integer.parseInt takes the element text as given, e.g. "3" sets order 3.
			if (isInteger && isNextOrder){
				String tmp = new String(ch, start, length);
				game.setOrder(Integer.parseInt(tmp));
				isInteger=false;
				isNextOrder=false;
				hasOrder = true;
			}
			if (isInteger && isNextCoverType){
				String tmp = new String(ch, start, length);
				game.setCoverType(Integer.parseInt(tmp));
				isInteger=false;
				isNextCoverType=false;
				hasCoverType = true;
			}

		}
	}

	/**
	 * Extends SAXException so it can be thrown from handler callbacks and caught with the parser's
	 * normal exceptions.
	 */
	public final class BreakParsingException extends SAXException{
		private static final long serialVersionUID = -3909827456429336636L;
	}


}
