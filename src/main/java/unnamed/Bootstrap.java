package unnamed;

public final class Bootstrap {
}
