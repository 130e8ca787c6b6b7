/*
 * Stand-in for gomobile's Java runtime (go.Seq), which no registry serves. The real runtime hands
 * Java references to the Go core in libgojni; here there is no Go side, so it keeps nothing and
 * only offers the members that meng.android.Android and meng.android.Config call.
 */
package go;

public class Seq {

    public interface Proxy {
        int incRefnum();
    }

    /**
     * Empty here; gomobile's touch forces Seq's static initializer, which loads libgojni.
     */
    public static void touch() {
    }

    public static void trackGoRef(int refnum, Object obj) {
    }

    public static void incGoRef(int refnum, Object obj) {
    }
}
