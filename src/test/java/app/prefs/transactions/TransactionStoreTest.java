/*
 * Robolectric tests for TransactionStore, which keeps transactions in a pending file and compacts
 * them into a preferences file. The tests check that a new instance reloads committed values, that
 * listeners get keys for this store's writes and another writer's, that compaction keeps every
 * value, and that a rewritten pending file triggers a rebuild. Waiting always goes through until.
 */
package app.prefs.transactions;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import v5.WallpaperPathUtils;

@RunWith(RobolectricTestRunner.class)
public class TransactionStoreTest {

  private final Context context = RuntimeEnvironment.getApplication();
  private final TransactionStore store = new TransactionStore(context, "t");
  /**
   * Listener keys land here; the synchronized list keeps the listener's adds and the test's reads
   * from racing.
   */
  private final List<String> keys = Collections.synchronizedList(new ArrayList<>());

  private void until(BooleanSupplier condition) throws Exception {
    // At most 100 rounds, about 5 s of sleeping in all, before the final assert fails.
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
      final CountDownLatch idle = new CountDownLatch(1);
      // The countdown runs only after everything queued earlier on the file handler, so each round
      // waits for that work; idling the main looper then delivers listener calls.
      store.getFileHandler().post(idle::countDown);
      idle.await();
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    assertTrue(condition.getAsBoolean());
  }

  // As another process writes: under the exclusive lock
  private void writeAsOtherProcess(boolean append, boolean clearsAll, Map<String, Object> changes) throws Exception {
    // A FileLock shuts out other processes but not other threads of this one, so the monitor on
    // the lock File is held as well.
    synchronized (store.getLockFile()) {
      // Opened with append false, the stream truncates the pending file, so the new transaction
      // replaces everything written before.
      try (RandomAccessFile lock = new RandomAccessFile(store.getLockFile(), "rw");
           FileLock ignored = lock.getChannel().lock();
           FileOutputStream out = new FileOutputStream(store.getPendingFile(), append)) {
        out.write(Transaction.Companion.create(clearsAll, changes).toBytes());
      }
    }
  }

  @Test
  public void committedValuesComeBackFromANewStoreAndClearIsReported() throws Exception {
    store.registerOnSharedPreferenceChangeListener((prefs, key) -> keys.add(key));
    store.edit().putString("s", "x").putInt("i", 7).putBoolean("b", true).commit();
    store.edit().putInt("l", 9).remove("b").commit();
    final TransactionStore reloaded = new TransactionStore(context, "t");
    assertEquals("x", reloaded.getString("s", null));
    assertEquals(7, reloaded.getInt("i", 0));
    assertFalse(reloaded.contains("b"));
    until(() -> keys.contains("l"));

    keys.clear();
    store.edit().clear().putString("s", "y").commit();
    until(() -> keys.size() == 2);
    // A clear is reported as a null key, ahead of the keys that the same commit puts.
    assertEquals(Arrays.asList(null, "s"), keys);
    // The fresh store shows the clear dropped s, i and l before s was put again.
    assertEquals(Collections.singletonMap("s", "y"), new TransactionStore(context, "t").getAll());
  }

  @Test
  public void anotherProcessesTransactionReachesTheListener() throws Exception {
    store.registerOnSharedPreferenceChangeListener((prefs, key) -> keys.add(key));
    store.edit().putString("mine", "1").commit();
    until(() -> keys.contains("mine"));
    keys.clear();
    // LinkedHashMap fixes the order in which the keys are written, and the listener must report
    // them in that order.
    final Map<String, Object> changes = new LinkedHashMap<>();
    changes.put("theirs", "2");
    // A null value in a transaction removes the key.
    changes.put("mine", null);
    writeAsOtherProcess(true, false, changes);
    until(() -> keys.size() == 2);
    assertEquals(Arrays.asList("theirs", "mine"), keys);
    assertEquals("2", store.getString("theirs", null));
    assertFalse(store.contains("mine"));
  }

  @Test
  public void manyWritesCompactTheFilesAndKeepEveryValue() throws Exception {
    for (int i = 0; i < 200; i++) {
      store.edit().putInt("k" + i, i).commit();
    }
    // Compaction happens off the test thread, so the test waits until the preferences file has
    // content and the store reports itself compacted.
    until(() -> store.getPreferencesFile().length() > 0 && store.isCompacted());
    assertTrue(store.getPendingFile().length() < TransactionStore.COMPACT_SIZE);
    final TransactionStore reloaded = new TransactionStore(context, "t");
    for (int i = 0; i < 200; i++) {
      assertEquals(i, reloaded.getInt("k" + i, -1));
    }
  }

  @Test
  public void aPendingFileWrittenAnewEndsInARebuildNotANotification() throws Exception {
    store.registerOnSharedPreferenceChangeListener((prefs, key) -> keys.add(key));
    store.edit().putString("a", "1").commit();
    until(() -> keys.contains("a"));
    keys.clear();
    // One full transaction, longer than what was read: the old read position falls inside it
    writeAsOtherProcess(false, true, Map.of("a", "2", "b", "bbbbbbbbbbbbbbbbbbbbbbbbbbbbbb"));
    until(() -> store.getPreferencesFile().length() > 0 && "2".equals(store.getString("a", null)));
    assertEquals(0, store.getPendingFile().length());
    // The rebuild changes values without calling the listener, even for the changed "a".
    assertTrue(keys.isEmpty());
  }

  @Test
  public void theCurrentWallpaperSurvivesAReload() {
    assertEquals(WallpaperPathUtils.DEFAULT_WALLPAPER, WallpaperPathUtils.getCurrentWallpaper(context));
    WallpaperPathUtils.setCurrentWallpaper(context, "/saved/clip.mp4");
    // Opening the "wallpaper" store directly confirms the store name and key that
    // WallpaperPathUtils writes under.
    assertEquals("/saved/clip.mp4", new TransactionStore(context, "wallpaper").getString("current_wallpaper", null));
  }
}
