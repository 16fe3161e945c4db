// Stand-in of the host's progress bar control: running until stopped.
package kd.bos.form.control;

public class ProgressBar extends Control {
    private boolean running;

    public void start() {
        // Only sets the flag here; the platform's bar also starts the client polling that fires
        // its progress listeners.
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }
}
