package unnamed;

public final class Bootstrap {
    public Bootstrap() {
    }
}
