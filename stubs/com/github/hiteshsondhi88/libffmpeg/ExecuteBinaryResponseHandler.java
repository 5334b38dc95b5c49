// Stand-in for the FFmpeg wrapper's run callbacks; all no-ops, called on the main looper.
package com.github.hiteshsondhi88.libffmpeg;

public class ExecuteBinaryResponseHandler {

    public void onStart() {
    }

    public void onFinish() {
    }

    // whole output of a run that exited with status 0
    public void onSuccess(String output) {
    }

    // whole output of a run that exited with another status (or could not start)
    public void onFailure(String output) {
    }

    // one output line, without its \r or \n
    public void onProgress(String line) {
    }
}
