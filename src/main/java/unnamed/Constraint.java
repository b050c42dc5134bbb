package unnamed;

/** A shape a body can collide with. */
public interface Constraint {
}
