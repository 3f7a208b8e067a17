package androidx.room;

/**
 * Stand-in for Room's room-rxjava2 module, which Maven Central does not serve. room-compiler only
 * checks that this class exists before it writes DAO methods returning RxJava 2 types; the code
 * it writes for Completable and Maybe calls RxJava itself, never this class.
 */
public final class RxRoom {
    private RxRoom() {
    }
}
