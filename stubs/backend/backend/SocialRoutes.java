package backend;

/** The local backend's social paths. */
final class SocialRoutes {

    private SocialRoutes() {
    }

    static void register(LocalBackend backend) {
    }
}
