/*
 * Saves base64-encoded image data as a file under the public Pictures directory plus a
 * caller-given subfolder, and reads such a file back as raw bytes. Saving decodes the string,
 * creates the folder, writes and closes the file, then asks the media scanner to index it, using
 * the current UnityPlayer activity as context. Loading builds the same path and returns the file's
 * bytes, or an empty array when any step throws.
 */
package com.BrasaLix;

import android.app.Activity;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Documents {

   /**
    * Returns true only when opening, writing, flushing and closing all succeed; the scan finishes
    * later and its result is only logged, so it never changes the return value.
    */
   static public boolean saveImageToExternal(String imgName, String inData, String appFolder) {

      // The decode runs outside both try blocks, so malformed base64 propagates to the caller
      // instead of producing false.
      byte[] imageBytes = Base64.decode(inData, Base64.DEFAULT);
      boolean success = true;

      // appFolder is appended with no separator, so it must begin with one: "/MyApp" gives
      // "Pictures/MyApp", while "MyApp" gives "PicturesMyApp".
      String spath = Environment.DIRECTORY_PICTURES + appFolder;
      Log.d("Unity", "Documents: Saving image to album : " + spath);
      try {
         Activity activity = UnityPlayer.currentActivity;
         File path = Environment.getExternalStoragePublicDirectory(spath);
         Log.d("Unity", "Documents: ensuring path exists : " + path.toString());
         // The result of mkdirs is not checked; if the folder is missing, the FileOutputStream
         // constructor throws and the outer catch returns false.
         path.mkdirs();
         Log.d("Unity", "Documents: done");
         Log.d("Unity", "Documents: creating File instance.");
         final File file = new File(path, imgName);
         Log.d("Unity", "Documents: creating Output stream...");
         // The stream is opened before the inner try, so an open failure skips the finally close
         // and goes straight to the outer catch.
         FileOutputStream fOut = new FileOutputStream(file);
         try {

            Log.d("Unity", "Documents: writing nbytes to file : " + imageBytes.length);
            fOut.write(imageBytes);
            fOut.flush();
            Log.d("Unity", "Documents: done...");
            fOut.close();
            Log.d("Unity", "Documents: Scanning file...");
            MediaScannerConnection.scanFile(activity, new String[] {file.getAbsolutePath()}, null,
                                            new MediaScannerConnection.OnScanCompletedListener() {
               @Override
               public void onScanCompleted(String path, Uri uri) {
                  Log.d("Unity", "Documents: Scanned " + path + ": -> uri=" + uri);
               }

            });
         }
         catch (Exception e) {
            Log.d("Unity", "Documents: Exception : " + e.toString());
            success = false;
         }
         finally {
            // closing again after the close above does nothing
            fOut.close();
         }
      }
      catch (IOException e) {
         Log.d("Unity", "Documents: IOException : " + e.toString());
         // This catch also receives an IOException thrown by the close in the finally block.
         success = false;
      }
      return success;
   }

   /**
    * An empty array stands for failure (missing file, unreadable file or any exception), so
    * callers can test for length zero.
    */
   static public byte[] loadImageFromExternal(String imgName, String appFolder) {
      String spath = Environment.DIRECTORY_PICTURES + appFolder;
      Log.d("Unity", "Documents: Loading image from album : " + spath);
      File path = Environment.getExternalStoragePublicDirectory(spath);
      Log.d("Unity", "Documents: ensuring path exists : " + path.toString());
      path.mkdirs();
      Log.d("Unity", "Documents: done");
      Log.d("Unity", "Documents: creating File instance.");
      final File file = new File(path, imgName);
      Log.d("Unity", "Documents: creating Input stream...");
      byte[] bytes;
      try (FileInputStream fis = new FileInputStream(file)) {
         // The array is sized from the file length cast to int, so a 2048-byte file gives 2048
         // elements.
         bytes = new byte[(int) file.length()];
         fis.read(bytes);
         fis.close();
      }
      catch (Exception e) {
         Log.d("Unity", "Documents: Exception : " + e.toString());
         bytes = new byte[] {};
      }

      return bytes;
   }
}
