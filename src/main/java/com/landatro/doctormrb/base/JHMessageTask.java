/*
 * Base AsyncTask whose onPostExecute casts the raw result to JHMessage and hands it to
 * handleResult for subclasses to override; a non-JHMessage result throws ClassCastException there.
 */
package com.landatro.doctormrb.base;

import android.os.AsyncTask;

import com.landatro.doctormrb.model.JHMessage;

/**
 * Function: handle the AyncTask
 */
public abstract class JHMessageTask extends AsyncTask {

    @Override
    protected void onPostExecute(Object o) {
        handleResult((JHMessage) o);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    protected void handleResult(JHMessage result) {
        super.onPostExecute(result);
    }
}
