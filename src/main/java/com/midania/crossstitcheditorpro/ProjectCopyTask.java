/*
 * Copies projects from one folder to another on a background thread and can delete the source
 * afterwards. Each subfolder holding a <name>.cst.bmp design file is copied to
 * destDir/<name>/<name>.cst.bmp, using a numbered name when that path is taken, and its
 * preview.jpeg is copied alongside when possible. onPreExecute shows a blocking progress dialog,
 * doInBackground does the file work and counts the copied designs, and onPostExecute dismisses the
 * dialog, shows a toast and calls the listener. listener and deleteSource are public fields read
 * during the run, so they should be set before execute.
 */
package com.midania.crossstitcheditorpro;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.Gravity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ProjectCopyTask extends AsyncTask<Void, Void, Boolean> {
    private ProgressDialog progressDialog;
    private Context context;
    private final String sourceDir;
    private final String destDir;
    /**
     * Receives the same result the toast reports, on the main thread after the toast is shown.
     */
    public interface OnCopyFinishedListener {
        public void onFinished(boolean success);
    }

    public OnCopyFinishedListener listener = null;
    /**
     * The source is deleted only if every design file was copied.
     */
    public boolean deleteSource = false;
    /**
     * Counts copied design files only, not previews; it is written in doInBackground and read in
     * onPostExecute.
     */
    private int copiedCount = 0;

    public ProjectCopyTask(Context context, String sourceDir, String destDir) {
        this.context = context;
        this.sourceDir = sourceDir;
        this.destDir = destDir;
    }

    /**
     * Streams src into dst in 1 KB chunks; dst is created or truncated, and both streams close
     * even when a read or write throws, with the exception passed on to the caller.
     */
    private void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Children are deleted before the folder itself, because File.delete fails on a non-empty
     * directory; the delete results are not checked.
     */
    private void deleteRecursively(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteRecursively(child);
            }
        }

        file.delete();
    }

    /**
     * Builds the destination design path for a project name, for example
     * destDir/rose/rose.cst.bmp.
     */
    private String projectFilePath(String project) {
        return destDir + File.separator + project + File.separator +
                project + ".cst.bmp";
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // make sure destination directory exists
        File destDirFile = new File(destDir);
        // Failing to create the destination or to copy a design file returns false.
        if (!destDirFile.exists() && !destDirFile.mkdirs()) {
            return false;
        }

        // get project list
        File sourceDirFile = new File(sourceDir);
        // A missing or unlistable source counts as success with nothing copied and returns before
        // any deletion.
        if (!sourceDirFile.exists()) {
            return true;
        }

        File[] projects = sourceDirFile.listFiles();
        if (projects == null) {
            return true;
        }

        // copy each project to the destination dir
        boolean allCopied = true;
        for (File src : projects) {
            // make sure the path is a directory, and the name is not "current"
            if (!src.isDirectory()) {
                continue;
            }

            String projectName = src.getName();
            if (projectName.equals("current")) {
                continue;
            }

            // make sure a design file exists in the source directory
            File srcDesignFile = new File(src.getAbsolutePath() + File.separator +
                    projectName + ".cst.bmp");
            if (!srcDesignFile.exists()) {
                continue;
            }

            // check for conflict with existing project in dest
            String newProjectName = projectName;
            // Conflicts are checked on the design file path only, always suffixing the original
            // name; with rose/rose.cst.bmp and rose-1/rose-1.cst.bmp taken, the copy becomes
            // rose-2.
            int conflictIndex = 0;
            while (true) {
                File dstFile = new File(projectFilePath(newProjectName));
                if (dstFile.exists()) {
                    newProjectName = projectName + "-" + (++conflictIndex);
                } else {
                    break;
                }
            }

            // now copy file
            boolean designCopied = false;
            try {
                File dstDesignFile = new File(projectFilePath(newProjectName));
                // The mkdirs result isn't checked; a missing folder surfaces as an exception when
                // the file is created.
                dstDesignFile.getParentFile().mkdirs();
                dstDesignFile.createNewFile();

                // now copy file
                copyFile(srcDesignFile, dstDesignFile);
                // designCopied is set right after the design copy, so the catch block can tell a
                // preview failure from a design failure.
                designCopied = true;
                ++copiedCount;

                // attempt to copy preview too
                File srcPreview = new File(src.getAbsolutePath() + File.separator +
                        "preview.jpeg");
                // The preview goes next to the copied design, under the possibly renamed folder.
                File dstPreview = new File(dstDesignFile.getParentFile().getAbsolutePath() +
                        File.separator + "preview.jpeg");
                dstPreview.createNewFile();
                copyFile(srcPreview, dstPreview);
            } catch (Exception ex) {
                // A project may have no preview; only a failed design copy keeps the source.
                allCopied &= designCopied;
            }
        }

        // delete source directory, if needed
        if (deleteSource && allCopied) {
            // Failures while deleting are ignored and don't change the result.
            try {
                deleteRecursively(new File(sourceDir));
            } catch (Exception ex) {
            }
        }

        return allCopied;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // No dialog exists if the context was null when the task started.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // show toast with copy/move result
        CrossStitchEditorApplication.showToast(Gravity.CENTER,
                success ?
                        context.getString(R.string.successfully_transferred_x_files, copiedCount) :
                        context.getString(R.string.copy_failed));

        if (listener != null) {
            listener.onFinished(success);
        }
    }

    @Override
    protected void onPreExecute() {
        if (context == null) {
            return;
        }

        progressDialog = ProgressDialog.show(context,
                context.getString(R.string.copy_progress_title),
                context.getString(R.string.please_wait), true, false);

    }
}
