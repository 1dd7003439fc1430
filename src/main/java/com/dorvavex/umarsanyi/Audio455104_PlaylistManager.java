/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a file through
 * Playlist.Serializer and may reject it as stale, EXPAND builds a new playlist from the current
 * one plus four string-array resources and may then save it, and SAVE writes the current playlist.
 * Each step records a PlaylistStatus in a field and, by name, in SharedPreferences, which other
 * components poll through readStatus and the is* helpers. Results go out as local broadcasts, and
 * a loaded or expanded playlist is kept in a static field. CANCEL is caught on the main thread in
 * onStartCommand, which cancels running work and stops the service.
 */
package com.dorvavex.umarsanyi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio455104_PlaylistManager extends IntentService {
   public Audio455104_PlaylistManager() {
      // The name given to super names the worker thread; the in-memory status stays UNKNOWN until
      // the first setStatus call, while the stored status is left untouched.
      super("Audio455104_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * Builds an explicit intent, so only this service receives it; the FILENAME extra is required,
    * because an empty or missing name ends in ERROR_LOADING.
    */
   static Intent createLoadIntent(Context context, String fileName) {
      Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio455104_PlaylistManager.class);
      intent.putExtra("com.dorvavex.umarsanyi.PlaylistManager.extra.FILENAME", fileName);
      // a max age of 0 disables the staleness check
      intent.putExtra("com.dorvavex.umarsanyi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   public static String getActionPrefix() {
      return "com.dorvavex.umarsanyi.Audio455104.PlaylistManager.";
   }

   /**
    * The status extra lets receivers tell NOT_FOUND, ERROR_SAVING, CANCELLED_LOADING and the rest
    * apart; file name and playlist id are added only when non-null, so receivers must allow for
    * either extra being absent.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent errorIntent = new Intent();
      errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
      errorIntent.addCategory("android.intent.category.DEFAULT");
      errorIntent.putExtra("com.dorvavex.umarsanyi.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         errorIntent.putExtra("com.dorvavex.umarsanyi.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         errorIntent.putExtra("com.dorvavex.umarsanyi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(errorIntent);
   }

   /**
    * Set after a successful load or expand and null until then; it is the source for both EXPAND
    * and SAVE.
    */
   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      boolean expanding;
      if(readStatus(wrapper) == PlaylistStatus.EXPANDING) {
         expanding = true;
      } else {
         expanding = false;
      }

      return expanding;
   }

   /**
    * EXPANDING counts as loading here and as saving in isSaving, so a caller checking either one
    * sees an expand in progress.
    */
   static boolean isLoading(ContextWrapper wrapper) {
      PlaylistStatus current = readStatus(wrapper);
      boolean loading;
      if(current != PlaylistStatus.LOADING && current != PlaylistStatus.EXPANDING) {
         loading = false;
      } else {
         loading = true;
      }

      return loading;
   }

   static boolean isSaving(ContextWrapper wrapper) {
      PlaylistStatus current = readStatus(wrapper);
      boolean saving;
      if(current != PlaylistStatus.SAVING && current != PlaylistStatus.EXPANDING) {
         saving = false;
      } else {
         saving = true;
      }

      return saving;
   }

   /**
    * Returns the loaded playlist, or null when the file is missing, unreadable, stale, cancelled
    * or marked FAILED by the serializer. Only the exception and staleness paths change the status;
    * a cancelled or FAILED load leaves it at LOADING, which onHandleIntent then reports.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      this.loader = new Playlist.Serializer();
      Playlist playlist = null;
      if(this.loader != null) {
         PlaylistStatus failureStatus;
         try {
            // Taken before loading, so age is measured from the start of the load. With a one-day
            // limit of 86400000 ms, a timestamp 90000000 ms before now is over the limit and gives
            // STALE; a timestamp after now gives a negative age and also STALE; a limit of 0 skips
            // the test.
            long now = System.currentTimeMillis();
            this.loader.load(this, fileName);
            if(!this.loader.isCancelled() && this.loader.state != Playlist.Serializer.State.FAILED) {
               long age = now - this.loader.timestamp;
               if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return null;
               }

               playlist = new Playlist(this.loader, this, (byte) 0);
               this.setStatus(PlaylistStatus.FRESH);
               // AudioService is told before onHandleIntent stores the playlist and broadcasts it.
               AudioService.onPlaylistLoaded(playlist);
               return playlist;
            }

            return playlist;
         } catch (FileNotFoundException e) {
            failureStatus = PlaylistStatus.NOT_FOUND;
         } catch (IOException e) {
            e.printStackTrace();
            failureStatus = PlaylistStatus.ERROR_LOADING;
         }

         this.setStatus(failureStatus);
      }

      return playlist;
   }

   /**
    * A null playlist, a null or empty file name, or any IOException from opening, writing,
    * flushing or closing ends in ERROR_SAVING plus an ERROR broadcast; success sets SAVED and
    * sends PLAYLIST_SAVED with the file name.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if(playlist != null && fileName != null && !"".equals(fileName)) {
         // Set here as well as by the SAVE action, because EXPAND calls this method directly after
         // setting EXPANDED.
         this.setStatus(PlaylistStatus.SAVING);
         this.loader = new Playlist.Serializer(playlist);
         if(this.loader == null) {
            return;
         }

         try {
            Playlist.Serializer serializer = this.loader;
            // The serializer state moves to RUNNING, then to DONE or FAILED; onDestroy and
            // onStartCommand inspect it.
            serializer.state = Playlist.Serializer.State.RUNNING;
            DataOutputStream stream = null;
            try {
               // MODE_PRIVATE replaces any existing file with this name.
               stream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(fileName, Context.MODE_PRIVATE)));
               serializer.write(stream);
               serializer.state = Playlist.Serializer.State.DONE;
            } catch (IOException e) {
               serializer.state = Playlist.Serializer.State.FAILED;
               // Rethrowing sends control to the outer catch and the ERROR_SAVING path once the
               // stream is closed.
               throw e;
            } finally {
               // Flush and close run on failure too, and close runs even when flush fails; an
               // IOException from them also ends in ERROR_SAVING.
               if(stream != null) {
                  try {
                     stream.flush();
                  } finally {
                     stream.close();
                  }
               }
            }

            // Reached only when write, flush and close all succeeded.
            this.setStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            savedIntent.addCategory("android.intent.category.DEFAULT");
            savedIntent.putExtra("com.dorvavex.umarsanyi.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(savedIntent);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(fileName, null);
   }

   /**
    * commit writes synchronously, so once this returns, readStatus in any component of the process
    * sees the new value; the field copy feeds the status extra of broadcasts.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      SharedPreferences preferences = this.getSharedPreferences("com.dorvavex.umarsanyi.Audio455104.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
         }
      }

   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * Falls back to UNKNOWN when no status has been stored yet; a stored string that is not a
    * PlaylistStatus constant name makes Enum.valueOf throw IllegalArgumentException.
    */
   static PlaylistStatus readStatus(ContextWrapper wrapper) {
      PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = wrapper.getSharedPreferences("com.dorvavex.umarsanyi.Audio455104.PlaylistManager", Context.MODE_PRIVATE);
      PlaylistStatus storedStatus;
      if(preferences != null && preferences.contains("STATUS")) {
         storedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", defaultStatus.name()));
      } else {
         storedStatus = defaultStatus;
      }

      return storedStatus;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // The broadcast manager must exist before any intent is handled; Android runs onCreate
      // before onStartCommand and therefore before onHandleIntent.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // Pending or running work is marked cancelled when the service goes away, except the
      // serializer while the status is SAVING, so a write in progress is not flagged CANCELLED.
      if(this.status != PlaylistStatus.SAVING && this.loader != null) {
         if(this.loader.state == Playlist.Serializer.State.PENDING || this.loader.state == Playlist.Serializer.State.RUNNING) {
            this.loader.state = Playlist.Serializer.State.CANCELLED;
         }
      }

      if(this.expander != null) {
         Playlist.Expander.State expanderState = this.expander.state;
         if(expanderState == Playlist.Expander.State.PENDING || expanderState == Playlist.Expander.State.RUNNING) {
            this.expander.cancel();
         }
      }

      super.onDestroy();
   }

   /**
    * Handles one queued intent at a time on the worker thread; each LOAD ends in exactly one
    * broadcast: PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
    */
   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if((getActionPrefix() + "action.LOAD").equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.dorvavex.umarsanyi.PlaylistManager.extra.FILENAME");
            // Intents without this extra get a one-day limit, whereas createLoadIntent sends 0,
            // which turns the check off.
            long maxAgeMillis = intent.getLongExtra("com.dorvavex.umarsanyi.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(fileName != null && !"".equals(fileName)) {
               Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
               // The load counts as cancelled if CANCEL set the flag or marked the loader or a
               // leftover expander cancelled; the result is then dropped and CANCELLED_LOADING is
               // reported, even when a playlist was read.
               if(!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                  if(playlist != null) {
                     if(playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // Stored before broadcasting, so a receiver that calls getCurrentPlaylist
                        // gets this playlist.
                        this.setCurrentPlaylist(playlist);
                        loadedIntent.putExtra("com.dorvavex.umarsanyi.PlaylistManager.extra.FILENAME", fileName);
                        loadedIntent.putExtra("com.dorvavex.umarsanyi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                     }

                     return;
                  }

                  Intent notLoadedIntent = new Intent();
                  notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                  notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                  // The status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the
                  // serializer reported FAILED.
                  notLoadedIntent.putExtra("com.dorvavex.umarsanyi.PlaylistManager.extra.STATUS", this.status.name());
                  notLoadedIntent.putExtra("com.dorvavex.umarsanyi.PlaylistManager.extra.FILENAME", fileName);
                  this.broadcastManager.sendBroadcast(notLoadedIntent);
                  return;
               }

               this.setStatus(PlaylistStatus.CANCELLED_LOADING);
               this.broadcastError(fileName, null);
               return;
            }

            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(fileName, null);
            return;
         }

         if((getActionPrefix() + "action.EXPAND").equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist source = this.getCurrentPlaylist();
            if(source != null) {
               String playlistId = source.id;
               // Each id names a string-array resource; a missing extra defaults to 0.
               int filesResId = intent.getIntExtra("com.dorvavex.umarsanyi.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.dorvavex.umarsanyi.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.dorvavex.umarsanyi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.dorvavex.umarsanyi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String fileName = intent.getStringExtra("com.dorvavex.umarsanyi.PlaylistManager.extra.FILENAME");
               boolean saveAfterExpanding;
               // A missing FILENAME extra passes this test, since "".equals(null) is false;
               // savePlaylist then turns the null name into ERROR_SAVING.
               if(!"".equals(fileName) && intent.getBooleanExtra("com.dorvavex.umarsanyi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                  saveAfterExpanding = true;
               } else {
                  saveAfterExpanding = false;
               }

               Playlist expanded;
               // A CANCEL that arrived before this point skips building and reports
               // CANCELLED_EXPANDING at once.
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, source.id);
                  expanded = null;
               } else if(source != null) {
                  Resources resources = this.getResources();
                  if(resources != null) {
                     // The new expander is kept in the field so that onStartCommand and onDestroy
                     // can cancel it while addTracks and build run; its metadata is copied from
                     // the source playlist.
                     this.expander = new Playlist.Expander(source.id, source.title);
                     if(this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        this.expander.author = source.author;
                        this.expander.summary = source.summary;
                        this.expander.category = source.category;
                        this.expander.imageUrl = source.imageUrl;
                        expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                     } else {
                        expanded = null;
                     }
                  } else {
                     expanded = null;
                  }
               } else {
                  expanded = null;
               }

               // Checked after build, so a cancel during expansion discards the result and the
               // error carries the source playlist id.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
               } else {
                  if(expanded != null) {
                     this.setStatus(PlaylistStatus.EXPANDED);
                     AudioService.onPlaylistExpanded(expanded);
                     if(expanded != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        // Set before the broadcast, as in LOAD.
                        this.setCurrentPlaylist(expanded);
                        expandedIntent.putExtra("com.dorvavex.umarsanyi.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                     }

                     if(saveAfterExpanding) {
                        // Saving runs after PLAYLIST_EXPANDED was sent, so its SAVED or ERROR
                        // broadcast follows the expand result.
                        this.savePlaylist(expanded, fileName);
                     }

                     return;
                  }

                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }

               return;
            }

            // Without a current playlist there is nothing to expand, so the error carries no
            // playlist id.
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
            return;
         }

         if((getActionPrefix() + "action.SAVE").equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist was last loaded or expanded; a null playlist leads to
            // ERROR_SAVING.
            this.savePlaylist(this.getCurrentPlaylist(), intent.getStringExtra("com.dorvavex.umarsanyi.PlaylistManager.extra.FILENAME"));
            return;
         }

         // cancelling is handled in onStartCommand
         (getActionPrefix() + "action.CANCEL").equals(action);
      }

   }

   /**
    * Runs on the main thread as each intent arrives, before the intent waits in the worker queue,
    * so CANCEL reaches work already in progress; the volatile fields make these writes visible to
    * the worker. The CANCEL intent is still queued through super, and onHandleIntent ignores it.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
         this.cancelled = true;
         if(this.loader != null) {
            this.loader.state = Playlist.Serializer.State.CANCELLED;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         this.stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }

   /**
    * Static, so it outlives each service instance and is shared with callers in the same process.
    */
   private static Playlist currentPlaylist = null;
   private LocalBroadcastManager broadcastManager;
   /**
    * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
    * nothing here clears it once it is set.
    */
   private volatile boolean cancelled;
   private volatile Playlist.Expander expander;
   private volatile Playlist.Serializer loader;
   private volatile PlaylistStatus status;
}
