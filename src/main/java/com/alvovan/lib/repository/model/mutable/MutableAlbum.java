/*
 * Builds or edits an album in its own folder and writes it out as "albumModal.plist". Photos are
 * held as MutablePhoto objects, and a change is detected through an explicit flag, a photo count
 * compared against a baseline, or any photo's own change state. save does things in a set order:
 * it deletes orphaned photo folders, serialises the photos, fills in a default name and redraws
 * the cover. It then builds the album map, turns absolute paths under the album folder into
 * relative ones, and stores the plist. The count baseline is reset by fillPhotosWith and after a
 * successful store.
 */
package com.alvovan.lib.repository.model.mutable;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.util.Log;

import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.SettingsWrapper;
import com.alvovan.lib.repository.model.Album;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.utils.FileUtils;
import com.alvovan.lib.utils.ImageUtils;
import com.alvovan.lib.utils.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import xmlwise.Plist;

public class MutableAlbum extends Album {

  private static final String TAG = "MutableAlbum";
  private String basePath;
  private int incremental = 0;
  /**
   * Baseline photo count; isAlbumChanged reports a change whenever the current count differs from
   * it.
   */
  private int originalPhotoCount = 0;
  private boolean changedFlag = false;
  private List<MutablePhoto> mutablePhotos = new ArrayList<>();

  /**
   * A new album gets random identifiers, and its folder is named after its unique id under the
   * destination folder.
   */
  public MutableAlbum() {
    super(null, null);
    uniqueId = UUID.randomUUID().toString();
    folderPath = uniqueId;
    basePath = SettingsWrapper.DESTINATION_FOLDER + File.separator + getUniqueId();
    new File(basePath).mkdirs();
    originID = UUID.randomUUID().toString();
  }

  /**
   * Only the name and base path are taken here; photos and identifiers come from fillPhotosWith.
   */
  public MutableAlbum(@NonNull Album album, @NonNull String destinationFolderPath) {
    super(album.getName(), null);
    basePath = destinationFolderPath;
    new File(basePath).mkdirs();
  }

  public void buildExtendedInfo(Boolean quizMode, Double timeLimit, Integer lifeLimit, Boolean globalLimit) {
    // If any argument is null, nothing is changed.
    if (quizMode == null || timeLimit == null || lifeLimit == null || globalLimit == null) {
      return;
    }

    Map<String, Object> extendedInfo = new HashMap<String, Object>();
    extendedInfo.put("quizModeEnabled", quizMode);

    // The time limit goes under a global or a per-activity key, while lives always use the global
    // key.
    if (globalLimit) {
      extendedInfo.put("globalTimeLimit", timeLimit);
      extendedInfo.put("globalLivesLimit", lifeLimit);
    }
    else {
      extendedInfo.put("activityTimeLimit", timeLimit);
      extendedInfo.put("globalLivesLimit", lifeLimit);
    }

    // Replaces the whole extended-info map, so any keys set earlier are dropped.
    mExtendedInfoData = new HashMap<String, Object>();
    mExtendedInfoData.put("quizParameters", extendedInfo);
    changedFlag = true;
    mExtendedInfo = Plist.toPlist(mExtendedInfoData);
    setExtendedInfo(mExtendedInfo);
  }

  public void fillPhotosWith(Album album, String albumPath) {
    for (Photo photo : album.getPhotos()) {
      mutablePhotos.add(new MutablePhoto(photo));
    }
    uniqueId = album.getUniqueId();
    originID = album.getOriginID();
    folderPath = album.getFolderPath();
    musicFile = album.getMusicFile();
    // Sets the baseline so the copied photos alone do not count as a change.
    this.originalPhotoCount = mutablePhotos.size();
  }

  public void fillExtendedInfoWith(Album oldAlbum) {
    setExtendedInfo(oldAlbum.getExtendedInfo());
  }

  @Override
  public List<MutablePhoto> getPhotos() {
    return mutablePhotos;
  }

  public MutablePhoto addPhotoFromBitmap(Bitmap backgroundImage) {
    String outputFilePath;
    do {
      // Probes photo0, photo1 and so on until a name is free; only the last path segment is passed
      // on as the photo's name.
      outputFilePath = basePath + File.separator + "photo" + incremental++;
    } while (new File(outputFilePath).exists());
    MutablePhoto photo = MutablePhoto.createQuestionPhotoFromImage(backgroundImage, basePath, outputFilePath.substring(outputFilePath.lastIndexOf(File.separator) + 1));
    // A failed image creation adds nothing and returns null.
    if (photo == null) {
      return null;
    }
    mutablePhotos.add(photo);
    return photo;
  }

  public void save(Context context) throws IOException {
    // Must run before the photos are serialised so that subfolders no longer backing any photo are
    // deleted first.
    removeUnusedFiles();
    List<Map<String, Object>> photosList = new ArrayList<Map<String, Object>>();
    int i = 0;
    for (MutablePhoto photo : mutablePhotos) {
      Map<String, Object> photoMap = photo.save();
      // Photo order is 0-based in list order.
      photoMap.put("order", i++);
      photosList.add(photoMap);
    }
    generateNameIfNeeded();
    recreateCoverImage(context);

    Map<String, Object> modalMap = new HashMap<String, Object>();
    modalMap.put("ManagedObjectName", "Album");
    modalMap.put("coverType", getCoverType());
    MutablePhoto coverPhoto = getCoverPhoto();
    if (coverPhoto != null) {
      modalMap.put("coverImagePath", coverPhoto.getCoverImagePath());
    }
    // The configuration is switched to English while the dates are put in and is then restored to
    // the previous locale.
    Locale previousLocale = context.getResources().getConfiguration().locale;
    Configuration configuration = new Configuration();
    configuration.locale = Locale.ENGLISH;
    context.getResources().updateConfiguration(configuration, null);
    modalMap.put("date", this.date != null ? this.date : new Date());
    modalMap.put("modifedDate", new Date());
    configuration.locale = previousLocale;
    context.getResources().updateConfiguration(configuration, null);
    modalMap.put("folderPath", getFolderPath());
    modalMap.put("isReady", isReadyToPlay() ? 1 : 0);
    modalMap.put("musicFile", getMusicFile());
    modalMap.put("name", getName());
    modalMap.put("order", order);
    modalMap.put("originId", originID);
    modalMap.put("uniqueId", getUniqueId());
    modalMap.put("photos", photosList);
    modalMap.put("photosEverAddedCount", photosList.size());
    modalMap.put("productIdentifier", "");
    modalMap.put("highestScore", 0);
    if (mExtendedInfoData != null) {
      // Uses the platform default charset for the bytes, and the key is omitted when there is no
      // extended info.
      modalMap.put("extendedInfo", Plist.toPlist(mExtendedInfoData).getBytes());
    }
    modalMap.put("version", 0);
    modalMap.put("shuffleType", 0);
    this.docVersion = this.docVersion != null ? this.docVersion : DOC_VERSION;
    modalMap.put("docVersion", DOC_VERSION);

    // Runs last, so every string value, including those in nested photo maps, is relative when
    // stored.
    updatePathes(modalMap);

    // A failed store is always fatal; when no file was written, every entry is logged before rethrowing.
    try {
      Plist.storeObject(modalMap, basePath + File.separator + "albumModal.plist");
    } catch(IOException e) {
      if (!new File(basePath + File.separator + "albumModal.plist").isFile()) {
        Log.e(TAG, "Failed to save Plist", e);
        Iterator<Map.Entry<String, Object>> iter = modalMap.entrySet().iterator();
        while(iter.hasNext()) {
          Map.Entry<String, Object> entry = iter.next();
          String key = entry.getKey();
          Object value = entry.getValue();
          if(value == null) {
            Log.e(TAG, "NULL value object for key=" + key);
          }
          else {
            Log.e(TAG, "albumMap key=" + key + " value=" + value.toString());
          }
        }

      }
      throw e;
    }

    // Resets the count baseline once the store succeeded.
    originalPhotoCount = photosList.size();
  }

  public void recreateCoverImage(Context context) {
    // Draws a cover from the cover photo, name and cover type and writes it as "SHARE_IMAGE_PATH"
    // under the album folder at quality 90; a null bitmap writes nothing, and write errors are
    // only logged.
    Bitmap coverImage = ImageUtils.generateCoverFromPhoto(getCoverPhoto(), context.getResources(), context.getAssets(), getName(), getCoverType());
    if (coverImage != null) {
      try {
        FileOutputStream fos = new FileOutputStream(futureCoverImagePath());
        coverImage.compress(Settings.getOpacityCompressFormat(), 90, fos);
        fos.close();
      }
      catch (IOException e) {
        Log.e(TAG, "", e);
      }
    }
  }

  private MutablePhoto getCoverPhoto() {
    // Returns the first photo, or null when the album is empty.
    MutablePhoto preferredPhoto = mutablePhotos.size() > 0 ? mutablePhotos.get(0) : null;
    for (MutablePhoto photo : mutablePhotos) {
      if (preferredPhoto == null && photo.isReady()) {
        preferredPhoto = photo;
      }
    }
    return preferredPhoto;
  }

  private void generateNameIfNeeded() {
    String name = getName();
    if (name == null || name.isEmpty()) {
      setName(generateNewGameName());
    }
  }

  private String generateNewGameName() {

    List<Game> games = Repository.getInstance().getDownloadedItems();
    // Starts at the downloaded count plus one and counts up to the first unused name; for example,
    // with three games named "Game 1", "Game 4" and "Game 5", it tries "Game 4" and "Game 5" and
    // settles on "Game 6".
    int newGame = games.size() + 1;
    String newGameName = "Game " + newGame;
    boolean isNewNameExist = false;
    while (!isNewNameExist) {
      isNewNameExist =true;
      for (Game game : games) {
        if (game.getName() != null && game.getName().equals(newGameName)) {
          isNewNameExist = false;
          break;
        }
      }
      if (isNewNameExist) {
        setName(newGameName);
        return newGameName;
      }
      newGameName = "Game " +  (++newGame);
    }

    return newGameName;

  }

  private void removeUnusedFiles() {
    File photosFolder = new File(basePath);
    boolean flag;
    File[] fileList = photosFolder.listFiles();
    // Only directories are considered; a directory is kept if its absolute path ends with some
    // photo's folder path, and loose files are never deleted.
    for (File file : fileList) {
      if (file.isDirectory()) {
        String filePath = file.getAbsolutePath();
        flag = false;
        for (MutablePhoto photo : mutablePhotos) {
          String photoPath = photo.getFolderPath();
          if (filePath.endsWith(photoPath)) {
            flag = true;
            break;
          }
        }
        if (!flag) {
          FileUtils.deleteRecursive(file);
        }
      }

    }
  }

  private String futureCoverImagePath() {
    return basePath + File.separator + Album.SHARE_IMAGE_PATH;
  }

  @SuppressWarnings("unchecked")
  private void updatePathes(Map<String, Object> modalMap) {
    for (String key : modalMap.keySet()) {
      Object value = modalMap.get(key);
      if (value instanceof String) {
        // Strips the album folder prefix; for example, with basePath "/d/a", the value
        // "/d/a/photo0/img" becomes "photo0/img". Replacing the value of an existing key does not
        // change the key set being iterated.
        modalMap.put(key, ((String)value).replace(basePath + File.separator, ""));
      }
      else if (value instanceof Map) {
        updatePathes((Map<String, Object>)value);
      }
      else if(value instanceof List<?>) {
        for(Object o : (List<?>)value) {
          if(o instanceof Map) {
            updatePathes((Map<String, Object>)o);
          }
        }
      }
    }
  }

  @Override
  public boolean isReadyToPlay() {

    List<MutablePhoto> photos = getPhotos();
    if (photos == null) {
      return false;
    }
    boolean flag = false;
    // True as soon as any photo is ready; an empty list gives false.
    for (Photo photo : getPhotos()) {
      flag = photo.isReady();
      if (flag) {
        break;
      }
    }
    return flag;
  }

  public String getPath() {
    return basePath;
  }

  public boolean isAlbumChanged() {
    boolean flag = changedFlag || (originalPhotoCount != getPhotos().size());
    if (getPhotos() != null) {
      for (MutablePhoto photo : getPhotos()) {
        flag = flag || photo.isPhotoChanged();
      }
    }
    return flag;
  }

  public void setAlbumChanged() {
    changedFlag = true;
  }

  @Override
  public void setName(String name) {
    // A null name or an unchanged name leaves the change flag untouched, but the value is still
    // passed on.
    if (name != this.name && name != null && !name.equals(this.name)) {
      setAlbumChanged();
    }
    super.setName(name);
  }

  @Override
  public void setMusicFile(String musicFile) {
    if (musicFile != this.musicFile && musicFile != null && !musicFile.equals(this.musicFile)) {
      setAlbumChanged();
    }
    super.setMusicFile(musicFile);
  }

}
