package backend;

/** The local backend's post paths. */
final class PostRoutes {

    private PostRoutes() {
    }

    static void register(LocalBackend backend) {
    }
}
