/*
 * Plays a sound given as a local path, an http URL or a name resolved through the current DVM
 * connection, and reports the result either at once or when playback ends. invoke picks the
 * source, both playSoundFile overloads end in the Uri variant, and the needToWait field is set in
 * invoke before playback so the completion listener can read it.
 */
package com.torberex.gma.client.controllers.functioncalls.standard;

import android.media.MediaPlayer;
import android.net.Uri;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.cache.AbstractCacheManager;
import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.vm.connection.AbstractDvmConnection;
import com.torberex.gma.vm.connection.EmbeddedDvmConnection;
import com.torberex.gma.vm.connection.HttpDvmConnection;
import com.torberex.gma.vm.connection.RemoteDvmConnection;

import java.io.File;

/**
 * Plays the specified sound file.
 * Returns immediately when not waiting, otherwise once the sound has completed.
 */
public class PlaySound extends AbstractFunctionCall {

  /**
   * True means the result is returned from the completion listener rather than from invoke. It
   * stays true when only one argument is passed.
   */
  boolean needToWait = true;

  /**
   * @param args - args[0]: a local file name, a remote file name or an URL (String)
   * - args[1]: Integer: 1: play and wait; otherwise play in background
   *
   * @throws IllegalArgumentException when args is empty
   */
  @Override
  public void invoke(Object[] args) throws RuntimeException {
    Log.v("public void invoke(args='", args, "')");
    if(args.length < 1) {
      throwIllegalArgumentException(Arg.ONE);
    }

    String fileName = (String) args[0];

    if(args.length > 1) {
      // Unboxes the Integer argument, so 1 means wait and any other value, for example 0, plays in
      // the background.
      needToWait = (int) args[1] == 1;
    }

    AbstractClientActivity activity = (AbstractClientActivity) getCurrentActivity();
    AbstractDvmConnection dvmConnection = (activity).getDvmConnection();

    File soundFile = new File(fileName);
    if (soundFile.exists()) {
      playSoundFile(activity, soundFile);
    } else {
      Uri soundUri = Uri.parse(fileName);
      // The scheme check uses contains, so both http and https URLs stream directly. Names
      // containing "ua/ft" skip this branch and are resolved through the connection instead.
      if (soundUri.getScheme() != null
          && soundUri.getScheme().contains("http")
          && !fileName.contains("ua/ft")) {
        playSoundFile(activity, soundUri);
      } else {
        if (dvmConnection instanceof EmbeddedDvmConnection) {

          boolean found = false;
          // Search paths are tried in the order the connection returns them, and the first
          // existing file is played.
          for (String path : dvmConnection.getFileSearchPath()) {
            soundFile = new File(path, fileName);
            if (soundFile.exists()) {
              playSoundFile(activity, soundFile);
              found = true;
              break;
            }
          }
          if (!found) {
            raiseError("No file was found with the return content path");
          }
        } else if ((dvmConnection instanceof RemoteDvmConnection) || (dvmConnection instanceof HttpDvmConnection)) {
          // Remote and HTTP connections fetch the named resource through the application's
          // resource cache and play the file it returns.
          AbstractCacheManager.Response response = activity.getCurrentApplication().getResourcesCacheManager().askForResource((((AbstractClientActivity)getCurrentActivity()).getDvmConnection()), fileName);
          if(response.isOK()) {
            playSoundFile(activity, response.getFile());
          } else {
            raiseError("No file was found with the return content URI");
          }
        } else {
          raiseError("Unexpected behaviour with dvmConnection");
        }
      }
    }

    // When waiting, the listener set in playSoundFile sends the result instead, after playback
    // completes.
    if(!needToWait) {
      returnValues(new Object[]{null});
    }
  }

  private void playSoundFile(final AbstractClientActivity activity, Uri uri) {
    Log.v("private void playSoundFile(activity='", activity, "', uri='", uri, "')");
    MediaPlayer mp = MediaPlayer.create(activity, uri);
    if (mp != null) {
      mp.setOnCompletionListener(player -> {
        Log.v("public void onCompletion(mp='", player, "')");
        // The player is released before the result is returned.
        player.release();
        if(needToWait) {
          returnValues(new Object[] {null});
        }
      });
      activity.getCurrentApplication().addMediaPlayer(mp);
      try {
        mp.start();
      } catch (IllegalStateException e) {
        raiseError("Called in an invalid state");
      }
    } else {
      raiseError("Media player couldn't be created, check the validity of your filepath or url");
    }
  }

  private void playSoundFile(final AbstractClientActivity activity, File soundFile) {
    Log.v("public void playSoundFile(activity='", activity, "', soundFile='", soundFile, "')");
    if (soundFile.exists()) {
      Uri uri = Uri.parse("file://" + soundFile.getAbsolutePath());
      playSoundFile(activity, uri);
    } else {
      raiseError("No file was found with the return content URI");
    }
  }
}
