package com.quavitro.run;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** The start: runs the app under Robolectric with the console on standard input. */
public class Main {
    public static void main(String[] args) {
        // Runs Console's single test. The exit code is 0 only when it passed.
        Result result = new JUnitCore().run(Console.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
