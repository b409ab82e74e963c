package com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap;

import android.os.AsyncTask;

/** Base of the screen's cancellable fetches (activeTask); cancel(boolean) is AsyncTask's. */
public abstract class BackgroundTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
