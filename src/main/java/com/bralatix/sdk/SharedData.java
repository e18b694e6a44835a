package com.bralatix.sdk;

import java.util.SequencedSet;
import java.util.function.Supplier;

/**
 * Data shared by the parts of one request: caches (plain and soft-referenced) of computed values, and
 * the ids of the entries already shown, so that a page shows each entry once.
 */
public interface SharedData {

  public <T> T get(Object key, Class<T> type);

  public <T> T getOrCreateAndPut(Object key, Class<T> type, Supplier<? extends T> creator);

  public void put(Object key, Object value);

  public <T> T remove(Object key, Class<T> type);

  public <T> T getSoft(Object key, Class<T> type);

  public <T> T getOrCreateAndPutSoft(Object key, Class<T> type, Supplier<? extends T> creator);

  public void putSoft(Object key, Object value);

  public <T> T removeSoft(Object key, Class<T> type);

  public void register(TractionId id);

  public boolean isRegistered(TractionId id);

  public SequencedSet<? extends TractionId> getRegistered();

  public int getNumRegistered();
}
