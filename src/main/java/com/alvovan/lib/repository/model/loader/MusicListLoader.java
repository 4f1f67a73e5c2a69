/*
 * SAX-parses a plist of background music and returns one MusicFile for each dict element, taking
 * its title from the name key and its path from the filePath key. The handler appends an entry at
 * every dict start and fills the newest entry as key and string text arrive. Errors are printed
 * and the entries collected so far are returned, so the list may be partial or empty but is not
 * null.
 */
package com.alvovan.lib.repository.model.loader;

import com.alvovan.lib.repository.model.BackgroundMusic;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MusicListLoader {

	private static final String NAME_KEY = "name";
	private static final String FILE_PATH_KEY = "filePath";
	
	public static List<BackgroundMusic.MusicFile> fastLoadMusicInfo(File file) {
		
		ArrayList<BackgroundMusic.MusicFile> result = new ArrayList<BackgroundMusic.MusicFile>();
		
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser parser;
		try {
			parser = spf.newSAXParser();
			FastHandler fastHandler = new FastHandler(result);
			parser.parse(file, fastHandler);
		} catch (IOException e) {
			e.printStackTrace();
		}catch (ParserConfigurationException e) {
			e.printStackTrace();
		}catch (SAXException e){
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Holds the per-document flags and the shared result list, so each parse needs a new handler.
	 */
	public static final class FastHandler extends DefaultHandler
	{
		boolean isKey = false;
		boolean isString = false;
		boolean isNextName = false;
		boolean isNextFilePath = false;
		
		
		private List<BackgroundMusic.MusicFile> musicFile;
		String currentData = null;
		
		
		public FastHandler(List<BackgroundMusic.MusicFile> arrayList){

			this.musicFile = arrayList;

		}
		

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

			// Every dict element, at any depth, appends an entry, and the values that follow are
			// written to the last one.
			if (qName.equalsIgnoreCase("dict")){
				musicFile.add(new BackgroundMusic.MusicFile());
			}
			else if (qName.equalsIgnoreCase("key")){
				isKey=true;
				isString=false;
			}
			else if (qName.equalsIgnoreCase("string")){
				isString=true;
			}
		}


		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {

			// Runs on every end tag. The text collected from the chunks is stripped of newlines
			// and tabs, e.g. "Song\n\tA" becomes "SongA", and is then stored in the newest entry.
			if (currentData!=null){
				currentData = currentData.replaceAll("\n","");
				currentData = currentData.replaceAll("\t", "");
				if (isNextName){
					musicFile.get(musicFile.size()-1).setTitle(currentData);
					currentData = null;
					isNextName=false;
				}
				if (isNextFilePath){
					musicFile.get(musicFile.size()-1).setPath(currentData);
					currentData = null;
					isNextFilePath=false;
				}
			}
				
		   
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {

			// The key text is compared in a single call; only name and filePath arm a flag.
			if (isKey){
				String tmp = new String(ch, start, length);
				if (tmp.equalsIgnoreCase(NAME_KEY))
					isNextName=true;
				else if(tmp.equalsIgnoreCase(FILE_PATH_KEY))
					isNextFilePath = true;
				isKey = false;
				return;
			}
			if (isString ){
				// Text is kept only while a name or filePath value is pending, so values of other
				// keys are ignored.
				if( isNextName || isNextFilePath  ){
					// text may arrive in several chunks
					String tmp = new String(ch, start, length);
					if (currentData==null){
						currentData = tmp;
					}
					else{
						currentData = currentData.concat(tmp);
					}
				}
			}
			
		}
	}
}
