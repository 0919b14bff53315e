package backend;

/** The local backend's user paths. */
final class UserRoutes {

    private UserRoutes() {
    }

    static void register(LocalBackend backend) {
    }
}
