/*
 * Loads the layer list of one photo from layers/layers.json inside the photo folder. The whole
 * file is memory-mapped, decoded with the platform default charset and parsed as a JSON array.
 * Each entry becomes a Layer with its array index, type, an asset path kept inside the layers
 * folder, an optional two-point frame, optional interactive settings and an affine transform. Any
 * exception while reading or building a layer makes the method return null instead of a partial
 * list.
 */
package com.alvovan.lib.repository.model.loader;

import android.graphics.Matrix;
import android.graphics.Point;
import android.util.Log;

import com.alvovan.lib.repository.model.Layer;
import com.alvovan.lib.utils.JSONUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameLayersLoader {
	
	   private static final String TAG = "GameLayersLoader";
	   private static final String LAYERS_DIR = "layers";
	   private static final String LAYERS_FILE = "layers.json";

	   /**
	    * Returns null, not an empty list, when the file is missing, the JSON is invalid or any
	    * layer fails, so callers must check for null.
	    */
	   public static List<Layer> readPhotoLayersJson(String photoPath) {
		   String path = photoPath + File.separator + LAYERS_DIR + File.separator + LAYERS_FILE;
		   List<Layer> layers = new ArrayList<Layer>();
		   String layersData = null;
		   try {
			   File mFile = new File(path);
			   
			   FileInputStream stream = new FileInputStream(mFile);
			   try {
			       FileChannel fc = stream.getChannel();
			       // The mapping covers the whole file and stays usable after the stream is
			       // closed, which is why decoding can finish before the finally block runs.
			       MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
			       layersData =  Charset.defaultCharset().decode(bb).toString(); 
			   }
			   finally {
			       stream.close();
			   }
			   
			   JSONArray jArray = new JSONArray(layersData);
			   for (int i = 0; i < jArray.length(); i++) {
				   JSONObject layer = jArray.getJSONObject(i);
				   String type = layer.getString("type");
				   String fileName = layer.getString("filename");
				   // A filename that resolves outside the layers folder throws IOException, which
				   // the outer catch turns into a null result for the whole list.
				   String realAsset = pathInFolder(photoPath + File.separator + LAYERS_DIR, fileName);
				   
				   // Both points stay null when there is no frame or its numbers do not parse; the
				   // inner catch keeps the layer in that case.
				   Point[] frame = new Point[2];
				   if (layer.has("frame")) {
					   String frameString = layer.getString("frame");
					   // Example: "{{10, 20}, {30, 40}}" becomes "10,20,30,40", giving the points
					   // (10,20) and (30,40). Fewer than four parts throws
					   // ArrayIndexOutOfBoundsException, which the outer catch turns into null.
					   frameString = frameString.replaceAll("\\{|\\}", "").replaceAll("\\s+", ""); 
					   String[] framePoints = frameString.split(",");
					   try{
						   frame[0] = new Point(Integer.parseInt(framePoints[0]),Integer.parseInt(framePoints[1]));
						   frame[1] = new Point(Integer.parseInt(framePoints[2]),Integer.parseInt(framePoints[3]));
					   } catch (NumberFormatException e){
					   }
				   }
				   
				   // Defaults that are kept when a key is absent or invalid: -1, null or an empty
				   // string. Each read has its own try so that one bad value does not drop the
				   // layer.
				   int interactiveLoopType = -1;
				   int interactiveShowType = -1;
				   Boolean interactiveToggleShow = null;
				   Boolean soundHideHints = null;
				   String interactiveLayerSound = "";
				   try {
					   interactiveLoopType = Integer.parseInt(layer.getString("InteractiveLoopType"));
				   } catch (Exception e){}
				   try {
					   interactiveShowType = Integer.parseInt(layer.getString("InteractiveShowType"));
				   } catch (Exception e){}
				   try {
					   interactiveToggleShow = JSONUtil.getBoolean(layer,"interactiveToggleShow");
				   } catch (Exception e){}
				   try {
					   soundHideHints = JSONUtil.getBoolean(layer,"soundHideHints");
				   } catch (Exception e){}
				   try {
					   interactiveLayerSound = layer.getString("interactiveLayerSound");
				   } catch (Exception e){}
				   
				   
				   // Unlike the keys above, transform is required: a missing key throws and the
				   // whole load returns null.
				   String transformJson = layer.getString("transform");
				   transformJson = transformJson.replaceAll("\\[|\\]", ""); 
				   transformJson = transformJson.replaceAll("\\s+", "");

				   // Example: "[1, 0, 0, 1, 5, 7]" splits into the six values a, b, c, d, tx, ty.
				   String[] transformArr = transformJson.split(",");
				   
				   Matrix transform = new Matrix();
				   // The six values are placed into Matrix's row-major 3x3 layout as [a c tx; b d
				   // ty; 0 0 1], so the example above becomes a pure translation by (5,7). A
				   // non-numeric value is caught below as NumberFormatException.
				   float[] floatMatrix = {
						   Float.parseFloat(transformArr[0]),Float.parseFloat(transformArr[2])	  , Float.parseFloat(transformArr[4])	,
						   Float.parseFloat(transformArr[1]),Float.parseFloat(transformArr[3])	  , Float.parseFloat(transformArr[5])	,
						   0                                ,0                                    , 1 , 
				   };
				   transform.setValues(floatMatrix);
			 
				   // The raw strings use the same order as the first two matrix rows.
				   String[] transformStrValues = {
						   transformArr[0],transformArr[2],transformArr[4],
						   transformArr[1],transformArr[3],transformArr[5]
				   };

				   Layer l = new Layer(i,type,realAsset,frame,transform,transformStrValues,interactiveLoopType,interactiveShowType,
						   interactiveToggleShow,soundHideHints,interactiveLayerSound);
				   layers.add(l);
			   }
		   }
		   catch(NumberFormatException e) {
			   Log.e(TAG, "Invalid number in layer Frame or Transform ", e);
			   return null;
		   }
		   catch (Exception e) {
			   Log.e(TAG, "Unable to read layers from " + path, e);
			   return null;
		   }

		   return layers;
	   }

	   /**
	    * Both paths are made canonical, so ".." and symbolic links are resolved before the
	    * comparison. Adding the separator to the prefix stops a sibling such as "layersX" from
	    * matching "layers". The uncanonical joined path is returned. Example: "../x.png" resolves
	    * to the photo folder itself and throws.
	    */
	   private static String pathInFolder(String folder, String name) throws IOException {
		   String child = folder + File.separator + name;
		   String base = new File(folder).getCanonicalPath();
		   String resolved = new File(child).getCanonicalPath();
		   String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		   if (!resolved.equals(base) && !resolved.startsWith(prefix)) {
			   throw new IOException("Layer file outside layers folder: " + name);
		   }
		   return child;
	   }
}
