package com.midania.crossstitcheditorpro;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Asynchronous thread to save design without blocking the main thread.
 */
public class AutosaveService extends IntentService {
    /**
     * IntentService runs onHandleIntent on its own worker thread, one request at a time.
     */
    public AutosaveService() {
        super("AutosaveService");
    }

    /**
     * Sends a save request to be run on the background.
     * @param context current context to run this in.
     */
    public static void requestSave(Context context) {
        Intent saveIntent = new Intent(context, AutosaveService.class);
        // Must match the action checked in onHandleIntent; a mismatch makes the request a silent
        // no-op.
        saveIntent.setAction("com.example.crossstitcheditorpro.action.SAVE");
        context.startService(saveIntent);  // non-blocking

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i("AutosaveService", "started");
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.example.crossstitcheditorpro.action.SAVE".equals(action)) {
            // Saves whichever design is current when the request is handled, not when it was sent.
            CrossStitchEditorApplication app = (CrossStitchEditorApplication)
                    getApplicationContext();
            app.saveDesignFile(CrossStitchEditorApplication.getDesignFilePath(
                    CrossStitchEditorApplication.getDesignName()));
        }
    }
}
