package app.prefs.transactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import v5.WallpaperPathUtils;

@RunWith(RobolectricTestRunner.class)
public class TransactionStoreTest {

  private final Context context = RuntimeEnvironment.getApplication();
  private final List<String> keys = Collections.synchronizedList(new ArrayList<>());
  private final SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> keys.add(key);

  /** Runs the store's file work, then the listener posts, until the condition holds. */
  private static void until(TransactionStore store, BooleanSupplier condition) throws Exception {
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
      final CountDownLatch idle = new CountDownLatch(1);
      store.getFileHandler().post(idle::countDown);
      idle.await();
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    assertTrue(condition.getAsBoolean());
  }

  /** Writes as another process would: under the exclusive lock, in Transaction's format. */
  private static void writeAsOtherProcess(TransactionStore store, boolean append, Transaction transaction) throws Exception {
    synchronized (store.getLockFile()) {
      try (RandomAccessFile lock = new RandomAccessFile(store.getLockFile(), "rw");
           FileLock ignored = lock.getChannel().lock();
           FileOutputStream out = new FileOutputStream(store.getPendingFile(), append)) {
        out.write(transaction.toBytes());
      }
    }
  }

  private static Map<String, Object> map(Object... pairs) {
    final Map<String, Object> map = new LinkedHashMap<>();
    for (int i = 0; i < pairs.length; i += 2) {
      map.put((String) pairs[i], pairs[i + 1]);
    }
    return map;
  }

  @Test
  public void committedValuesComeBackFromANewStoreAndClearIsReported() throws Exception {
    final TransactionStore store = new TransactionStore(context, "t");
    store.registerOnSharedPreferenceChangeListener(listener);
    store.edit().putString("s", "x").putInt("i", 7).putBoolean("b", true).putLong("l", 9L).commit();
    store.edit().putFloat("f", 1.5f).remove("b").commit();
    final TransactionStore reloaded = new TransactionStore(context, "t");
    assertEquals("x", reloaded.getString("s", null));
    assertEquals(7, reloaded.getInt("i", 0));
    assertEquals(9L, reloaded.getLong("l", 0));
    assertEquals(1.5f, reloaded.getFloat("f", 0), 0);
    assertFalse(reloaded.contains("b"));
    until(store, () -> keys.contains("f"));

    keys.clear();
    store.edit().clear().putString("s", "y").commit();
    until(store, () -> keys.size() == 2);
    assertEquals(java.util.Arrays.asList(null, "s"), keys);
    assertEquals(Collections.singletonMap("s", "y"), new TransactionStore(context, "t").getAll());
  }

  @Test
  public void anotherProcessesTransactionReachesTheListener() throws Exception {
    final TransactionStore store = new TransactionStore(context, "t");
    store.edit().putString("mine", "1").commit();
    store.registerOnSharedPreferenceChangeListener(listener);
    writeAsOtherProcess(store, true, Transaction.Companion.create(false, map("theirs", "2", "mine", null)));
    until(store, () -> keys.size() == 2);
    assertEquals(java.util.Arrays.asList("theirs", "mine"), keys);
    assertEquals("2", store.getString("theirs", null));
    assertFalse(store.contains("mine"));
  }

  @Test
  public void manyWritesCompactTheFilesAndKeepEveryValue() throws Exception {
    final TransactionStore store = new TransactionStore(context, "t");
    for (int i = 0; i < 200; i++) {
      store.edit().putInt("k" + i, i).commit();
    }
    until(store, () -> store.getPreferencesFile().length() > 0 && store.isCompacted());
    assertTrue(store.getPendingFile().length() < TransactionStore.COMPACT_SIZE);
    final TransactionStore reloaded = new TransactionStore(context, "t");
    for (int i = 0; i < 200; i++) {
      assertEquals(i, reloaded.getInt("k" + i, -1));
    }
  }

  @Test
  public void aPendingFileWrittenAnewEndsInARebuildNotANotification() throws Exception {
    final TransactionStore store = new TransactionStore(context, "t");
    store.edit().putString("a", "1").commit();
    store.registerOnSharedPreferenceChangeListener(listener);
    // One full transaction, longer than what was read, so the old read position falls inside it
    writeAsOtherProcess(store, false, Transaction.Companion.create(true, map("a", "2", "b", "bbbbbbbbbbbbbbbbbbbbbbbbbbbbbb")));
    until(store, () -> store.getPreferencesFile().length() > 0 && "2".equals(store.getString("a", null)));
    assertEquals(0, store.getPendingFile().length());
    assertTrue(keys.isEmpty());
  }

  @Test
  public void theCurrentWallpaperSurvivesAReload() {
    assertEquals(WallpaperPathUtils.DEFAULT_WALLPAPER, WallpaperPathUtils.getCurrentWallpaper(context));
    WallpaperPathUtils.setCurrentWallpaper(context, "/saved/clip.mp4");
    assertEquals("/saved/clip.mp4", new TransactionStore(context, "wallpaper").getString("current_wallpaper", null));
  }
}
