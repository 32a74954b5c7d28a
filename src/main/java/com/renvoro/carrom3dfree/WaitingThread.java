/*
 * Counts down 60 seconds while waiting for a named network player, rewriting the text view about
 * once a second on the UI thread. Another thread ends the wait early by setting done. After the
 * loop the fragment leaves its waiting state. Only on timeout, when done is still false, are the
 * network players reset and the spinners reloaded. The dialog is not set by the constructor, so it
 * must be assigned before the countdown ends.
 */
package com.renvoro.carrom3dfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

class WaitingThread extends Thread
{
  GameSelectorActivity.PlaceholderFragment fragment;
  String name, remoteIp, model;
  TextView textView;
  AlertDialog dialog;
  /**
   * Written by another thread and read by this loop, so it is volatile to make the change visible.
   */
  volatile boolean done;

  WaitingThread(GameSelectorActivity.PlaceholderFragment fragment, TextView textView, String name, String remoteIp, String model)
  {
    this.fragment = fragment;
    this.textView = textView;
    this.name = name;
    this.remoteIp = remoteIp;
    this.model = model;
    done = false;
  }

  @Override
  public void run()
  {
    long start = System.currentTimeMillis();
    long end = start + 60 * 1000;

    long millisLeft = end - start;
    // The check uses the time left from the previous pass. The loop therefore stops on the pass
    // after fewer than 1000 ms remain, once that pass's 0-second display and sleep are done.
    while (millisLeft / 1000 > 0 && done == false)
    {
      millisLeft = end - System.currentTimeMillis();
      final long displaySeconds = millisLeft / 1000;

      // TextView can only be changed on the UI thread. A fragment that has left its activity shows
      // nothing more.
      Activity activity = fragment.getActivity();
      if (activity != null) activity.runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          String remoteLocationStr = fragment.getRemoteLocationString(remoteIp, model);
          textView.setText("Waiting " + displaySeconds + " more seconds for " + name + remoteLocationStr);
        }
      });

      // An interrupt only shortens this sleep; the loop runs on until the deadline or until done
      // is set.
      try
        { sleep(1000); }
      catch (InterruptedException e)
      {
      }
    }

    fragment.networkWaitingState = false;
    try
    {
      if (done == false)
      {
        fragment.resetNetworkPlayers();
        fragment.loadSpinners();
      }
    }
    catch (Exception e) { }

    dialog.dismiss();
  }
}
