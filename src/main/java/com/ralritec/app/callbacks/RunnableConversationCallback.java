/*
 * Whenever a repository call succeeds, this callback saves the returned conversation to the local
 * conversation table on the manager's executor. It then runs the optional follow-up on that same
 * thread. Failures are ignored.
 */
package com.ralritec.app.callbacks;

import com.ralritec.core.models.messenger.Conversation;

class RunnableConversationCallback
  implements MessengerManager.RepositoryCallback<Conversation>
{
  final MessengerManager manager;
  final Runnable runnable;

  RunnableConversationCallback(MessengerManager manager, Runnable runnable)
  {
    this.manager = manager;
    this.runnable = runnable;
  }

  @Override
  public void onFailure()
  {
  }

  @Override
  public void onSuccess(Conversation value)
  {
    this.manager.executor.execute(() -> {
      manager.database.getConversationDao().updateConversation(value);
      if (runnable != null)
        runnable.run();
    });
  }
}
