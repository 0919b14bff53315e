package backend;

/** The local backend's device paths. */
final class DeviceRoutes {

    private DeviceRoutes() {
    }

    static void register(LocalBackend backend) {
    }
}
