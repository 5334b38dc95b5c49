// Stand-in for a small library helper the app calls to report a caught exception.
package com.google.a.a.a.a.a;

public class a_2 {

    private a_2() {
    }

    // Prints the stack trace to stderr.
    public static void b(Throwable t) {
        t.printStackTrace();
    }
}
