package com.jalrorix.util;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * An AsyncTask that holds its owner (an activity, or a view holder) weakly, so a running task
 * doesn't keep a closed screen alive. Every step is handed the owner, or null once it is gone.
 *
 * @param <A> the owner
 */
public abstract class ActivityTask<A, Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private final WeakReference<A> ownerRef;

    public ActivityTask(A owner) {
        ownerRef = new WeakReference<>(owner);
    }

    /** The owner, or null once it was collected. */
    protected A getOwner() {
        return ownerRef.get();
    }

    @Override
    protected final void onPreExecute() {
        onPreExecute(getOwner());
    }

    @SafeVarargs
    @Override
    protected final Result doInBackground(Params... params) {
        return doInBackground(getOwner(), params);
    }

    @SafeVarargs
    @Override
    protected final void onProgressUpdate(Progress... values) {
        onProgressUpdate(getOwner(), values);
    }

    @Override
    protected final void onPostExecute(Result result) {
        onPostExecute(getOwner(), result);
    }

    @Override
    protected final void onCancelled(Result result) {
        onCancelled(getOwner(), result);
    }

    protected void onPreExecute(A owner) {
    }

    protected abstract Result doInBackground(A owner, Params... params);

    protected void onProgressUpdate(A owner, Progress... values) {
    }

    protected void onPostExecute(A owner, Result result) {
    }

    protected void onCancelled(A owner, Result result) {
    }
}
