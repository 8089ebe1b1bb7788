/*
 * Delivers the saved file list's error code to the CompletionCallback. FileListSaveTask posts it
 * to BBApplication's handler.
 */
package com.zenrilin.recorder;

class FileListDoneNotifier implements Runnable {

    final FileListSaveTask saveTask;

    FileListDoneNotifier(final FileListSaveTask saveTask) {
        this.saveTask = saveTask;
    }

    @Override
    public void run() {
        saveTask.handler.notifier.onComplete(saveTask.errNo);
    }
}
