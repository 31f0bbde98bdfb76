/*
 * Tracks whether each user is typing in each conversation and tells the listener registered for
 * that user whenever a flag turns on or off. setTyping adds, refreshes or removes entries. The
 * first entry added while no pass is pending posts expireEntries to the Handler. expireEntries
 * reposts itself every second while entries remain, and clears the scheduled flag once the list
 * empties so that the next entry starts a new cycle. The list is not synchronized, and expiry runs
 * on the thread of the Handler's looper.
 */
package com.ralritec.app.callbacks;

import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TypingTracker
{
  /**
   * True while an expiry pass is posted, so that adding more entries never stacks a second timer.
   */
  private boolean scheduled;
  private Handler handler;
  private List<TypingEntry> entries = new ArrayList<>();
  private HashMap<String, MessengerManager.TypingListener> listeners;

  public TypingTracker(HashMap<String, MessengerManager.TypingListener> listeners)
  {
    this.listeners = listeners;
    this.handler = new Handler();
  }

  private TypingTracker.TypingEntry findEntry(String userId, int conversationId)
  {
    for (TypingTracker.TypingEntry entry : entries)
      if (entry.userId.equals(userId) && (entry.threadId == conversationId))
        return entry;
    return null;
  }

  private void notifyListener(TypingTracker.TypingEntry entry, boolean value)
  {
    MessengerManager.TypingListener listener = listeners.get(entry.userId);
    if (listener != null)
      listener.onTypingChanged(entry.threadId, value);
  }

  // drops entries not refreshed for 4 seconds and re-checks every second while any remain
  private void expireEntries()
  {
    long time = System.currentTimeMillis();
    for (int i = 0; i < entries.size(); i++)
    {
      TypingTracker.TypingEntry entry = entries.get(i);
      if (time - entry.lastSeen > 4000L)
      {
        notifyListener(entry, false);
        // Decrementing i makes the loop revisit this index, which now holds the entry that shifted
        // down.
        entries.remove(i--);
      }
    }
    if (!entries.isEmpty())
      handler.postDelayed(() -> expireEntries(), 1000L);
    else
      scheduled = false;
  }

  public List<Integer> getConversationIds(String userId)
  {
    List<Integer> conversations = new ArrayList<>();
    for (TypingTracker.TypingEntry entry : entries)
      if (entry.userId.equals(userId))
        conversations.add(entry.threadId);
    return conversations;
  }

  public void setTyping(String userId, int conversationId, boolean value)
  {
    TypingTracker.TypingEntry entry = findEntry(userId, conversationId);
    if (entry == null)
    {
      // A stop for a pair that isn't tracked produces no notification and no entry.
      if (!value)
        return;
      entry = new TypingTracker.TypingEntry(userId, conversationId);
      entries.add(entry);
      notifyListener(entry, true);
      if (!scheduled)
      {
        handler.postDelayed(() -> expireEntries(), 1000L);
        scheduled = true;
      }
    }
    // A new entry also reaches this branch, so its lastSeen is stamped here. Left at 0, it would
    // be dropped on the first expiry pass, because now minus 0 exceeds 4000.
    if (value)
    {
      entry.lastSeen = System.currentTimeMillis();
    }
    else
    {
      // An explicit stop removes the entry and notifies at once, without waiting for expiry.
      entries.remove(entry);
      notifyListener(entry, false);
    }
  }

  private class TypingEntry
  {
    String userId;
    int threadId;
    long lastSeen;

    public TypingEntry(String userId, int conversationId)
    {
      this.userId = userId;
      this.threadId = conversationId;
    }
  }
}
