package backend;

/** The local backend's plant paths. */
final class PlantRoutes {

    private PlantRoutes() {
    }

    static void register(LocalBackend backend) {
    }
}
