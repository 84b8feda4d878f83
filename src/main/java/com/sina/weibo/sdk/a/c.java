/*
 * Defines a base for background work. Subclasses supply l(), which runs in FutureTask N through
 * the Callable M, and onPostExecute, which the main-thread Handler x calls with the first element
 * of an a payload when what is 1. L tracks state through the constants in b, starting at U and set
 * to W after onPostExecute returns.
 */
package com.sina.weibo.sdk.a;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public abstract class c<Params, Progress, Result>
{
  static final class a<Data>
  {
    final c S;
    final Data[] T;

    a(c task, Data... data)
    {
      this.S = task;
      this.T = data;
    }
  }

  volatile int L = b.U;

  // Runs onPostExecute on the main thread for messages with what == 1
  Handler x = new Handler(Looper.getMainLooper())
  {
    @Override
    public final void handleMessage(Message message)
    {
      // The cast runs before what is checked, so a non-null obj of another type throws
      // ClassCastException even when what is not 1.
      a result = (a)message.obj;
      switch (message.what)
      {
      default:
        return;
      case 1:
      }
      result.S.onPostExecute(result.T[0]);
      result.S.L = b.W;
      message.obj = null;
    }
  };

  final FutureTask<Result> N;

  protected abstract Result l();

  protected void onPostExecute(Result result)
  {
  }

  Params[] P;
  int O = 5;
  final d<Params, Result> M = new d<Params, Result>()
  {
    @Override
    public final Result call()
    {
      // Applies O, which is 5 unless changed, to the worker thread before l() computes the result.
      android.os.Process.setThreadPriority(c.this.O);
      return c.this.l();
    }
  };

  public c()
  {
    this.N = new PriorityFutureTask(this.M)
    {
      // Returns other minus this, so larger values sort first: this at 10 and other at 5 gives -5,
      // which puts this ahead.
      @Override
      public int compareTo(Object other)
      {
        // higher priority first
        return ((c.PriorityFutureTask)other).priority - this.priority;
      }
    };
  }

  abstract class PriorityFutureTask extends FutureTask<Result> implements Comparable<Object>
  {
    int priority;

    public PriorityFutureTask(d worker)
    {
      super(worker);
      // The int is copied once, so later changes to the worker's field do not change this task's
      // order; M keeps the default of 10.
      this.priority = worker.priority;
    }
  }

  abstract static class d<Params, Result> implements Callable<Result>
  {
    Params[] Y;
    int priority = 10;

    private d()
    {
    }
  }

  // Task states: U pending, V running, W finished
  public static final class b
  {
    public static final int U;
    public static final int V;
    public static final int W;
    private static final int[] X;

    static
    {
      U = 1;
      V = 2;
      W = 3;
      X = new int[]{1, 2, 3};
    }

    /**
     * Returns a copy, so callers cannot alter X.
     */
    public static int[] m()
    {
      return X.clone();
    }

    protected b()
    {
    }
  }
}
