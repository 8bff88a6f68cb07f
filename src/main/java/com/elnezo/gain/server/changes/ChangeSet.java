/*
 * Maps each view change to the immutable set of player names it applies to. The map is a HashMap,
 * so putting the same change again replaces its earlier player set instead of merging the two, and
 * putAll follows the same replacing rule. Equality, hash code and text form all follow the map's
 * contents.
 */
package com.elnezo.gain.server.changes;

import com.google.common.collect.ImmutableSet;
import com.elnezo.gain.shared.changes.ViewChange;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ChangeSet implements Serializable {
  // <ViewChange, names of the players it applies to>
  private final HashMap<ViewChange,ImmutableSet<String>> changes;
  
  public ChangeSet(){
    changes = new HashMap<ViewChange,ImmutableSet<String>>();
  }

  /**
   * Wraps the one name in a one-element immutable set; ImmutableSet.copyOf rejects a null name by
   * throwing.
   */
  public void put(ViewChange change, String singlePlayer){
    Set<String> singlePlayerAsSet = new HashSet<String>();
    singlePlayerAsSet.add(singlePlayer);
    changes.put(change,ImmutableSet.copyOf(singlePlayerAsSet));
  }

  public void put(ViewChange change, ImmutableSet<String> players){
    changes.put(change,players);
  }

  public boolean containsKey(ViewChange vc) {
    return changes.containsKey(vc);
  }

  /**
   * Hands back the map's live entry view, typed only as an Iterable, so callers see later puts
   * while iterating.
   */
  public Iterable<? extends Map.Entry<ViewChange, ImmutableSet<String>>> entrySet() {
    return changes.entrySet();
  }
  
  public void putAll(ChangeSet _toAdd) {
    changes.putAll(_toAdd.changes);
  }
  
  public boolean isEmpty() {
    return changes.isEmpty();
  }
  
  public int size() {
    return changes.size();
  }

  @Override
  public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      ChangeSet changeSet = (ChangeSet) o;
      return changes.equals(changeSet.changes);
  }

  @Override
  public int hashCode() {
      return changes.hashCode();
  }

  @Override
  public String toString() {
      return "ChangeSet{" +
              "changes=" + changes +
              '}';
  }
  

}
