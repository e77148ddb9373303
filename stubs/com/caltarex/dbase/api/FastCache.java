// Stand-in for the FastCache database server and its client. Tables (int ids) map byte[] keys to
// byte[] values with an expiry in absolute epoch seconds (0: never). All tables are kept in one
// file, named by the system property fastcache.file (default: fastcache.db in the working
// directory), read and written under a file lock at each call, so that separate processes share
// the data. Listeners get the inserts (1), updates (2) and removes (4) made in the same JVM.
package com.caltarex.dbase.api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class FastCache {

  public static final int NO_SUCH_KEY = -7;
  public static final int INSERT = 1;
  public static final int UPDATE = 2;
  public static final int REMOVE = 4;

  private static final List<FastCache> listeners = new ArrayList<>();
  private static final String KEY_CHARS =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
  private static final SecureRandom random = new SecureRandom();

  public static class Entry {
    private final byte[] key;
    private final byte[] value;
    private final long expiry;
    private final int event;

    Entry(byte[] key, byte[] value, long expiry, int event) {
      this.key = key;
      this.value = value;
      this.expiry = expiry;
      this.event = event;
    }

    public byte[] getKey() {
      return key;
    }

    public byte[] getValue() {
      return value;
    }

    /** For an entry handed to a listener: 1 insert, 2 update, 4 remove. */
    public int getEvent() {
      return event;
    }
  }

  /** An operation on one table; it adds the events it causes to events. */
  private interface Op<T> {
    T run(TreeMap<ByteBuffer, Entry> table, List<Entry> events) throws FastCacheException;
  }

  private final Path file;
  private Vector list = new Vector();
  private int listenTable;
  private int listenMask;
  private byte[] listenPrefix;
  private final BlockingQueue<Entry> events = new LinkedBlockingQueue<>();

  public FastCache() throws FastCacheException {
    file = Paths.get(System.getProperty("fastcache.file", "fastcache.db"));
  }

  public byte[] get(int table, byte[] key) throws FastCacheException {
    return access(table, false, (t, evs) -> {
      Entry e = t.get(ByteBuffer.wrap(key));
      if (e == null)
        throw new FastCacheException("no such key in table " + table, NO_SUCH_KEY);
      return e.value;
    });
  }

  /** Stores the value; expiry in epoch seconds, 0 or null: never. */
  public void update(int table, byte[] key, byte[] value, Integer expiry, boolean create)
      throws FastCacheException {
    access(table, true, (t, evs) -> {
      boolean exists = t.containsKey(ByteBuffer.wrap(key));
      if (!exists && !create)
        throw new FastCacheException("no such key in table " + table, NO_SUCH_KEY);
      Entry e = new Entry(key, value, expiry == null ? 0 : expiry.intValue(), 0);
      t.put(ByteBuffer.wrap(key), e);
      evs.add(new Entry(key, value, e.expiry, exists ? UPDATE : INSERT));
      return null;
    });
  }

  public void remove(int table, byte[] key) throws FastCacheException {
    access(table, true, (t, evs) -> {
      Entry e = t.remove(ByteBuffer.wrap(key));
      if (e == null)
        throw new FastCacheException("no such key in table " + table, NO_SUCH_KEY);
      evs.add(new Entry(key, e.value, e.expiry, REMOVE));
      return null;
    });
  }

  public void flush(int table) throws FastCacheException {
    access(table, true, (t, evs) -> {
      for (Entry e : t.values())
        evs.add(new Entry(e.key, e.value, e.expiry, REMOVE));
      t.clear();
      return null;
    });
  }

  /**
   * Takes the entries of a table whose key starts with prefix (null: all of them), for
   * listEntries; returns their count.
   */
  public int listSetup(int table, byte[] prefix, boolean withValues) throws FastCacheException {
    list = access(table, false, (t, evs) -> {
      Vector v = new Vector();
      for (Entry e : t.values())
        if (startsWith(e.key, prefix))
          v.add(withValues ? e : new Entry(e.key, null, e.expiry, 0));
      return v;
    });
    return list.size();
  }

  public Vector listEntries(int start) {
    return new Vector(list.subList(Math.min(start, list.size()), list.size()));
  }

  /** A new key of length bytes that the table does not hold, starting with prefix's first bytes. */
  public byte[] getKey(int table, int length, byte[] prefix, int prefixLength)
      throws FastCacheException {
    return access(table, false, (t, evs) -> {
      byte[] key = new byte[length];
      do {
        System.arraycopy(prefix, 0, key, 0, prefixLength);
        for (int i = prefixLength; i < length; i++)
          key[i] = (byte) KEY_CHARS.charAt(random.nextInt(KEY_CHARS.length()));
      } while (t.containsKey(ByteBuffer.wrap(key)));
      return key;
    });
  }

  /** mask: the events (1, 2, 4) to hand on; prefix: the keys to watch (null: all). */
  public void setListenCriteria(int table, int mask, byte[] prefix) throws FastCacheException {
    listenTable = table;
    listenMask = mask;
    listenPrefix = prefix;
  }

  public void activateListener() throws FastCacheException {
    synchronized (listeners) {
      if (!listeners.contains(this))
        listeners.add(this);
    }
  }

  /** Waits for the next event of the listener. */
  public Entry getEvent() throws FastCacheException {
    synchronized (listeners) {
      if (!listeners.contains(this))
        throw new FastCacheException("listener not active", -1);
    }
    try {
      return events.take();
    } catch (InterruptedException e) {
      throw new FastCacheException("interrupted", -1);
    }
  }

  public void disconnect() {
    synchronized (listeners) {
      listeners.remove(this);
    }
  }

  private static boolean startsWith(byte[] key, byte[] prefix) {
    if (prefix == null)
      return true;
    if (key.length < prefix.length)
      return false;
    for (int i = 0; i < prefix.length; i++)
      if (key[i] != prefix[i])
        return false;
    return true;
  }

  private static TreeMap<ByteBuffer, Entry> table(Map<Integer, TreeMap<ByteBuffer, Entry>> tables,
      int table) {
    return tables.computeIfAbsent(table, t -> new TreeMap<>());
  }

  private <T> T access(int table, boolean write, Op<T> op) throws FastCacheException {
    List<Entry> evs = new ArrayList<>();
    T result;
    synchronized (FastCache.class) {
      try (FileChannel ch = FileChannel.open(file, StandardOpenOption.CREATE,
          StandardOpenOption.READ, StandardOpenOption.WRITE); FileLock lock = ch.lock()) {
        Map<Integer, TreeMap<ByteBuffer, Entry>> tables = read(ch);
        result = op.run(table(tables, table), evs);
        if (write)
          write(ch, tables);
      } catch (IOException e) {
        throw new FastCacheException("cannot access " + file + ": " + e, -1);
      }
    }
    synchronized (listeners) {
      for (Entry e : evs)
        for (FastCache l : listeners)
          if (l.listenTable == table && (l.listenMask & e.event) != 0
              && startsWith(e.key, l.listenPrefix))
            l.events.add(e);
    }
    return result;
  }

  private static Map<Integer, TreeMap<ByteBuffer, Entry>> read(FileChannel ch) throws IOException {
    Map<Integer, TreeMap<ByteBuffer, Entry>> tables = new HashMap<>();
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    ch.position(0);
    Channels.newInputStream(ch).transferTo(buf);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf.toByteArray()));
    long now = System.currentTimeMillis() / 1000;
    try {
      while (true) {
        int table = in.readInt();
        byte[] key = new byte[in.readInt()];
        in.readFully(key);
        byte[] value = new byte[in.readInt()];
        in.readFully(value);
        long expiry = in.readLong();
        if (expiry == 0 || expiry > now)
          table(tables, table).put(ByteBuffer.wrap(key), new Entry(key, value, expiry, 0));
      }
    } catch (EOFException end) {
      return tables;
    }
  }

  private static void write(FileChannel ch, Map<Integer, TreeMap<ByteBuffer, Entry>> tables)
      throws IOException {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(buf);
    for (Map.Entry<Integer, TreeMap<ByteBuffer, Entry>> t : tables.entrySet())
      for (Entry e : t.getValue().values()) {
        out.writeInt(t.getKey());
        out.writeInt(e.key.length);
        out.write(e.key);
        out.writeInt(e.value.length);
        out.write(e.value);
        out.writeLong(e.expiry);
      }
    ch.truncate(0);
    ch.write(ByteBuffer.wrap(buf.toByteArray()), 0);
  }
}
