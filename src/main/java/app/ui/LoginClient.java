/*
 * Opens a socket to the login server and runs a daemon reader that rebuilds each length-prefixed
 * frame and passes it by id to handlePacket. Manifest packet 50 compares each advertised pack with
 * packs.properties and on-disk directory sizes, then queues the stale ones. processQueue requests
 * queued packs one at a time and moves on only after the end-of-pack packet 43 arrives. Each
 * pack's files stream into a ".tmp" sibling directory, which replaces the real one only when the
 * counted bytes and the on-disk size both match the announced size. When the queue drains, asset
 * reload steps run one per frame on the render thread, then the ready packets are sent. The
 * current-pack fields are shared by packets 40 to 43 and rely on that order.
 */
package app.ui;

import app.Game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.files.FileHandle;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Speaks a framed binary protocol: fetches the pack manifest, downloads stale packs into temporary
 * directories, reloads assets, then reports readiness. Packet handling runs on the response
 * thread, so UI work is posted through Gdx.app.
 */
public class LoginClient {

   public final GameSettings settings;
   public final Game game;
   public Socket socket;
   public DataOutputStream output;
   public DataInputStream input;
   public Thread responseThread;
   /**
    * Set by packet 20 and consumed by resumeConnect, which clears it before sending, so a second
    * call sends nothing.
    */
   public boolean loginPending = false;
   /**
    * Filled by the manifest packet and drained by processQueue, one task per call; the next task
    * is polled only after the previous pack's end packet.
    */
   public final Deque<DownloadTask> downloadQueue = new ArrayDeque();
   public final File dataDir;
   public final File propsFile;
   public final Properties packProps = new Properties();
   /**
    * Number of tasks queued by the last manifest; once the queue is empty, processQueue uses it to
    * decide between reloading assets and sending the ready packets at once.
    */
   public int totalTasks = 0;
   public StatusView statusView;
   /**
    * Incremented before each task is polled, so the label counts the request in progress.
    */
   public int completedTasks = 0;
   /**
    * Sum of the announced sizes of all queued tasks, used as the denominator of the download
    * progress.
    */
   public long totalBytes = 0L;
   /**
    * Bytes of packs that passed the size check; rejected packs are not added, so progress can stop
    * short of 1.0.
    */
   public long doneBytes = 0L;
   /**
    * Asset groups reloaded after the loader steps, one per frame, in the order set by the static
    * block at the end of the class.
    */
   public static final Assets.ReloadGroup[] CATEGORIES;
   /**
    * Bytes written for the current pack; reset by each pack header and each end-of-pack packet.
    */
   public long packBytes = 0L;
   /**
    * Output for the file named by the last packet 41; it is null between files, and packet 42
    * disconnects when it finds it null.
    */
   public FileOutputStream packStream;
   /**
    * Set by packet 40 and read by packet 43 to choose the properties key written after a
    * successful swap; -1 until the first header.
    */
   public int currentPackId = -1;
   public int currentPackVersion = -1;
   /**
    * Size announced by packet 40; a value of zero or less makes packet 43 reject the pack.
    */
   public long expectedSize = 0L;
   public GameConnection gameConnection;
   /**
    * Base that packet 41 resolves file paths against; equals tmpDir once a pack has started.
    */
   public File currentDir = null;
   /**
    * Final location of the current pack, replaced as a whole on success.
    */
   public File packDir = null;
   /**
    * Staging directory beside packDir; disconnect deletes it, removing a partly downloaded pack.
    */
   public File tmpDir = null;

   /**
    * Creates the JTME directory under libGDX external storage and loads the cached pack versions,
    * so the up-to-date checks can use them when the first manifest arrives.
    */
   public LoginClient(GameSettings settings, Game game) {
      this.settings = settings;
      this.game = game;
      FileHandle base = Gdx.files.external("JTME");
      base.mkdirs();
      this.dataDir = base.file();
      this.propsFile = new File(this.dataDir, "packs.properties");
      this.loadProperties();
   }

   /**
    * A missing properties file leaves packProps empty, so every versioned pack looks stale; a read
    * error is printed and not rethrown.
    */
   public final void loadProperties() {
      if (!this.dataDir.exists()) {
         this.dataDir.mkdirs();
      }

      if (this.propsFile.exists()) {
         try (FileInputStream fis = new FileInputStream(this.propsFile)) {
            this.packProps.load(fis);
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * The payload's first byte is the opcode, and the length written before it counts that opcode.
    * For example, the map request payload {11, mapId} goes out as a length of 2 followed by those
    * two bytes. Flushing sends the request at once.
    */
   public final void sendPacket(byte[] payload) throws IOException {
      PacketWriter frame = new PacketWriter();
      frame.writeShort(payload.length);
      frame.writeBytes(payload);
      byte[] bytes = frame.toByteArray();
      this.logPacket("C->S", bytes);
      this.output.write(bytes);
      this.output.flush();
   }

   /**
    * The stream is nulled in finally, even when close fails, so packet 41 can open the next file
    * and a stray packet 42 disconnects instead of writing to a closed stream.
    */
   public final void closeOutput() {
      if (this.packStream != null) {
         try {
            this.packStream.flush();
            this.packStream.close();
         } catch (IOException ignored) {
         } finally {
            this.packStream = null;
         }
      }
   }

   /**
    * The marker is an empty file, so it adds nothing to dirSize and leaves the size comparison in
    * packUpToDate intact.
    */
   public final File completeMarker(File packDir) {
      return new File(packDir, ".complete");
   }

   /**
    * A failure to create the marker is ignored; packUpToDate then treats the pack as stale on the
    * next manifest, and it is downloaded again.
    */
   public final void markComplete(File packDir) {
      try {
         this.completeMarker(packDir).createNewFile();
      } catch (IOException ignored) {
      }
   }

   /**
    * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
    * test; a null base stands for the working directory. Appending the separator keeps a sibling
    * such as pack40 from passing as inside pack4, while the base itself counts as inside. A path
    * that cannot be resolved returns false.
    */
   private boolean isWithin(File base, File target) {
      try {
         File root = base != null ? base : new File("").getAbsoluteFile();
         String basePath = root.getCanonicalPath();
         String targetPath = target.getCanonicalPath();
         return targetPath.equals(basePath) || targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
      } catch (IOException e) {
         return false;
      }
   }

   /**
    * Appends ".tmp" to the full path, so JTME/pack2 becomes JTME/pack2.tmp, in the same parent
    * directory as the pack it replaces.
    */
   public final File tmpFileOf(File finalFile) {
      return new File(finalFile.getAbsolutePath() + ".tmp");
   }

   /**
    * Null or missing targets are ignored, which lets disconnect call it before any pack has
    * started. Children are removed depth first because File.delete fails on a non-empty directory;
    * failed deletions are not reported.
    */
   public final void deleteRecursively(File target) {
      if (target != null && target.exists()) {
         File[] kids = target.listFiles();
         if (kids != null) {
            for (File k : kids) {
               if (k.isDirectory()) {
                  this.deleteRecursively(k);
               }

               k.delete();
            }
         }

         target.delete();
      }
   }

   /**
    * Counts every regular file, hidden ones included, and returns zero for a directory that cannot
    * be listed.
    */
   public final long dirSize(File dir) {
      File[] files = dir.listFiles();
      long size = 0L;
      if (files != null) {
         for (File f : files) {
            size += f.isFile() ? f.length() : this.dirSize(f);
         }
      }

      return size;
   }

   /**
    * Skips only files whose names start with a dot and still enters every directory. Packet 43
    * uses it on the staging directory so the result can match the bytes received.
    */
   public final long dirSizeSkippingHidden(File dir) {
      File[] files = dir.listFiles();
      if (files == null) {
         return 0L;
      } else {
         long size = 0L;

         for (File f : files) {
            if (f.isDirectory()) {
               size += this.dirSizeSkippingHidden(f);
            } else if (!f.getName().startsWith(".")) {
               size += f.length();
            }
         }

         return size;
      }
   }

   /**
    * The dictionary is always checked in pack3, whatever its id. It is current only when that
    * directory's total size equals the manifest size and the dict<id> entry holds the same
    * version. No completion marker is required.
    */
   public final boolean dictionaryUpToDate(int id, int version, long expectedSize) {
      File dir = new File(this.dataDir, "pack3");
      if (dir.exists() && dir.isDirectory()) {
         long actualSize = this.dirSize(dir);
         if (actualSize != expectedSize) {
            return false;
         } else {
            String key = "dict" + id;
            if (!this.packProps.containsKey(key)) {
               return false;
            } else {
               int storedVersion = Integer.parseInt(this.packProps.getProperty(key));
               return storedVersion == version;
            }
         }
      } else {
         return false;
      }
   }

   /**
    * Current only when pack<id> exists, holds the .complete marker written after a successful
    * swap, matches the expected size and has the same version under pack<id>. Because of the
    * marker check, a directory whose swap did not finish counts as stale.
    */
   public final boolean packUpToDate(int packId, int version, long expectedSize) {
      File dir = new File(this.dataDir, "pack" + packId);
      if (dir.exists() && dir.isDirectory()) {
         if (!this.completeMarker(dir).exists()) {
            return false;
         } else {
            long actualSize = this.dirSize(dir);
            if (actualSize != expectedSize) {
               return false;
            } else {
               String key = "pack" + packId;
               if (!this.packProps.containsKey(key)) {
                  return false;
               } else {
                  int storedVersion = Integer.parseInt(this.packProps.getProperty(key));
                  return storedVersion == version;
               }
            }
         }
      } else {
         return false;
      }
   }

   /**
    * Same test as packUpToDate except that no marker is required; a stored version that is not a
    * number makes it false.
    */
   public final boolean mapUpToDate(int packId, int version, long expectedSize) {
      File dir = new File(this.dataDir, "pack" + packId);
      if (dir.exists() && dir.isDirectory()) {
         long actualSize = this.dirSize(dir);
         if (actualSize != expectedSize) {
            return false;
         } else {
            String key = "pack" + packId;
            if (!this.packProps.containsKey(key)) {
               return false;
            } else {
               try {
                  int storedVersion = Integer.parseInt(this.packProps.getProperty(key));
                  return storedVersion == version;
               } catch (NumberFormatException e) {
                  return false;
               }
            }
         }
      } else {
         return false;
      }
   }

   /**
    * Compares the total size only; no stored version is consulted.
    */
   public final boolean soundPackUpToDate(String pack, long expectedSize) {
      File dir = new File(this.dataDir, pack);
      return !dir.exists() || !dir.isDirectory() ? false : this.dirSize(dir) == expectedSize;
   }

   /**
    * Maps the numeric suffix of each dictN and packN entry to its stored version, skipping other
    * prefixes such as soundX and any entry that does not parse. A dict entry and a pack entry with
    * the same number share one map key, so whichever is iterated later wins.
    */
   public Map<Integer, Integer> getPackVersions() {
      Map<Integer, Integer> result = new LinkedHashMap();

      for (String key : this.packProps.stringPropertyNames()) {
         String idStr;
         if (key.startsWith("dict")) {
            idStr = key.substring(4);
         } else {
            if (!key.startsWith("pack")) {
               continue;
            }

            idStr = key.substring(4);
         }

         try {
            int id = Integer.parseInt(idStr);
            int ver = Integer.parseInt(this.packProps.getProperty(key));
            result.put(id, ver);
         } catch (NumberFormatException ignored) {
         }
      }

      return result;
   }

   /**
    * Runs on the response thread with the reader at the start of the rebuilt frame. Each case
    * skips the id byte and then reads its fields in wire order, so one misread field shifts every
    * field after it.
    */
   public void handlePacket(int id, BinaryReader reader) {
      // skip the frame length
      reader.readUnsignedShort();
      switch (id) {
         case 11:
            reader.readUnsignedByte();
            int error = reader.readUnsignedShort();
            String message = reader.readString();
            // Captured now so that a view set later does not receive this error.
            StatusView status = this.statusView;
            this.disconnect();
            // notifyError reads the current screen, so it is posted to the render thread.
            Gdx.app.postRunnable(() -> this.notifyError(status, error, message));
            break;
         case 20:
            reader.readUnsignedByte();
            int resumed = reader.readUnsignedShort();
            String reason = reader.readString();
            reader.readString();
            if (this.statusView != null) {
               this.statusView.showMessage(resumed, reason);
            }

            // Only sets the flag; resumeConnect sends the game-server request when it is called.
            this.loginPending = true;
            break;
         case 40:
            reader.readUnsignedByte();
            int packId = reader.readUnsignedByte();
            int version = reader.readUnsignedShort();
            long size = reader.readInt();
            int nameLen = reader.readUnsignedByte();
            String dictName = reader.readString();
            this.currentPackId = packId;
            this.currentPackVersion = version;
            this.expectedSize = size;
            File finalDir = new File(this.dataDir, "pack" + packId);
            // For pack 4, the name in the header selects a subdirectory that must resolve inside
            // pack4; otherwise the connection is dropped before any staging directory is made. Its
            // version is still stored under pack4.
            if (packId == 4) {
               File dictDir = new File(finalDir, dictName);
               if (!this.isWithin(finalDir, dictDir)) {
                  this.disconnect();
                  break;
               }

               finalDir = dictDir;
            }

            if (!finalDir.exists()) {
               finalDir.mkdirs();
            }

            // files are written to a temporary directory and moved into place when complete
            this.packDir = finalDir;
            this.tmpDir = this.tmpFileOf(finalDir);
            // Earlier leftovers are cleared so the staging directory holds only this download and
            // the on-disk size check in packet 43 is not inflated.
            this.deleteRecursively(this.tmpDir);
            this.tmpDir.mkdirs();
            this.currentDir = this.tmpDir;
            this.packBytes = 0L;
            break;
         case 41:
            reader.readUnsignedByte();
            String filePath = reader.readString();
            // The previous file is closed before the next is opened, so only one file is written
            // at a time.
            this.closeOutput();
            File outFile = new File(this.currentDir, filePath);
            // A path that resolves outside the staging directory opens no stream, so the chunks
            // that follow find packStream null and disconnect.
            if (!this.isWithin(this.currentDir, outFile)) {
               break;
            }

            File parentDir = outFile.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
               parentDir.mkdirs();
            }

            try {
               // Opening with append set to false truncates any file of the same name.
               this.packStream = new FileOutputStream(outFile, false);
            } catch (FileNotFoundException e) {
               // On failure the stream stays null, so the next chunk disconnects.
               e.printStackTrace();
            }
            break;
         case 42:
            reader.readUnsignedByte();
            int dataLen = reader.readUnsignedShort();
            byte[] chunk = reader.readBytes(dataLen);
            if (this.packStream == null) {
               this.disconnect();
            } else {
               try {
                  this.packStream.write(chunk);
                  this.packBytes += dataLen;
                  long totalDown = this.doneBytes + this.packBytes;
                  // downloads fill the progress range from 0.2 to 1.0
                  float progress = 0.2F;
                  // With totalBytes 1000, doneBytes 400 and packBytes 100, the fraction is 0.5 and
                  // progress is 0.2 + 0.4 = 0.6. With nothing queued the fraction is 1, giving
                  // 1.0. The clamp keeps the value at 1.0 if more bytes arrive than were
                  // announced.
                  float fraction = this.totalBytes > 0L ? (float)totalDown / (float)this.totalBytes : 1.0F;
                  progress += fraction * 0.8F;
                  if (progress > 1.0F) {
                     progress = 1.0F;
                  }

                  if (this.statusView != null) {
                     this.statusView.setProgress(progress);
                  }
               } catch (IOException e) {
                  // After a write error packBytes is not advanced, so the end-of-pack size check
                  // fails and the staging directory is discarded.
                  e.printStackTrace();
                  if (this.statusView != null) {
                     this.statusView.showNotice(1, "Erro ao escrever dados do dicion\u00e1rio");
                  }
               }
            }
            break;
         case 43:
            reader.readUnsignedByte();
            this.closeOutput();
            long expected = this.expectedSize;
            long receivedBytes = this.packBytes;
            long realSize = this.tmpDir != null ? this.dirSizeSkippingHidden(this.tmpDir) : -1L;
            // All three sizes must agree. An announcement of 2048 bytes, 2048 counted and 2048
            // bytes of non-hidden files on disk swaps the pack in; a dropped chunk or an extra
            // file discards it. An announced size of zero never passes.
            boolean sizeOk = expected > 0L && receivedBytes == expected && realSize == expected;
            if (sizeOk) {
               // The old pack is removed first so that renameTo can move the staging directory
               // into its place.
               this.deleteRecursively(this.packDir);
               boolean ok = this.tmpDir.renameTo(this.packDir);
               if (!ok) {
                  // After a failed rename no version or marker is recorded, so the next manifest
                  // queues the pack again; the staging tree remains until the next header for this
                  // pack or a disconnect.
                  this.logMessage("renameTo falhou...");
               } else {
                  this.markComplete(this.packDir);
                  String ver = "pack" + this.currentPackId;
                  this.packProps.setProperty(ver, String.valueOf(this.currentPackVersion));
                  // pack3 is the dictionary, which dictionaryUpToDate checks against its dict key.
                  if (this.currentPackId == 3) {
                     this.packProps.setProperty("dict" + this.settings.getMaxSpeed(), String.valueOf(this.currentPackVersion));
                  }
                  this.saveProperties();
               }
            } else {
               this.deleteRecursively(this.tmpDir);
            }

            // Only packs that passed the check are added, so a rejected pack's bytes drop out of
            // the progress fraction.
            if (sizeOk) {
               this.doneBytes += receivedBytes;
            }

            this.packBytes = 0L;
            // Requests the next task, or starts the asset reload when this was the last one.
            this.processQueue();
            break;
         case 50:
            reader.readUnsignedByte();
            // The manifest lists graphics, dictionary, music and sound entries in that order,
            // followed by map entries on non-desktop platforms only. Each entry is read in full
            // even when skipped, so the following sections stay aligned.
            int numGraphics = reader.readUnsignedByte();

            for (int i = 0; i < numGraphics; i++) {
               int gid = reader.readUnsignedByte();
               int gver = reader.readUnsignedShort();
               int gsize = reader.readInt();
               int gextra = reader.readUnsignedByte();
               if (!this.packUpToDate(gid, gver, gsize)) {
                  // resolveId returns its argument, so the task's param is the cell size setting,
                  // which is later sent as the second id byte of the graphics request.
                  int actualId = this.resolveId(this.settings.getCellSize());
                  DownloadTask task = new DownloadTask(DownloadTask.TaskType.GRAPHICS, gid, actualId, gextra, null, gsize);
                  this.downloadQueue.add(task);
               }
            }

            int dictCount = reader.readUnsignedByte();

            for (int i = 0; i < dictCount; i++) {
               int dver = reader.readUnsignedShort();
               int dsize = reader.readInt();
               int dictid = reader.readUnsignedByte();
               // Only the dictionary whose id equals settings.getMaxSpeed() is queued; its version is
               // recorded once the pack is swapped in.
               if (dictid == this.settings.getMaxSpeed()) {
                  if (dictid == this.settings.getMaxSpeed() && !this.dictionaryUpToDate(dictid, dver, dsize)) {
                     this.downloadQueue.add(new DownloadTask(DownloadTask.TaskType.DICTIONARY, dictid, 0, 0, null, dsize));
                  }
               }
            }

            int musicCount = reader.readUnsignedByte();

            for (int i = 0; i < musicCount; i++) {
               int mver = reader.readUnsignedShort();
               int msize = reader.readInt();
               String mpack = reader.readString();
            }

            int soundCount = reader.readUnsignedByte();

            // The version of every sound entry is recorded, but only the pack named ogg (in any
            // case) is compared, against the pack5 directory, and queued.
            for (int i = 0; i < soundCount; i++) {
               int sver = reader.readUnsignedShort();
               int ssize = reader.readInt();
               String spack = reader.readString();
               String soundKey = "sound" + spack;
               this.packProps.setProperty(soundKey, String.valueOf(sver));
               if ("ogg".equalsIgnoreCase(spack) && !this.soundPackUpToDate("pack5", ssize)) {
                  this.downloadQueue.add(new DownloadTask(DownloadTask.TaskType.SOUND, 0, 0, 0, spack, ssize));
               }
            }

            if (!GameSettings.isDesktopPlatform()) {
               int vCount = reader.readUnsignedByte();

               for (int i = 0; i < vCount; i++) {
                  int vver = reader.readUnsignedShort();
                  int vsize = reader.readInt();
                  int vPackId = reader.readUnsignedByte();
                  // Versions are written here only for maps already current; a queued map gets its
                  // version after a successful swap.
                  if (!this.mapUpToDate(vPackId, vver, vsize)) {
                     this.downloadQueue.add(new DownloadTask(DownloadTask.TaskType.MAP, vPackId, 0, 0, null, vsize));
                  } else {
                     String packKey = "pack" + vPackId;
                     this.packProps.setProperty(packKey, String.valueOf(vver));
                  }
               }
            }

            // Saving here keeps the sound and map versions recorded above, even when nothing needs
            // downloading.
            this.saveProperties();
            // The totals are fixed before the first request, so the counter label and the progress
            // bar keep the same denominators while the queue drains.
            this.totalTasks = this.downloadQueue.size();
            this.completedTasks = 0;
            this.totalBytes = 0L;

            for (DownloadTask task : this.downloadQueue) {
               this.totalBytes += task.size;
            }

            this.doneBytes = 0L;
            this.packBytes = 0L;
            // With an empty queue this sends the ready packets at once; otherwise it sends the
            // first request.
            this.processQueue();
            break;
         case 51:
            reader.readUnsignedByte();
            reader.readUnsignedShort();
            reader.readInt();
            reader.readString();
            break;
         case 100:
            reader.readUnsignedByte();
            // Clients above version code 228 read one extra byte before the history limit.
            if (this.settings.getVersionCode() > 228) {
               int unk = reader.readUnsignedByte();
            }

            int historyLimit = reader.readUnsignedShort();
            String serverIP = reader.readString();
            int serverPort = reader.readUnsignedShort();
            // On desktop the minimap is always turned off; elsewhere a byte of 1 hides it.
            if (!GameSettings.isDesktopPlatform()) {
               int hideMinimap = reader.readUnsignedByte();
               if (hideMinimap == 1) {
                  this.settings.setShowMinimap(false);
               } else {
                  this.settings.setShowMinimap(true);
               }
            } else {
               this.settings.setShowMinimap(false);
            }

            this.settings.setMaxHistory(historyLimit);
            this.settings.setServerHostAlt(serverIP);
            this.settings.setServerPortAlt(serverPort);
            // In debug mode the connect is handed to notifyRegistered on the render thread; with
            // no GameConnection set, the address is only stored in settings.
            if (this.gameConnection != null && !this.settings.getDebugMode()) {
               this.gameConnection.setStatusView(this.statusView);
               this.gameConnection.connect(serverIP, serverPort);
            } else if (this.gameConnection != null && this.settings.getDebugMode()) {
               Gdx.app.postRunnable(() -> this.notifyRegistered(serverIP, serverPort));
            }
            break;
         default:
            System.out.println("Unk Packet LOGIN ID: 0x" + Integer.toHexString(id));
      }
   }

   /**
    * Connects only while a RegistrationScreen is showing and has submitted; on any other screen
    * nothing happens.
    */
   public final void notifyRegistered(String host, int port) {
      Screen current = this.game.getScreen();
      if (current instanceof RegistrationScreen && ((RegistrationScreen)current).entheraRegistrationSubmitted) {
         this.gameConnection.connect(host, port);
      }
   }

   /**
    * Shows the code and message on the given view only when that view is the current screen.
    * Otherwise, a current screen that owns a stage gets a popup with the message alone, and any
    * other screen shows nothing.
    */
   public final void notifyError(StatusView status, int errorCode, String errorMsg) {
      Screen current = this.game.getScreen();
      if (status != null && status instanceof Screen && current == status) {
         status.showNotice(errorCode, errorMsg);
      } else if (current instanceof StageOwner) {
         PopupMessage.show(((StageOwner)current).getStage(), errorMsg);
      }
   }

   /**
    * Rewrites the whole file with every entry, soundX keys included; a write error is printed and
    * the in-memory values stay as they are.
    */
   public final void saveProperties() {
      try (FileOutputStream fos = new FileOutputStream(this.propsFile)) {
         this.packProps.store(fos, "Recursos EntheraME");
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   /**
    * Runs on the response thread after the manifest and after each end-of-pack packet, so at most
    * one pack request is outstanding. An empty queue after downloads hands off to startDownload on
    * the render thread, which sends the ready packets after reloading; an empty queue with no
    * tasks sends them directly.
    */
   public final void processQueue() {
      if (this.downloadQueue.isEmpty()) {
         if (this.totalTasks > 0) {
            Gdx.app.postRunnable(() -> this.startDownload());
         } else {
            try {
               this.sendClientReady(this.settings.getRetryCount());
               this.sendMotdReceived(this.settings.getRetryCount());
            } catch (IOException e) {
               this.disconnect();
            }
         }
      } else {
         // Counting before polling gives a label of 1 of 3 for the first of three requests.
         this.completedTasks++;
         String msg = String.format(
            Assets.getText(this.settings.getLanguage(), "id_downloading_game_data_counter_d_of_maxcounter_d"), this.completedTasks, this.totalTasks
         );
         if (this.statusView != null) {
            this.statusView.setLabel(msg);
         }

         DownloadTask task = this.downloadQueue.poll();

         try {
            switch (task.type) {
               case GRAPHICS:
                  this.sendGraphicsRequest(task.id, task.param, 1);
                  break;
               case DICTIONARY:
                  // Sends the maxSpeed setting instead of the task's id; a queued dictionary's id
                  // always equals it.
                  this.sendDictionaryRequest(this.settings.getMaxSpeed());
                  break;
               case SOUND:
                  // Always asks for ogg, the only sound pack that packet 50 queues.
                  this.sendSoundRequest("ogg");
                  break;
               case MAP:
                  this.sendMapRequest(task.id);
                  break;
            }
         } catch (IOException e) {
            // A send failure drops the connection, and the polled task is not requeued.
            this.disconnect();
         }
      }
   }

   /**
    * Returns its argument unchanged.
    */
   public final int resolveId(int jlxId) {
      return jlxId;
   }

   public final void sendDictionaryRequest(int lang) throws IOException {
      PacketWriter writer = new PacketWriter();
      writer.writeByte(13);
      writer.writeByte(lang);
      this.sendPacket(writer.toByteArray());
   }

   public final void sendGraphicsRequest(int jlxId, int serverFlag, int stage) throws IOException {
      int realId = this.resolveId(serverFlag);
      PacketWriter writer = new PacketWriter();
      writer.writeByte(12);
      writer.writeByte(jlxId);
      writer.writeByte(realId);
      writer.writeByte(stage);
      this.sendPacket(writer.toByteArray());
   }

   public final void sendMapRequest(int mapId) throws IOException {
      PacketWriter writer = new PacketWriter();
      writer.writeByte(11);
      writer.writeByte(mapId);
      this.sendPacket(writer.toByteArray());
   }

   public final void sendSoundRequest(String packName) throws IOException {
      PacketWriter writer = new PacketWriter();
      writer.writeByte(20);
      writer.writeString(packName);
      this.sendPacket(writer.toByteArray());
   }

   /**
    * Moves progress to 0.1 and then sends the login fields in the fixed order below.
    */
   public void sendLogin(int loginKey, String username, String password, int country) throws IOException {
      if (this.statusView != null) {
         this.statusView.setProgress(0.1F);
         this.statusView.setLabel(Assets.getText(this.settings.getLanguage(), "id_connect_to_login_server"));
      }

      PacketWriter writer = new PacketWriter();
      writer.writeByte(3);
      writer.writeByte(this.settings.getServerPort());
      writer.writeString(username);
      writer.writeByte(country);
      writer.writeShort(loginKey);
      writer.writeByte(0);
      writer.writeString(password);
      this.sendPacket(writer.toByteArray());
   }

   /**
    * Sent by resumeConnect after packet 20; moves progress to 0.7.
    */
   public void sendConnectGameServer(int key) throws IOException {
      if (this.statusView != null) {
         this.statusView.setProgress(0.7F);
         this.statusView.setLabel(Assets.getText(this.settings.getLanguage(), "id_connect_to_game_server"));
      }

      PacketWriter writer = new PacketWriter();
      writer.writeByte(16);
      writer.writeShort(key);
      this.sendPacket(writer.toByteArray());
   }

   /**
    * Opcode 18 with the retry count as one byte; processQueue and processStep send it just before
    * the MOTD acknowledgement.
    */
   public final void sendClientReady(int key) throws IOException {
      PacketWriter writer = new PacketWriter();
      writer.writeByte(18);
      writer.writeByte(key);
      this.sendPacket(writer.toByteArray());
   }

   public void sendMotdReceived(int key) throws IOException {
      if (this.statusView != null) {
         this.statusView.setProgress(0.5F);
         this.statusView.setLabel(Assets.getText(this.settings.getLanguage(), "id_motd_received"));
      }

      PacketWriter writer = new PacketWriter();
      writer.writeByte(17);
      writer.writeShort(key);
      this.sendPacket(writer.toByteArray());
   }

   /**
    * The key passes through resolveId unchanged and goes out as a single byte, followed by the
    * status byte.
    */
   public void sendGameServerConnected(int key, int status) throws IOException {
      if (this.statusView != null) {
         this.statusView.setProgress(0.2F);
         this.statusView.setLabel(Assets.getText(this.settings.getLanguage(), "id_connection_to_game_server_established"));
      }

      int realKey = this.resolveId(key);
      PacketWriter writer = new PacketWriter();
      writer.writeByte(19);
      writer.writeByte(realKey);
      writer.writeByte(status);
      this.sendPacket(writer.toByteArray());
   }

   public void setStatusView(StatusView statusView) {
      this.statusView = statusView;
   }

   /**
    * A daemon thread, so the reader does not keep the JVM alive on its own.
    */
   public final void startResponseThread() {
      this.responseThread = new Thread(() -> this.readResponses(), "LoginClient-Response");
      this.responseThread.setDaemon(true);
      this.responseThread.start();
   }

   public void setGameConnection(GameConnection gameConnection) {
      this.gameConnection = gameConnection;
   }

   /**
    * The timeout limits only the connect; later reads block with no timeout. The reader starts
    * only after both streams exist, because readResponses reads input at once and handlers may
    * send through output.
    */
   public void connect(String host, int port, int timeout) throws IOException {
      this.socket = new Socket();
      this.socket.connect(new InetSocketAddress(host, port), timeout);
      this.output = new DataOutputStream(this.socket.getOutputStream());
      this.input = new DataInputStream(new BufferedInputStream(this.socket.getInputStream(), 5000));
      this.startResponseThread();
   }

   /**
    * Does nothing unless packet 20 has arrived since the last call.
    */
   public void resumeConnect() {
      if (this.loginPending) {
         this.loginPending = false;

         try {
            int key = this.settings.getRetryCount();
            this.sendConnectGameServer(key);
         } catch (IOException e) {
            this.disconnect();
         }
      }
   }

   /**
    * Can run more than once, from a handler or after a read error: every resource is null-checked
    * and close failures are ignored. Called from the response thread, the interrupt sets that
    * thread's own flag, so the read loop ends after the current packet. The notice is shown on
    * every call.
    */
   public void disconnect() {
      this.closeOutput();
      this.deleteRecursively(this.tmpDir);
      if (this.responseThread != null) {
         this.responseThread.interrupt();
      }

      try {
         if (this.output != null) {
            this.output.close();
         }
      } catch (IOException ignored) {
      }

      try {
         if (this.input != null) {
            this.input.close();
         }
      } catch (IOException ignored) {
      }

      try {
         if (this.socket != null) {
            this.socket.close();
         }
      } catch (IOException ignored) {
      }

      if (this.statusView != null) {
         this.statusView.showNotice(1, Assets.getText(this.settings.getLanguage(), "id_connection_to_login_server_failed"));
      }
   }

   /**
    * Loops until interrupted or until any I/O error, end of stream included.
    */
   public final void readResponses() {
      try {
         while (!Thread.currentThread().isInterrupted()) {
            // frame: 2-byte little-endian length (counting the id byte), packet id, body
            int len0 = this.input.readUnsignedByte();
            int len1 = this.input.readUnsignedByte();
            // The bytes 0x05 0x00 give a length of 5, so four body bytes follow the id and the
            // rebuilt frame is seven bytes long.
            int packetLength = len1 << 8 | len0;
            int packetID = this.input.readUnsignedByte();
            byte[] body = new byte[packetLength - 1];
            this.input.readFully(body);
            // The header is put back so that handlePacket can skip the length and id itself, as
            // every case expects.
            byte[] fullPacket = new byte[packetLength + 2];
            fullPacket[0] = (byte)len0;
            fullPacket[1] = (byte)len1;
            fullPacket[2] = (byte)packetID;
            System.arraycopy(body, 0, fullPacket, 3, body.length);
            this.logPacket("S->C", fullPacket);
            BinaryReader reader = new BinaryReader(fullPacket, 0);
            this.handlePacket(packetID, reader);
         }
      } catch (IOException e) {
         this.disconnect();
      }
   }

   /**
    * Steps first index LoaderStep values, then CATEGORIES. With eight loader steps, steps 0 to 11
    * run and readiness follows step 11.
    */
   public final void processStep(int step) {
      Assets.LoaderStep[] loaders = Assets.LoaderStep.values();
      if (step < loaders.length) {
         Assets.reloadStep(loaders[step], this.settings);
      } else {
         // Steps past the loaders index CATEGORIES; a step past both reloads nothing but still
         // reaches the ready branch.
         int idx = step - loaders.length;
         if (idx < CATEGORIES.length) {
            Assets.reloadGroups(new Assets.ReloadGroup[]{CATEGORIES[idx]}, this.settings);
         }
      }

      // one step per frame, then tell the server the client is ready
      if (step + 1 < loaders.length + CATEGORIES.length) {
         // Each step is posted, not called, so the render loop regains control between reloads.
         Gdx.app.postRunnable(() -> this.nextStep(step));
      } else {
         try {
            this.sendClientReady(this.settings.getRetryCount());
            this.sendMotdReceived(this.settings.getRetryCount());
         } catch (IOException e) {
            this.disconnect();
         }
      }
   }

   public final void nextStep(int step) {
      this.processStep(step + 1);
   }

   /**
    * Runs on the render thread after all downloads; loaded groups and loaders are cleared first so
    * that every step starts from nothing.
    */
   public final void startDownload() {
      Assets.clearLoadedGroups();
      Assets.disposeLoaders();
      this.processStep(0);
   }

   public final void logPacket(String direction, byte[] data) {
   }

   public final void logMessage(String message) {
   }

   static {
      CATEGORIES = new Assets.ReloadGroup[]{Assets.ReloadGroup.UI, Assets.ReloadGroup.DICTIONARY, Assets.ReloadGroup.SOUND, Assets.ReloadGroup.MAP};
   }

   /**
    * One queued request: type selects the send method, id and param fill the request, and size
    * counts toward the progress total.
    */
   public static class DownloadTask {
      public final DownloadTask.TaskType type;
      public final int id;
      public final int param;
      public final long size;

      public DownloadTask(DownloadTask.TaskType type, int id, int param, int extra, String arg, long size) {
         this.type = type;
         this.id = id;
         this.param = param;
         this.size = size;
      }

      public enum TaskType {
         GRAPHICS,
         DICTIONARY,
         SOUND,
         MAP
      }
   }
}
